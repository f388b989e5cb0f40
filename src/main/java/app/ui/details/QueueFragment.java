/*
 * Shows the playback service's queue in a drag-sortable list and lets the user play, reorder,
 * select and act on its songs. Rows come from a MediaQueueCursor built from
 * MusicUtils.musicService with the projection columns. reload runs that build in a QueryTask off
 * the main thread and swaps the result into the single SongListAdapter. A long press opens an
 * action mode whose callback acts on the adapter's selected ids, and a drop moves the item in the
 * service and rebuilds the cursor. String events from the event bus trigger a reload when the
 * queue changes or a redraw when metadata or play state change, and the destroy callbacks cancel
 * any pending query.
 */
package app.ui.details;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import app.dragsort.DragSortController;
import app.music.adapter.SongListAdapter;
import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;
import g.a.a.a.l.cursor.MediaQueueCursor;
import app.playlist.PlaylistHelper;
import remote.playback.PlaybackServiceInterface;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.drag.DragSortListView;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

/**
 * A Fragment that hosts a list view for displaying and controlling the current music service play queue.
 */
public class QueueFragment extends EventBusFragment {

	/**
	 * Created once in onCreate and kept when the view is rebuilt; it holds both the queue cursor
	 * and the set of selected rows.
	 */
	public SongListAdapter adapter;
	public DragSortListView listView;
	public final String[] projection = new String[]{
			BaseColumns._ID,
			MediaStore.Audio.AudioColumns.TITLE,
			MediaStore.Audio.AudioColumns.ARTIST,
			MediaStore.Audio.AudioColumns.ALBUM_ID,
			MediaStore.Audio.AudioColumns.DURATION};
	/**
	 * Non-null exactly while the selection mode is shown; it is cleared in onDestroyActionMode and
	 * checked by taps, long presses and the back key.
	 */
	public ActionMode actionMode;
	/**
	 * Starts true so that only the first completed load scrolls to the playing song; it is set
	 * false after that and never set back.
	 */
	public boolean pendingScroll = true;
	/**
	 * Latest query; reload replaces it, while cancelQuery cancels it and clears the field.
	 */
	public QueryTask queryTask;

	public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {

			// delete, share or add the selected songs to a playlist

			switch (item.getItemId()) {

				case R.id.action_addtoplaylist:
				case R.id.action_delete:
				case R.id.action_shareslctd:
					// Delete, share and add-to-playlist go through handleMenuAction with the
					// selected ids; the mode is closed only when that call reports completion.
					MusicUtils.handleMenuAction(getContext(), adapter.getSelectedIds(), item.getItemId(),
												false, new MusicUtils.ActionCallback() {
								@Override
								public void onComplete() {
									if (actionMode != null) actionMode.finish();
								}
							});
					break;

				case R.id.action_remove:
					// removeSongsFromQueue removes the ids from the service's queue, one change event each;
					// events are dropped while a reload runs, so the list is reloaded after the last
					MusicUtils.removeSongsFromQueue(adapter.getSelectedIds());
					reload();
					if (actionMode != null) actionMode.finish();
					break;
			}
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			final MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.a_mod_m_queue, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {

			// Clearing the selection here covers every way the mode ends, so rows lose their
			// highlight whether finish() came from an action or the mode was closed otherwise.
			actionMode = null;
			if (adapter != null) {
				adapter.mSelectedItems.clear();
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// Returning false tells the framework the menu was not changed, so the menu inflated
			// in onCreateActionMode is shown as is.
			return false;
		}

	};

	public final void cancelQuery() {

		// A finished task is left alone; only one still pending or running is cancelled, and a
		// cursor it already built is closed in onCancelled.
		if (queryTask != null && queryTask.getStatus() != AsyncTask.Status.FINISHED) {
			queryTask.cancel(true);
			queryTask = null;
		}

	}

	public final MediaQueueCursor buildCursor() {

		// Returns null when the cursor constructor throws, so callers must accept a null result.
		MediaQueueCursor cursor = null;
		try {
			cursor = new MediaQueueCursor(getContext(), MusicUtils.musicService, projection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Guarded so a re-created view keeps the adapter the fragment already has; it starts with
		// no cursor and empty column mappings.
		if (adapter == null) {
			adapter = new SongListAdapter(getContext(), null, new String[]{},
					new int[]{});
		}

	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

		inflater.inflate(R.menu.sak_queue, menu);
    	super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.sak_drapdrop, container, false);

		listView = view.findViewById(android.R.id.list);

		// The adapter exists from onCreate, so each new view attaches to the same adapter and
		// cursor.
		if (adapter != null) {
			listView.setAdapter(adapter);
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				// toggle the selection in action mode, otherwise play the queue from the tapped song

				if (adapter != null) {
					if (actionMode != null) adapter.toggleSelection(position);
					else {
						// Plays the whole queue from the tapped row by passing every id in the
						// cursor and the row as the start index; an empty cursor does nothing.
						final Cursor c = adapter.getCursor();
						if (c.getCount() == 0) return;
						MusicUtils.playSongs(getContext(), MusicUtils.getIdsFromCursor(c), position, false);
					}
				}

			}

		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				// A long press while the mode is already open is not consumed and falls back to
				// normal handling.
				if (actionMode != null) return false;
				actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
				if (adapter != null) adapter.toggleSelection(position);
				ActivityHelper.onActionModeStarted(getLifecycleActivity());
				return true;
			}
		});

