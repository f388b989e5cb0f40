/*
 * Shows the device's albums as a grid whose column count comes from abyutils.getColumnCount and is
 * reapplied when the configuration changes. LoadAlbumsTask queries an album cursor through
 * MusicUtils off the UI thread, then on the UI thread wraps it in a fresh adapter that shares the
 * selectedAlbums list and restores the previous scroll position. A tap opens an album's songs in
 * MainActivity, while a long press starts a selection mode that swaps the toolbar menu and
 * collects album names. The batch actions in onOptionsItemSelected run on those names, and each
 * row's popup acts on a single album. Sort items store a new album sort order and rerun the load.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import obsarix.mp3player.mp3cutter.ringtonemaker.MusicUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.abyutils;
import obsarix.mp3player.mp3cutter.ringtonemaker.adapter.adapter_album_recyclerview;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.ItemClickSupport;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.RecyclerViewFastScroller;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.animatedPopUp;

public class Fragment_lib_album_grid extends Fragment implements MusicUtils.Defs, adapter_album_recyclerview.menuClick {

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    /**
     * The load currently in flight or last run; refreshAsynchTask replaces it, and cancelLoadTask
     * stops it when the view or fragment is destroyed.
     */
    private LoadAlbumsTask loadTask;
    /**
     * Name read from the most recently tapped, long-pressed or menu-clicked row; each of those
     * handlers overwrites it before use.
     */
    private String albumName;

    /**
     * Album names picked in selection mode, in the order they were picked. The list is created in
     * onCreateView and is null before that, and the same instance is handed to every adapter so
     * row highlighting follows it.
     */
    private ArrayList<String> selectedAlbums = null;
    /**
     * Chooses between the menu_album menu and the toolbar action menu, and between opening an
     * album and toggling its selection on a tap.
     */
    private boolean inActionMode = false;

    /**
     * Leaves selection mode by emptying the list and redrawing every row so no highlight remains.
     * It then invalidates the options menu so onCreateOptionsMenu runs again with inActionMode
     * false and inflates menu_album.
     */
    private void exitActionMode() {
        inActionMode = false;
        if (selectedAlbums != null) {
            selectedAlbums.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();

    }

    /**
     * Fills the activity's toolbar directly rather than the menu passed to onCreateOptionsMenu;
     * clearing it first stops the action items from stacking on top of the normal ones.
     */
    private void showActionModeMenu() {
        Toolbar mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.getMenu().clear();
            mToolbar.inflateMenu(R.menu.action_mode_menu_for_fragments);
        }
    }

    /**
     * Only an unfinished task is cancelled and forgotten, and its onCancelled closes any cursor it
     * already produced; a finished task keeps its reference.
     */
    private void cancelLoadTask() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Copies the selection into an array in selection order, for the batch lookup of song ids.
     */
    public String[] getSelectedAlbums() {
        return selectedAlbums.toArray(new String[selectedAlbums.size()]);
    }


    /**
     * Builds the per-album popup: the album name is read from the row's text view and resolved to
     * song ids, and nothing is shown when no ids come back.
     */
    @Override
    public void menuClicked(View v, final int adPos) {
        final long[] songIds;
        albumName = ((TextView) v.findViewById(R.id.txt_album)).getText().toString();
        songIds = MusicUtils.getSongsIdsFromAlbum_name(getActivity(), albumName);
        if (albumName != null && songIds != null) {
            String[] array = {getActivity().getResources().getString(R.string.play),
                    getActivity().getResources().getString(R.string.playnext),
                    getActivity().getResources().getString(R.string.addtoqueue),
                    getActivity().getResources().getString(R.string.addtoplaylist),
                    getActivity().getResources().getString(R.string.delete)};
            animatedPopUp animatedPopUp = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), array);
            animatedPopUp.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                @Override
                public void onPopUpClicked(View v, int pos) {

                    // pos is the index into the label array above: 0 play, 1 play next, 2 add to
                    // queue, 3 add to playlist, 4 delete.
                    switch (pos) {

                        case 0: {
                            // The action is posted to the current thread's looper, so it runs
                            // after this popup callback has returned.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Starting index 0 plays the album from its first song.
                                    MusicUtils.playAll(getActivity(), songIds, 0);
                                }
                            });
                            break;
                        }
                        case 1:
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Same call as case 2, differing only in the mode argument
                                    // passed to addToCurrentPlaylist.
                                    MusicUtils.addToCurrentPlaylist(getActivity(), songIds, 2);
                                }
                            });
                            break;
                        case 2: {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    MusicUtils.addToCurrentPlaylist(getActivity(), songIds, 3);
                                }
                            });

                            break;
                        }
                        case 3: {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    MusicUtils.addToPlaylist(getActivity(), songIds);

                                }
                            });
                            break;
                        }
                        case 4:
                            // Unlike the other choices, deletion runs at once instead of being
                            // posted.
                            MusicUtils.deleteSongsByIds(getActivity(), songIds);
                            break;

                        default:
                            break;
                    }

                }
            });
            animatedPopUp.showPopUp();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The load starts here because doInBackground needs getActivity(), and recyclerView and
        // layoutManager were already set up in onCreateView.
        refreshAsynchTask();//calling the load libray async task
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The existing layout manager is kept and only its span count changes, so the adapter and
        // its data stay in place.
        GridLayoutManager gman = (GridLayoutManager) recyclerView.getLayoutManager();
        gman.setSpanCount(abyutils.getColumnCount(getActivity()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // In selection mode nothing goes into the passed menu; showActionModeMenu fills the
        // toolbar instead.
        if (inActionMode) {
            showActionModeMenu();
        } else {
            inflater.inflate(R.menu.menu_album, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fra_album, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.rv);
        final RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) v.findViewById(R.id.fastscroller);

        // The fast scroller is hidden when MainActivity.isApi11 is false, but it is still wired to
        // the list below.
        if (!MainActivity.isApi11)
            fastScroller.setVisibility(View.GONE);

        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.fast_scrol_thumb, R.id.fastscroller_bubble, R.id.fastscroller_handle);
        layoutManager = new GridLayoutManager(getActivity(), abyutils.getColumnCount(getActivity()));
        recyclerView.setLayoutManager(layoutManager);
        // A new list per view creation, so any earlier selection is dropped when the view is
        // rebuilt.
        selectedAlbums = new ArrayList<>();

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                albumName = ((TextView) v.findViewById(R.id.txt_album)).getText().toString();
                // In selection mode a tap toggles the album. Example: with [A, B] selected,
                // tapping A leaves [B], and tapping B then empties the list and exits selection
                // mode.
                if (inActionMode) {
                    if (selectedAlbums != null) {
                        if (selectedAlbums.contains(albumName)) {
                            selectedAlbums.remove(albumName);
                            if (selectedAlbums.size() <= 0) {
                                exitActionMode();
                            }
                        } else {
                            selectedAlbums.add(albumName);
                        }
                        ((adapter_album_recyclerview) Fragment_lib_album_grid.this.recyclerView.getAdapter()).refreshPos(position);
                    }

                } else {
                    if (getActivity() instanceof MainActivity) {
                        // The album's song cursor goes to MainActivity's detail view; hosts other
                        // than MainActivity ignore the tap.
                        Cursor songs = MusicUtils.getSongCursorForArtiAlbu(getActivity(), albumName, 101);
                        ((MainActivity) getActivity()).fillDetaildata(songs, albumName);
                    }

                }
            }
        });

        // A long press always enters selection mode and then toggles the pressed album, so
        // long-pressing the only selected album deselects it and leaves the mode again.
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                albumName = ((TextView) v.findViewById(R.id.txt_album)).getText().toString();

                if (!inActionMode) {
                    inActionMode = true;
                    showActionModeMenu();
                }

                if (selectedAlbums != null) {
                    if (selectedAlbums.contains(albumName)) {
                        selectedAlbums.remove(albumName);
                        if (selectedAlbums.size() <= 0) {
                            exitActionMode();
                        }
                    } else {
                        selectedAlbums.add(albumName);
                    }
                    ((adapter_album_recyclerview) Fragment_lib_album_grid.this.recyclerView.getAdapter()).refreshPos(position);
                }
                return true;
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        cancelLoadTask();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancels the load along with the view, since onPostExecute writes to recyclerView and
        // layoutManager; the call in onDestroy does nothing when the task has already been
        // cancelled or has finished.
        cancelLoadTask();
        super.onDestroyView();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Batch items resolve every song of the selected albums and exit selection mode once
        // MusicUtils reports completion. Sort items save a sort key and reload. Unmatched items
        // return false so other handlers can take them.
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.action_playselecd:
            case R.id.action_playnextc:
            case R.id.action_delete:
            case R.id.action_shareslctd:
            case R.id.action_addtoqueue:
            case R.id.action_addtoplaylist:
                consumed = true;
                long[] songIds = MusicUtils.getSongsIdsFromAlbumArtistNames(getActivity(), getSelectedAlbums(), 101);
                MusicUtils.actionmodePressed(getActivity(), songIds, item.getItemId(), new MusicUtils.actionmodeCompleted() {
                    @Override
                    public void oncomplete() {
                        exitActionMode();
                    }
                });
                break;
            case R.id.action_modecancel:
                consumed = true;
                exitActionMode();
                break;

            case R.id.action_defaulto:
                MusicUtils.setAlbumSortOrder(getActivity(), "album_key");
                refreshAsynchTask();
                consumed = true;
                break;
            case R.id.action_songsn:
                MusicUtils.setAlbumSortOrder(getActivity(), "numsongs");
                refreshAsynchTask();
                consumed = true;
                break;
            case R.id.action_artist:
                MusicUtils.setAlbumSortOrder(getActivity(), "artist");
                refreshAsynchTask();
                consumed = true;
                break;
            case R.id.action_album:
                MusicUtils.setAlbumSortOrder(getActivity(), "album");
                refreshAsynchTask();
                consumed = true;
                break;
        }
        return consumed;
    }

    /**
     * Cancelling the unfinished task first means its onPostExecute is skipped, so an older query
     * can never replace a newer adapter, and its cursor is closed in onCancelled.
     */
    public void refreshAsynchTask() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);
        loadTask = new LoadAlbumsTask();
        loadTask.execute();
    }


    /**
     * Raw AsyncTask whose result is the album Cursor, or null.
     */
    private final class LoadAlbumsTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            // Runs off the UI thread; the returned cursor is owned by this task until an adapter
            // takes it.
            return MusicUtils.getCursorArtiAlbuGend(getActivity(), 101);
        }

        // A cancelled task skips onPostExecute, so the cursor it queried is closed here.
        @Override
        protected void onCancelled(Object result) {
            if (result != null) {
                ((Cursor) result).close();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // On cancellation or an empty result the current adapter stays as it is.
            if (isCancelled() || result == null)
                return;

            // Saves the first visible position and its pixel offset from the top padding. Example:
            // item 12 first, drawn 40px above the padding, gives index 12 and top -40. With no
            // adapter yet, findFirstVisibleItemPosition returns -1 and no restore happens.
            int index = -1;
            int top = 0;
            try {
                index = layoutManager.findFirstVisibleItemPosition();
                View topView = recyclerView.getChildAt(0);
                if (topView != null) {
                    top = topView.getTop() - recyclerView.getPaddingTop();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On failure top becomes -1, while index keeps any value already assigned, so the
                // restore may still run with that offset.
                top = -1;
            }

            // Each load builds a new adapter but passes it the same selectedAlbums list, so the
            // selection and its highlights survive a re-sort.
            adapter_album_recyclerview albumAdapter = new adapter_album_recyclerview(getActivity(), (Cursor) result, selectedAlbums);
            albumAdapter.setMmenuClick(Fragment_lib_album_grid.this);
            recyclerView.setAdapter(albumAdapter);


            if (index != -1) {
                layoutManager.scrollToPositionWithOffset(index, top);
            }
        }
    }
}
