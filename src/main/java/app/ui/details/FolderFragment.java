/*
 * Browses the file system one directory at a time, showing only subdirectories from MusicUtils'
 * music-folder list and files whose extension is a SupportedFileFormat constant, with folders
 * first. The listing is built by listEntries, either on a LoadTask background thread or directly
 * on a click, back key or file-change event; getDisplayNames then turns the files array into the
 * adapter's row strings. When showParent is set, row 0 is a "..." parent row, so adapter position
 * p maps to files[p - 1]; click handling, selection and the action-mode callback all rely on this
 * offset. A long click starts an action mode that collects selected positions and applies a menu
 * action to the song ids of every selected folder and file. A pinned start directory under the
 * "STICKDPATH" preference overrides the default location, and it is dropped once if it cannot be
 * listed.
 */
package app.ui.details;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.music.model.MediaTarget;
import app.ui.recycler.RecyclerClickSupport;

import app.music.adapter.FolderAdapter;

import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.MainActivity;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.sakalam.sakalam_mu_fo.SupportedFileFormat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FolderFragment extends EventBusFragment implements FolderAdapter.FolderListener {
    public FolderAdapter adapter;
    public File currentDir;
    /**
     * Listed entries in row order, without the parent row; can be null or empty when nothing could
     * be listed.
     */
    public File[] files;
    /**
     * Adapter positions, not files indexes, so they include the parent-row offset; the same list
     * object is shared with the adapter.
     */
    public ArrayList<Integer> selectedPositions;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public ActionMode actionMode;
    public ProgressBar progressBar;
    public LoadTask loadTask;
    /**
     * Whether row 0 is the "..." parent row; every position-to-file mapping subtracts 1 while this
     * is set.
     */
    public boolean showParent = true;
    public SharedPreferences prefs;
    public boolean pathResetDone = false;
    /**
     * Latched by the back key listener: once handleBackPress returns false, later back keys pass
     * through without calling it.
     */
    public boolean backEnabled = true;
    /**
     * Static cache of music folder paths shared by all instances; it is filled lazily by
     * listEntries and dropped by clearCache so the next listing fetches it again.
     */
    public static ArrayList<String> musicFolders = null;
    
    /**
     * Lists currentDir off the main thread; a null result means the directory could not be listed
     * and may trigger resetSavedPath.
     */
    public class LoadTask extends AsyncTask {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object... params) {
            if (isCancelled()) return null;
            return listEntries();
        }

        @Override
        public void onPostExecute(Object obj) {
            super.onPostExecute(obj);
            // A cancelled task leaves the views alone, because reloadFiles or onDestroy has
            // already moved on to a newer task or torn the fragment down.
            if (isCancelled()) return;
            if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
            if (obj == null) {
                // Nothing to show, possibly because the pinned path has become unreadable, so the
                // pin may be cleared and storage reloaded.
                resetSavedPath(FolderFragment.this);
                return;
            }
            files = (File[]) obj;
            adapter.paths = getDisplayNames();
            adapter.selectedPositions = selectedPositions;
            adapter.notifyDataSetChanged();
            dataLoaded = true;
        }
    }
    
    public final void clearCache() {
        if (musicFolders != null) {
            musicFolders.clear();
            musicFolders = null;
        }
    }
    
    /**
     * Moves currentDir to its parent and relists synchronously; animate is true when the parent
     * row is clicked and false from the back key, and only the click path replaces an unlistable
     * parent with the storage roots.
     */
    public final void goUp(boolean animate) {
        try {
            currentDir = currentDir.getParentFile();
            // Hides the parent row once the top of the tree is reached, e.g. going up from
            // /storage to / gives a null parent.
            showParent = currentDir.getParent() != null;
            final File[] entries = listEntries();
            if (entries == null && !animate) {
                showParent = false;
                // the old rows go too, or they would map to the wrong files without the parent row
                files = new File[0];
            } else if (entries == null && animate) {
                // Nothing readable here: offer the storage roots instead
                final ArrayList<File> paths = new ArrayList<>();
                // The primary external storage root is always offered first.
                paths.add(new File(Environment.getExternalStorageDirectory().getAbsolutePath()));
                try {
                    String altPath = System.getenv("SECONDARY_STORAGE");
                    // On M and later, the first removable external cache dir overrides the
                    // environment variable, cut before "/Android":
                    // "/storage/card/Android/data/x/cache" becomes "/storage/card". If neither
                    // source yields a path, new File(null) throws a NullPointerException, which is
                    // caught, and only the primary root is listed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        for (File path : getContext().getExternalCacheDirs()) {
                            if (Environment.isExternalStorageRemovable(path)) {
                                altPath = path.getPath().split("/Android")[0];
                                break;
                            }
                        }
                    }
                    paths.add(new File(altPath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                files = paths.toArray(new File[paths.size()]);
            } else {
                files = entries;
            }
            adapter.paths = getDisplayNames();
            adapter.selectedPositions = selectedPositions;
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds one row string per adapter position: "..." first when showParent is set, then
     * absolute paths, e.g. 3 files with the parent row give 4 rows with files[i] at row i + 1.
     * Unreadable entries leave a null slot, and if files is null the exception is caught and an
     * empty array is returned.
     */
    public final String[] getDisplayNames() {
        String[] paths = {};
        try {
            if (adapter != null && prefs != null) {
                // The pin icon reflects whether the current directory is the pinned one; "--" is
                // the stored value meaning no pin.
                if (currentDir.getAbsolutePath().equals(prefs.getString("STICKDPATH", "--"))) {
                    adapter.unpinIcon = R.drawable.icon_pin;
                } else {
                    adapter.unpinIcon = R.drawable.icon_unpin;
                }
            }
            paths = new String[files.length + (showParent ? 1 : 0)];
            if (showParent) paths[0] = "...";
            for (int i = 0; i < files.length; i++) {
                if (files[i].canRead()) {
                    paths[showParent ? i + 1 : i] = files[i].getAbsolutePath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paths;
    }
    
    /**
     * Returns null when the directory lists nothing or cannot be listed, but returns an empty
     * array when it has entries and none qualify; callers treat these two cases differently.
     */
    public final File[] listEntries() {
        try {
            final File[] fileList = currentDir.listFiles();
            if (fileList == null || fileList.length == 0)
                return null;
            final ArrayList<File> audioFiles = new ArrayList<>();
            final ArrayList<File> musicDirs = new ArrayList<>();
            for (File  file : fileList) {
                if (!file.canRead()) continue;
                if (file.isDirectory()) {
                    try {
                        // Hidden, .nomedia and kernel pseudo-file-system directories are skipped;
                        // if a check throws, the directory still goes on to the music-folder test.
                        if (file.isHidden()) continue;
                        final String filePath = file.getAbsolutePath();
                        final File nomedia = new File(filePath + "/.nomedia");
                        if (nomedia.exists()) continue;
                        if (filePath.startsWith("/proc/")) continue;
                        if (filePath.startsWith("/sys/")) continue;
                        if (filePath.startsWith("/dev/")) continue;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final String absolutePath = file.getAbsolutePath();
                    // The music folder list is fetched once and shared through the static field
                    // until clearCache runs.
                    if (musicFolders == null) {
                        musicFolders = new ArrayList<>();
                        musicFolders = MusicUtils.getMusicFolders(getLifecycleActivity());
                    }
                    // Only directories from the music folder list are shown
                    boolean isMusicDir = musicFolders == null ? false : musicFolders.contains(absolutePath);
                    if (isMusicDir) {
                        musicDirs.add(file);
                    }
                } else if (isSupportedFile(file.getName())){
                    audioFiles.add(file);
                }
            }
            Collections.sort(audioFiles, new FileNameComparator());
            Collections.sort(musicDirs, new FileNameComparator());
            // Directories go before files, each group sorted by lowercased name, so "a.mp3", "B"
            // and "c" (folders B and c) give B, c, a.mp3.
            audioFiles.addAll(0, musicDirs);
            return audioFiles.toArray(new File[audioFiles.size()]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Takes the text after the last dot, only if that dot is not the first character, and matches
     * it upper-cased against the SupportedFileFormat constants. "x.Mp3" is tested as "MP3", while
     * ".mp3" and "noext" give false; an unknown or empty extension makes valueOf throw, which
     * gives false.
     */
    public static boolean isSupportedFile(String fileName) {
        int i = fileName.lastIndexOf('.');
        String ext = null;
        if (i > 0) {
            ext = fileName.substring(i+1);
        }
        if (ext == null) return false;
        try{
            if (SupportedFileFormat.valueOf(ext.toUpperCase()) != null) {
                return true;
            }
        } catch (Exception e) {
            // unknown extension
        }
        return false;
    }
    
    /**
     * Case-insensitive name order; using a raw type means the casts fail for anything that is not
     * a File.
     */
    public static class FileNameComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            File f1 = (File) o1;
            File f2 = (File) o2;
            return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
        }
    }
        
    /**
     * An AsyncTask can execute only once, so each reload cancels any unfinished task and starts a
     * fresh one; the cancelled task then skips its onPostExecute updates.
     */
    public final void reloadFiles() {
        try {
            if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }
            loadTask = new LoadTask();
            loadTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Retaining the instance keeps currentDir, files and the selection across configuration
        // changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        prefs = getLifecycleActivity().getSharedPreferences("aby", Context.MODE_PRIVATE);
        selectedPositions = new ArrayList<>();
        // The adapter starts with no paths and shares the selectedPositions list, so selection
        // changes made here are seen by it without copying.
        adapter = new FolderAdapter(getLifecycleActivity(), null, selectedPositions);
        adapter.listener = this;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstance) {
        final View view = inflater.inflate(R.layout.sak_folder, container, false);
        recyclerView = view.findViewById(R.id.recyclerview_folder);
        progressBar = view.findViewById(R.id.progressBar2);
        layoutManager = new LinearLayoutManager(getLifecycleActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        try {
            // The saved "pd" directory is used only if it still exists; a missing key makes new
            // File(null) throw, and the catch falls back to external storage.
            if (savedInstance != null) {
                File saved = new File(savedInstance.getString("pd"));
                if (saved.exists()) {
                    currentDir = saved;
                } else {
                    currentDir = Environment.getExternalStorageDirectory();
                }
            } else {
                currentDir = Environment.getExternalStorageDirectory();
            }
            // A pinned directory that exists and is readable overrides both the saved and the
            // default directory.
            if (prefs != null && 
                !prefs.getString("STICKDPATH", "--").equals("--")) {
                File saved = new File(prefs.getString("STICKDPATH", "--"));
                if (saved.exists() && saved.canRead()) {
                    currentDir = new File(prefs.getString("STICKDPATH", "--"));
                }
            }
        } catch (Exception e) {
            currentDir = Environment.getExternalStorageDirectory();
            e.printStackTrace();
        }
        reloadFiles();
        RecyclerClickSupport.addTo(recyclerView).onItemClickListener =
            new RecyclerClickSupport.OnItemClickListener() {
                @Override
                public void onItemClick(final RecyclerView recyclerView, final int position, final View view) {
                    // Locks on the anonymous listener itself, so only one click handler runs at a
                    // time for this listener.
                    synchronized (this) {
                        // While the action mode is active, a click only toggles the row's
                        // selection and never opens anything.
                        if (actionMode != null) {
                            if (selectedPositions != null) {
                                toggleSelection(FolderFragment.this, position);
                                ((FolderAdapter) FolderFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                            }
                            return;
                        }
                        if (showParent && position == 0) {
                            goUp(true); return;
                        }
                        if (files == null) return;
                        if (files.length < 1) return;
                        final int clickPosition = showParent ? position - 1 : position;
                        // Guards against positions beyond the listing, e.g. when the adapter still
                        // shows rows from an older listing.
                        if (clickPosition >= files.length) return;
                        try {
                            if (!files[clickPosition].isDirectory()) {
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The file's song list and index are looked up; an
                                            // index of -1 makes it ask the media scanner to scan
                                            // the file before playback is requested with that same
                                            // target.
                                            MediaTarget target = MusicUtils.getFolderSongPosition(getLifecycleActivity(), files[showParent ? position - 1 : position]);
                                            if (target.position ==-1) {
                                                MusicUtils.scanFileForMedia(getLifecycleActivity(), files[showParent ? position - 1 : position], true);
                                            }
                                            MusicUtils.playSongsAndOpen(getLifecycleActivity(), target.ids, target.position);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                String path = files[showParent ? position - 1 : position].getAbsolutePath();
                                // A click on an excluded folder opens the row's menu through its
                                // menu view instead of entering it, so the include option is
                                // offered; without that view it enters as usual.
                                if (path != null && MusicUtils.isDirExcluded(getLifecycleActivity(), path)) {
                                    View img = view.findViewById(R.id.img_menu);
                                    if (img != null) {
                                        img.performClick();
                                        return;
                                    }
                                }
                                // Entering a folder relists on the calling thread instead of
                                // through LoadTask, and turns on the parent row.
                                currentDir = files[showParent ? position - 1 : position];
                                showParent = true;
                                files = listEntries();
                                // A directory with nothing to list shows empty below the parent row.
                                if (files == null) files = new File[0];
                                adapter.paths = getDisplayNames();
                                adapter.selectedPositions = selectedPositions;
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        RecyclerClickSupport.addTo(recyclerView).onItemLongClickListener =
            new RecyclerClickSupport.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(final RecyclerView recyclerView, final int position, final View view) {
                    // A long click during an active action mode is not consumed, so only the first
                    // long click starts the mode and selects its row.
                    if (actionMode != null) {
                        return false;
                    }
                    actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionCallback);
                    if (selectedPositions != null) {
                        toggleSelection(FolderFragment.this, position);
                        ((FolderAdapter) FolderFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                    }
                    ActivityHelper.onActionModeStarted(getLifecycleActivity());
                    return true;
                }
            };
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN runs the back logic; ACTION_UP returns the last result, so both
                // halves of a press are either consumed or passed on together.
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    if (!backEnabled) return backEnabled;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        backEnabled = handleBackPress();
                    }
                    return backEnabled;
                }
                return false;
            }
        });
        return view;
    }
    
    // Returns whether the back key is consumed by this fragment
    private boolean handleBackPress() {
        try {
            // Outside MainActivity, or while an action mode is open, the back key is consumed and
            // nothing else happens; in MainActivity it goes up a level while a parent row exists
            // and otherwise passes the key on.
            if (getLifecycleActivity() instanceof MainActivity && actionMode == null) {
                if (showParent) {
                    goUp(false);
                    return true;
                }
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    
    /**
     * Runs at most once per fragment: if the directory that failed to list is the pinned one, the
     * pin is reset to "--" and storage is reloaded. pathResetDone is set even when there was no
     * match, so only the first failure is considered.
     */
    public static void resetSavedPath(FolderFragment ff) {
        if (!ff.pathResetDone) {
            try {
                if (ff.prefs != null && ff.currentDir.getAbsolutePath()
                    .equals(ff.prefs.getString("STICKDPATH", "--"))) {
                    ff.prefs.edit().putString("STICKDPATH", "--").apply();
                    ff.currentDir = Environment.getExternalStorageDirectory();
                    ff.reloadFiles();
                }
                ff.pathResetDone = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return false;
    }
    
    @Override
    public void onDestroy() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        try {
            if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
                loadTask = null;
            }
            // The static music-folder cache is dropped with the view, so a recreated view fetches
            // it again.
            clearCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final String event) {
        if (event == null) return;
        // Events arriving while a load is still running are ignored, so they do not race with that
        // task's onPostExecute.
        if (!ActivityHelper.isFinished(loadTask)) {
            return;
        }

        switch(event) {
            case "filedel":
            case "fileren":
                // The selection holds row positions, which the new listing moves
                if (actionMode != null) actionMode.finish();
                // Clearing the cache makes the relisting fetch the music folder list again after
                // the file change.
                clearCache();
                try {
                    int index = layoutManager.findFirstVisibleItemPosition();
                    View v = recyclerView.getChildAt(0);
                    // Records the first visible row and its pixel offset below the top padding, so
                    // the view can be scrolled back to the same place after the full refresh.
                    int top = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());
                    // If this relisting returns null, getDisplayNames catches the failure and the
                    // adapter receives an empty array.
                    files = listEntries();
                    adapter.paths = getDisplayNames();
                    adapter.selectedPositions = selectedPositions;
                    adapter.notifyDataSetChanged();
                    // restore the previous scroll position
                    if (index != RecyclerView.NO_POSITION) layoutManager.scrollToPositionWithOffset(index, top);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "thmclr":

                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    public final ActionMode.Callback actionCallback = new ActionMode.Callback() {
        // Splits the selected positions into folders not in the excluded list and plain files,
        // resolves song ids for each group, and concatenates them with folder ids first, e.g.
        // folders [4, 7] and files [9] give [4, 7, 9]. When both lookups return null, no action
        // runs, and the mode is finished only from the action's completion callback.
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            String[] paths = null;
            String[] fPaths = null;
            if (files != null) {
                try {
                    ArrayList<String> folderPaths = new ArrayList<>();
                    ArrayList<String> dirs = MusicUtils.getExcludedDirs(getLifecycleActivity());
                    for (int i : selectedPositions) {//i == position
                        // Each selected position is shifted by the parent row to index files;
                        // toggleSelection never stores row 0 while the parent row is shown.
                        if (files[showParent ? i - 1 : i].isDirectory()) {
                            String path = files[showParent ? i - 1 : i].getAbsolutePath();
                            if (path!=null && (dirs == null || !dirs.contains(path))) {
                                folderPaths.add(files[showParent ? i - 1 : i].getAbsolutePath());
                            }
                        }
                    }
                    paths = folderPaths.toArray(new String[folderPaths.size()]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (files != null) {
                try {
                    ArrayList<String> filePaths = new ArrayList<>();
                    for (int i : selectedPositions) {//i == position
                        if (!files[showParent ? i - 1 : i].isDirectory()) {
                            filePaths.add(files[showParent ? i - 1 : i].getAbsolutePath());
                        }
                    }
                    fPaths = filePaths.toArray(new String[filePaths.size()]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                long[] folderSongIds = MusicUtils.getSongIdsForFolders(getLifecycleActivity(), paths);
                long[] fileSongIds = MusicUtils.getSongIdsForPaths(getLifecycleActivity(), fPaths);
                if (folderSongIds == null && fileSongIds == null) return true;
                long songIds[] = new long[(folderSongIds == null ? 0 : folderSongIds.length) + (fileSongIds == null ? 0 : fileSongIds.length)];
                if (folderSongIds != null) System.arraycopy(folderSongIds, 0, songIds, 0 , folderSongIds == null ? 0 : folderSongIds.length);
                if (fileSongIds != null) System.arraycopy(fileSongIds, 0, songIds, folderSongIds == null ? 0 : folderSongIds.length, fileSongIds == null ? 0 : fileSongIds.length);
                MusicUtils.handleMenuAction(getLifecycleActivity(), songIds, item.getItemId(), false, new MusicUtils.ActionCallback() {
                    @Override
                    public void onComplete() {
                        if (mode!=null) {
                            mode.finish();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            mode.getMenuInflater().inflate(R.menu.sak_action_mod, menu);
            return true;
        }

        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // Returning false means the menu inflated in onCreateActionMode is never updated
            // afterwards.
            return false;
        }

        public void onDestroyActionMode(final ActionMode mode) {
            // Clearing actionMode re-enables long clicks, and the selection is emptied and redrawn
            // so no rows stay highlighted.
            actionMode = null;
            if (selectedPositions!=null) {
                selectedPositions.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };
    
    /**
     * Adds or removes one adapter position and ignores the parent row. Removing with
     * Integer.valueOf removes by value: for the list [5] and idx 5, remove(int) would try index 5
     * and throw.
     */
    public static void toggleSelection(FolderFragment folderFragment, int idx) {
        try {
            if (folderFragment.showParent && (idx == 0)) return;
            if (folderFragment.selectedPositions.contains(idx)) {
                folderFragment.selectedPositions.remove(Integer.valueOf(idx));
                return;
            }
            folderFragment.selectedPositions.add(Integer.valueOf(idx));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (currentDir != null) {
            outState.putString("pd", currentDir.getAbsolutePath());
        }
        // Saves whether an action mode was open, so onViewCreated can restart it once the view is
        // recreated.
        outState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("actnmd", false)) {
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionCallback);
                ActivityHelper.onActionModeStarted(getLifecycleActivity());
            }
        }
    }
}
