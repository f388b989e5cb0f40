/*
 * Shows the device's audio tracks shorter than 60000 ms in a vertical list. An AsyncTask queries
 * the media store off the main thread and hands the resulting cursor to the adapter. Tapping a row
 * plays the whole list from that row, and the adapter's item callback opens a popup of per-track
 * actions. A long press starts a contextual action mode, in which taps toggle row positions in a
 * selection list shared by the adapter, the click listeners and the action-mode callback. A
 * "filedel" bus event ends any action mode and reloads the list.
 */
package app.ui.details;

import android.content.Context;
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
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.playlist.PlaylistHelper;
import app.music.adapter.TrackAdapter;
import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;
import app.ui.recycler.RecyclerClickSupport;

import java.util.ArrayList;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * List of short audio tracks (under one minute).
 */
public class SongListFragment extends EventBusFragment implements TrackAdapter.TrackListener {
    public RecyclerView recyclerView;
    /**
     * The most recent query task. Each load replaces it, and cancelLoadTask sets it to null after
     * cancelling one that had not finished.
     */
    public LoadSongsTask loadTask;
    public TrackAdapter adapter;
    public ProgressBar progressBar;
    /**
     * Row indexes into the adapter's current cursor, chosen while an action mode is active. The
     * same list instance is passed to the adapter in onCreate, so both read the same selection.
     */
    public ArrayList<Integer> selectedPositions;
    /**
     * Non-null exactly while a contextual action mode is shown. A long press or a restore sets it,
     * and onDestroyActionMode clears it.
     */
    public ActionMode actionMode;

