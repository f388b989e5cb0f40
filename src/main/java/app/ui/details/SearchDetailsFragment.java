/*
 * Shows the tracks of one category, chosen by the "bucketname" and "type" arguments. loadCursor
 * queries them synchronously each time the view is built. Play, row popup and multi-select work
 * the same way as in AlbumFragment3. Row taps, long presses, the back key and the action mode
 * callback share actionMode as the marker of selection mode, and selection as the list of chosen
 * row positions. Row popups are handled by DetailsMenuListener. A "filedel" event ends selection
 * and reruns the query with the stored arguments.
 */
package app.ui.details;

import android.database.Cursor;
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
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.music.adapter.TrackAdapter;
import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;
import app.ui.recycler.RecyclerClickSupport;

import java.util.ArrayList;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchDetailsFragment extends EventBusFragment implements TrackAdapter.TrackListener {

    public TrackAdapter adapter;
    public RecyclerView recyclerView;
    public ActionMode actionMode;
    public ArrayList<Integer> selection;
    /**
     * The query arguments are kept from the fragment arguments so a "filedel" reload can repeat
     * the same query.
     */
    public String bucketName;
    public int type;

    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.a_mod_m_details, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            RecyclerView recyclerView = SearchDetailsFragment.this.recyclerView;
            // If no view has been built, no cursor is reachable, so the click is consumed with no
            // effect.
            if (recyclerView == null)
                return true;

            Cursor cursor = ((TrackAdapter) recyclerView.getAdapter()).cursor;
            if (cursor != null) {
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
            actionMode = null;
            if (selection != null) {
                selection.clear();
                SearchDetailsFragment.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

    };

    public SearchDetailsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so the adapter and selection are
        // created once here, while the query reruns in every onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        selection = new ArrayList<>();
        adapter = new TrackAdapter(getContext(), null, selection);
        adapter.listener = this;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Expects the menu to already hold an item with id search whose action view is a
        // SearchView, because this fragment inflates no menu of its own. The field is shown
        // expanded, and clearFocus keeps it from taking focus when the menu is built.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning false leaves every item to other handlers.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.sak__search_details, container, false);
        recyclerView = v.findViewById(R.id.recyclerview_details);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        // The arguments must be present, or getArguments returns null and the next line throws. A
        // missing type reads as 0, which matches no case in loadCursor, so a null cursor goes to
        // the adapter.
        Bundle bundle = getArguments();
        bucketName = bundle.getString("bucketname");
        type = bundle.getInt("type");

        RecyclerClickSupport.addTo(recyclerView).onItemClickListener = new RecyclerClickSupport.OnItemClickListener() {

            @Override
            public void onItemClick(RecyclerView parent, final int position, View v) {

                // In action mode a tap toggles the selection instead of playing
                if (actionMode != null) {
                    if (selection != null) {
                        toggleSelection(SearchDetailsFragment.this, position);
                        recyclerView.getAdapter().notifyItemChanged(position);
                    }
                    return;
                }

                final Cursor cursor = ((TrackAdapter) recyclerView.getAdapter()).cursor;
                if (cursor != null) {

                    // Playback is posted so it starts after the click dispatch returns; all cursor
                    // ids are passed and position selects the first track, so the third row of
                    // eight gives index 2.
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            MusicUtils.playSongsAndOpen(getContext(), MusicUtils.cursorToIds(cursor), position);
                        }

                    });
                }
            }
        };

        RecyclerClickSupport.addTo(recyclerView).onItemLongClickListener = new RecyclerClickSupport.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(RecyclerView parent, final int position, View v) {

                // While selection is already active, the long press is left unconsumed.
                if (actionMode != null) {
                    return false;
                }

                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);

                if (selection != null) {
                    toggleSelection(SearchDetailsFragment.this, position);
                    recyclerView.getAdapter().notifyItemChanged(position);
                }

                ActivityHelper.onActionModeStarted(getLifecycleActivity());
                return true;
            }

        };

        // The query runs on the main thread before the view is returned, so the list is filled
        // when it first appears.
        loadCursor(bucketName, type);

        // Focus is needed, even in touch mode, for the root view to receive key events; only the
        // ACTION_DOWN back press is consumed.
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
     * Toggles one position and removes by value through Integer.valueOf, because remove(int) would
     * drop the element at that index: toggling 2 in [5, 2] must leave [5], not fail at index 2.
     */
    public static void toggleSelection(SearchDetailsFragment fragment, int position) {
        if (fragment.selection.contains(position)) {
            fragment.selection.remove(Integer.valueOf(position));

        } else {
            fragment.selection.add(position);
        }
    }

    /**
     * Opens the popup for a row; the row's id, its position and the cursor go to a
     * DetailsMenuListener, which performs the picked action.
     */
    @Override
    public void onItemClick(View view, final int position) {

        final Cursor cursor = ((TrackAdapter) recyclerView.getAdapter()).cursor;
        if (cursor == null)
            return;

        // An empty cursor has no row to read, and if the move throws, nothing is read at all.
        if (cursor.getCount() < 1)
            return;

        try {
            cursor.moveToPosition(position);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        String title = cursor.getString(cursor.getColumnIndex(AudioColumns.TITLE));
        final long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));

        PopupMenu popup = new PopupMenu(getContext(), view.findViewById(R.id.img_menu));
        popup.inflate(R.menu.context_music_track);
        popup.setOnMenuItemClickListener(new DetailsMenuListener(this, id, position, cursor, title));
        popup.show();
    }

    /**
     * Picks the query by type. Types 100 and 101 both call queryTracksForCategory with the type
     * passed through, 105 ignores bucketName and queries recently added tracks, and 102 parses
     * bucketName as a number for queryGenreMembers, so a non-numeric value throws
     * NumberFormatException. Any other type leaves the cursor null, and that null is still swapped
     * into the adapter.
     */
    public void loadCursor(String bucketName, int type) {
        Cursor cursor = null;
        switch (type) {
            case 100:
                cursor = MusicUtils.queryTracksForCategory(getLifecycleActivity(), bucketName, type);
                break;
            case 101:
                cursor = MusicUtils.queryTracksForCategory(getLifecycleActivity(), bucketName, type);
                break;
            case 105:
                cursor =  MusicUtils.queryRecentlyAdded(getContext());
                break;
            case 102:
                cursor = MusicUtils.queryGenreMembers(getLifecycleActivity(), Long.valueOf(bucketName.trim()));
                break;
        }

        if (adapter != null)
            adapter.swapCursor(cursor);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only whether a mode was open is saved, and onViewCreated reopens the mode from this
        // flag.
        outState.putBoolean("actnmd", this.actionMode != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the action mode that was open before the state was saved
        if (savedInstanceState != null &&
                savedInstanceState.getBoolean("actnmd", false)) {

            this.actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
            ActivityHelper.onActionModeStarted(getLifecycleActivity());
        }
    }

    /**
     * Subscribed on the main thread, so the synchronous reload and the adapter swap happen on the
     * thread that may change views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {

        if (message != null) {

            if (message.equals("filedel")) {
                // Reruns the query with the stored arguments so that a deleted track drops out.
                // The selection holds row positions, which the reload moves
                if (actionMode != null) actionMode.finish();
                loadCursor(bucketName, type);

            } else if (message.equals("thmclr")) {
            }
        }
    }
}
