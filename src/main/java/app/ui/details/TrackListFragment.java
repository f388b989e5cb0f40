/*
 * Lists the tracks of one bucket in a RecyclerView. The "type" and "bucketname" arguments pick
 * which bucket: recently added, artist or album by id, composer or year by name, or genre members.
 * loadCursor builds the MediaStore query and swaps the resulting cursor into TrackAdapter. A tap
 * plays the list from that row, or toggles the row while action mode is on. A long press starts
 * action mode, whose menu acts on the ids at selectedPositions; this list is shared with the
 * adapter and cleared when the mode ends. The adapter's onItemClick callback opens a per-track
 * popup handled by TrackMenuListener. A "filedel" event ends any selection and reloads.
 */
package app.ui.details;

import android.database.Cursor;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.recycler.RecyclerClickSupport;
import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;
import app.music.adapter.TrackAdapter;

import common.util.SqlClauseHelper;

import java.util.ArrayList;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrackListFragment extends EventBusFragment implements TrackAdapter.TrackListener {
    /**
     * The key that loadCursor matches: a numeric id string for types 100, 101 and 102, a name for
     * 96 and 110, and unused for 105.
     */
    public String bucketName;
    /**
     * Type codes as loadCursor handles them: 105 recently added, 100 artist_id, 101 album_id, 96
     * composer, 110 year, 102 genre members; any other value loads a null cursor.
     */
    public int type;
    public TrackAdapter adapter;
    /**
     * The adapter gets this same list in onCreate, so changes here show up in the highlighted
     * rows. It holds row positions, not track ids.
     */
    public ArrayList<Integer> selectedPositions;
    public ActionMode actionMode;
    public RecyclerView recyclerView;

    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.a_mod_m_details, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the mode that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            // With no view, the click is consumed and nothing happens.
            if (recyclerView == null) return true;
            final Cursor cursor = ((TrackAdapter) recyclerView.getAdapter()).cursor;
            if (cursor != null) {
                // The ids are read at the selected rows of the adapter's current cursor. The mode
                // is finished only through onComplete, so it stays open until the action reports
                // back.
                MusicUtils.handleMenuAction(getLifecycleActivity(), MusicUtils.getIdsAtPositions(cursor, selectedPositions), item.getItemId(), false, new MusicUtils.ActionCallback() {
                    @Override
                    public void onComplete() {
                        if (mode != null) {
                            mode.finish();
                        }
                    }
                });
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode clears the selection and redraws every row, so no highlight is left
            // behind.
            actionMode = null;
            if (selectedPositions != null) {
                selectedPositions.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };

    public TrackListFragment() {

    }

    /**
     * remove(Integer.valueOf(pos)) removes by value, because remove(int) would remove by index.
     * For example, with [5, 2], toggling 2 gives [5]; remove(2) would instead look for index 2 and
     * throw.
     */
    public static void toggleSelection(TrackListFragment fragment, int pos) {
        if (fragment.selectedPositions.contains(pos))
            fragment.selectedPositions.remove(Integer.valueOf(pos));
        else
            fragment.selectedPositions.add(pos);
    }

    /**
     * Callback from TrackAdapter.listener; it opens the per-track popup anchored on the row's
     * img_menu view.
     */
    @Override
    public void onItemClick(View view, final int position) {
        final Cursor cursor = ((TrackAdapter) recyclerView.getAdapter()).cursor;
        if (cursor == null) {
            return;
        }
        // An empty cursor shows no menu.
        if (cursor.getCount() < 1) {
            return;
        }
        try {
            // This moves the adapter's own cursor; the id and title are copied out next, so later
            // moves do not change what the menu acts on.
            cursor.moveToPosition(position);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        final String title;
        final long id;

        // Columns are found by name, so the query's projection must include TITLE and _ID.
        int column = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        title = cursor.getString(column);
        column = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        id = cursor.getLong(column);
        PopupMenu menu = new PopupMenu(getContext(), view.findViewById(R.id.img_menu));
        menu.inflate(R.menu.context_music_track);
        menu.setOnMenuItemClickListener(new TrackMenuListener(this, id, position, cursor, title));
        menu.show();
    }

    /**
     * v is the bucket key and listType one of the type codes; the result replaces the adapter's
     * cursor.
     */
    public void loadCursor(String v, int listType) {
        Cursor cursor = null;
        switch (listType) {
            case 105:
                cursor = MusicUtils.queryRecentlyAdded(getContext());
                break;
            case 100:
            case 101: {
                // Songs of an artist or an album, matched by its id
                FragmentActivity activity = getLifecycleActivity();
                StringBuilder selection = new StringBuilder();
                // v is bound to the "?" placeholder, not spliced into the SQL text.
                String[] selectionArgs = {v};
                // When minDuration is above 0, SqlClauseHelper adds a duration bound to the id
                // match; at 0 or below only the id is matched.
                int minDuration = MusicUtils.getMinSongDurationMs(activity);
                // Album lists keep track order; artist lists switch to album order.
                String sortOrder = "track";
                if (listType == 100) {
                    if (minDuration > 0) {
                        SqlClauseHelper.append("artist_id=? AND duration > ", minDuration, selection);
                    } else {
                        selection.append("artist_id=? ");
                    }
                    sortOrder = "album";
                } else if (listType == 101) {
                    if (minDuration > 0) {
                        SqlClauseHelper.append("album_id=? AND duration > ", minDuration, selection);
                    } else {
                        selection.append("album_id=? ");
                    }
                } else {
                    sortOrder = null;
                }
                // The exclusion clause is added to the same selection before the query runs.
                MusicUtils.appendExcludeClause(activity, selection, true);
                cursor = MusicUtils.safeQuery(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MusicUtils.projection, selection.toString(), selectionArgs, sortOrder);
                break;
            }
            case 96:
            case 110: {
                // Songs of a composer or a year, matched by its name
                FragmentActivity activity = getLifecycleActivity();
                StringBuilder selection = new StringBuilder();
                // Composer and year are matched by name or value as text, through the same
                // placeholder.
                String[] selectionArgs = {v};
                int minDuration = MusicUtils.getMinSongDurationMs(activity);
                String sortOrder;
                if (listType == 96) {
                    if (minDuration > 0) {
                        SqlClauseHelper.append("composer=? AND duration > ", minDuration, selection);
                    } else {
                        selection.append("composer=? ");
                    }
                    sortOrder = "album";
                } else if (listType == 110) {
                    if (minDuration > 0) {
                        SqlClauseHelper.append("year=? AND duration > ", minDuration, selection);
                    } else {
                        selection.append("year=? ");
                    }
                    sortOrder = "album";
                } else if (listType == 100) {
                    if (minDuration > 0) {
                        SqlClauseHelper.append("artist=? AND duration > ", minDuration, selection);
                    } else {
                        selection.append("artist=? ");
                    }
                    sortOrder = "album";
                } else if (listType == 101) {
                    if (minDuration > 0) {
                        SqlClauseHelper.append("album=? AND duration > ", minDuration, selection);
                    } else {
                        selection.append("album=? ");
                    }
                    sortOrder = "track";
                } else {
                    sortOrder = null;
                }
                MusicUtils.appendExcludeClause(activity, selection, true);
                cursor = MusicUtils.safeQuery(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MusicUtils.projection, selection.toString(), selectionArgs, sortOrder);
                break;
            }
            case 102:
                // v must be a decimal genre id. Whitespace is trimmed, and any other text makes
                // Long.valueOf throw.
                cursor = MusicUtils.queryGenreMembers(getLifecycleActivity(), Long.valueOf(v.trim()));
                break;
            default:
                break;
        }
        // An unknown type swaps in a null cursor.
        if (adapter != null) adapter.swapCursor(cursor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the adapter and selectedPositions across configuration
        // changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        selectedPositions = new ArrayList<>();
        // The adapter starts with no cursor; onCreateView loads one.
        adapter = new TrackAdapter(getContext(), null, selectedPositions);
        // Routes the adapter's item callbacks to onItemClick here.
        adapter.listener = this;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.sak_details, container, false);
        recyclerView = view.findViewById(R.id.recyclerview_details);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        Bundle arg = getArguments();
        // Arguments must be set; both keys are read again each time a view is created. A missing
        // "type" gives 0, which loads nothing.
        bucketName = arg.getString("bucketname");
        type = arg.getInt("type");

        RecyclerClickSupport.addTo(recyclerView).onItemClickListener = new RecyclerClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // While action mode is on, a tap toggles that row and redraws only that row.
                if (actionMode != null) {
                    if (selectedPositions != null) {
                        toggleSelection(TrackListFragment.this, position);
                        ((TrackAdapter) TrackListFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                    }
                } else {
                    // The cursor is captured now; the posted run plays all its ids, starting at
                    // the tapped position.
                    final Cursor cursor = ((TrackAdapter) TrackListFragment.this.recyclerView.getAdapter()).cursor;
                    if (cursor != null) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MusicUtils.playSongsAndOpen(getContext(), MusicUtils.cursorToIds(cursor), position);
                            }
                        });
                    }
                }
            }
        };
        RecyclerClickSupport.addTo(recyclerView).onItemLongClickListener = new RecyclerClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                if (actionMode != null) {
                    // A long press during action mode is left unhandled.
                    return false;
                } else {
                    // The host must be an AppCompatActivity for this cast to work.
                    actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
                    if (selectedPositions != null) {
                        toggleSelection(TrackListFragment.this, position);
                        ((TrackAdapter) TrackListFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                    }
                    ActivityHelper.onActionModeStarted(getLifecycleActivity());
                    return true;
                }
            }
        };
        // Unlike the genre list, the cursor is reloaded every time a view is created.
        loadCursor(bucketName, type);
        // The view must hold focus for the key listener to receive keys.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // A back key down is consumed here while action mode is on; otherwise the key
                    // is passed on.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every options item for other handlers.
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        // A switch on a null String would throw, so null events are dropped first.
        if (event == null) {
            return;
        }
        switch (event) {
            case "filedel":
                // "filedel" reloads so deleted tracks drop out; "thmclr" is accepted and ignored.
                // The selection holds row positions, which the reload moves
                if (actionMode != null) actionMode.finish();
                loadCursor(bucketName, type);
                break;
            case "thmclr":
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The action mode belongs to the activity, so only a flag is saved; selectedPositions
        // stays in the retained instance.
        outState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // Starts the action mode again after recreation if it was on when state was saved.
            if (savedInstanceState.getBoolean("actnmd", false)) {
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
                ActivityHelper.onActionModeStarted(getLifecycleActivity());
            }
        }
    }

}
