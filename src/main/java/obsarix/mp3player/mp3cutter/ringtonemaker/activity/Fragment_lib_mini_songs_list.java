/*
 * Lists a set of songs and offers per-song actions through a popup menu, plus a multi-select mode
 * driven by the toolbar. A SongLoadTask fetches the song cursor off the main thread and builds a
 * new adapter. That adapter is handed this fragment's selection list and this fragment as its menu
 * callback, then the previous adapter's cursor is closed. A long press enters selection mode and
 * swaps the toolbar menu. Taps then toggle rows in selectedPositions, and emptying the selection
 * or running a toolbar action leaves the mode. Outside the mode, a tap plays the whole list from
 * the tapped row.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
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

import java.util.ArrayList;
import java.util.List;

import obsarix.mp3player.mp3cutter.ringtonemaker.MusicUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.adapter.adapter_details_recyclerview;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.ItemClickSupport;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.RecyclerViewFastScroller;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.animatedPopUp;

public class Fragment_lib_mini_songs_list extends Fragment implements MusicUtils.Defs, adapter_details_recyclerview.menuClick {

    private SongLoadTask loadTask;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Adapter positions of the selected rows; this same list object is given to each new adapter,
     * so clearing it here changes what the adapter holds.
     */
    private ArrayList<Integer> selectedPositions;
    /**
     * True while multi-select is active; it decides both what a tap does and which menu
     * onCreateOptionsMenu shows.
     */
    private boolean inActionMode = false;

    /**
     * Replaces whatever the activity's toolbar shows with the action-mode menu; without a toolbar
     * it does nothing.
     */
    private void showActionMenu() {

        Toolbar mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (mToolbar != null) {

            mToolbar.getMenu().clear();
            mToolbar.inflateMenu(R.menu.action_mode_menu_for_fragments);

        }
    }

    /**
     * Clearing the selection and redrawing every row drops all highlights; invalidating the menu
     * rebuilds the activity's own items, since inActionMode is now false.
     */
    private void exitActionMode() {

        inActionMode = false;

        if (selectedPositions != null) {
            selectedPositions.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu(); //restore menu items of activity.

    }


    private void cancelLoadTask() {
        if (loadTask != null && loadTask.getStatus() !=
                AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Returns the live list, not a copy, so later taps change what a caller holds.
     */
    public List<Integer> getSelectedItems() {
        return selectedPositions;
    }


    @Override
    public void menuClicked(final View v, final int position) {

        // The label order fixes the pos values in the switch: 0 play, 1 play next, 2 queue, 3
        // queue all, 4 playlist, 5 send, 6 delete, 7 cut, 8 ringtone, 9 details.
        final String[] labels = new String[]{getResources().getString(R.string.play)
                , getResources().getString(R.string.playnext)
                , getResources().getString(R.string.addtoqueue)
                , getResources().getString(R.string.addtoqueueall)
                , getResources().getString(R.string.addtoplaylist)
                , getResources().getString(R.string.send)
                , getResources().getString(R.string.delete)
                , getResources().getString(R.string.cut)
                , getResources().getString(R.string.setasringtone)
                , getResources().getString(R.string.details)};

        final Cursor cursor = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();

        if (cursor != null && cursor.getCount() > 0) {


            try {
                // Moves the adapter's shared cursor; if that throws, no popup is shown.
                cursor.moveToPosition(position);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Title and id are read now and captured, so the single-song actions do not depend on
            // where the cursor points later.
            final String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

            animatedPopUp popUp = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), labels);

            popUp.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                @Override
                public void onPopUpClicked(View v, int pos) {

                    switch (pos) {

                        case 0: {

                            new Handler().post(new Runnable() {

                                @Override
                                public void run() {

                                    // Plays every song in the cursor, starting at the tapped row's
                                    // index.
                                    MusicUtils.playAll(getActivity(), MusicUtils.getSongsIdsFromCursor(getActivity(), cursor), position);

                                }
                            });

                            break;
                        }


                        case 1: {

                            // Single-song actions wrap the id in a one-element array; 2 here goes
                            // with the play-next label and 3 below with add to queue.
                            MusicUtils.addToCurrentPlaylist(getActivity(), new long[]{id}, 2);
                            break;
                        }

                        case 2: {
                            MusicUtils.addToCurrentPlaylist(getActivity(), new long[]{id}, 3);

                            break;

                        }

                        case 3: {

                            new Handler().post(new Runnable() {

                                @Override
                                public void run() {

                                    // Unlike case 2, this queues every song in the cursor rather
                                    // than just the tapped one.
                                    MusicUtils.addToCurrentPlaylist(getActivity(), MusicUtils.getSongsIdsFromCursor(getActivity(), cursor), 3);

                                }
                            });

                            break;
                        }

                        case 4: {
                            MusicUtils.addToPlaylist(getActivity(), new long[]{id});

                            break;
                        }

                        case 5: {
                            MusicUtils.sendSongbyId(getActivity(), new long[]{id});

                            break;
                        }

                        case 6: {
                            MusicUtils.deleteSongsByIds(getActivity(), new long[]{id});
                            break;
                        }

                        case 7: {
                            MusicUtils.cutSong(getActivity(), id);

                            break;
                        }

                        case 8: {
                            MusicUtils.setRingtone(getActivity(), id, title);

                            break;
                        }

                        case 9: {
                            MusicUtils.getSongDetailsFrmId(getActivity(), id);

                            break;
                        }

                    }
                }
            });

            popUp.showPopUp();


        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshAsynchTask();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // When the activity rebuilds its menu during selection mode, the action menu is put back
        // instead.
        if (inActionMode) {
            showActionMenu();
        }
        super.onCreateOptionsMenu(menu, inflater);


    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_album, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        RecyclerViewFastScroller fastscroller = (RecyclerViewFastScroller) view.findViewById(R.id.fastscroller);
        if (!MainActivity.isApi11) {
            fastscroller.setVisibility(View.GONE);
        }
        fastscroller.setRecyclerView(recyclerView);
        fastscroller.setViewsToUse(R.layout.fast_scrol_thumb, R.id.fastscroller_bubble, R.id.fastscroller_handle);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // A new selection list is made for each view, so selections do not outlive the view.
        selectedPositions = new ArrayList<>();

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, final int position, View v) {


                        // In selection mode a tap toggles the row instead of playing it.
                        if (inActionMode) {

                            if (selectedPositions.contains(position)) {
                                // The Integer cast picks remove(Object); remove(int) would treat
                                // the position as an index, so with a list holding [7] it would
                                // throw rather than remove 7.
                                selectedPositions.remove((Integer) position);
                                // Deselecting the last row leaves selection mode on its own.
                                if (selectedPositions.size() <= 0) {
                                    exitActionMode();

                                }
                            } else {
                                selectedPositions.add(position);

                            }

                            ((adapter_details_recyclerview) Fragment_lib_mini_songs_list.this.recyclerView.getAdapter()).refreshPos(position);


                        } else {

                            // Outside selection mode the tap plays the whole list, starting from
                            // the tapped row.
                            final Cursor cursor = ((adapter_details_recyclerview) Fragment_lib_mini_songs_list.this.recyclerView.getAdapter()).getCursor();
                            if (cursor != null) {

                                new Handler().post(new Runnable() {

                                    @Override
                                    public void run() {

                                        MusicUtils.playAll(getActivity(), MusicUtils.getSongsIdsFromCursor(getActivity(), cursor), position);

                                    }
                                });
                            }

                        }

                    }
                }
        );

        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(
                new ItemClickSupport.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClicked(RecyclerView recyclerView, final int position, final View v) {


                        // The first long press switches modes and shows the action menu; after
                        // that, long presses toggle rows just as taps do.
                        if (!inActionMode) {

                            inActionMode = true;

                            showActionMenu();
                        }


                        if (selectedPositions != null) {

                            if (selectedPositions.contains(position)) {
                                selectedPositions.remove((Integer) position);
                                if (selectedPositions.size() <= 0) {
                                    exitActionMode();

                                }
                            } else {
                                selectedPositions.add(position);

                            }

                            ((adapter_details_recyclerview) Fragment_lib_mini_songs_list.this.recyclerView.getAdapter()).refreshPos(position);

                        }
                        return true;
                    }
                }
        );
        return view;
    }

    @Override
    public void onDestroy() {
        cancelLoadTask();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        cancelLoadTask();
        // The list's cursor goes with the view; onActivityCreated loads a new one.
        if (recyclerView.getAdapter() != null) {
            ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor().close();
        }
        super.onDestroyView();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // All six action ids send the selected songs to MusicUtils.actionmodePressed, which is
        // told which action through the item id.
        switch (item.getItemId()) {

            case R.id.action_playselecd:
            case R.id.action_playnextc:
            case R.id.action_delete:
            case R.id.action_shareslctd:
            case R.id.action_addtoqueue:
            case R.id.action_addtoplaylist:

                Cursor cursor = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();
                if (cursor != null) {
                    // The selected positions are turned into song ids through the current cursor;
                    // the mode ends only when MusicUtils reports completion.
                    MusicUtils.actionmodePressed(getActivity(), MusicUtils.getSongsIdsFromCursorAtPostions(getActivity(), cursor, getSelectedItems()), item.getItemId(), new MusicUtils.actionmodeCompleted() {
                        @Override
                        public void oncomplete() {
                            exitActionMode();
                        }
                    });
                }
                // The item counts as handled even when there is no cursor, and then nothing
                // happens.
                return true;


            case R.id.action_modecancel:
                exitActionMode();
                return true;
        }


        // Ids not handled here are left to the activity and to other fragments.
        return false;
    }

    /**
     * A running load is cancelled, and its cursor closed in onCancelled, before a new one starts;
     * a finished task is just replaced.
     */
    public void refreshAsynchTask() {
        if (loadTask != null && loadTask.getStatus() !=
                AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new SongLoadTask();
        loadTask.execute();
    }

    private final class SongLoadTask extends AsyncTask {
        /**
         * Scroll state taken just before the adapter swap so the list keeps its place.
         */
        int topPos = -1, posOffset = 0;

        @Override
        protected Object doInBackground(final Object... params) {

            // Runs off the main thread; the cursor returned here becomes the new adapter's data.
            return MusicUtils.getAllminiSongCursor(getActivity());
        }

        // A cancelled task skips onPostExecute, so the cursor it queried is closed here.
        @Override
        protected void onCancelled(final Object songList) {
            if (songList != null) {
                ((Cursor) songList).close();
            }
        }

        @Override
        protected void onPostExecute(final Object songList) {
            super.onPostExecute(songList);


            // A task cancelled after its query finished must not touch the view, which may be
            // gone.
            if (!isCancelled()) {

                if (songList == null) {
                    return;
                }

                try {

                    // For example, with row 30 first visible, its top at -10 px and top padding 0,
                    // the list is restored to row 30 at offset -10.
                    topPos = layoutManager.findFirstVisibleItemPosition();
                    View v = recyclerView.getChildAt(0);
                    posOffset = (v == null) ? 0 : v.getTop() - recyclerView.getPaddingTop();
                } catch (Exception e) {
                    e.printStackTrace();
                    posOffset = -1;
                }

                // Passing selectedPositions keeps the selection working across reloads, since the
                // list object itself is reused.
                adapter_details_recyclerview songAdapter = new adapter_details_recyclerview(getActivity(), (Cursor) songList, selectedPositions);
                // Routes the adapter's row-menu taps to menuClicked.
                songAdapter.setMmenuClick(Fragment_lib_mini_songs_list.this);
                songAdapter.setFolderColor(MyApplication.getSecColor());

                RecyclerView.Adapter replaced = recyclerView.getAdapter();
                recyclerView.setAdapter(songAdapter);
                // The replaced adapter's cursor is read no more.
                if (replaced != null) {
                    ((adapter_details_recyclerview) replaced).getCursor().close();
                }

                // Skipped when there was no visible row or when reading the scroll state failed
                // first.
                if (topPos != -1) {
                    layoutManager.scrollToPositionWithOffset(topPos, posOffset);
                }


            }
        }

    }
}
