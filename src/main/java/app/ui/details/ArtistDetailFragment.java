/*
 * Shows the device's artists in a RecyclerView from a cursor queried off the main thread, opens an
 * artist's details on tap, and runs a contextual action mode for multi-select on long press. Taps
 * and long presses toggle adapter positions in selectedPositions and redraw that row.
 * onActionItemClicked turns those positions into artist ids, then song ids, and hands them to
 * MusicUtils.handleMenuAction. restartLoading replaces loadTask, whose onPostExecute swaps the
 * cursor into the adapter and sets dataLoaded. The sort menu items and a "filedel" event also
 * reload; the retained instance and the saved "actnmd" flag restore an open action mode after
 * recreation.
 */
package app.ui.details;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.music.adapter.ArtistAdapter;
import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;

import app.ui.recycler.RecyclerClickSupport;

import java.util.ArrayList;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.MainActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Artist list with a contextual action mode for multi-select. selectedPositions holds adapter
 * positions, not artist ids, so a selection is only meaningful against the cursor it was made on.
 */
public class ArtistDetailFragment extends EventBusFragment implements ArtistAdapter.ArtistListener {

    public ArtistAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * The newest load; restartLoading replaces it and onMessageEvent consults it before acting.
     */
    public CursorLoadTask loadTask;