    @Override
    public void onItemClick(View v, final int pos) {
        // The cursor is read from the adapter at click time, so it is always the one from the
        // latest swapCursor.
        final Cursor cursor = ((TrackAdapter) recyclerView.getAdapter()).cursor; //Get cursor from adapter
        if (cursor == null)  //Null check
            return;
        if (cursor.getCount() < 1)
            return;
        try {
            // A failed move aborts the click instead of reading columns from a bad row.
            cursor.moveToPosition(pos);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        final String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)); //Get title
        // The id is captured as a final now, because the shared cursor's position can change
        // before a menu item is chosen.
        final long songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)); //Get songId

        final PopupMenu popupMenu = new PopupMenu(getContext(), v.findViewById(R.id.img_menu)); // Setup popup menu
        popupMenu.inflate(R.menu.context_music_track);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_addtoplaylist:
                        PlaylistHelper.addToPlaylist(getContext(), new long[]{songId});
                        return true;
                    case R.id.action_addtoqueue:
                        MusicUtils.addSongsToQueue(getContext(), new long[]{songId}, 3);
                        return true;
                    case R.id.action_play:

                        // A Handler created here is bound to the main looper. Playback therefore
                        // starts after the menu callback has returned.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MusicUtils.playSongsAndOpen(getContext(), new long[]{songId}, 0);
                            }
                        });

                        return true;
                    case R.id.action_delete:
                        MusicUtils.startDeleteActivity(getLifecycleActivity(), new long[]{songId});
                        return true;
                    case R.id.playlist_next:
                        MusicUtils.addSongsToQueue(getContext(), new long[]{songId}, 2);
                        return true;
                    case R.id.action_addtoqueue_all:
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Uses every id in the cursor, so the whole list is queued, not
                                // only songId.
                                MusicUtils.addSongsToQueue(getContext(), MusicUtils.cursorToIds(cursor), 3);
                            }
                        });
                        return true;
                    case R.id.action_setring:
                        MusicUtils.setAsRingtone(getContext(), songId);
                        return true;
                    case R.id.action_details:
                        MusicUtils.showSongInfoDialog(getContext(), songId);
                        return true;
                    case R.id.action_cut:
                        MusicUtils.openAudioEditor(getContext(), songId);
                        return true;
                    case R.id.action_send:
                        MusicUtils.shareSongs(getContext(), new long[]{songId}, false);
                        return true;
                    case R.id.action_search:
                        MusicUtils.searchSongInfo(getLifecycleActivity(), songId, 103);
                        return true;
                }
                // Unmatched item ids are still reported as handled.
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Cancels and drops only a task that is still pending or running. A finished task stays
     * referenced.
     */
    public final void cancelLoadTask() {
        if (loadTask != null && (loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * A running task is cancelled first, so its cursor goes to onCancelled instead of reaching the
     * adapter. A fresh task is then started.
     */
    public final void loadSongs() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);
        loadTask = new LoadSongsTask();
        loadTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter, its cursor, the selection and dataLoaded
        // across configuration changes. During such changes onDestroy is not called.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        selectedPositions = new ArrayList<>();
        // The adapter starts with no cursor and receives one through swapCursor once the load
        // finishes.
        adapter = new TrackAdapter(getLifecycleActivity(), null, selectedPositions);
        adapter.listener = this;
    }

    @Override
    public void
    onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Removes by value with Integer.valueOf so that remove(Object) is chosen over remove(int
     * index). For example, pos 5 in [2, 5] removes the value 5, while remove(5) would index past
     * the end.
     */
    public static void toggleSelection(SongListFragment songListFragment, int pos) {
        if (songListFragment.selectedPositions.contains(pos))
            songListFragment.selectedPositions.remove(Integer.valueOf(pos));
        else
            songListFragment.selectedPositions.add(pos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sak_album, container, false);
        recyclerView = view.findViewById(R.id.rv);
        progressBar = view.findViewById(R.id.progressBar2);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getLifecycleActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        // In action mode a tap toggles that position and redraws only that row. Otherwise all ids
        // in the cursor are played, starting at the tapped position.
        RecyclerClickSupport.addTo(recyclerView).onItemClickListener = new RecyclerClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, final int position, View v) {
                if (actionMode != null) {
                    if (selectedPositions != null) {
                        toggleSelection(SongListFragment.this, position);
                        SongListFragment.this.recyclerView.getAdapter().notifyItemChanged(position);
                    }
                } else {
                    final Cursor cursor = ((TrackAdapter) SongListFragment.this.recyclerView.getAdapter()).cursor;
                    if (cursor != null)
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MusicUtils.playSongsAndOpen(getLifecycleActivity(), MusicUtils.cursorToIds(cursor), position);
                            }
                        });
                }
            }
        };
        RecyclerClickSupport.addTo(recyclerView).onItemLongClickListener = new RecyclerClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                // Returns false while an action mode is already shown, so the long press is not
                // consumed.
                if (actionMode != null)
                    return false;
                // The mode is started before the row is selected, so the first pressed row is
                // already part of the selection.
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
                if (selectedPositions != null) {
                    toggleSelection(SongListFragment.this, position);
                    SongListFragment.this.recyclerView.getAdapter().notifyItemChanged(position);
                }
                ActivityHelper.onActionModeStarted(getLifecycleActivity());
                return true;
            }
        };
        // Consume back presses while the action mode is active
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of back is consumed, and only during action mode. Other keys
                // and the back key-up pass through.
                return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && actionMode != null);
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        cancelLoadTask();
        // Because the instance is retained, the adapter's cursor is closed only on the final
        // destroy.
        if (adapter.cursor != null) adapter.cursor.close();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Any query still running is cancelled with the view. onViewCreated starts a new one if no
        // data had loaded yet.
        cancelLoadTask();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final String event) {
        if (event != null)
            if (ActivityHelper.isFinished(loadTask)) {
                switch (event) {
                    case "filedel":
                        // The selection holds row positions, which the reload moves
                        if (actionMode != null) actionMode.finish();
                        loadSongs();
                        break;
                    // Accepted without any action here.
                    case "thmclr":
                        break;

                }
            }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only whether an action mode was active is saved. The selected positions survive in the
        // retained instance instead.
        outState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // dataLoaded is set only by a completed load, so a recreated view over a retained instance
        // reuses the existing cursor.
        if (!dataLoaded)
            loadSongs();
        if (savedInstanceState != null)
            if (savedInstanceState.getBoolean("actnmd", false)) {
                // The action mode is rebuilt over the selection kept in selectedPositions.
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
                ActivityHelper.onActionModeStarted(getLifecycleActivity());
            }
    }

    public class LoadSongsTask extends AsyncTask {

        @Override
        public Object doInBackground(Object... args) {
            Context context = getContext();
            StringBuilder selection = new StringBuilder();
            // The media store duration is in milliseconds, so 60000 limits the list to tracks
            // under one minute.
            selection.append("duration < 60000");
            MusicUtils.appendExcludeClause(context, selection, true);
            // Sorting by the lowercased title makes the order case-insensitive, so "apple" and
            // "Apple" sort together.
            Cursor c = MusicUtils.safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MusicUtils.projection, selection.toString(), null, "LOWER(" + MediaStore.Audio.Media.TITLE + ") ");
            if (c == null) return null;
            return c;
        }

        @Override
        public void onPostExecute(Object object) {
            super.onPostExecute(object);
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
            if (isCancelled())
                return;
            // From here on, selected positions refer to rows of this cursor.
            adapter.swapCursor((Cursor) object);
            // A cancelled load never sets this flag, so the next onViewCreated retries the query.
            dataLoaded = true;
        }

        // A cancelled task's cursor reaches no adapter, so it is closed here
        @Override
        public void onCancelled(Object object) {
            if (object != null) ((Cursor) object).close();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the bar shows for the whole query.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.sak_action_mod, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // Selected positions are turned into track ids against the current cursor before the
            // action runs.
            Cursor cursor = ((TrackAdapter) recyclerView.getAdapter()).cursor;
            if (cursor != null) {
                MusicUtils.handleMenuAction(getLifecycleActivity(),
                        MusicUtils.getIdsAtPositions(cursor, selectedPositions), item.getItemId(), false, new MusicUtils.ActionCallback() {
                            @Override
                            public void onComplete() {
                                if (mode != null) {
                                    // Finishing the mode once the action completes triggers
                                    // onDestroyActionMode, which clears the selection.
                                    mode.finish();
                                }
                            }
                        });
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The selection is cleared and every row is redrawn, so no selected highlight remains
            // after the mode ends.
            actionMode = null;
            if (selectedPositions != null) {
                selectedPositions.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };

}