		listView.dropListener = new DragSortListView.DropListener() {

			@Override
			public void drop(int from, int to) {

				// Example: dragging row 2 to row 5 calls moveQueueItem(2, 5), refreshes the
				// current cursor's queue from the service and redraws, then swaps in a freshly
				// built cursor; a drop on its own row changes nothing.
				if (from != to) {
					if (adapter != null) {
						MediaQueueCursor queueCursor = (MediaQueueCursor) adapter.getCursor();
						try {
							queueCursor.service.moveQueueItem(from, to);
							queueCursor.queue = queueCursor.service.getQueue();
							queueCursor.onMove(-1, queueCursor.position);
						} catch (RemoteException e) {
							// the cursor is rebuilt below either way
						}
						adapter.notifyDataSetChanged();
						listView.invalidateViews();

						MediaQueueCursor cursor = buildCursor();
						if (cursor != null) {
							if (adapter != null)
								adapter.changeCursor(cursor);
						}

					}
				}
			}
		};

		// Removal is switched off on the controller below, so this listener is never asked to act.
		listView.removeListener = new DragSortListView.RemoveListener() {

			@Override
			public void remove(int which) {

			}
		};

		// Drags start from each row's icon view and reorder the list; swipe removal is disabled.
		DragSortController controller = new DragSortController(listView, 0, 0,
				1, 0, 0);
		controller.dragHandleId = R.id.icon;
		controller.removeEnabled = false;
		controller.sortEnabled = true;
		controller.dragInitMode = 1;
		listView.floatViewManager = controller;
		listView.setOnTouchListener(controller);
		listView.dragEnabled = true;
		listView.setDivider(null);

		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// While the action mode is active, the back key-down is consumed here so it does
				// not reach the host; with no mode open it passes through.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

					if (actionMode != null) {

						return true;
					}
				}
				return false;
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {

		// Cancelling first keeps a late onPostExecute from handing a cursor to the adapter; the
		// adapter's own cursor is then detached.
		cancelQuery();
		if (adapter != null) adapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {

		// onPostExecute uses listView, so a pending load is also cancelled when the view goes away
		// ahead of the fragment.
		cancelQuery();
		super.onDestroyView();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(String event) {

		if (event != null) {

			// Events are ignored unless ActivityHelper.isFinished accepts the current query task.
			if (!ActivityHelper.isFinished(queryTask)) return;

			if (event.equals("filedel") || event.equals("com.android.music.queuechanged")) {
				// The selection holds row positions, which the reload moves
				if (actionMode != null) actionMode.finish();
				reload();
			}

			else if (event.equals("com.android.music.metachanged_aby")
					|| event.equals("com.android.music.playstatechanged_aby")) {

				// Metadata and play-state changes leave the rows in place, so a redraw updates
				// them without a new query.
				if (adapter != null) adapter.notifyDataSetChanged();

			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.action_clear_playlist:

				try {
					// Asks the service to remove tracks from index 0 through Integer.MAX_VALUE, a
					// range that covers any queue length.
					MusicUtils.musicService.removeTracks(0, Integer.MAX_VALUE);
				} catch (Exception e) {
					// no bound service, nothing to clear
				}
				return true;

			case R.id.action_shuffle:

				try {
					MusicUtils.playSongs(getContext(), MusicUtils.musicService.getQueue(), -1, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;

			case R.id.action_save_playlist:

				// Saves the rows currently loaded in the adapter, not a fresh read of the service
				// queue.
				PlaylistHelper.addToPlaylist(getContext(), MusicUtils.getIdsFromCursor(adapter.getCursor()));
				return true;

			default:

				break;
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {

		// Only whether the mode was open is saved; the selected rows are not, so a restored mode
		// starts from whatever selection the adapter holds.
		outstate.putBoolean("actnmd", actionMode != null);
		super.onSaveInstanceState(outstate);
	}

	public final void reload() {

		// Unlike cancelQuery, the field is then overwritten, and the cancelled task's own check
		// stops its result, so only the newest task can update the adapter.
		if (queryTask != null && queryTask.getStatus() != AsyncTask.Status.FINISHED) {
			queryTask.cancel(true);
		}
		queryTask = new QueryTask();
		queryTask.execute();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// dataLoaded is set at the end of each completed load, so a rebuilt view reuses the
		// adapter's cursor instead of querying again.
		if (!dataLoaded) reload();

		if (savedInstanceState != null) {

			if (savedInstanceState.getBoolean("actnmd", false)) {
				actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
				ActivityHelper.onActionModeStarted(getLifecycleActivity());
			}
		}

	}

	public class QueryTask extends AsyncTask {

		@Override
		public void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		public Object doInBackground(Object... params) {

			// The cursor is built here on the background thread; a task cancelled before it starts
			// skips the build.
			return isCancelled() ? null : buildCursor();
		}

		@Override
		public void onPostExecute(Object o) {

			super.onPostExecute(o);

			// A task cancelled after its build finished must not replace the adapter's newer
			// cursor.
			if (isCancelled()) return;

			if (adapter != null) {

				// A null result from buildCursor leaves the adapter with no cursor.
				adapter.changeCursor((Cursor) o);

				if (pendingScroll) {

					try {
						PlaybackServiceInterface service = MusicUtils.musicService;
						// The position comes from getQueuePosition and falls back to row 0 when there
						// is no service or the call throws.
						int selection;
						if (service != null) {
							try {
								selection = service.getQueuePosition();
							} catch (Exception e) {
								selection = 0;
							}
						} else {
							selection = 0;
						}
						// Example: with the service at queue position 7 the list moves to row 7.
						listView.setSelection(selection);
						pendingScroll = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Set even when the adapter is null, so onViewCreated will not start another reload.
			dataLoaded = true;
		}

		// A cancelled task's cursor reaches no adapter, so it is closed here
		@Override
		public void onCancelled(Object o) {
			if (o != null) ((Cursor) o).close();
		}
	}

}
