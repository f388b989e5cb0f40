/*
 * Lists the composers found in the device media store with a song count for each, and lets the
 * user act on the songs of one or more composers. ComposerLoadTask queries the composer column in
 * the background, sorted so that equal names are adjacent, and folds the rows into ComposerCount
 * entries. onPostExecute then replaces the contents of the composers list and refreshes the
 * adapter. A tap opens details for a composer. A long press starts a contextual action mode in
 * which taps toggle row positions in selectedPositions, and a menu choice turns the selected
 * composers into song ids for MusicUtils. Event bus messages trigger a reload or a recolor. The
 * instance is retained across configuration changes, and whether the action mode was open is saved
 * and restored.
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
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.ComposerCount;
import app.music.adapter.TrackAdapter2;
import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;
import app.ui.recycler.RecyclerClickSupport;

import common.util.SqlClauseHelper;

import java.util.ArrayList;
import java.util.Objects;

import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.MainActivity;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

public class ComposerListFragment extends EventBusFragment implements TrackAdapter2.Host {
    public final String logTag = ComposerListFragment.class.getSimpleName();

    public RecyclerView recyclerView;
    public ArrayList<ComposerCount> composers;
    public ProgressBar progressBar;
    public ComposerLoadTask loadTask;
    /**
     * Row positions chosen while the action mode is shown. Taps toggle them, and
     * onDestroyActionMode clears them; they are indices into composers, not names.
     */
    public ArrayList<Integer> selectedPositions;
    /**
     * Non-null while the contextual bar is shown. The tap, long-press and back-key handlers branch
     * on it.
     */
    public ActionMode actionMode;
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.sak_action_mod, menu);
            // Returning true lets the action mode start with this menu.
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            TrackAdapter2 trackAdapter2 = (TrackAdapter2) recyclerView.getAdapter();
            Objects.requireNonNull(trackAdapter2);
            String[] composerNames = null;
            // Any failure while collecting names leaves composerNames null, and null is still passed
            // on below.
            try {
                // Takes one name per selected index, reading the adapter item at that index. For
                // example, selectedIds [2, 0] gives the names of rows 2 and 0 in that order.
                if (trackAdapter2.selectedIds != null && trackAdapter2.items != null) {
                    composerNames = new String[trackAdapter2.selectedIds.size()];
                    for (int i = 0; i < trackAdapter2.selectedIds.size(); i++)
                        composerNames[i] = trackAdapter2.items.get(trackAdapter2.selectedIds.get(i)).composerName;


                }
            } catch (Exception e) {
                e.printStackTrace();
                composerNames = null;
            }


            // 96 is the same value passed to openDetails when a single row is clicked.
            long[] songIds = MusicUtils.getSongIdsForComposerOrYear(getLifecycleActivity() , composerNames , 96);
            // The completion callback closes the bar, which runs onDestroyActionMode and so clears
            // the selection.
            MusicUtils.handleMenuAction(getLifecycleActivity(),songIds,item.getItemId(), false,new MusicUtils.ActionCallback(){

                @Override
                public void onComplete() {
                    if (mode != null)
                        mode.finish();
                }
            });
            return true;
        }


        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // With actionMode null, taps open details again and long presses can start a new mode.
            actionMode = null;
            if (selectedPositions != null) {
                selectedPositions.clear();
                // Redraws every row so that no selection highlight remains.
                adapter.notifyDataSetChanged();
            }
        }
    };
    public TrackAdapter2 adapter;


    /**
     * Adds the position if it is absent and removes it if it is present.
     */
    public static void toggleSelection(ComposerListFragment composerListFragment, int position) {
        if (composerListFragment.selectedPositions.contains(position)) {
            // Boxing selects remove(Object), which removes the value. For list [5, 2] and position
            // 2, this gives [5], whereas remove(int) would try index 2 and throw.
            composerListFragment.selectedPositions.remove(Integer.valueOf(position));
        } else {
            composerListFragment.selectedPositions.add(position);
        }
    }

    /**
     * Only an unfinished task is cancelled and forgotten. A finished task reference is kept.
     */
    public final void cancelLoad() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * An AsyncTask can execute only once, so each load uses a new task. The unfinished previous
     * one is cancelled first so that its result is not applied over the new one.
     */
    public final void startLoad() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);
        loadTask = new ComposerListFragment.ComposerLoadTask();
        loadTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps composers, the selection and dataLoaded across configuration
        // changes, which lets onViewCreated skip reloading.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        selectedPositions = new ArrayList<>();
        composers = new ArrayList<>();
        adapter = new TrackAdapter2(getLifecycleActivity(), composers,selectedPositions);
        adapter.host = this;
        // The same selection color is applied again when the "thmclr" message arrives.
        int selColor = MyApplication.colorBlack;
        if (adapter.selectionColor != selColor)
            adapter.selectionColor = selColor;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView= inflater.inflate(R.layout.sak_album, container, false);
        recyclerView= rootView.findViewById(R.id.rv);
        recyclerView.setAdapter(adapter);
        progressBar = rootView.findViewById(R.id.progressBar2);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getLifecycleActivity());
        recyclerView.setLayoutManager(linearLayoutManager);


        RecyclerClickSupport.addTo(recyclerView).onItemClickListener = new RecyclerClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {

                // During action mode a tap only toggles that row and redraws that one item.
                if (actionMode != null) {
                    toggleSelection(ComposerListFragment.this, position);
                    ((TrackAdapter2) ComposerListFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                    return;
                }
                // Outside action mode the tap opens the composer's details, but only when the host
                // is MainActivity.
                if (getLifecycleActivity() instanceof MainActivity)
                    if (composers != null) {
                        String composerName = composers.get(position).composerName;
                        ((MainActivity) getLifecycleActivity()).openDetails(composerName, 96);

                    }
            }
        };

        RecyclerClickSupport.addTo(recyclerView).onItemLongClickListener = new RecyclerClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                // A long press while the mode is already shown is left unconsumed and changes
                // nothing.
                if (actionMode != null) {
                    return false;
                }
                // Start the CAB using the ActionMode.Callback defined above
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
                if (selectedPositions != null) {
                    // The pressed row becomes the first selected item.
                    toggleSelection(ComposerListFragment.this, position);
                    ((TrackAdapter2) ComposerListFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                }

                ActivityHelper.onActionModeStarted(getLifecycleActivity());

                return true;

            }
        };


        // The root view must be focusable and focused for its OnKeyListener to receive key events.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    // Consumes the back key-down while the action mode is shown. Any other key
                    // returns false and gets normal handling.
                    if( event.getAction() == KeyEvent.ACTION_DOWN && actionMode  != null)
                    {
                        return true;
                    }
                }

                return false;
            }
        } );


        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops any unfinished load when the fragment itself is destroyed.
        cancelLoad();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // On a retained instance, the view can be destroyed without onDestroy. A load cancelled
        // here leaves dataLoaded false, so onViewCreated starts it again.
        cancelLoad();
        super.onDestroyView();
    }

    /**
     * Runs on the main thread because it touches the action mode, the adapter and the views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {
        if (message != null) {
            // Messages are ignored unless ActivityHelper.isFinished accepts loadTask.
            if (!ActivityHelper.isFinished(loadTask))
                return;
            if (message.equals("filedel")) {
                // The selection holds row positions, which the reload moves
                if (actionMode != null) actionMode.finish();
                startLoad();
            } else if (message.equals("thmclr")) {
                if (adapter != null) {
                    int selColor = MyApplication.colorBlack;
                    if (adapter.selectionColor != selColor)
                        adapter.selectionColor = selColor;
                }
                // Redraws all rows so that the selection color takes effect.
                adapter.notifyDataSetChanged();
            } else if (message.equals("com.android.music.metachanged_aby")) {
                // Nothing to reload on a metadata change
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves whether the action mode was open. onViewCreated reads this flag to start the mode
        // again.
        if (outState != null)
            outState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // dataLoaded is set only after a successful load, so a view created after a cancelled or
        // failed load queries again.
        if (!dataLoaded)
            startLoad();
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("actnmd", false)) {
                // Restarts the contextual bar. selectedPositions is kept by the retained instance.
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
                ActivityHelper.onActionModeStarted(getLifecycleActivity());
            }
        }
    }

    /**
     * Loads the composer list off the main thread. onPreExecute and onPostExecute touch the views
     * on the main thread, around doInBackground.
     */
    public class ComposerLoadTask extends AsyncTask<Void, Integer, ArrayList<ComposerCount>> {


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The progress bar is hidden again in onPostExecute, including after a failed query.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public ArrayList<ComposerCount> doInBackground(Void... voids) {
            FragmentActivity curActivity = getLifecycleActivity();
            String[] projection = new String[]{"composer"};
            StringBuilder stringBuilder = new StringBuilder();
            boolean hasClause = false;
            int minDuration = MusicUtils.getMinSongDurationMs(curActivity);
            // Adds a duration condition only when the minimum is positive. hasClause records
            // whether the builder already holds a condition when the exclude clause is appended.
            if (minDuration > 0) {
                SqlClauseHelper.append("duration > ", minDuration, stringBuilder);
                hasClause = true;
            }

            MusicUtils.appendExcludeClause(curActivity, stringBuilder, hasClause);
            // Sorting by composer puts equal names on adjacent rows, which the grouping loop below
            // relies on.
            Cursor cursor = MusicUtils.safeQuery(curActivity
                    , MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    , projection
                    , stringBuilder.toString()
                    , null
                    , "composer");

            ArrayList<ComposerCount> composers = new ArrayList<ComposerCount>();
            if (cursor != null) {
                ComposerCount composer = null;
                int composerIndex;
                // A cursor with no rows yields an empty list, not null.
                if (cursor.moveToFirst()) {
                    composerIndex = cursor.getColumnIndexOrThrow("composer");
                    int count = 0;
                    boolean dirty = false;
                    // Worked trace for rows null, A, A, B. The null row is skipped. The first A
                    // sets currentComposer and counts 1, and the second A counts 2. B differs, so
                    // (A, 2) is added and counting restarts at 1 for B. After the loop, (B, 1) is
                    // added.
                    String currentComposer = cursor.getString(composerIndex);
                    do {
                        String tempComposer = cursor.getString(composerIndex);

                        // In a do-while, continue jumps to the moveToNext condition, so rows
                        // without a composer are skipped without ending the loop.
                        if (tempComposer == null) continue;

                        if (currentComposer == null) currentComposer = tempComposer;

                        if (currentComposer.equals(tempComposer)) {
                            count++;
                            dirty = true;
                            continue;
                        }
                        composer = new ComposerCount(currentComposer, count);
                        composers.add(composer);
                        currentComposer = tempComposer;
                        count = 1;
                        // the new group holds this row, so it must be added after the loop too
                        dirty = true;

                    } while (cursor.moveToNext());
                    // dirty stays false only when every row had a null composer. In that case
                    // nothing is added.
                    if (dirty) {
                        composer = new ComposerCount(currentComposer, count);
                        composers.add(composer);
                    }
                }
                cursor.close();
                return composers;
            }

            // A null result makes onPostExecute leave the current list unchanged.
            return null;
        }


        @Override
        public void onPostExecute(ArrayList<ComposerCount> composers) {
            super.onPostExecute(composers);
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
            // The bar is hidden before this check, so a cancelled or failed load still hides it.
            if (isCancelled() || composers == null)
                return;

            if (ComposerListFragment.this.composers != null)
                ComposerListFragment.this.composers.clear();

            // Rebuilds the list in place from the new result.
            ComposerListFragment.this.composers.addAll(composers);


            adapter.notifyDataSetChanged();
            // Stops later view creations from reloading.
            ComposerListFragment.this.dataLoaded = true;

        }
    }


}
