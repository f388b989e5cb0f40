/*
 * Lists the release years found in the external audio MediaStore, one row per year with its song
 * count, and lets the user open a year or select several years for a batch song action.
 * YearLoadTask queries off the main thread, folds the year-sorted rows into year/count pairs and
 * refills the years list that PlaylistAdapter draws. A long press starts an action mode whose
 * callback turns the selected rows into year strings, then into song ids for
 * MusicUtils.handleMenuAction. The instance is retained, so the lists and adapter outlive view
 * rebuilds, and dataLoaded decides whether onViewCreated queries again.
 */
package app.ui.details;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.IntPair;
import app.music.adapter.PlaylistAdapter;
import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;
import app.ui.recycler.RecyclerClickSupport;

import org.greenrobot.eventbus.Subscribe;
import common.util.SqlClauseHelper;

import java.util.ArrayList;
import java.util.Objects;

import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.MainActivity;

import org.greenrobot.eventbus.ThreadMode;

public class AlbumFragment extends EventBusFragment implements PlaylistAdapter.Host {
    public final String tag = AlbumFragment.class.getSimpleName();
    public RecyclerView recyclerView;
    public PlaylistAdapter adapter;
    public ProgressBar progressBar;
    /**
     * Row positions chosen during action mode; toggled by taps and cleared whenever the action
     * mode ends.
     */
    public ArrayList<Integer> selectedPositions;
    /**
     * Rows shown by the adapter, each pair holding a year in first and its song count in second;
     * refilled in place by YearLoadTask.onPostExecute.
     */
    public ArrayList<IntPair> years;
    public YearLoadTask loadTask;
    public ActionMode actionMode;
    /**
     * Stops a load that has not finished and drops the reference; a finished task is kept, so
     * loadTask can still be non-null afterwards.
     */
    public final void cancelLoad() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }
    /**
     * Cancels an unfinished load before starting a new one, so an older, slower query cannot
     * overwrite the newer result.
     */
    public final void loadYears() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);
        loadTask = new YearLoadTask();
        loadTask.execute();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps years, selectedPositions and adapter across configuration
        // changes, so onCreate builds them once while the view is rebuilt each time.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        selectedPositions = new ArrayList<>();
        years = new ArrayList<>();
        // Both lists are handed to the adapter here, and later code edits them in place instead of
        // replacing them, then calls the adapter's notify methods.
        adapter = new PlaylistAdapter(getLifecycleActivity(), years, selectedPositions);
        adapter.host=this;
        // Selection color follows MyApplication.colorBlack; the same check runs again on a
        // "thmclr" event.
        int color = MyApplication.colorBlack;
        if (adapter.selectionColor != color) adapter.selectionColor = color;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sak_album, container, false);
        recyclerView = view.findViewById(R.id.rv);
        recyclerView.setAdapter(adapter);
        progressBar = view.findViewById(R.id.progressBar2);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getLifecycleActivity());
        recyclerView.setLayoutManager(layoutManager);
        RecyclerClickSupport.addTo(recyclerView).onItemClickListener =
            new RecyclerClickSupport.OnItemClickListener() {
                // During action mode a tap toggles that row and redraws only it; otherwise the
                // row's year, as a string, goes to MainActivity.openDetails with code 110, the
                // code the action callback also uses for its song lookup.
                @Override public void onItemClick(RecyclerView recyclerView, int position, View v) {
                    if (actionMode != null) {
                        toggleSelection(AlbumFragment.this, position);
                        ((PlaylistAdapter)AlbumFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                        return;
                    }
                    if (getLifecycleActivity() instanceof MainActivity)
                        if (years != null) {
                            long id = years.get(position).first;
                            ((MainActivity)getLifecycleActivity()).openDetails(String.valueOf(id), 110);
                        }
                }
            };
        RecyclerClickSupport.addTo(recyclerView).onItemLongClickListener =
            new RecyclerClickSupport.OnItemLongClickListener() {
                // Outside action mode a long press starts it and selects the pressed row; inside
                // it returns false and leaves the selection as it is.
                @Override public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                    if (actionMode != null) return false;
                    AppCompatActivity activity = (AppCompatActivity)getLifecycleActivity();
                    actionMode = activity.startSupportActionMode(actionModeCallback);
                    if (selectedPositions != null) {
                        toggleSelection(AlbumFragment.this, position);
                        ((PlaylistAdapter)AlbumFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                    }
                    ActivityHelper.onActionModeStarted(getLifecycleActivity());
                    return true;
                }
            };
        // The root view takes focus so its key listener gets key events; the listener reports a
        // back-key press as handled only while an action mode is active.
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
    public void onDestroy() { cancelLoad(); super.onDestroy(); }
    /**
     * Cancelling here, when only the view goes away, leaves dataLoaded false for an interrupted
     * load, so the next onViewCreated queries again.
     */
    @Override
    public void onDestroyView() { cancelLoad(); super.onDestroyView(); }
    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Skipped once a load has succeeded, so a retained instance given a new view reuses its
        // years list.
        if (!dataLoaded) loadYears();
        // Restarts an action mode that was open when state was saved, using the "actnmd" flag; the
        // selected positions are not read from the bundle.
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
            loadYears();
            break;
            // Reapplies the selection color and redraws every row.
            case "thmclr":
            if (adapter != null) {
                int color = MyApplication.colorBlack;
                        if (adapter.selectionColor != color) adapter.selectionColor = color;
            }
            adapter.notifyDataSetChanged();
            break;
            case "com.android.music.metachanged_aby":
            break;
        }
    }
    @Override
    public void onSaveInstanceState(Bundle b) {
        if (b != null) {
            // Records only whether an action mode is open; onViewCreated reads the flag back.
            b.putBoolean("actnmd", actionMode != null);
        }
        super.onSaveInstanceState(b);
    }
    public class YearLoadTask extends AsyncTask<Void, Void, ArrayList<IntPair>> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Shown before the query; onPostExecute hides it whether or not the result is used.
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        public ArrayList<IntPair> doInBackground(Void... voids) {
            FragmentActivity context = getLifecycleActivity();
            String[] projection = new String[] { MediaStore.Audio.Media.YEAR };
            StringBuilder where = new StringBuilder();
            boolean empty = true;
            // Songs no longer than the minimum are excluded only when that minimum is positive; 0
            // or less adds no condition.
            int minduration = MusicUtils.getMinSongDurationMs(context);
            if (minduration > 0) {
                SqlClauseHelper.append("duration > ", minduration, where);
                empty = false;
            }
            // The flag passed tells appendExcludeClause whether a duration condition was already
            // written into where.
            MusicUtils.appendExcludeClause(context, where, !empty);
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Descending year order puts equal years next to each other, which the grouping loop
            // needs, and makes the newest year the first row.
            Cursor cursor = MusicUtils.safeQuery(context, uri, projection, where.toString(), null, MediaStore.Audio.Media.YEAR + " DESC");
            ArrayList<IntPair> arrayList = new ArrayList<>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Rows are sorted by year, so songs of one year are counted in a run; year 0 is skipped.
                    boolean need_to_add = false;
                    int year_col_idx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR);
                    // The run starts at the first row's year with a count of 0; the loop then
                    // counts that same row as the run's first member.
                    int a_year = cursor.getInt(year_col_idx);
                    int num_songs = 0;
                    do {
                        int y = cursor.getInt(year_col_idx);
                        // In a do-while, continue jumps to the moveToNext condition, so a zero
                        // year still advances the cursor.
                        if (y == 0) continue;
                        if (a_year == y) {
                            num_songs += 1;
                            need_to_add = true;
                        } else {
                            arrayList.add(new IntPair(a_year, num_songs));
                            a_year = y;
                            num_songs = 1;
                            need_to_add = true;
                        }
                    } while (cursor.moveToNext());
                    // need_to_add stays false when every row has year 0, so the result is an empty
                    // list.
                    if (need_to_add)
                        arrayList.add(new IntPair(a_year, num_songs));
                }
                cursor.close();
            } else arrayList = null;
            return arrayList;
        }
        @Override
        public void onPostExecute(ArrayList<IntPair> result) {
            super.onPostExecute(result);
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
            // A cancelled task or null result changes nothing; an empty non-null result clears the
            // list.
            if (!isCancelled() && result != null) {
                if (years != null)
                    years.clear();
                years.addAll(result);
                adapter.notifyDataSetChanged();
                // Marks success so onViewCreated skips reloading for the next view.
                dataLoaded = true;
            }
        }
    }
    /**
     * Adds the index if absent, removes it if present; Integer.valueOf makes remove drop the
     * matching value, since remove(int) would delete the element at that position instead.
     */
    public static void toggleSelection(AlbumFragment fragment, int index) {
        if (fragment.selectedPositions.contains(index)) fragment.selectedPositions.remove(Integer.valueOf(index));
        else                                            fragment.selectedPositions.add(Integer.valueOf(index));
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
            // Clearing actionMode sends later taps back to opening details, and the emptied
            // selection is redrawn across all rows.
            actionMode = null;
            if (selectedPositions != null) {
                selectedPositions.clear();
                adapter.notifyDataSetChanged();
            }
        }
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            Objects.requireNonNull(adapter);
            String[] ids = null;
            try {
                // Each index in adapter.selectedIds is mapped to the year at that row. Example:
                // selectedIds [0, 2] over rows (2021, 5), (2019, 3), (2018, 1) give ids "2021" and
                // "2018".
                if (adapter.selectedIds != null && adapter.items != null) {
                    String[] selectedIds = new String[adapter.selectedIds.size()];
                    for (int i = 0; i < adapter.selectedIds.size(); i++) {
                        selectedIds[i] = String.valueOf(adapter.items.get(adapter.selectedIds.get(i)).first);
                    }
                    ids = selectedIds;
                }
            } catch (Exception e) { e.printStackTrace(); }
            long songs[]=MusicUtils.getSongIdsForComposerOrYear(getLifecycleActivity(), ids, 110);
            // The action mode closes only when MusicUtils reports completion through the callback,
            // so the selection stays visible until then.
            MusicUtils.handleMenuAction(getLifecycleActivity(), songs,
                item.getItemId(), false, new MusicUtils.ActionCallback() {
                @Override public void onComplete() {
                    if (mode != null)
                        mode.finish();
                }});
            return true;
        }
    };
}
