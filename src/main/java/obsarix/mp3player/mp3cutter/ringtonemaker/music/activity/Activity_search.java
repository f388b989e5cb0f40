/*
 * Runs a search screen over the media library. Each change to the toolbar SearchView's text
 * cancels the pending SearchTask and starts a new one on a single-thread executor. The task builds
 * one list of header strings and matching songs, albums and artists from MediaUtils, which the
 * main thread hands to SearchAdapter. An empty query clears the list, and touches on the list hide
 * the soft keyboard. openDetailFragment shows details in container_body, and the home button pops
 * that fragment before it finishes the activity.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.MediaUtils;

import app.music.adapter.SearchAdapter;
import app.ui.details.SearchDetailsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.Act_event_compat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * {@link android.app.Activity} to search the media database.
 */
public class Activity_search extends Act_event_compat {

    /**
     * Runs search tasks one at a time, so a new query waits behind any task still running.
     * onDestroy shuts it down, so nothing may be submitted after that.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    //    A RecyclerView Used to Show the Search Results
    public RecyclerView recyclerView;

    //    A Adapter Used to Load Data In RecyclerView
    public SearchAdapter adapter;

    //    A Async Task Used To Search Data In Background
    public @Nullable
    AsyncTask searchTask = null;

    //    A Data Structure Object used to Store Metadata Of searched Items Like Albums, Artist & Songs
    public List<Object> results = Collections.emptyList();
    /**
     * Lets hideKeyboard call the input method manager once until ACTION_UP resets the flag.
     */
    public boolean keyboardHidden = false;

    public SearchView searchView;

    /**
     * Last query text handled, used to ignore repeated change callbacks carrying the same text.
     */
    public String queryText;

    /**
     * A null bucketName does nothing. If container_body already holds a SearchDetailsFragment it
     * is reloaded in place, so details never stack up. Otherwise a new one is added with
     * "bucketname" and "type" arguments.
     */
    public void openDetailFragment(final String bucketName, int type) {

        if (bucketName != null) {
            try {
                FragmentManager manager = getSupportFragmentManager();
                Fragment currentFrag = manager.findFragmentById(R.id.container_body);
                if (currentFrag != null && currentFrag instanceof SearchDetailsFragment) {
                    ((SearchDetailsFragment) currentFrag).loadCursor(bucketName,type);
                } else {
                    FragmentTransaction trans = manager.beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("bucketname", bucketName);
                    bundle.putInt("type", type);
                    Fragment fr = new SearchDetailsFragment();
                    fr.setArguments(bundle);
                    trans.replace(R.id.container_body, fr, "frSub");
                    // The back stack entry is what lets the home button pop the details instead of
                    // finishing.
                    trans.addToBackStack("detailfrag");
                    trans.commit();
                }


            } catch (Exception w) {
                w.printStackTrace();
            }
        }
    }

