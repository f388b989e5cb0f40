/*
 * Shows a browsable list of storage folders and supported audio files, where the user can open
 * folders, play files, select several rows for batch media actions, and pin one folder as the
 * starting point. The folder on screen is held in currentDir. listEntries reads it into
 * currentFiles, and buildDisplayNames turns that into row labels for Adapter_dir. The first
 * listing after start or a home click runs on a background task that installs the adapter. Later
 * navigation relists on the calling thread and refreshes the same adapter. When hasParent is true
 * a "..." row sits at position 0, so row p maps to currentFiles index p - 1. The pinned path lives
 * in the "aby" preferences under stickyPathKey, and defaultValue there means no pin.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import obsarix.mp3player.mp3cutter.ringtonemaker.music.sakalam.sakalam_mu_fo.SupportedFileFormat;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import obsarix.mp3player.mp3cutter.ringtonemaker.MusicUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.abyutils;
import obsarix.mp3player.mp3cutter.ringtonemaker.adapter.Adapter_dir;
import obsarix.mp3player.mp3cutter.ringtonemaker.cutter.AudioEditor;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.ItemClickSupport;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.PairValsForAudioUnderDir;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.RecyclerViewFastScroller;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.animatedPopUp;

public class Fragment_lib_folder_list extends Fragment implements Adapter_dir.stickyListener {

    /**
     * The list view. startScan detaches its adapter at each scan, and the adapter is reattached
     * only when a listing arrives.
     */
    private RecyclerView recyclerView;

    // True when the current directory has a parent, shown as the first list item
    private boolean hasParent = true;
    /**
     * Single adapter created in onCreateView and reused for every folder. refresh swaps its
     * labels, and it becomes the list's adapter only after a scan yields a listing.
     */
    private Adapter_dir adapter;
    /**
     * Row positions chosen in selection mode, not currentFiles indexes. The same list object is
     * handed to the adapter so it can mark selected rows. The positions only make sense while the
     * same folder is shown.
     */
    private ArrayList<Integer> selectedPositions;

    /**
     * Folder being shown. It is set on start, on home, on navigation and by the pin fallback, and
     * it is read by listEntries and by the pin comparisons.
     */
    private File currentDir;

    /**
     * Entries of currentDir in display order, as produced by listEntries. Row position p maps to
     * index p - 1 when hasParent is true, and to p otherwise.
     */
    private File[] currentFiles;


    /**
     * True from the first long press until clearSelection. While it is true, taps toggle row
     * selection instead of opening entries, and the toolbar carries the action mode menu.
     */
    private boolean selectionMode = false;


    private ProgressBar progressBar;

    /**
     * The latest background listing. startScan cancels an unfinished one before starting another,
     * so a cancelled task's result is not applied.
     */
    private ManualFolderScanTask manualFolderScanTask;
    private SharedPreferences prefs;
    /**
     * Preference key under which the pinned folder's absolute path is stored.
     */
    private String stickyPathKey = "STICKDPATH";


    /**
     * Stored under stickyPathKey to mean that no folder is pinned; any other stored value is
     * treated as a path.
     */
    String defaultValue = "--";


    /**
     * Kept so refreshAsynchTask can read and restore the scroll position.
     */
    private LinearLayoutManager layoutManager;

    // Needed only for detecting if we had startup error from preferences
    private boolean emptyListingHandled = false;

    /**
     * Utility method to check if given file name has a supported file ending.
     */
    public static boolean checkFileExtension(final String pInputFileName) {
        String[] infoStrings = null;
        // lastIndex > 0 rejects names with no dot and names whose only dot is the first character,
        // such as ".mp3".
        final int lastIndex = pInputFileName.lastIndexOf('.');
        if (lastIndex > 0) {
            infoStrings = new String[]{pInputFileName.substring(lastIndex + 1), null};
        }
        String inputSuffix = null;
        SupportedFileFormat inputFormat = null;
        if (infoStrings != null) {
            inputSuffix = infoStrings[0];
            if (inputSuffix != null) {
                try {
                    // Matching is by enum constant name, with the suffix upper-cased first, so
                    // "song.Mp3" tests "MP3". An unknown suffix makes valueOf throw; the exception
                    // is swallowed, inputFormat stays null and the method returns false.
                    inputFormat = SupportedFileFormat.valueOf(inputSuffix.toUpperCase());
                } catch (final Exception e) {
                    // ignore this exception
                }
                if (inputFormat != null) {
                    return true;
                }
            }
        }


        return false;
    }

    /**
     * Leaves selection mode, empties the shared position list and redraws the rows. It then asks
     * the activity to rebuild its menu, so onCreateOptionsMenu runs with selectionMode false and
     * does not re-inflate the action mode menu.
     */
    private void clearSelection() {
        selectionMode = false;
        if (selectedPositions != null) {
            selectedPositions.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    /**
     * Replaces the items on the activity's R.id.toolbar with the action mode menu. Clearing first
     * keeps the previous items from staying next to the new ones. Nothing happens if the activity
     * has no such toolbar.
     */
    private void showActionModeMenu() {

        final Toolbar bar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        if (bar != null) {
            bar.getMenu().clear();
            bar.inflateMenu(R.menu.action_mode_menu_for_fragments);
        }
    }

    /**
     * Moves currentDir one level up and relists synchronously on the calling thread. hasParent is
     * recomputed from the new folder, so the "..." row disappears at the filesystem root. For
     * example, going up from /storage/emulated/0/Music to /storage/emulated/0 keeps hasParent
     * true, because /storage/emulated is still above it. Both callers check hasParent before
     * calling.
     */
    private void goToParentDirectory() {
        try {


            currentDir = currentDir.getParentFile();
            hasParent = currentDir.getParent() != null;
            // Load the directory listing; an unreadable parent shows empty, so the rows, back and
            // the pin follow currentDir.
            final File[] c = listEntries();

            currentFiles = c != null ? c : new File[0];
            adapter.refresh(buildDisplayNames(), selectedPositions);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    /**
     * Produces one label per row from currentFiles and hasParent, first setting the adapter's pin
     * icon to show whether currentDir is the pinned folder. With a parent and three entries the
     * result has four labels: "..." and then the three names. On an exception it returns what was
     * built so far, or an empty array if the failure came before sizing.
     */
    private String[] buildDisplayNames() {
        String[] names = new String[0];
        try {


            if (adapter != null) {
                if (prefs != null) {


                    // Compares absolute paths as stickyClicked stores them. When no folder is
                    // pinned the stored value is defaultValue, which does not match a real
                    // absolute path.
                    if (currentDir.getAbsolutePath().equals(prefs.getString(stickyPathKey, defaultValue))) {
                        adapter.setStickyIcon(R.drawable.ic_pinned);
                    } else {
                        adapter.setStickyIcon(R.drawable.ic_unpinned);
                    }

                }
            }

            // Build the list of drives and folders
            names = new String[currentFiles.length + (hasParent ? 1 : 0)];

            // If we have a parent, it's the first element in the list
            if (hasParent) {
                names[0] = "...";
            }

            for (int i = 0; i < currentFiles.length; i++) {
                // listEntries already keeps only readable entries, so this repeats that filter at
                // display time. The slot shifts by one when the "..." row is present, so
                // currentFiles[0] lands in names[1].
                if (currentFiles[i].canRead()) {
                    names[hasParent ? i + 1 : i] = currentFiles[i].getName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return names;
    }

    /**
     * Lists currentDir and returns what should be shown. Subfolders are kept only if containsMusic
     * finds indexed music below them, and files only if checkFileExtension accepts them; each
     * group is sorted by lower-cased name. Returns null when the folder cannot be listed, is
     * empty, or an exception occurs. Returns an empty array when entries exist but none qualify.
     * It runs on the scan task's thread and on the main thread during navigation, and each
     * subfolder costs one content resolver query.
     */
    private File[] listEntries() {
        File[] entries = null;
        try {


            // File.listFiles returns null when currentDir is not a directory or cannot be read.
            entries = currentDir.listFiles();


            if (entries == null || entries.length == 0) {
                entries = null;
            } else {
                final List<File> files = new ArrayList<>();
                final List<File> folders = new ArrayList<>();
                // Check which of the files is a directory and put it first in list
                for (final File f : entries) {
                    if (f.canRead()) {
                        try {


                            if (f.isDirectory()) {
                                if (containsMusic(f.getPath()))
                                    folders.add(f);
                            } else {
                                // Check if the extension is right
                                final boolean accepted = checkFileExtension(f.getName());


                                if (accepted) {
                                    files.add(f);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                Collections.sort(files, COMPARATOR);
                Collections.sort(folders, COMPARATOR);
                // Inserting the folders at index 0 puts every folder ahead of every file. For
                // example, files [b.mp3, a.mp3] and folders [Rock] end up as [Rock, a.mp3, b.mp3].
                files.addAll(0, folders);
                entries = files.toArray(new File[files.size()]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            entries = null;
        }


        return entries;
    }

    /**
     * Collects absolute paths of the selected rows that are files, mapping each row position back
     * to a currentFiles index. Folders are skipped here because onOptionsItemSelected expands them
     * separately. Returns null only when currentFiles is null, and an empty array when no selected
     * row is a file.
     */
    private String[] getSelectedFilePaths() {
        String[] returner = null;
        if (currentFiles == null) {
            returner = null;
        } else {

            final List<Integer> sel = getSelectedItems();
            final List<String> paths = new ArrayList<>();
            for (final int i : sel) {
                // If we have a parent, the list positions are shifted by one; only files are collected here
                final boolean isFile = !this.currentFiles[this.hasParent ? i - 1 : i].isDirectory();
                if (isFile) {
                    paths.add(this.currentFiles[this.hasParent ? i - 1 : i].getAbsolutePath());
                }
            }
            returner = paths.toArray(new String[paths.size()]);
        }
        return returner;
    }

    private boolean containsMusic(String path) {

        int count = 0;
        try {


            StringBuilder where = new StringBuilder();
            where.append(MediaStore.Audio.Media.DATA + " GLOB ");
            DatabaseUtils.appendEscapedSQLString(where, path);
            where.deleteCharAt(where.length() - 1);
            where.append("/*' AND " + MediaStore.Audio.Media.IS_MUSIC + "!=0");

            Cursor cursor = getActivity().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                            MediaStore.Audio.Media._ID}, where.toString(), null,
                    MediaStore.Audio.Media._ID + " LIMIT 1");
            count = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count > 0;
    }

    /**
     * Starts an asynchronous relist of currentDir. The adapter is detached first so the old
     * folder's rows disappear while the task runs. ManualFolderScanTask reattaches it in
     * onPostExecute when a non-null listing arrives.
     */
    private void startScan() {
        try {


            recyclerView.setAdapter(null);

            if (manualFolderScanTask != null && !(manualFolderScanTask.getStatus() == AsyncTask.Status.FINISHED)) {
                manualFolderScanTask.cancel(true);
            }

            manualFolderScanTask = new ManualFolderScanTask();
            manualFolderScanTask.execute();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Fragment_lib_folder_list newInstance(int sectionNumber, String mediaFilePath) {

        // Both arguments are ignored. onActivityCreated picks the start folder: the pinned folder
        // if usable, else the external storage root.
        return new Fragment_lib_folder_list();
    }

    /**
     * Returns positions of selected items
     *
     * @return List of selected item positions
     */
    public List<Integer> getSelectedItems() {
        // Returns the same list object the adapter holds, not a copy, so changes made through it
        // are seen by both.
        return selectedPositions;
    }


    /**
     * Called through Adapter_dir.stickyListener. It returns to the external storage root by a full
     * asynchronous scan, so the list stays blank until the task finishes.
     */
    @Override
    public void homeClicked(View button) {
        // The selection's positions belong to the folder being left.
        if (selectionMode) {
            clearSelection();
        }
        currentDir = Environment.getExternalStorageDirectory();
        startScan();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Chooses the start folder, starts the first scan and wires the click handlers. It relies
        // on onCreateView having already set prefs, recyclerView, selectedPositions and the
        // adapter.
        super.onActivityCreated(savedInstanceState);


        currentDir = Environment.getExternalStorageDirectory();

        if (prefs != null) {
            // The pin is used only if it is set, still exists and is readable. Otherwise the
            // fragment starts at the external storage root, and the stored pin is not changed
            // here.
            if (!prefs.getString(stickyPathKey, defaultValue).equals(defaultValue)) {
                final File f = new File(prefs.getString(stickyPathKey, defaultValue));
                if (f.exists()) {

                    if (f.canRead()) {
                        currentDir = new File(prefs.getString(stickyPathKey, defaultValue));
                    }
                }
            }
        }

        startScan();


        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public synchronized void onItemClicked(RecyclerView recyclerView, final int position, View v) {


                // Selection mode is in progress
                if (selectionMode) {
                    // The "..." row cannot be selected; tapping it in selection mode only redraws
                    // it. Removing the last selected row leaves selection mode.
                    if (!(hasParent && position == 0)) {
                        if (selectedPositions.contains(position)) {
                            // The Integer cast picks remove(Object), which deletes by value.
                            // remove(int) would delete by index, so position 3 in [3, 5] would
                            // throw instead of leaving [5].
                            selectedPositions.remove((Integer) position);
                            if (selectedPositions.size() <= 0) {
                                clearSelection();
                            }
                        } else {
                            selectedPositions.add(position);
                        }
                    }
                    ((Adapter_dir)recyclerView.getAdapter()).refreshPos(position);
                }
                // Normal click when not in selection mode
                else {
                    // If parent folder exists, go to that folder
                    if (hasParent && position == 0) {
                        goToParentDirectory();
                    } else if (currentFiles != null) {
                        // If user selected a directory, go to that directory
                        if (currentFiles[hasParent ? position - 1 : position].isDirectory()) {
                            currentDir = currentFiles[hasParent ? position - 1 : position];
                            // A folder opened from the list always has the folder just left as its
                            // parent, so the "..." row is shown after descending.
                            hasParent = true;
                            // Load the directory listing; a folder with nothing to list shows
                            // empty below the "..." row.
                            final File[] c = listEntries();
                            currentFiles = c != null ? c : new File[0];
                            adapter.refresh(buildDisplayNames(), selectedPositions);
                        } else {
                            // A Handler created without a looper binds to the calling thread's
                            // looper. Playback therefore runs as a later message on that thread,
                            // after the click handler returns.
                            Handler handler = new Handler();

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {


                                        // User tapped a file not a directory
                                        final PairValsForAudioUnderDir pair = MusicUtils.getAllSongsUnderSelectedFile(getActivity(), currentFiles[hasParent ? position - 1 : position]);
                                        // When getPos returns -1, the file is handed to
                                        // MusicUtils.scanMedia first. playAll still runs with the
                                        // same pair afterwards.
                                        if (pair.getPos() == -1) {
                                            MusicUtils.scanMedia(getActivity(), currentFiles[hasParent ? position - 1 : position]);
                                        }
                                        MusicUtils.playAll(getActivity(), pair.getids(), pair.getPos());

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }


                                }
                            });

                        }

                    }
                }
            }
        });

        // A long press enters selection mode and installs the action mode menu. It then toggles
        // the pressed row, with the same rules as a tap in selection mode. Returning true reports
        // the long press as handled.
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                if (!selectionMode) {
                    selectionMode = true;
                    showActionModeMenu();
                }
                if (selectedPositions != null) {
                    if (!(hasParent && position == 0)) {
                        if (selectedPositions.contains(position)) {
                            selectedPositions.remove((Integer) position);
                            if (selectedPositions.size() <= 0) {
                                clearSelection();
                            }
                        } else {
                            selectedPositions.add(position);
                        }
                    }
                    ((Adapter_dir)recyclerView.getAdapter()).refreshPos(position);
                }
                return true;
            }
        });

    }


    /**
     * Handles a back request. Any selection is cleared first, because its positions belong to the
     * folder being left. It then goes up one level while a "..." row exists, and otherwise
     * finishes the hosting activity.
     */
    public void onBack() {
        try {
            // The selection's positions belong to the folder being left.
            if (selectionMode) {
                clearSelection();
            }
            if (hasParent) {
                goToParentDirectory();
            } else {
                getActivity().finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework would not call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);


    }

    /**
     * Runs when the activity rebuilds its menu, for example after clearSelection's
     * supportInvalidateOptionsMenu. While selectionMode is true, the action mode items are put
     * back on the toolbar.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While selecting, the toolbar shows the action mode menu instead

        if (selectionMode) {

            showActionModeMenu();
        } else {
            super.onCreateOptionsMenu(menu, inflater);
        }


    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fra_folder, container, false);

        // Opens the "aby" preferences in private mode. This file also holds the pinned path
        // under stickyPathKey.
        prefs = getActivity().getSharedPreferences("aby", Context.MODE_PRIVATE);


        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_folder);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar2);


        final RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fastscroller);
        // With MainActivity.isApi11 false the fast scroller is hidden, but it is still attached to
        // the list below.
        if (!MainActivity.isApi11) {
            fastScroller.setVisibility(View.GONE);
        }
        // Connect the recycler to the scroller (to let the scroller scroll the list)
        fastScroller.setRecyclerView(recyclerView);


        fastScroller.setViewsToUse(R.layout.fast_scrol_thumb, R.id.fastscroller_bubble, R.id.fastscroller_handle);



        layoutManager = new LinearLayoutManager(getActivity());
        // Created before the adapter so that the adapter gets the same list object that the click
        // handlers later change.
        selectedPositions = new ArrayList<>();
        recyclerView.setLayoutManager(layoutManager);


        // The adapter starts with no labels and is not attached here. ManualFolderScanTask
        // attaches it once the first listing arrives.
        adapter = new Adapter_dir(null, selectedPositions);


        return rootView;
    }

    @Override
    public void onDestroy() {

        // Cancels a scan that is still pending or running when the fragment is destroyed. A
        // finished task needs no action and stays referenced.
        if (this.manualFolderScanTask != null && manualFolderScanTask.getStatus() != AsyncTask.Status.FINISHED) {
            manualFolderScanTask.cancel(true);
            manualFolderScanTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancelling an unfinished scan keeps its result from being applied to views that are
        // being torn down.
        if (this.manualFolderScanTask != null && manualFolderScanTask.getStatus() != AsyncTask.Status.FINISHED) {
            manualFolderScanTask.cancel(true);
            manualFolderScanTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // All six batch actions share one path. Selected folders are expanded to the media ids of
        // songs under them, and selected files are mapped to their own ids. The two arrays are
        // joined, folder ids first, and passed with the menu item id to
        // MusicUtils.actionmodePressed, whose completion callback clears the selection.
        switch (item.getItemId()) {
            case R.id.action_playselecd:
            case R.id.action_playnextc:
            case R.id.action_delete:
            case R.id.action_shareslctd:
            case R.id.action_addtoqueue:
            case R.id.action_addtoplaylist: {
                // Paths of the selected directories
                final String[] folders;
                if (currentFiles == null) {
                    folders = null;
                } else {
                    final List<String> dirPaths = new ArrayList<>();
                    for (final int i : getSelectedItems()) {
                        if (currentFiles[hasParent ? i - 1 : i].isDirectory()) {
                            dirPaths.add(currentFiles[hasParent ? i - 1 : i].getPath());
                        }
                    }
                    folders = dirPaths.toArray(new String[dirPaths.size()]);
                }
                final String[] filePaths = getSelectedFilePaths();
                long[] idsfolders = MusicUtils.getAllSongsUnderSelectedDir(getActivity(), folders);
                long[] ids = MusicUtils.getMediaItemIdsFromAbspaths(getActivity(), filePaths);

                // If both lookups return null, nothing runs and selection mode stays on.
                if (idsfolders != null || ids != null) {
                    // With 4 folder ids and 2 file ids the result has 6 elements, and the file ids
                    // are copied starting at index 4. A null array counts as length 0.
                    final long[] allIds = new long[(idsfolders == null ? 0 : idsfolders.length) + (ids == null ? 0 : ids.length)];
                    if (idsfolders != null) {
                        System.arraycopy(idsfolders, 0, allIds, 0, idsfolders.length);
                    }
                    if (ids != null) {
                        System.arraycopy(ids, 0, allIds, idsfolders == null ? 0 : idsfolders.length, ids.length);
                    }


                    MusicUtils.actionmodePressed(getActivity(), allIds, item.getItemId(), new MusicUtils.actionmodeCompleted() {
                        @Override
                        public void oncomplete() {
                            clearSelection();
                        }
                    });
                }
                return true;
            }

            case R.id.action_modecancel:
                clearSelection();
                return true;

        }

        // Returning false leaves any other menu item to other handlers.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    /**
     * Relists currentDir on the calling thread and refreshes the labels while keeping the scroll
     * position. It saves the first visible row and that row's pixel offset from the list's top
     * padding, then scrolls back to the same pair. If row 12 is first with its top 30px above the
     * padding, the list returns to row 12 at offset -30. findFirstVisibleItemPosition gives -1
     * when no row is laid out, and then no scroll is restored.
     */
    public void refreshAsynchTask() {

        try {


            int index = this.layoutManager.findFirstVisibleItemPosition();
            View v = recyclerView.getChildAt(0);
            int top = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());


            currentFiles = listEntries();

            adapter.refresh(buildDisplayNames(), selectedPositions);
            if (index != -1) {
                this.layoutManager.scrollToPositionWithOffset(index, top);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void rightMenuClicked(final View butt, final int position) {

        // Opens the row's popup menu. A folder gets five actions that apply to every song under
        // it. A file gets ten actions on that file. Position 0 gets no popup.
        if (position != 0) {
            if (currentFiles != null) {
                if (currentFiles[hasParent ? position - 1 : position].isDirectory()) {

                    final String[] folderLabels = {getActivity().getResources().getString(R.string.play),
                            getActivity().getResources().getString(R.string.playnext),
                            getActivity().getResources().getString(R.string.addtoqueue),
                            getActivity().getResources().getString(R.string.addtoplaylist),
                            getActivity().getResources().getString(R.string.delete),
                    };

                    // The popup anchors to the R.id.img_menu view inside the tapped button's view.
                    final animatedPopUp popUp = new animatedPopUp(getActivity(), butt.findViewById(R.id.img_menu), folderLabels);
                    popUp.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                        @Override
                        public void onPopUpClicked(View parent, final int item) {
                            // Case numbers follow the order of folderLabels; reorder both together.
                            switch (item) {
                                case 0:

                                    // The lookup and playback are posted, so they run as a later
                                    // main-thread message after the popup click handler returns.
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {


                                            MusicUtils.playAll(getActivity(), MusicUtils.getAllSongsUnderSelectedDir(getActivity(), new String[]{currentFiles[hasParent ? position - 1 : position].getPath()}), 0);
                                        }
                                    });
                                    break;
                                case 1: //playnext

                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {


                                            // Play next and add to queue call the same method and
                                            // differ only in the last argument: 2 here and 3 in
                                            // the next case.
                                            MusicUtils.addToCurrentPlaylist(getActivity(), MusicUtils.getAllSongsUnderSelectedDir(getActivity(), new String[]{currentFiles[hasParent ? position - 1 : position].getPath()}), 2);
                                        }
                                    });

                                    break;
                                case 2://add to queue

                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {


                                            MusicUtils.addToCurrentPlaylist(getActivity(), MusicUtils.getAllSongsUnderSelectedDir(getActivity(), new String[]{currentFiles[hasParent ? position - 1 : position].getPath()}), 3);
                                        }
                                    });

                                    break;
                                case 3://addtoplaylist

                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {

                                            MusicUtils.addToPlaylist(getActivity(), MusicUtils.getAllSongsUnderSelectedDir(getActivity(), new String[]{currentFiles[hasParent ? position - 1 : position].getPath()}));
                                        }
                                    });

                                    break;


                                case 4://delete
                                    // Delete is not posted. It runs at once with the ids of every
                                    // song under the folder.
                                    MusicUtils.deleteSongsByIds(getActivity(), MusicUtils.getAllSongsUnderSelectedDir(getActivity(), new String[]{currentFiles[hasParent ? position - 1 : position].getPath()}));
                                    break;
                            }

                        }
                    });

                    popUp.showPopUp();


                } else {

                    final String[] fileLabels = {getResources().getString(R.string.play),
                            getResources().getString(R.string.playnext),
                            getResources().getString(R.string.addtoqueue),
                            getResources().getString(R.string.addtoqueueall),
                            getResources().getString(R.string.addtoplaylist),
                            getResources().getString(R.string.send),
                            getResources().getString(R.string.delete),
                            getResources().getString(R.string.cut),
                            getResources().getString(R.string.setasringtone),
                            getResources().getString(R.string.details)};


                    final animatedPopUp popUp = new animatedPopUp(getActivity(), butt.findViewById(R.id.img_menu), fileLabels);
                    popUp.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                        @Override
                        public void onPopUpClicked(View parent, final int item) {
                            // Case numbers follow the order of fileLabels, from play (0) to details
                            // (9); reorder both together.
                            switch (item) {
                                case 0://play

                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Play loads the whole list from
                                            // getAllSongsUnderSelectedFile and starts at the
                                            // pair's position. Unlike the tap handler, it does not
                                            // call scanMedia when getPos is -1.
                                            final PairValsForAudioUnderDir pair = MusicUtils.getAllSongsUnderSelectedFile(getActivity(), currentFiles[hasParent ? position - 1 : position]);
                                            MusicUtils.playAll(getActivity(), pair.getids(), pair.getPos());
                                        }
                                    });
                                    break;
                                case 1: //playnext

                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {


                                            MusicUtils.addToCurrentPlaylist(getActivity(), MusicUtils.getMediaItemIdsFromAbspaths(getActivity(), new String[]{currentFiles[hasParent ? position - 1 : position].getAbsolutePath()}), 2);
                                        }
                                    });

                                    break;
                                case 2://add to queue

                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {


                                            MusicUtils.addToCurrentPlaylist(getActivity(), MusicUtils.getMediaItemIdsFromAbspaths(getActivity(), new String[]{currentFiles[hasParent ? position - 1 : position].getAbsolutePath()}), 3);
                                        }
                                    });

                                    break;
                                case 3://add all to queue


                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Queues every id from getAllSongsUnderSelectedFile,
                                            // not only the tapped file.
                                            final PairValsForAudioUnderDir pair = MusicUtils.getAllSongsUnderSelectedFile(getActivity(), currentFiles[hasParent ? position - 1 : position]);

                                            MusicUtils.addToCurrentPlaylist(getActivity(), pair.getids(), 3);
                                        }
                                    });

                                    break;
                                case 4://addtoplaylist

                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {

                                            MusicUtils.addToPlaylist(getActivity(), MusicUtils.getMediaItemIdsFromAbspaths(getActivity(), new String[]{currentFiles[hasParent ? position - 1 : position].getAbsolutePath()}));
                                        }
                                    });

                                    break;
                                case 5://send

                                    MusicUtils.sendSongbyId(getActivity(), MusicUtils.getMediaItemIdsFromAbspaths(getActivity(), new String[]{currentFiles[hasParent ? position - 1 : position].getAbsolutePath()}));

                                    break;
                                case 6://delete

                                    MusicUtils.deleteSongsByIds(getActivity(), MusicUtils.getMediaItemIdsFromAbspaths(getActivity(), new String[]{currentFiles[hasParent ? position - 1 : position].getAbsolutePath()}));

                                    break;
                                case 7://cut
                                    try {
                                        String path = currentFiles[hasParent ? position - 1 : position].getAbsolutePath();


                                        if (path == null) {

                                            Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();

                                            return;
                                        }
                                        // Only paths that abyutils.isMp3 accepts are opened in
                                        // AudioEditor, and only if the file exists. The editor
                                        // receives the path as the "url" extra, and playback is
                                        // paused first if it is running.
                                        if (!abyutils.isMp3(path)) {
                                            Toast.makeText(getActivity(), getResources().getString(R.string.filenotsupport), Toast.LENGTH_LONG).show();

                                        } else {
                                            File file = new File(path);

                                            if (!file.exists()) {

                                                Toast.makeText(getActivity(), getResources().getString(R.string.filenotfound), Toast.LENGTH_LONG).show();

                                            } else {
                                                final Bundle extras = new Bundle();
                                                extras.putString("url", path);

                                                if (MusicUtils.isPlaying()) {
                                                    MusicUtils.pause();
                                                }

                                                startActivity(new Intent(getActivity(), AudioEditor.class).putExtras(extras));
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 8://ringtone

                                    try {


                                        // Only the first id is used. If the path has no media row,
                                        // ids[0] throws, and the catch swallows it, so nothing
                                        // happens.
                                        long[] ids = MusicUtils.getMediaItemIdsFromAbspaths(getActivity(), new String[]{currentFiles[hasParent ? position - 1 : position].getAbsolutePath()});


                                        MusicUtils.setRingtone(getActivity(), ids[0], currentFiles[hasParent ? position - 1 : position].getName());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    break;
                                case 9://details

                                    // The details dialog shows one line per column of the first
                                    // cursor row, in column order and without column names. The
                                    // cursor is closed whether or not it had a row.
                                    final Cursor mCursor = MusicUtils.getSongDetailsFromAbspath(getActivity(), currentFiles[hasParent ? position - 1 : position].getAbsolutePath());
                                    if (mCursor != null) {
                                        if (mCursor.moveToFirst()) {
                                            final int columnCount = mCursor.getColumnNames().length;
                                            final LinearLayout layout = new LinearLayout(getActivity());
                                            layout.setPadding(10, 10, 10, 10);
                                            layout.setOrientation(LinearLayout.VERTICAL);
                                            for (int i = 0; i < columnCount; i++) {
                                                final TextView line = new TextView(getActivity());
                                                line.setPadding(8, 8, 8, 8);
                                                line.setText("  " + mCursor.getString(i));
                                                layout.addView(line);
                                            }
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                                            builder.setTitle(currentFiles[hasParent ? position - 1 : position].getName());
                                            builder.setView(layout);

                                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            builder.create().show();
                                        }
                                        mCursor.close();
                                    }


                                    break;
                            }

                        }
                    });

                    popUp.showPopUp();


                }

            }
        }


    }

    @Override
    public void stickyClicked(final View butt) {

        if (prefs != null) {

            if (currentDir.getAbsolutePath().equals(prefs.getString(stickyPathKey, defaultValue))) {
                prefs.edit().putString(stickyPathKey, defaultValue).commit();
            } else {
                prefs.edit().putString(stickyPathKey, currentDir.getAbsolutePath()).apply();
                Toast.makeText(getActivity(), R.string.def_dir_set, Toast.LENGTH_LONG).show();

            }
            if (adapter != null) {
                adapter.refresh(buildDisplayNames(), selectedPositions);
            }
        }
    }

    /**
     * Orders files by lower-cased name, so "beat.mp3" sorts before "Zen.mp3", even though 'Z'
     * comes before 'b' in plain String order.
     */
    private static final class FileNameComparator implements Comparator {
        @Override public final int compare(final Object pO1, final Object pO2) {
            return ((File) pO1).getName().toLowerCase().compareTo(((File) pO2).getName().toLowerCase());
        }
    }

    /**
     * One shared instance sorts both the folder group and the file group in listEntries.
     */
    private static final Comparator COMPARATOR = new FileNameComparator();

    /**
     * Runs listEntries off the main thread and shows the progress bar meanwhile. Back on the main
     * thread it either installs the listing into the adapter or, for a null listing, applies the
     * pinned-folder fallback.
     */
    private final class ManualFolderScanTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object... pParams) {

            // currentDir is read when the task runs, not when it was created.
            return listEntries();
        }

        @Override
        protected final void onPostExecute(Object pResult) {
            super.onPostExecute(pResult);
            // A cancelled task leaves the list and the preferences untouched, which is what
            // startScan and the destroy callbacks rely on.
            if (!this.isCancelled()) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                if (pResult == null) {
                    if (!emptyListingHandled) {
                        try {
                            if (prefs != null) {
                                // A null listing for the pinned folder clears the pin and rescans
                                // from the external storage root. The first null listing of any folder
                                // sets emptyListingHandled, so this fallback is tried at most once per
                                // fragment instance; later null listings only hide the progress bar and
                                // leave the list without an adapter.
                                if (currentDir.getAbsolutePath().equals(prefs.getString(stickyPathKey,
                                        defaultValue))) {
                                    prefs.edit().putString(stickyPathKey, defaultValue).apply();
                                    currentDir = Environment.getExternalStorageDirectory();
                                    startScan();
                                }
                            }
                            emptyListingHandled = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    currentFiles = (File[]) pResult;
                    if (currentFiles == null) {
                        if (!emptyListingHandled) {
                            try {
                                if (prefs != null) {
                                    if (currentDir.getAbsolutePath().equals(prefs.getString(
                                            stickyPathKey, defaultValue))) {
                                        prefs.edit().putString(stickyPathKey, defaultValue).apply();
                                        currentDir = Environment.getExternalStorageDirectory();
                                        startScan();
                                    }
                                }
                                emptyListingHandled = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {


                        // The adapter gets its labels and folder colour before it is attached, so
                        // the new list first appears with the new folder's rows. Registering this
                        // fragment as the adapter's stickyListener routes the adapter's callbacks
                        // to homeClicked, stickyClicked and rightMenuClicked.
                        adapter.refresh(buildDisplayNames(), selectedPositions);
                        adapter.setFolderColor(MyApplication.getSecColor());
                        adapter.setListener(Fragment_lib_folder_list.this);
                        recyclerView.setAdapter(adapter);
                    }
                }
            }

        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground; onPostExecute hides the bar again
            // when the task was not cancelled.
            progressBar.setVisibility(View.VISIBLE);

        }
    }

}
