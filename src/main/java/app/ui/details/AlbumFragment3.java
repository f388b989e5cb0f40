/*
 * Shows tracks from MusicUtils.queryRecentlyAdded in a RecyclerView. LoadTask runs the query off
 * the main thread, and the user can play tracks, open a popup menu for a row, or select several
 * rows in an action mode. Because the instance is retained, the adapter, the selection list and
 * the dataLoaded flag survive view recreation, so onViewCreated starts a load only when none has
 * completed. Taps, long presses, the action mode callback and the back key listener all branch on
 * whether actionMode is null, which is the one marker of selection mode. A "filedel" message from
 * the event bus ends selection and reloads the list.
 */
package app.ui.details;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.music.adapter.TrackAdapter;
import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;
import app.playlist.PlaylistHelper;
import app.ui.recycler.RecyclerClickSupport;

import java.util.ArrayList;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AlbumFragment3 extends EventBusFragment implements TrackAdapter.TrackListener  {

    public RecyclerView recyclerView;
    public TrackAdapter adapter;
    /**
     * Non-null exactly while the contextual action bar is shown; it is set when the mode starts
     * and reset in onDestroyActionMode.
     */
    public ActionMode actionMode;
    /**
     * Adapter row positions of the selected tracks, shared with TrackAdapter so it can draw
     * selected rows; the list is cleared rather than replaced, so the adapter keeps seeing the
     * same object.
     */
    public ArrayList<Integer> selection;
    /**
     * Current background query, which cancelLoad and startLoad cancel before it can deliver an
     * outdated cursor.
     */
    public LoadTask loadTask;

    /**
     * Drives the multi-select action bar: it builds its menu once, applies a chosen item to every
     * selected track, and clears the selection when the bar closes.
     */
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.sak_action_mod, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed, since it is built once in
            // onCreateActionMode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Selected positions are turned into track ids by reading those rows from the
            // adapter's current cursor, so the ids match the rows as they are displayed now.
            RecyclerView recyclerView = AlbumFragment3.this.recyclerView;
            Cursor cursor = ((TrackAdapter) recyclerView.getAdapter()).cursor;
            if (cursor != null) {
                // When handleMenuAction reports completion the mode is finished, which runs
                // onDestroyActionMode and clears the selection; with no cursor nothing is done and
                // the bar stays open.
                MusicUtils.handleMenuAction(getLifecycleActivity(),
                        MusicUtils.getIdsAtPositions(cursor, selection), item.getItemId(), false, new MusicUtils.ActionCallback() {
                            @Override
                            public void onComplete() {
                                if (mode != null)
                                    mode.finish();
                            }
                        });
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode first makes taps play tracks again; the whole data set is
            // redrawn because any row may have been drawn as selected.
            actionMode = null;
            if (selection != null) {
                selection.clear();
                AlbumFragment3.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

    };

    public AlbumFragment3() {}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance is not recreated on configuration changes, so onCreate runs once and
        // the adapter, selection and loaded data carry over to the next view.
        setRetainInstance(true);

        setHasOptionsMenu(true);

        selection = new ArrayList<>();
        // The adapter starts with no cursor; LoadTask supplies one later through swapCursor, and
        // the adapter receives the selection list so it can mark selected rows.
        adapter = new TrackAdapter(getLifecycleActivity(), null, selection);
        adapter.listener = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sak_album, container, false);

        recyclerView = v.findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getLifecycleActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        RecyclerClickSupport.addTo(recyclerView).onItemClickListener = new RecyclerClickSupport.OnItemClickListener() {

            @Override
            public void onItemClick(RecyclerView parent, final int position, View v) {

                // In action mode a tap toggles the selection instead of playing
                if (actionMode != null) {
                    if (selection != null) {
                        toggleSelection(AlbumFragment3.this, position);
                        recyclerView.getAdapter().notifyItemChanged(position);
                    }
                    return;
                }

                final Cursor cursor = ((TrackAdapter) recyclerView.getAdapter()).cursor;
                if (cursor != null) {

                    // Playback is posted to the main looper so it runs after the click dispatch
                    // returns. Every id in the cursor is passed and position picks the starting
                    // track, so tapping the fourth of ten rows passes all ten ids with index 3.
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {

                            MusicUtils.playSongsAndOpen(getLifecycleActivity(),
                                    MusicUtils.cursorToIds(cursor), position);
                        }

                    });
                }
            }
        };

        RecyclerClickSupport.addTo(recyclerView).onItemLongClickListener = new RecyclerClickSupport.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(RecyclerView parent, final int position, View v) {

                // While selection is already active, a long press is not consumed and changes
                // nothing.
                if (actionMode != null) {
                    return false;
                }

                // The pressed row becomes the first selected row of the new action mode.
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);

                if (selection != null) {
                    toggleSelection(AlbumFragment3.this, position);
                    recyclerView.getAdapter().notifyItemChanged(position);
                }

                ActivityHelper.onActionModeStarted(getLifecycleActivity());
                return true;

            }
        };

        // The root view must hold focus, also in touch mode, to receive key events for the
        // listener below; only ACTION_DOWN is consumed, so the matching ACTION_UP is passed on.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        // Swallow the back key press while the action mode is shown
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() ==
                        KeyEvent.ACTION_DOWN && actionMode != null);
            }
        });

        return v;
    }

    /**
     * Opens the popup menu for a row, anchored at the row's menu icon, and applies each action to
     * the track id read from the cursor row at position.
     */
    @Override
    public void onItemClick(final View view, final int position) {

        final Cursor cursor = ((TrackAdapter) recyclerView.getAdapter()).cursor;
        if (cursor == null)
            return;

        // An empty cursor has no row to read, so no menu is shown.
        if (cursor.getCount() < 1)
            return;

        // If the move throws, the cursor's row is unknown, so the menu is skipped.
        try {
            cursor.moveToPosition(position);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        String title = cursor.getString(cursor.getColumnIndex(AudioColumns.TITLE));
        // The id is final so the listener and its posted runnables can use it after this method
        // returns.
        final long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));

        PopupMenu popup = new PopupMenu(getContext(), view.findViewById(R.id.img_menu));
        popup.inflate(R.menu.context_music_track);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {

                    case R.id.playlist_next: {
                        MusicUtils.addSongsToQueue(getContext(), new long[]{id}, 2);
                    } break;

                    case R.id.action_addtoplaylist: {
                        PlaylistHelper.addToPlaylist(getContext(), new long[]{id});
                    } break;

                    case R.id.action_addtoqueue: {
                        MusicUtils.addSongsToQueue(getContext(), new long[]{id}, 3);
                    } break;

                    case R.id.action_addtoqueue_all: {
                        // The ids of every cursor row are read when the posted runnable runs, not
                        // when the menu item is picked.
                        new Handler().post(new Runnable() {

                            @Override
                            public void run() {
                                MusicUtils.addSongsToQueue(getContext(), MusicUtils.cursorToIds(cursor), 3);
                            }

                        });
                    } break;

                    case R.id.action_play: {
                        new Handler().post(new Runnable() {

                            @Override
                            public void run() {
                                MusicUtils.playSongsAndOpen(getContext(), new long[]{id}, 0);
                            }

                        });

                    } break;

                    case R.id.action_send: {
                        MusicUtils.shareSongs(getContext(), new long[]{id}, false);
                    } break;

                    case R.id.action_setring: {
                        MusicUtils.setAsRingtone(getContext(), id);
                    } break;

                    case R.id.action_cut: {
                        MusicUtils.openAudioEditor(getContext(), id);

                    } break;

                    case R.id.action_search: {
                        MusicUtils.searchSongInfo(getLifecycleActivity(), id, 103);
                    } break;

                    case R.id.action_delete: {
                        MusicUtils.startDeleteActivity(getLifecycleActivity(), new long[]{id});
                    } break;

                    case R.id.action_details: {
                        MusicUtils.showSongInfoDialog(getContext(), id);
                    } break;

                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Adds position to the selection if absent and removes it if present. Removal passes an
     * Integer so the list matches by value, not by index: with [5, 2] and position 2, remove(2) as
     * an int would address index 2 and fail, while remove(Integer.valueOf(2)) leaves [5].
     */
    public static void toggleSelection(AlbumFragment3 fragment, int position) {
        if (fragment.selection.contains(position)) {
            fragment.selection.remove(Integer.valueOf(position));

        } else {
            fragment.selection.add(position);
        }
    }




    /**
     * Cancels a load that is still in progress and forgets it; a finished task is kept, and
     * onMessageEvent later passes it to ActivityHelper.isFinished.
     */
    public final void cancelLoad() {
        if (loadTask != null) {
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }
    }

    /**
     * An unfinished task is cancelled before a new one starts, so a slower earlier query cannot
     * overwrite the newer result.
     */
    public final void startLoad() {
        if (loadTask != null)
            if ((loadTask.getStatus() != AsyncTask.Status.FINISHED))
                loadTask.cancel(true);

        loadTask = new LoadTask();
        loadTask.execute();
    }

    @Override
    public void onDestroy() {
        // The fragment owns the adapter's cursor, so it closes that cursor after stopping any load
        // that could still swap in another.
        cancelLoad();
        if (adapter.cursor != null) adapter.cursor.close();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, onDestroy does not follow a view teardown on rotation, so a
        // running load is cancelled here; dataLoaded then stays false, and onViewCreated starts
        // the load again for the new view.
        cancelLoad();
        super.onDestroyView();
    }

    /**
     * A raw AsyncTask, so the query result travels as Object and is cast back to Cursor; the query
     * runs on a background thread and the swap on the main thread.
     */
    public class LoadTask extends AsyncTask {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }


        @Override
        public Object doInBackground(Object[] params) {
            return MusicUtils.queryRecentlyAdded(getContext());
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);

            if (isCancelled())
                return;

            // Setting dataLoaded after the swap stops onViewCreated from querying again for a
            // later view of this retained fragment.
            adapter.swapCursor((Cursor) o);
            dataLoaded = true;
        }

        // A cancelled task's cursor reaches no adapter, so it is closed here
        @Override
        public void onCancelled(Object o) {
            if (o != null) ((Cursor) o).close();
        }

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only whether an action mode was open is saved, not which rows were selected.
        outState.putBoolean("actnmd", this.actionMode != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loads once per fragment instance; a retained instance whose data is already loaded
        // reuses the adapter's cursor.
        if (!dataLoaded)
            startLoad();

        // Restore the action mode that was open before the state was saved
        if (savedInstanceState != null &&
                savedInstanceState.getBoolean("actnmd", false)) {

            this.actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
            ActivityHelper.onActionModeStarted(getLifecycleActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {

        if (message != null) {

            // Messages are dropped unless ActivityHelper.isFinished accepts the current load task.
            if (!ActivityHelper.isFinished(loadTask))
                return;

            if (message.equals("filedel")) {
                // A deleted file triggers a fresh query so that its track drops out of the list.
                // The selection holds row positions, which the reload moves.
                if (actionMode != null) actionMode.finish();
                startLoad();

            } else if (message.equals("thmclr")) {

            }
        }
    }

}