    // hide the keyboard
    public void hideKeyboard(View view) {
        // Example: after ACTION_DOWN sets the flag, each ACTION_MOVE in the same gesture skips the
        // system call.
        if (!this.keyboardHidden) {
            this.keyboardHidden = true;
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Asks the inherited adHelper to load ads again, with the same arguments used in onCreate.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        adHelper.loadAds(false, true, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(0f );

        setTitle("");


        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);


        recyclerView = findViewById(R.id.recyclerview);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        adapter = new SearchAdapter(this);
        recyclerView.setAdapter(adapter);

        // Returning false keeps the RecyclerView's own scrolling and item clicks working.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        hideKeyboard(v);
                        break;
                    // The reset forces a hide on every release. The flag is left true, so the next
                    // gesture's ACTION_DOWN and ACTION_MOVE skip the call and only its ACTION_UP
                    // hides again.
                    case MotionEvent.ACTION_UP:
                        keyboardHidden = false;
                        hideKeyboard(v);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        hideKeyboard(v);

                        break;
                }
                return false;
            }
        });


        // set the theme
        try {
            int colorprimary;
            int defaultValue = getResources().getColor(R.color.colortheme);
            // Falls back to the colortheme resource when no primary colour has been saved.
            colorprimary = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.key_primarycolor), defaultValue);
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
            getSupportActionBar().setElevation (0f );
            // With BR_TL the first colour starts at the bottom-right, giving black at that corner
            // and the primary colour at the top-left. The status bar gets the primary colour
            // passed through darkenColor with 0.20.
            GradientDrawable gradientDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.BR_TL, new int[]{Color.BLACK, colorprimary});
            this.findViewById(R.id.root_container).setBackground(gradientDrawable);
            MediaUtils.applyStatusBarColor(this, MediaUtils.darkenColor(colorprimary, 0.20));
        } catch (Exception w) {
            w.printStackTrace();
        }

        adHelper.loadAds(false, true, true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.search);
        // The listener depends on adapter, so onCreate must have run first.
        searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false lets the SearchView handle submit itself; results
                        // already follow every text change.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (newText == null)
                            return true;
                        if (newText.equals(queryText))
                            return true;
                        if (searchTask != null) {
                            // cancel(false) does not interrupt a running query. doInBackground
                            // checks isCancelled between steps, and a cancelled AsyncTask skips
                            // onPostExecute, so stale results never replace newer ones.
                            searchTask.cancel(false);
                            searchTask = null;
                        }
                        queryText = newText;
                        // Whitespace-only text such as "  " empties the list without querying.
                        if (newText.trim().equals("")) {
                            results.clear();
                            adapter.items = results;
                            adapter.notifyDataSetChanged();
                        } else {
                            // Uses the activity's own executor instead of AsyncTask's default one.
                            searchTask = new SearchTask().executeOnExecutor(executor, queryText);
                        }
                        return true;
                    }

                }
        );


        // Expands the search field at once, so typing can start without a tap.
        searchView.setIconified(false);




        return true;
    }

    @Override
    public void onDestroy() {
        // Only a task that has not finished needs cancelling.
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED)
            searchTask.cancel(false);
        // the worker thread goes with the screen
        executor.shutdown();
        super.onDestroy();
    }

    // An event when the Media player Service Sends an Update For the Track
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String string) {
        if (string == null) return;
        string.equals("com.android.music.metachanged_aby");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Example: with details shown, home pops them and the results list remains; with no
        // details shown, home finishes the activity.
        if (item.getItemId() == android.R.id.home) {

            boolean popped = false;
            try {
                FragmentManager manager = getSupportFragmentManager();
                Fragment currentFrag = manager.findFragmentById(R.id.container_body);
                if (currentFrag != null && currentFrag instanceof SearchDetailsFragment) {
                    manager.popBackStack();
                    popped = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!popped) {
                finish();
            }

        }
        // The superclass still sees every item, including home after it was handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Produces a flat list of section headers and items. Example: 3 songs, no albums and 2 artists
     * give [songs header, s1, s2, s3, artist header, a1, a2].
     */
    public class SearchTask extends AsyncTask<String, Void, ArrayList> {

        @Override
        public ArrayList doInBackground(String... params) {
            // 27 equals 10 + 7 + 7 plus the three header strings.
            ArrayList results = new ArrayList(27);
            try {
                List<?> found = MediaUtils.searchSongs(Activity_search.this, params[0], 10);
                if (!found.isEmpty()) {
                    results.add(getString(R.string.songs));
                    results.addAll(found);
                }
                // Null marks a cancelled search; onPostExecute ignores it.
                if (isCancelled())
                    return null;
                found = MediaUtils.searchAlbums(Activity_search.this, params[0], 7);
                if (!found.isEmpty()) {
                    results.add(getString(R.string.album));
                    results.addAll(found);
                }
                if (isCancelled())
                    return null;
                found = MediaUtils.searchArtists(Activity_search.this, params[0], 7);
                if (!found.isEmpty()) {
                    results.add(getString(R.string.artist));
                    results.addAll(found);
                }
                // With no matches the list holds only the notracks string.
                if (results.size() == 0)
                    results.add(getString(R.string.notracks));
                return results;
            } catch (Exception e) {
                // On failure the partial list gathered so far is still shown.
                e.printStackTrace();
            }
            return results;
        }

        @Override
        public void onPostExecute(ArrayList arrayList) {
            super.onPostExecute(arrayList);
            // Cleared so that a later text change does not cancel a task that has already
            // finished.
            searchTask = null;
            if (arrayList != null) {
                adapter.items = arrayList;
                adapter.notifyDataSetChanged();
            }
        }
    }

}
