/*
 * Turns a plain click into a long click on the genre row's item view, so both gestures reach the
 * row's long-click handling.
 */
package app.music.adapter;

import android.view.View;

public class LongClickForwarder implements View.OnClickListener {

  public final GenreAdapter.GenreViewHolder holder;

  public LongClickForwarder(GenreAdapter genreAdapter, GenreAdapter.GenreViewHolder genreViewHolder) {
    this.holder = genreViewHolder;
  }

  @Override
  public void onClick(View view) {
    this.holder.itemView.performLongClick();
  }
}
