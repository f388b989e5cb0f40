/*
 * Shows every song on the device in a list backed by a cursor, with playback, per-song menus,
 * multi-selection and sorting. LoadSongsTask runs MusicUtils.queryAllSongs in the background and
 * swaps the resulting cursor into TrackAdapter. A tap plays the list from the tapped row, and the
 * row's menu button (onItemClick from TrackAdapter) opens a popup for that one song. A long press
 * opens a contextual action mode whose selection is kept as row positions in selectedPositions, a
 * list shared with the adapter. Sort items and a "filedel" EventBus message start a fresh load.
 */
package app.ui.details;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.playlist.PlaylistHelper;
import app.ui.recycler.RecyclerClickSupport;

import app.music.adapter.TrackAdapter;
import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;

import java.util.ArrayList;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SongFragment extends EventBusFragment implements TrackAdapter.TrackListener {


    /**
     * The adapter holds the only cursor this fragment shows; onDestroy closes it.
     */
    public TrackAdapter adapter;

    /**
     * This is non-null only while the contextual mode is open, and it is cleared in
     * onDestroyActionMode. Row taps, long presses, the back key and onSaveInstanceState all branch
     * on it.
     */
    public ActionMode actionMode;
    public RecyclerView recyclerView;
    /**
     * This is the most recent load; reloadTracks replaces it and the teardown methods cancel it.
     */
    public LoadSongsTask loadTask;
    /**
     * These are row positions, not song ids, and the same list is handed to TrackAdapter so it can
     * draw the marked rows. They become ids only in onActionItemClicked, through
     * getIdsAtPositions.
     */
    public ArrayList<Integer> selectedPositions;

    /**
     * Only an unfinished task is cancelled, with interruption. Its cursor then reaches onCancelled
     * and is closed there, and the reference is dropped.
     */
    public final void cancelLoadTask() {
        if (loadTask != null)
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
                loadTask = null;
            }
    }

    /**
     * Any unfinished load is cancelled before the new one starts, so an older query cannot swap
     * its cursor in after a newer one. For example, picking two sort orders quickly cancels the
     * first load, and only the second one's cursor is shown.
     */
    public final void reloadTracks() {
        if (loadTask != null)
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED)
                loadTask.cancel(true);

        loadTask = new LoadSongsTask();
        loadTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps adapter, selectedPositions and loadTask across configuration
        // changes, so they are built here and not in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        selectedPositions = new ArrayList<>();

        // The adapter starts with a null cursor, so rows appear only once LoadSongsTask swaps one
        // in.
        adapter = new TrackAdapter(getLifecycleActivity(), null, selectedPositions);
        adapter.listener = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sak_album, container, false);

        recyclerView = view.findViewById(R.id.rv);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getLifecycleActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // In action mode a tap toggles that row's selection and redraws the row. Otherwise, if a
        // cursor is loaded, all its song ids are queued and playback starts at the tapped index:
        // tapping row 4 of 120 songs queues all 120 and starts at the fifth.
        RecyclerClickSupport.addTo(recyclerView).onItemClickListener = new RecyclerClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, final int position, View v) {
                if (actionMode != null) {
                    if (selectedPositions != null) {
                        toggleSelection(SongFragment.this, position);
                        SongFragment.this.recyclerView.getAdapter().notifyItemChanged(position);
                    }
                } else {

                    final Cursor cursor = ((TrackAdapter) SongFragment.this.recyclerView.getAdapter()).cursor;

                    if (cursor != null) {
                        // Posting to a Handler runs playback on a later turn of the main loop,
                        // after this click callback has returned.
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MusicUtils.playSongsAndOpen(getLifecycleActivity(), MusicUtils.cursorToIds(cursor), position);
                            }
                        });
                    }
                }
            }
        };
        // A long press is ignored (returns false) while a mode is already open. Otherwise it opens
        // the mode and marks the pressed row as the first selection.
        RecyclerClickSupport.addTo(recyclerView).onItemLongClickListener = new RecyclerClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, final int position, View v) {

                if (actionMode != null) {
                    return false;
                }

                // Start the CAB using the ActionMode.Callback defined below
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
                if (selectedPositions != null) {
                    toggleSelection(SongFragment.this, position);
                    SongFragment.this.recyclerView.getAdapter().notifyItemChanged(position);
                }

                ActivityHelper.onActionModeStarted(getLifecycleActivity());

                return true;
            }
        };
        // The view must be focusable and focused to receive the key events that the listener below
        // inspects.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consume the back key while the action mode is active
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (actionMode != null) {

                            return true;
                        }
                    }

                }
                return false;
            }
        });

        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // dataLoaded becomes true only in onPostExecute. A view recreated on the retained instance
        // after a completed load therefore reuses the adapter's cursor without querying again.
        if (!dataLoaded)
            reloadTracks();

        // Only the mode is restarted here; the selected positions survived in the retained
        // selectedPositions.
        if (savedInstanceState != null)
            if (savedInstanceState.getBoolean("actnmd", false)) {
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
                ActivityHelper.onActionModeStarted(getLifecycleActivity());
            }

    }

    @Override
    public void onDestroy() {
        // The load is cancelled before the cursor is closed, so a load still in flight cannot swap
        // a cursor into the adapter after it has been closed.
        cancelLoadTask();
        if (adapter.cursor != null) adapter.cursor.close();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // If a load is still running when the view is torn down, it is cancelled and dataLoaded
        // stays false. onViewCreated on the next view then starts a new load.
        cancelLoadTask();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(View v, final int position) {

        final Cursor cursor = ((TrackAdapter) recyclerView.getAdapter()).cursor;

        if (cursor == null) {
            return;
        }
        // An empty cursor returns here, and a move that throws is logged and also returns, so no
        // popup appears in either case.
        if (cursor.getCount() < 1) return;
        try {
            cursor.moveToPosition(position);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        final String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        // Every single-song action below uses this id, which is captured once before the popup
        // opens.
        final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));

        PopupMenu context_menu = new PopupMenu(getContext(), v.findViewById(R.id.img_menu));

        context_menu.inflate(R.menu.context_music_track);

        context_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.action_addtoplaylist:
                        PlaylistHelper.addToPlaylist(getContext(), new long[]{id});
                        break;
                    case R.id.action_addtoqueue:
                        MusicUtils.addSongsToQueue(getContext(), new long[]{id}, 3);
                        break;
                    case R.id.action_addtoqueue_all:
                        // This entry queues the ids of the whole cursor rather than just this row,
                        // and does so on a later main-loop turn.
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MusicUtils.addSongsToQueue(getContext(), MusicUtils.cursorToIds(cursor), 3);
                            }
                        });
                        break;
                    case R.id.action_cut:
                        MusicUtils.openAudioEditor(getContext(), id);
                        break;
                    case R.id.action_delete:
                        MusicUtils.startDeleteActivity(getLifecycleActivity(), new long[]{id});
                        break;
                    case R.id.action_details:
                        MusicUtils.showSongInfoDialog(getContext(), id);
                        break;
                    case R.id.action_play:
                        Handler handler1 = new Handler();
                        handler1.post(new Runnable() {
                            @Override
                            public void run() {
                                MusicUtils.playSongsAndOpen(getContext(), new long[]{id}, 0);
                            }
                        });
                        break;
                    case R.id.action_search:
                        MusicUtils.searchSongInfo(getLifecycleActivity(), id, 103);
                        break;
                    case R.id.action_send:
                        MusicUtils.shareSongs(getContext(),new long[]{id},false);
                        break;
                    case R.id.action_setring:
                        MusicUtils.setAsRingtone(getContext(), id);
                        break;
                    case R.id.playlist_next:
                        MusicUtils.addSongsToQueue(getContext(), new long[]{id}, 2);
                        break;
                    default:
                        // An unmatched item is still reported as handled.
                        return true;
                }
                return true;
            }
        });
        context_menu.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sak_songs, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each sort entry stores a MediaStore column through saveSongSortOrder and then reloads
        // the list. Both action_defaulto and action_title store TITLE.
        switch (item.getItemId()) {
            case R.id.action_album:
                MusicUtils.saveSongSortOrder(getLifecycleActivity(), MediaStore.Audio.Media.ALBUM);
                reloadTracks();
                return true;
            case R.id.action_artist:
                MusicUtils.saveSongSortOrder(getLifecycleActivity(), MediaStore.Audio.Media.ARTIST);
                reloadTracks();
                return true;
            case R.id.action_date:
                MusicUtils.saveSongSortOrder(getLifecycleActivity(), MediaStore.Audio.Media.DATE_ADDED);
                reloadTracks();
                return true;
            case R.id.action_defaulto:
                MusicUtils.saveSongSortOrder(getLifecycleActivity(), MediaStore.Audio.Media.TITLE);
                reloadTracks();
                return true;
            case R.id.action_duration:
                MusicUtils.saveSongSortOrder(getLifecycleActivity(), MediaStore.Audio.Media.DURATION);
                reloadTracks();
                return true;
            case R.id.action_title:
                MusicUtils.saveSongSortOrder(getLifecycleActivity(), MediaStore.Audio.Media.TITLE);
                reloadTracks();
                return true;
            default:
                // Returning false leaves unrecognised items to other handlers.
                return false;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only whether the mode was open is saved; the selection itself lives in the retained
        // selectedPositions.
        outState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(outState);
    }


    /**
     * The cast to Integer makes remove match the value instead of an index. With [2, 5], toggling
     * 5 removes the value 5 and leaves [2]; without the cast, remove(5) would treat 5 as an index.
     */
    public static void toggleSelection(SongFragment frag, int position) {
        if (frag.selectedPositions.contains(position)) {
            frag.selectedPositions.remove((Integer) position);
        } else {
            frag.selectedPositions.add(position);
        }

    }


    /**
     * This callback drives the contextual mode. It inflates the mode menu, turns the selected
     * positions into song ids for each action, and clears the selection when the mode ends.
     */
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate the menu for the CAB
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.sak_action_mod, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the mode menu is unchanged after creation.
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {


            // The mode is finished only when handleMenuAction reports completion, and that finish
            // clears the selection through onDestroyActionMode. Without a cursor the click is
            // consumed and nothing runs.
            Cursor cursor = ((TrackAdapter) recyclerView.getAdapter()).cursor;
            if (cursor != null) {

                MusicUtils.handleMenuAction(getLifecycleActivity(), MusicUtils.getIdsAtPositions(cursor, selectedPositions),
                        item.getItemId(), false, new MusicUtils.ActionCallback() {
                            @Override
                            public void onComplete() {
                                if (mode != null)
                                    mode.finish();
                            }
                        });

            }


            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Any number of rows may have been marked, so clearing the selection redraws every row
            // rather than single items.
            actionMode = null;

            if (selectedPositions != null) {
                selectedPositions.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }

        }
    };


    /**
     * This is a raw AsyncTask whose result is an Object that is cast back to Cursor. As an inner
     * class it uses the fragment's getContext and adapter.
     */
    public class LoadSongsTask extends AsyncTask {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] params) {
            // This runs off the main thread; the returned cursor, or null, is passed to
            // onPostExecute or onCancelled.
            return MusicUtils.queryAllSongs(getContext());
        }


        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);


            // A cancelled task must never replace the adapter's cursor.
            if (isCancelled()) {

                return;
            }

            adapter.swapCursor((Cursor) o);
            // An empty library gets a short note, as the older songs list gave.
            if (o != null && ((Cursor) o).getCount() <= 0)
                Toast.makeText(getContext(), R.string.no_songs, Toast.LENGTH_SHORT).show();

            // This flag lets onViewCreated skip reloading when a retained instance gets a new
            // view.
            dataLoaded = true;


        }

        // A cancelled task's cursor reaches no adapter, so it is closed here
        @Override
        public void onCancelled(Object o) {
            if (o != null) ((Cursor) o).close();
        }
    }


    // Reloads the song list when a file was deleted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {

        if (event == null) return;

        // Messages that arrive while a load is still running are dropped.
        if (!ActivityHelper.isFinished(loadTask)) return;

        if (event.equals("filedel")) {
            // The selection holds row positions, which the reload moves
            if (actionMode != null) actionMode.finish();
            // The reload reads the library again so the deleted file disappears from the list.
            reloadTracks();
        } else if (event.equals("thmclr")){

        }
    }

}
