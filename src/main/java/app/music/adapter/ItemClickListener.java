/*
 * Forwards a click on a track row's menu button to the adapter's TrackListener, passing the row
 * view and the position captured at bind. Nothing happens while no listener is set.
 */
package app.music.adapter;

import android.view.View;

public class ItemClickListener implements View.OnClickListener {

  public final TrackAdapter adapter;
  public final TrackAdapter.TrackViewHolder holder;
  public final int position;

  public ItemClickListener(TrackAdapter trackAdapter, TrackAdapter.TrackViewHolder viewHolder, int position) {
    this.adapter = trackAdapter;
    this.holder = viewHolder;
    this.position = position;
  }

  @Override
  public void onClick(View view) {
    if (this.adapter.listener != null) {
      this.adapter.listener.onItemClick(this.holder.itemView, this.position);
    }
  }
}