    /**
     * The same list instance is handed to the adapter in onCreate; toggleSelection edits it in
     * place, so every change is followed by a notify call on the adapter.
     */
    public ArrayList<Integer> selectedPositions;
    /**
     * Non-null only while the contextual mode is open; taps, long presses, the back key and saved
     * state all branch on it, and onDestroyActionMode sets it back to null.
     */
    public ActionMode actionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps adapter, selectedPositions and the loaded state across
        // configuration changes, which is why onViewCreated can skip reloading.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        selectedPositions = new ArrayList<>();
        // Starts with no cursor; the first one arrives through swapCursor in
        // CursorLoadTask.onPostExecute.
        adapter = new ArtistAdapter(getLifecycleActivity(), null, selectedPositions);
        adapter.listener = this;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sak_artist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sak_album, container, false);
        recyclerView = v.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        recyclerView.setAdapter(adapter);

        // Set item listeners
        RecyclerClickSupport.addTo(recyclerView).onItemClickListener = new RecyclerClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // While the mode is open a tap edits the selection instead of navigating.
                if (actionMode != null) {
                    if (selectedPositions != null) {
                        toggleSelection(ArtistDetailFragment.this, position);
                        ((ArtistAdapter) ArtistDetailFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                    }
                } else if (getLifecycleActivity() instanceof MainActivity) {
                    // Uses the same category code, 100, as the query and the action-mode lookups.
                    String artist = adapter.getIdAt(position);
                    ((MainActivity) getLifecycleActivity())
                            .openDetails(artist, 100);
                }
            }
        };
        RecyclerClickSupport.addTo(recyclerView).onItemLongClickListener = new RecyclerClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                if (actionMode != null) {
                    // A second long press during an open mode starts nothing and is not consumed.
                    return false;
                }
                // Start the CAB using the ActionMode.Callback defined below
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
                if (selectedPositions != null) {
                    toggleSelection(ArtistDetailFragment.this, position);
                    adapter.notifyItemChanged(position);
                }
                ActivityHelper.onActionModeStarted(getLifecycleActivity());
                return true;
            }
        };

        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true here swallows the back key while the mode is open; otherwise the
                // key passes on.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (actionMode != null) {
                        return true;
                    }
                }
                return false;
            }
        });
        return v;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In a retained instance dataLoaded survives view recreation, so rotating does not
        // re-query.
        if (!dataLoaded)
            restartLoading();

        // Reopens the action mode if it was open when state was saved; the retained
        // selectedPositions still hold the earlier selection.
        if (savedInstanceState != null && savedInstanceState.getBoolean("actnmd", false)) {
            actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
            // CAB created, update display as required
            ActivityHelper.onActionModeStarted(getLifecycleActivity());
        }
    }

    @Override
    public void onDestroyView() {
        // A load cancelled here delivers its cursor to onCancelled, which closes it, and
        // dataLoaded stays false so the next onViewCreated reloads.
        cancelLoading();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        cancelLoading();
        // The adapter holds the last cursor handed to swapCursor; it is closed once the fragment
        // itself ends.
        if (adapter.cursor != null) adapter.cursor.close();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onViewCreated to reopen the mode.
        outState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Each sort item saves its column with saveArtistSortOrder, then restartLoading
            // queries again.
            case R.id.action_defaulto:
                MusicUtils.saveArtistSortOrder(getLifecycleActivity(), MediaStore.Audio.Artists.ARTIST_KEY);
                restartLoading();
                return true;
            case R.id.action_songsn:
                MusicUtils.saveArtistSortOrder(getLifecycleActivity(), MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
                restartLoading();
                return true;
            case R.id.action_artist:
                MusicUtils.saveArtistSortOrder(getLifecycleActivity(), MediaStore.Audio.Artists.ARTIST);
                restartLoading();
                return true;

        }
        // Unhandled ids return false so other menu handlers may take them.
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String msg) {
        if (msg == null) return;
        // Messages are dropped unless ActivityHelper.isFinished accepts the current task; a dropped
        // "filedel" starts no reload.
        if (!ActivityHelper.isFinished(loadTask)) return;
        // Messages are matched exactly; any other string does nothing.
        if (msg.equals("filedel")) {
            // The selection holds row positions, which the reload moves
            if (actionMode != null) actionMode.finish();
            restartLoading();
        } else if (msg.equals("thmclr")) {
        }
    }

    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.sak_action_mod, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            try {
                if (adapter.cursor != null) {
                    // Selecting positions 0 and 2 reads the ids at rows 0 and 2 of the current
                    // cursor, which is then expanded into all song ids for those artists.
                    String[] ids = MusicUtils.getStringsAtPositions(adapter.cursor, selectedPositions, 100);
                    long[] songIds = MusicUtils.getSongIdsForCategory(getContext(), ids, 100);
                    MusicUtils.handleMenuAction(getLifecycleActivity(),
                            songIds, item.getItemId(), false, new MusicUtils.ActionCallback() {
                                @Override
                                public void onComplete() {
                                    // Finishing the mode here runs onDestroyActionMode, which
                                    // clears the selection.
                                    if (mode != null)
                                        mode.finish();
                                }
                            });
                }
            } catch (Exception e) {
                // On any exception the trace is printed and the mode stays open; the click is
                // still reported as handled.
                e.printStackTrace();
            }
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            if (selectedPositions != null) {
                selectedPositions.clear();
                // Every row may have been selected, so all rows are redrawn.
                adapter.notifyDataSetChanged();
            }
        }
    };

    public static void toggleSelection(ArtistDetailFragment fragment, int position) {
        if (fragment.selectedPositions.contains(position)) {
            //noinspection RedundantCast
            fragment.selectedPositions.remove((Integer) position); // Important because id is also int
        } else {
            fragment.selectedPositions.add(position);
        }
    }

    public final void cancelLoading() {
        // A finished task is left in loadTask rather than cleared.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    public final void restartLoading() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // The old task is cancelled but not awaited; its result goes to its own onCancelled,
            // and only the new task can swap a cursor in.
            loadTask.cancel(true);
        }

        loadTask = new CursorLoadTask();
        loadTask.execute();
    }

    public class CursorLoadTask extends AsyncTask {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] params) {
            // Runs on a background thread; the returned cursor is passed to onPostExecute or
            // onCancelled.
            return MusicUtils.queryCategoryList(getContext(), 100);
        }

        @Override
        public void onPostExecute(Object data) {
            super.onPostExecute(data);
            // A cancelled task leaves the adapter and dataLoaded untouched.
            if (isCancelled()) return;
            adapter.swapCursor((Cursor) data);
            // Set only after a cursor has reached the adapter.
            dataLoaded = true;
        }

        // A cancelled task's cursor reaches no adapter, so it is closed here
        @Override
        public void onCancelled(Object data) {
            if (data != null) ((Cursor) data).close();
        }
    }
}
