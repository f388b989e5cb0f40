/*
 * Shows the device's music genres in a RecyclerView and gives each row tap and long-press actions.
 * LoadGenresTask queries the genre list off the main thread, counts each genre's members, and
 * refills the shared items list that the adapter draws from. onCreate builds that list and the
 * adapter once for the retained instance. onViewCreated starts a load only while dataLoaded is
 * false, and a "filedel" event reloads once the current task has finished. A tap opens the genre's
 * details by id with code 102. A long press shows a popup menu whose actions re-query the genre's
 * song ids when run.
 */
package app.ui.details;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.Genre;
import app.ui.recycler.RecyclerClickSupport;
import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;
import app.playlist.PlaylistHelper;
import app.music.adapter.GenreAdapter;

import java.util.ArrayList;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.MainActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AlbumListFragment extends EventBusFragment {
    /**
     * The adapter holds this same list object, so loads clear and refill it in place; assigning a
     * new list here would leave the adapter drawing the old one.
     */
    public ArrayList<Genre> items;
    public ProgressBar progressBar;
    public GenreAdapter adapter;
    /**
     * Holds the latest task or null; cancelLoading nulls it, while a finished task is left in
     * place until startLoading replaces it.
     */
    public LoadGenresTask loadTask;

    /**
     * Only a task that has not finished is cancelled, with interruption allowed; doInBackground
     * also checks isCancelled between rows.
     */
    public final void cancelLoading() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Any task still running is cancelled before the new one starts, so an older load's result is
     * dropped rather than written over a newer one.
     */
    public final void startLoading() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new LoadGenresTask();
        loadTask.execute();
    }

    public AlbumListFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so items, the adapter and dataLoaded carry
        // over and onViewCreated can skip the reload.
        setRetainInstance(true);
        items = new ArrayList<>();
        // The adapter is made once here and attached again to each new RecyclerView in
        // onCreateView.
        adapter = new GenreAdapter(getLifecycleActivity(), items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sak_album, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.rv);
        // Replaced with every new view; onPreExecute uses it without a null check, so a load must
        // start only after onCreateView has run.
        progressBar = view.findViewById(R.id.progressBar2);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getLifecycleActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        RecyclerClickSupport.addTo(recyclerView).onItemClickListener = new RecyclerClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // The position indexes items directly, so items must stay in the same order as the
                // adapter's rows.
                final long id = items.get(position).id;
                // The tap is ignored unless the host is MainActivity.
                if (getLifecycleActivity() instanceof MainActivity) {
                    ((MainActivity) getLifecycleActivity()).openDetails(String.valueOf(id), 102);
                }
            }
        };
        RecyclerClickSupport.addTo(recyclerView).onItemLongClickListener = new RecyclerClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                final long id = items.get(position).id;
                final String name = items.get(position).name;
                // The ids are fetched here on the main thread only to decide whether to show the
                // menu; with a null name or null ids the long press is consumed and no menu
                // appears.
                long[] ids = MusicUtils.getGenreSongIds(getLifecycleActivity(), id);
                if (name == null || ids == null) {
                    return true;
                }
                PopupMenu menu = new PopupMenu(getContext(), v.findViewById(R.id.img_menu));
                menu.inflate(R.menu.context_music_album);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_play:
                                // The Handler uses the current thread's looper, so playback starts
                                // only after this click callback has returned.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Plays every member id of the genre, starting at index 0.
                                        MusicUtils.playSongs(getLifecycleActivity(), MusicUtils.getIdsFromCursor(MusicUtils.queryGenreMembers(getLifecycleActivity(), id)), 0, false);
                                    }
                                });
                                break;
                            case R.id.playlist_next:
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MusicUtils.addSongsToQueue(getLifecycleActivity(),
                                                MusicUtils.getGenreSongIds(getLifecycleActivity(), id), 2);
                                    }
                                });
                                break;
                            case R.id.action_addtoplaylist:
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PlaylistHelper.addToPlaylist(getLifecycleActivity(), MusicUtils.getGenreSongIds(getLifecycleActivity(), id));
                                    }
                                });
                                break;
                            case R.id.action_addtoqueue:
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MusicUtils.addSongsToQueue(getLifecycleActivity(),
                                                MusicUtils.getGenreSongIds(getLifecycleActivity(), id), 3);
                                    }
                                });
                                break;
                            case R.id.action_send:
                                // Send and delete run at once instead of being posted.
                                MusicUtils.shareSongs(getLifecycleActivity(), MusicUtils.getGenreSongIds(getLifecycleActivity(), id), false);
                                break;
                            case R.id.action_delete:
                                MusicUtils.startDeleteActivity(getLifecycleActivity(), MusicUtils.getGenreSongIds(getLifecycleActivity(), id));
                                break;
                            // Unknown items are reported as handled, the same as known ones.
                            default:
                                return true;
                        }
                        return true;
                    }
                });
                menu.show();
                return true;
            }
        };
        return view;
    }

    @Override
    public void onDestroy() {
        // Also called from onDestroyView; the second call does nothing once loadTask is null or
        // finished.
        cancelLoading();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        cancelLoading();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        // A switch on a null String would throw, so null events are dropped first.
        if (event == null) {
            return;
        }
        // Events are dropped unless ActivityHelper.isFinished accepts the current task, so a
        // running load is not restarted.
        if (!ActivityHelper.isFinished(loadTask)) {
            return;
        }
        switch (event) {
            // A deleted file may change genre contents, so the list is loaded again.
            case "filedel":
                startLoading();
                break;
            case "thmclr":
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // dataLoaded turns true only after a load succeeds, so a retained instance getting a new
        // view skips the reload, and a failed load is retried.
        if (!dataLoaded) {
            startLoading();
        }
    }

    public class LoadGenresTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] params) {
            // A task cancelled before it runs does no query.
            if (isCancelled()) return null;
            // Code 102 selects genres; each row gives the id in column 0 and the name in column 1.
            Cursor cursor = MusicUtils.queryCategoryList(getContext(), 102);
            if (cursor != null) {
                ArrayList<Genre> genres = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // Cancellation is checked once per row, and the cursor is closed before
                    // returning early.
                    if (isCancelled()) {
                        cursor.close();
                        return null;
                    }
                    Genre genre = null;
                    // A row that fails is logged, and the loop goes on with the next row.
                    try {
                        final long id = cursor.getLong(0);//Id
                        final String name = cursor.getString(1);//Name
                        genre = new Genre(id, name);
                        // Members are counted through the MediaStore genre-members URI on the
                        // "external" volume. For example, 12 member rows give trackCount 12.
                        Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", id);
                        // Only the count is used, so a single column is enough.
                        String[] projection = new String[]{MediaStore.Audio.Media.DISPLAY_NAME};
                        Cursor memberCursor = getContext().getContentResolver().query(uri, projection, null, null, null);
                        if (memberCursor != null) {
                            // With no members, moveToFirst is false and trackCount keeps whatever
                            // Genre starts with.
                            if (memberCursor.moveToFirst()) {
                                genre.trackCount = memberCursor.getCount();
                            }
                            memberCursor.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    genres.add(genre);
                }
                cursor.close();
                return genres;
            }
            // A null cursor yields a null result, which leaves items unchanged.
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (progressBar != null) {
                // The bar is hidden even when the result is dropped.
                progressBar.setVisibility(View.INVISIBLE);
            }
            // A null result leaves the old list and dataLoaded as they were.
            if (isCancelled() || result == null) {
                return;
            }
            // A reload brings the whole list again
            items.clear();
            // The cast matches doInBackground, which returns either an ArrayList of Genre or null.
            items.addAll((ArrayList<Genre>) result);
            adapter.notifyDataSetChanged();
            dataLoaded = true;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread inside execute(), before doInBackground.
            progressBar.setVisibility(View.VISIBLE);
        }

    }
}
