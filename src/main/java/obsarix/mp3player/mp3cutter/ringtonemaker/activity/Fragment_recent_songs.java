/*
 * Shows the songs returned by MusicUtils.getRecentSongCursor in a RecyclerView and offers three
 * ways to act on them: a tap plays the whole list from that row, a per-row popup menu acts on one
 * song, and long presses start a selection mode whose toolbar actions apply to every selected row.
 * RecentSongsLoadTask queries the cursor off the main thread and hands it to a new adapter while
 * keeping the scroll position. Each adapter's cursor is closed by whoever drops that adapter, and
 * a cancelled result closes its own. selectedItems and actionModeActive are shared by the click
 * handlers, the menu callbacks and every new adapter.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import obsarix.mp3player.mp3cutter.ringtonemaker.MusicUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.adapter.adapter_details_recyclerview;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.ItemClickSupport;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.RecyclerViewFastScroller;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.animatedPopUp;

public class Fragment_recent_songs extends Fragment implements MusicUtils.Defs, adapter_details_recyclerview.menuClick
{
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private RecentSongsLoadTask loadTask;
	/**
	 * Adapter positions of selected rows, stored as Integer values; passed to each adapter
	 * RecentSongsLoadTask builds and emptied only by toggling or exitActionMode.
	 */
	private ArrayList<Integer> selectedItems;
	/**
	 * True while selection mode is on; it decides what a tap does and whether onCreateOptionsMenu
	 * restores the action menu.
	 */
	private boolean actionModeActive = false;

	private void cancelLoadTask()
	{
		if ((loadTask != null) && (loadTask.getStatus() != AsyncTask.Status.FINISHED))
		{
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/**
	 * Returns the live list, not a copy, so callers see later toggles.
	 */
	public List<Integer> getSelectedItems()
	{
		return selectedItems;
	}

	@Override
	public void menuClicked(View v, final int position)
	{
		// Label order fixes the popup switch indices: 0 play, 1 play next, 2 add to queue, 3 add
		// all to queue, 4 add to playlist, 5 send, 6 delete, 7 cut, 8 ringtone, 9 details.
		String[] items = new String[]{getResources().getString(R.string.play),
				getResources().getString(R.string.playnext), getResources().getString(R.string.addtoqueue),
				getResources().getString(R.string.addtoqueueall),
				getResources().getString(R.string.addtoplaylist),
				getResources().getString(R.string.send),
				getResources().getString(R.string.delete), getResources().getString(R.string.cut),
				getResources().getString(R.string.setasringtone),
				getResources().getString(R.string.details),
		};
		final Cursor cursor = ((adapter_details_recyclerview)recyclerView.getAdapter()).getCursor();
		if (cursor != null && cursor.getCount() > 0)
		{
			try
			{
				// The cursor is moved to the tapped row to read its title and id; if the move
				// throws, no popup is shown.
				cursor.moveToPosition(position);
			} catch (Exception e)
			{
				e.printStackTrace();
				return;
			}

			// Copied into finals now, so the single-song actions do not depend on where the shared
			// cursor is positioned when the user picks an item.
			final String title = cursor.getString(cursor.getColumnIndex("title"));
			final long songId = cursor.getLong(cursor.getColumnIndex("_id"));

			animatedPopUp popup = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), items);
			popup.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener()
			{
				@Override
				public void onPopUpClicked(View v, final int pos)
				{

					switch (pos)
					{
						case 0:
						{
							new Handler().post(new Runnable()
							{
								@Override
								public void run()
								{
									// Plays every song of the cursor starting at the tapped row,
									// so adapter position and cursor row must coincide.
									long[] list = MusicUtils.getSongsIdsFromCursor(getActivity(), cursor);
									MusicUtils.playAll(getActivity(), list, position);
								}
							});
							break;
						}
						case 1:
						{
							// Modes 2 and 3 are the values this menu pairs with play next and add
							// to queue; case 3 sends all of the cursor's songs with mode 3.
							MusicUtils.addToCurrentPlaylist(getActivity(), new long[]{songId}, 2);
							break;
						}
						case 2:
						{
							MusicUtils.addToCurrentPlaylist(getActivity(), new long[]{songId}, 3);
							break;
						}
						case 3:
						{
							new Handler().post(new Runnable()
							{
								@Override
								public void run()
								{
									long[] list = MusicUtils.getSongsIdsFromCursor(getActivity(), cursor);
									MusicUtils.addToCurrentPlaylist(getActivity(), list, 3);
								}
							});
							break;
						}
						case 4:
						{
							MusicUtils.addToPlaylist(getActivity(), new long[]{songId});
							break;
						}
						case 5:
						{
							MusicUtils.sendSongbyId(getActivity(), new long[]{songId});
							break;
						}
						case 6:
						{
							MusicUtils.deleteSongsByIds(getActivity(), new long[]{songId});
							break;
						}
						case 7:
						{
							MusicUtils.cutSong(getActivity(), songId);
							break;
						}
						case 8:
						{
							MusicUtils.setRingtone(getActivity(), songId, title);
							break;
						}
						case 9:
						{
							MusicUtils.getSongDetailsFrmId(getActivity(), songId);
							break;
						}
					}
				}
			});
			popup.showPopUp();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		refreshAsynchTask();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for the host to call onCreateOptionsMenu and onOptionsItemSelected on this
		// fragment.
		setHasOptionsMenu(true);
	}

	/**
	 * Replaces whatever the activity's toolbar shows with the selection actions; does nothing if
	 * there is no R.id.toolbar.
	 */
	private void inflateActionMenu(){
		Toolbar mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		if (mToolbar != null) {
			mToolbar.getMenu().clear();
			mToolbar.inflateMenu(R.menu.action_mode_menu_for_fragments);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// A menu rebuild during selection mode would otherwise lose the action menu, so it is put
		// back here.
		if(actionModeActive){
			inflateActionMenu();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The flag is cleared before the menu is invalidated, so the rebuild triggered there no longer
	 * inflates the action menu.
	 */
	private void exitActionMode(){
		actionModeActive = false;
		if(selectedItems!=null){
			selectedItems.clear();
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fra_album, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.rv);
		RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) v.findViewById(R.id.fastscroller);
		// Hidden when MainActivity.isApi11 is false, yet still attached to the list below.
		if (!MainActivity.isApi11) fastScroller.setVisibility(View.GONE);
		fastScroller.setRecyclerView(recyclerView);
		fastScroller.setViewsToUse(R.layout.fast_scrol_thumb, R.id.fastscroller_bubble, R.id.fastscroller_handle);
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		selectedItems = new ArrayList<>();
		ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClicked(RecyclerView recyclerView, final int position, View view)
			{
				// In selection mode a tap toggles the row; Integer.valueOf makes
				// List.remove(Object) run rather than remove(int index), since with selection [7],
				// remove(7) would throw IndexOutOfBoundsException. Deselecting the last row ends
				// the mode.
				if (actionModeActive) {
					if(selectedItems.contains(position)){
						selectedItems.remove(Integer.valueOf(position));
						if(selectedItems.size()<=0)
						{
							exitActionMode();
						}
					} else {
						selectedItems.add(position);
					}
					((adapter_details_recyclerview) Fragment_recent_songs.this.recyclerView.getAdapter()).refreshPos(position);
				} else {
					// Outside selection mode a tap plays every song of the cursor from the tapped
					// row, posted so the click callback returns first.
					final Cursor cursor = ((adapter_details_recyclerview)Fragment_recent_songs.this.recyclerView.getAdapter()).getCursor();
					if (cursor != null)
					{
						new Handler().post(new Runnable()
						{
							@Override
							public void run()
							{
								long[] list = MusicUtils.getSongsIdsFromCursor(getActivity(), cursor);
								MusicUtils.playAll(getActivity(), list, position);
							}
						});
					}
				}
			}
		});
		ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClicked(RecyclerView recyclerView, final int position, View view)
			{
				// The first long press turns selection mode on, then the pressed row toggles as a
				// tap would in selection mode, so long-pressing the only selected row ends the
				// mode again.
				if (!actionModeActive) {
					actionModeActive = true;
					inflateActionMenu();
				}
				if(selectedItems!=null){
					if(selectedItems.contains(position)){
						selectedItems.remove(Integer.valueOf(position));
						if(selectedItems.size()<=0)
						{
							exitActionMode();
						}
					} else {
						selectedItems.add(position);
					}
					((adapter_details_recyclerview) Fragment_recent_songs.this.recyclerView.getAdapter()).refreshPos(position);
				}
				return true;
			}
		});

		return v;
	}

	@Override
	public void onDestroy()
	{
		cancelLoadTask();
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		// Cancelled first, so a running load ends in onCancelled, which closes its cursor, instead
		// of creating an adapter for a view being torn down.
		cancelLoadTask();
		// The list's cursor goes with the view; onActivityCreated loads a new one.
		if (recyclerView.getAdapter() != null)
		{
			((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor().close();
		}
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retval;
		switch (item.getItemId()) {
			// All six selection actions share one path: the ids at the selected positions are read
			// from the cursor and passed to actionmodePressed with the menu id, and selection mode
			// ends when its oncomplete callback runs.
			case R.id.action_playselecd:
			case R.id.action_playnextc:
			case R.id.action_delete:
			case R.id.action_shareslctd:
			case R.id.action_addtoqueue:
			case R.id.action_addtoplaylist:
				Cursor cursor = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();
				if(cursor!= null){
					MusicUtils.actionmodePressed(getActivity(), MusicUtils.
									getSongsIdsFromCursorAtPostions(getActivity(), cursor, getSelectedItems()), item.getItemId(),
							new MusicUtils.actionmodeCompleted() {
								@Override
								public void oncomplete(){
									exitActionMode();
								}
							});
				}
				// Counts as handled even without a cursor, in which case selection mode stays on.
				retval = true;
				break;
			case R.id.action_modecancel:
				exitActionMode();
				retval = true;
				break;
			// Returning false lets the activity or other fragments handle the item.
			default:
				retval = false;
		}
		return retval;
	}

	/**
	 * Public so other code can trigger a reload; an unfinished earlier task is cancelled, and its
	 * cursor, if it got one, is closed in onCancelled.
	 */
	public void refreshAsynchTask(){
		if ((loadTask != null) && (loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
			loadTask.cancel(true);
		}
		loadTask = new RecentSongsLoadTask();
		loadTask.execute();
	}

	private final class RecentSongsLoadTask extends AsyncTask<Object, Object, Object>
	{
		private RecentSongsLoadTask() { }

		protected final Object doInBackground(Object[] params)
		{
			// Runs off the main thread; the returned cursor belongs to this task until
			// onPostExecute gives it to an adapter or onCancelled closes it.
			return MusicUtils.getRecentSongCursor(getActivity());
		}

		// A cancelled task skips onPostExecute, so the cursor it queried is closed here.
		protected final void onCancelled(Object result)
		{
			if (result != null)
			{
				((Cursor) result).close();
			}
		}

		protected final void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			if (!isCancelled() && result != null)
			{
				// Remember the scroll position so it can be restored after the adapter is replaced
				int firstVisiblePosition = -1,y=0;
				try {
					 firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
						View v1 = recyclerView.getChildAt(0);
						y = (v1 == null) ? 0 : (v1.getTop()) - recyclerView.getPaddingTop();
				} catch (Exception e) {
					y = -1;
					e.printStackTrace();
				}

				adapter_details_recyclerview adapterDetailsRecyclerview = new adapter_details_recyclerview(getActivity(), (Cursor) result, selectedItems);
				adapterDetailsRecyclerview.setMmenuClick(Fragment_recent_songs.this);
				adapterDetailsRecyclerview.setFolderColor(MyApplication.getSecColor());
				// The old adapter is fetched before the swap and its cursor is closed only after
				// setAdapter, so the list never draws from a closed cursor.
				RecyclerView.Adapter replaced = recyclerView.getAdapter();
				recyclerView.setAdapter(adapterDetailsRecyclerview);
				// The replaced adapter's cursor is read no more.
				if (replaced != null)
				{
					((adapter_details_recyclerview) replaced).getCursor().close();
				}
				// -1 means no row was visible, as with an empty list, so the new list starts at
				// the top.
				if(firstVisiblePosition !=-1){
					layoutManager.scrollToPositionWithOffset(firstVisiblePosition, y);
				}
			}
		}
	}
}
