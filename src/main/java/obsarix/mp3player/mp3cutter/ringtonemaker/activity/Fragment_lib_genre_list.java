/*
 * Shows the device's music genres in a scrolling list and lets each genre be opened, played,
 * queued, added to a playlist or deleted. A GenreLoadTask fetches a genre cursor off the main
 * thread once the activity exists, then installs a new adapter while keeping the current scroll
 * position. A tap sends the genre's songs to MainActivity's detail list. A long press opens a
 * popup menu whose actions act on all songs of that genre. Any load still running is cancelled
 * when the view or the fragment is destroyed.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import obsarix.mp3player.mp3cutter.ringtonemaker.MusicUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.adapter.adapter_genres_recyclerview;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.ItemClickSupport;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.RecyclerViewFastScroller;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.animatedPopUp;

public class Fragment_lib_genre_list extends Fragment implements MusicUtils.Defs {
    /**
     * Holds the most recent load; refreshAsynchTask replaces it and cancelLoadTask clears it.
     */
    private GenreLoadTask loadTask;
    private RecyclerView   recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Both are overwritten from the tapped row's text on every click and long click, so they only
     * reflect the last row touched.
     */
    private String genreName,genreId;

    public Fragment_lib_genre_list() {
    }

    /**
     * Only an unfinished task is cancelled and dropped; a finished task stays referenced, and its
     * cursor is left to the adapter.
     */
    private void cancelLoadTask() {
        if (loadTask != null && loadTask.getStatus() !=
                AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after onCreateView has set recyclerView and layoutManager, because
        // onPostExecute uses both.
        refreshAsynchTask();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_album, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        RecyclerViewFastScroller fastscroller = (RecyclerViewFastScroller) view.findViewById(R.id.fastscroller);
        // The scroller is only hidden; it is still attached below, so the same wiring runs
        // whatever MainActivity.isApi11 holds.
        if (!MainActivity.isApi11) {
            fastscroller.setVisibility(View.GONE);
        }
        fastscroller.setRecyclerView(recyclerView);
        fastscroller.setViewsToUse(R.layout.fast_scrol_thumb, R.id.fastscroller_bubble, R.id.fastscroller_handle);

        layoutManager =  new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                         // The genre's name and id come from TextViews in the row itself, so the
                         // row layout must contain txt_genre and txt_genre_id.
                         genreName = ((TextView)v.findViewById(R.id.txt_genre)).getText().toString();
                        genreId = ((TextView)v.findViewById(R.id.txt_genre_id)).getText().toString();

                        // Only a MainActivity host can show the detail list; under any other host
                        // a tap does nothing.
                        if(getActivity() instanceof MainActivity) {
                            // trim drops surrounding spaces first; text that still is not a whole
                            // number makes Long.valueOf throw NumberFormatException.
                            long id  = Long.valueOf(genreId.trim());
                            Cursor songs = MusicUtils.getSongCursorForGenreId(getActivity(), id);
                            ((MainActivity) getActivity()).fillDetaildata(songs, genreName);
                        }
                    }
                }
        );

        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(
                new ItemClickSupport.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClicked(RecyclerView recyclerView, int position, final View v) {

                        genreName = ((TextView)v.findViewById(R.id.txt_genre)).getText().toString();
                        genreId =  ((TextView)v.findViewById(R.id.txt_genre_id)).getText().toString();

                        final long genreIdValue  = Long.valueOf(genreId.trim());

                        // The ids are fetched here only to decide whether to show the menu; each
                        // chosen action queries the genre again.
                        final long[] ids =MusicUtils.getSongsIdsFromGenreId(getActivity(),genreIdValue);

                        // With a null id array no popup appears, yet the long click is still
                        // reported as handled.
                        if(genreName != null && ids !=null) {

                            // The order of these labels fixes the pos values in the switch below:
                            // 0 play, 1 play next, 2 add to queue, 3 add to playlist, 4 delete.
                            String[] labels = new String[]{getActivity().getResources().getString(R.string.play)
                                    , getActivity().getResources().getString(R.string.playnext)
                                    , getActivity().getResources().getString(R.string.addtoqueue)
                                    , getActivity().getResources().getString(R.string.addtoplaylist)
                                    , getActivity().getResources().getString(R.string.delete)};

                            animatedPopUp popUp = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), labels);

                            popUp.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                                @Override
                                public void onPopUpClicked(View v, int pos) {

                                    switch (pos) {

                                        case 0: {
                                            if (getActivity() instanceof MainActivity) {

                                                // Posting defers the work until the popup click has
                                                // finished being handled, running it later on the
                                                // same thread's message queue.
                                                new Handler().post(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        // Builds a fresh cursor for the genre and starts
                                                        // playback from its first song, index 0.
                                                        MusicUtils.playAll(getActivity(), MusicUtils.getSongCursorForGenreId(getActivity(),genreIdValue), 0);

                                                    }
                                                });
                                            }

                                            break;
                                        }

                                        case 1: {

                                            if (getActivity() instanceof MainActivity) {

                                                new Handler().post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        // The flag 2 is the value used with the play-next
                                                        // label, while the add-to-queue case passes 3.
                                                        MusicUtils.addToCurrentPlaylist(getActivity(), MusicUtils.getSongsIdsFromGenreId(getActivity(),genreIdValue), 2);

                                                    }
                                                });
                                            }
                                            break;


                                        }

                                        case 2: {

                                            if (getActivity() instanceof MainActivity) {

                                                new Handler().post(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        MusicUtils.addToCurrentPlaylist(getActivity(), MusicUtils.getSongsIdsFromGenreId(getActivity(),genreIdValue), 3);

                                                    }
                                                });
                                            }

                                            break;
                                        }

                                        case 3: {
                                            if (getActivity() instanceof MainActivity) {

                                                new Handler().post(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        // Opens the add-to-playlist step with every song id
                                                        // in the genre.
                                                        MusicUtils.addToPlaylist(getActivity(), MusicUtils.getSongsIdsFromGenreId(getActivity(),genreIdValue));

                                                    }
                                                });
                                            }
                                            break;
                                        }

                                        // Unlike the other actions, delete runs at once and
                                        // without checking for MainActivity.
                                        case 4: {

                                            long[] songIds = MusicUtils.getSongsIdsFromGenreId(getActivity(),genreIdValue);
                                            MusicUtils.deleteSongsByIds(getActivity(), songIds);
                                            break;
                                        }

                                    }
                                }
                            });

                            popUp.showPopUp();


                        }
                        // Returning true marks the long click as consumed whether or not the menu
                        // was shown.
                        return true;
                    }
                }
        );

        return view;
    }

    @Override
    public void onDestroy() {
        // Paired with the same call in onDestroyView; the second call is harmless because a
        // cancelled task is set to null.
        cancelLoadTask();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        cancelLoadTask();
        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A load still running is cancelled and its cursor closed in onCancelled, and the newest
     * request always replaces it; unlike cancelLoadTask, a finished task is simply replaced.
     */
    public void refreshAsynchTask() {
        if (loadTask != null && loadTask.getStatus() !=
                AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new GenreLoadTask();
        loadTask.execute();
    }

    private final class GenreLoadTask extends AsyncTask {

        /**
         * Scroll state captured just before the adapter swap, so the list stays where the user
         * left it.
         */
        int topPos=-1,posOffset=0;

        @Override
        protected Object doInBackground(final Object... params) {

            // The number 102 is passed through unchanged to choose which cursor MusicUtils builds.
            return MusicUtils.getCursorArtiAlbuGend(getActivity(),102);
        }

        // A cancelled task skips onPostExecute, so the cursor it queried is closed here.
        @Override
        protected void onCancelled(final Object genreList) {
            if (genreList != null) {
                ((Cursor) genreList).close();
            }
        }

        @Override
        protected void onPostExecute(final Object genreList) {
            super.onPostExecute(genreList);


            // A task cancelled after finishing its query must not touch the view, which may
            // already be gone.
            if (!isCancelled()) {

                // A null cursor leaves the current list as it is.
                if (genreList == null) {
                    return;
                }

                try {

                    // For example, if row 12 is first visible, its top is 40 px and the top
                    // padding is 16 px, then topPos is 12 and posOffset is 24.
                    topPos = layoutManager.findFirstVisibleItemPosition();
                    View v = recyclerView.getChildAt(0);
                    // With no child row, topPos is -1 (RecyclerView.NO_POSITION), so no scroll
                    // restore happens below.
                    posOffset = (v == null) ? 0 : v.getTop() - recyclerView.getPaddingTop();
                } catch (Exception e) {
                    e.printStackTrace();
                    // If reading the scroll state throws, topPos may still be -1 and the restore
                    // is skipped.
                    posOffset = -1;
                }


                final adapter_genres_recyclerview genreAdapter = new adapter_genres_recyclerview(getActivity(), (Cursor) genreList);

                // The adapter is given the app's secondary colour before it is attached.
                genreAdapter.setFolderColor(MyApplication.getSecColor());
                recyclerView.setAdapter(genreAdapter);
                // Puts the row that was first visible back at the same pixel offset inside the new
                // adapter.
                if(topPos != -1)
                    layoutManager.scrollToPositionWithOffset(topPos,posOffset);


            }
        }

    }
}
