/*
 * Lists the device's artists in a single vertical column. LoadArtistsTask queries an artist cursor
 * through MusicUtils off the UI thread. On the UI thread it installs a fresh adapter that shares
 * the selectedArtists list and is tinted with MyApplication.getSecColor(), keeping the scroll
 * position across reloads. A tap shows an artist's songs in MainActivity, while a long press
 * starts a selection mode that replaces the toolbar menu and collects artist names for the batch
 * actions in onOptionsItemSelected. A popup on each row acts on one artist, and the sort items
 * store an artist sort order and reload.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.adapter.adapter_artist_recyclerview;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.ItemClickSupport;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.RecyclerViewFastScroller;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.animatedPopUp;

public class Fragment_lib_artist_list extends Fragment implements MusicUtils.Defs, adapter_artist_recyclerview.menuClick {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * The load in flight or last run; refreshAsynchTask replaces it, and cancelLoadTask stops it
     * on view or fragment destruction.
     */
    private LoadArtistsTask loadTask;
    /**
     * Name read from the last tapped, long-pressed or menu-clicked row, overwritten by each of
     * those handlers.
     */
    private String artistName;
    /**
     * Artist names chosen in selection mode, in pick order. The list is null until onCreateView
     * creates it and is shared with every adapter for highlighting.
     */
    private ArrayList<String> selectedArtists = null;
    /**
     * Decides which menu onCreateOptionsMenu builds and whether a tap toggles selection or opens
     * the artist.
     */
    private boolean inActionMode = false;



    /**
     * Inflates the action items straight into the activity toolbar after clearing it, so the
     * normal items are replaced rather than added to.
     */
    private void showActionModeMenu() {
        Toolbar mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.getMenu().clear();
            mToolbar.inflateMenu(R.menu.action_mode_menu_for_fragments);
        }
    }

    /**
     * Empties the selection, redraws all rows, then invalidates the menu so onCreateOptionsMenu
     * rebuilds menu_artist now that inActionMode is false.
     */
    private void exitActionMode() {
        inActionMode = false;
        if (selectedArtists != null) {
            selectedArtists.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();

    }

    /**
     * Only an unfinished task is cancelled and its reference dropped; onCancelled then closes the
     * cursor it returned.
     */
    private void cancelLoadTask() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Array copy of the selection in pick order, used to look up song ids for the batch actions.
     */
    public String[] getSelectedArtists() {
        return selectedArtists.toArray(new String[selectedArtists.size()]);
    }

    /**
     * The artist name from the row is resolved to song ids, and the popup appears only when that
     * lookup returns ids.
     */
    @Override
    public void menuClicked(View v, final int adPos) {
        final long[] songIds;

        artistName = ((TextView) v.findViewById(R.id.txt_artist)).getText().toString();
        songIds = MusicUtils.getSongsIdsFromArtist_name(getActivity(), artistName);

        if (artistName != null && songIds != null) {

            String[] array = {getActivity().getResources().getString(R.string.play),
                    getActivity().getResources().getString(R.string.playnext),
                    getActivity().getResources().getString(R.string.addtoqueue),
                    getActivity().getResources().getString(R.string.addtoplaylist),
                    getActivity().getResources().getString(R.string.delete)};
            animatedPopUp animatedPopUp = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), array);
            animatedPopUp.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                @Override
                public void onPopUpClicked(View v, int pos) {

                    // pos indexes the label array: 0 play, 1 play next, 2 add to queue, 3 add to
                    // playlist, 4 delete.
                    switch (pos) {

                        case 0: {
                            // Posting defers the action to the current thread's looper until after
                            // this popup callback returns.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    MusicUtils.playAll(getActivity(), songIds, 0);
                                }
                            });
                            break;
                        }
                        case 1:
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Identical to case 2 except for the mode argument given to
                                    // addToCurrentPlaylist.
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
                            // Deletion is done immediately rather than posted.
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

        // Started once the activity exists, since doInBackground calls getActivity(), and after
        // onCreateView has set recyclerView and layoutManager.
        refreshAsynchTask();//calling the load library async task
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for this fragment's options menu callbacks to be invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While selecting, the passed menu stays empty and the toolbar is filled directly.
        if (inActionMode) {
            showActionModeMenu();
        } else {
            inflater.inflate(R.menu.menu_artist, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the fra_album layout, which supplies the rv and fastscroller views looked up
        // below.
        View v = inflater.inflate(R.layout.fra_album, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.rv);
        final RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) v.findViewById(R.id.fastscroller);

        if (!MainActivity.isApi11)
            fastScroller.setVisibility(View.GONE);

        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.fast_scrol_thumb, R.id.fastscroller_bubble, R.id.fastscroller_handle);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Recreated with the view, so an earlier selection is lost when the view is rebuilt.
        selectedArtists = new ArrayList<>();

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                artistName = ((TextView) v.findViewById(R.id.txt_artist)).getText().toString();
                // A tap in selection mode toggles the artist, and removing the last selected one
                // exits the mode. Example: [X] selected, tap X → [] → exitActionMode.
                if (inActionMode) {
                    if (selectedArtists != null) {
                        if (selectedArtists.contains(artistName)) {
                            selectedArtists.remove(artistName);
                            if (selectedArtists.size() <= 0) {
                                exitActionMode();
                            }
                        } else {
                            selectedArtists.add(artistName);
                        }
                        ((adapter_artist_recyclerview) Fragment_lib_artist_list.this.recyclerView.getAdapter()).refreshPos(position);
                    }

                } else {
                    if (getActivity() instanceof MainActivity) {
                        // Hands the artist's song cursor and name to MainActivity; other hosts
                        // ignore the tap.
                        Cursor songs = MusicUtils.getSongCursorForArtiAlbu(getActivity(), artistName, 100);
                        ((MainActivity) getActivity()).fillDetaildata(songs, artistName);
                    }

                }
            }
        });

        // A long press enters selection mode if needed and then toggles the pressed artist, so
        // pressing the sole selected artist again ends the mode.
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                artistName = ((TextView) v.findViewById(R.id.txt_artist)).getText().toString();

                if (!inActionMode) {
                    inActionMode = true;
                    showActionModeMenu();
                }

                if (selectedArtists != null) {
                    if (selectedArtists.contains(artistName)) {
                        selectedArtists.remove(artistName);
                        if (selectedArtists.size() <= 0) {
                            exitActionMode();
                        }
                    } else {
                        selectedArtists.add(artistName);
                    }
                    ((adapter_artist_recyclerview) Fragment_lib_artist_list.this.recyclerView.getAdapter()).refreshPos(position);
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
        // Stops the load together with the view, because onPostExecute touches recyclerView and
        // layoutManager; the later call in onDestroy is then a no-op.
        cancelLoadTask();
        super.onDestroyView();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Batch items act on every song of the selected artists and exit selection mode when
        // MusicUtils signals completion. The three sort items save a key and reload. Anything else
        // returns false.
        boolean consumed = false;
        switch (item.getItemId()) {
        case R.id.action_playselecd:
        case R.id.action_playnextc:
        case R.id.action_delete:
        case R.id.action_shareslctd:
        case R.id.action_addtoqueue:
        case R.id.action_addtoplaylist:
            consumed = true;
            long[] songIds = MusicUtils.getSongsIdsFromAlbumArtistNames(getActivity(), getSelectedArtists(), 100);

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
            MusicUtils.setArtistSortOrder(getActivity(), "artist_key");
            refreshAsynchTask();
            consumed = true;
            break;
        case R.id.action_artist:
            MusicUtils.setArtistSortOrder(getActivity(), "artist");
            refreshAsynchTask();
            consumed = true;
            break;
        case R.id.action_songsn:
            MusicUtils.setArtistSortOrder(getActivity(), "number_of_tracks");
            refreshAsynchTask();
            consumed = true;
            break;
    }
        return consumed;
    }

    /**
     * Cancelling an unfinished task first keeps a stale result from replacing the newer adapter,
     * and lets its onCancelled close the stale cursor.
     */
    public void refreshAsynchTask() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);
        loadTask = new LoadArtistsTask();
        loadTask.execute();
    }

    /**
     * Raw AsyncTask producing the artist Cursor, or null.
     */
    private final class LoadArtistsTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            // Runs on a worker thread; the cursor belongs to this task until an adapter receives
            // it.
            return MusicUtils.getCursorArtiAlbuGend(getActivity(), 100);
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
            // Cancelled or empty results leave the current adapter in place.
            if (isCancelled() || result == null)
                return;

            // Records the first visible position and the top child's offset from the padding.
            // Example: position 5 shown 25px above the padding gives index 5 and top -25,
            // re-applied after the swap. Without an adapter the position is -1, so nothing is
            // restored.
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
                // If reading fails, top is -1 while index may already hold a position, so a
                // restore can still happen with that offset.
                top = -1;
            }

            // A new adapter per load, sharing selectedArtists so the selection persists across
            // re-sorts.
            adapter_artist_recyclerview artistAdapter = new adapter_artist_recyclerview(getActivity(), (Cursor) result, selectedArtists);
            artistAdapter.setFolderColor(MyApplication.getSecColor());
            artistAdapter.setMmenuClick(Fragment_lib_artist_list.this);
            recyclerView.setAdapter(artistAdapter);

            if (index != -1) {
                layoutManager.scrollToPositionWithOffset(index, top);
            }
        }
    }
}
