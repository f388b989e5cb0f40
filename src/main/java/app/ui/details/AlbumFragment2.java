/*
 * Shows albums from a MusicUtils category query in a grid, opens an album's details on tap, and
 * supports multi-select batch actions and re-sorting. AlbumLoadTask fetches a Cursor off the main
 * thread and swaps it into AlbumAdapter, whose current cursor the action callback later reads
 * selected rows from. Sort menu items save a new album column and start a fresh load. The retained
 * instance keeps the adapter, its cursor and the selection across view rebuilds; the adapter's
 * cursor is closed in onDestroy and a cancelled load's cursor in onCancelled.
 */
package app.ui.details;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.music.adapter.AlbumAdapter;
import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;
import app.ui.recycler.RecyclerClickSupport;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.MainActivity;

import org.greenrobot.eventbus.ThreadMode;

public class AlbumFragment2 extends EventBusFragment
    implements AlbumAdapter.AlbumListener {
    public AlbumAdapter adapter;
    /**
     * Positions of selected grid cells; toggled by taps during action mode, read by the action
     * callback, cleared when the mode ends.
     */
    public ArrayList<Integer> selected;
    public AlbumLoadTask loadTask;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public ActionMode actionMode;
    /**
     * Message made visible when a load returns no cursor.
     */
    public TextView emptyView;

    /**
     * Stops an unfinished load and drops the reference; a finished task is kept.
     */
    public final void cancelLoad() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }
    /**
     * Cancels a load still running before starting another, so only the latest query reaches the
     * adapter; the cancelled task's cursor goes to onCancelled.
     */
    public final void loadAlbums() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);
        loadTask = new AlbumLoadTask();
        loadTask.execute();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        selected = new ArrayList<>();
        // The adapter starts with no cursor; cells appear once an AlbumLoadTask swaps one in.
        adapter = new AlbumAdapter(getLifecycleActivity(), null, selected);
        adapter.listener = this;
    }
    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
        // Adds the sort items that onOptionsItemSelected handles.
        inflater.inflate(R.menu.sak_album, m);
        super.onCreateOptionsMenu(m, inflater);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sak_album, container, false);
        emptyView = view.findViewById(R.id.txt_warn);
        recyclerView = view.findViewById(R.id.rv);
        progressBar = view.findViewById(R.id.progressBar2);
        // Span count: 6/4 columns in landscape, 3/2 in portrait (tablet/phone).
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
            getLifecycleActivity().getResources().getBoolean(R.bool.islandscape)
                ? (getLifecycleActivity().getResources().getBoolean(R.bool.isTablet) ? 6 : 4 )
                : (getLifecycleActivity().getResources().getBoolean(R.bool.isTablet) ? 3 : 2 )));
        recyclerView.setAdapter(adapter);
        RecyclerClickSupport.addTo(recyclerView).onItemClickListener =
            new RecyclerClickSupport.OnItemClickListener() {
                @Override public void onItemClick(RecyclerView recyclerView, int position, View v) {
                    // During action mode a tap toggles that cell; otherwise the album id at the
                    // position opens with code 101, the category code the load and the action
                    // callback also use.
                    if (actionMode != null) {
                        if (selected != null) {
                            toggleSelection(AlbumFragment2.this, position);
                            ((AlbumAdapter)AlbumFragment2.this.recyclerView.getAdapter()).notifyItemChanged(position);}
                        return;
                    }
                    String albumId = adapter.getIdAt(position);
                    if (getLifecycleActivity() instanceof MainActivity)
                        ((MainActivity)getLifecycleActivity()).openDetails(albumId, 101);
                }
            };
        RecyclerClickSupport.addTo(recyclerView).onItemLongClickListener =
            new RecyclerClickSupport.OnItemLongClickListener() {
                @Override public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                    String albumId = adapter.getIdAt(position);
                    // Outside action mode a long press starts it and selects the pressed cell;
                    // inside it returns false and changes nothing.
                    if (actionMode != null) return false;
                    AppCompatActivity activity = (AppCompatActivity)getLifecycleActivity();
                    actionMode = activity.startSupportActionMode(actionModeCallback);
                    if (selected != null) {
                        toggleSelection(AlbumFragment2.this, position);
                        ((AlbumAdapter)AlbumFragment2.this.recyclerView.getAdapter()).notifyItemChanged(position);
                    }
                    ActivityHelper.onActionModeStarted(getLifecycleActivity());
                    return true;
                }
            };
        // Focus lets the key listener see the back key, which is reported handled only while an
        // action mode is active.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(final View view, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                    && actionMode != null;
            }
        });
        return view;
    }
    @Override
    public void onDestroy() { cancelLoad(); if (adapter.cursor != null) adapter.cursor.close(); super.onDestroy(); }
    @Override
    public void onDestroyView() { cancelLoad(); super.onDestroyView(); }
    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A retained instance that already loaded reuses the adapter's cursor instead of querying
        // again.
        if (!dataLoaded) loadAlbums();
        if (savedInstanceState != null)
            if (savedInstanceState.getBoolean("actnmd", false)) {
                AppCompatActivity activity = (AppCompatActivity)getLifecycleActivity();
                actionMode = activity.startSupportActionMode(actionModeCallback);
                ActivityHelper.onActionModeStarted(getLifecycleActivity());
            }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event == null) return;
        // Events are dropped unless ActivityHelper.isFinished accepts the current load task.
        if (!ActivityHelper.isFinished(loadTask)) return;
        switch (event) {
            case "filedel":
            // The selection holds row positions, which the reload moves
            if (actionMode != null) actionMode.finish();
            loadAlbums();
            break;
            // A theme change needs no work in this grid.
            case "thmclr":
            break;
        }
    }
    @Override
    public void onSaveInstanceState(Bundle b) {
        // Records only whether an action mode is open; onViewCreated reads the flag back.
        b.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(b);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Each sort item saves one AlbumColumns name through MusicUtils and only then reloads;
        // other ids return false so other handlers can take them.
        switch (itemId) {
            case R.id.action_album:
            MusicUtils.saveAlbumSortOrder(getLifecycleActivity(), AlbumColumns.ALBUM);
            loadAlbums();
            return true;
            case R.id.action_artist:
            MusicUtils.saveAlbumSortOrder(getLifecycleActivity(), AlbumColumns.ARTIST);
            loadAlbums();
            return true;
            case R.id.action_defaulto:
            MusicUtils.saveAlbumSortOrder(getLifecycleActivity(), AlbumColumns.ALBUM_KEY);
            loadAlbums();
            return true;
            case R.id.action_songsn:
            MusicUtils.saveAlbumSortOrder(getLifecycleActivity(), AlbumColumns.NUMBER_OF_SONGS);
            loadAlbums();
            return true;
            default: break;
        }
        return false;
    }
    public class AlbumLoadTask extends AsyncTask<Object, Object, Cursor> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        public Cursor doInBackground(Object... params) {
            // Category query with code 101, run on a background thread; a null cursor is passed on
            // as it is.
            return MusicUtils.queryCategoryList(getContext(), 101);
        }
        @Override
        public void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            // The progress bar is hidden before the cancel check, so it goes away on both paths.
            if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
            if (isCancelled()) return;
            // A null result shows the empty message and null is still passed to swapCursor.
            emptyView.setVisibility(result == null ? View.VISIBLE : View.GONE);
            adapter.swapCursor(result);
            // Set only after a swap, so onViewCreated skips reloading for the next view.
            dataLoaded = true;
        }
        // A cancelled task's cursor reaches no adapter, so it is closed here
        @Override
        public void onCancelled(Cursor result) {
            if (result != null) result.close();
        }
    }
    /**
     * Adds the index if absent, removes it if present; Integer.valueOf makes remove drop the
     * matching value rather than the element at that position.
     */
    public static void toggleSelection(AlbumFragment2 fragment, int index) {
        if (fragment.selected.contains(index)) fragment.selected.remove(Integer.valueOf(index));
        else                                   fragment.selected.add(Integer.valueOf(index));
    }
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.sak_action_mod, menu);
            return true;
        }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the action mode its menu was not changed.
            return false;
        }
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode restores tap-to-open; the emptied selection is redrawn across
            // all cells.
            actionMode = null;
            if (selected != null) {
                selected.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            Cursor cursor = adapter.cursor;
            // With no cursor nothing runs, yet the click is still reported handled.
            if (cursor != null) {
                // Selected positions become category ids from the cursor, then song ids, both with
                // code 101.
                String[] ids = MusicUtils.getStringsAtPositions(cursor, selected, 101);
                final long songs[] = MusicUtils.getSongIdsForCategory(getContext(),
                    ids, 101);
                // The mode closes only when MusicUtils reports completion, so the selection stays
                // visible until then.
                MusicUtils.handleMenuAction(getLifecycleActivity(), songs,
                    item.getItemId(), false, new MusicUtils.ActionCallback() {
                    @Override public void onComplete() {
                        if (mode != null)
                            mode.finish();
                    }});
            }
            return true;
        }
    };
}
