/*
 * Handles the popup menu for a single folder row in FolderFragment by turning the folder path into
 * song ids with MusicUtils.getSongIdsForFolders and handing them to a share, queue, playlist, play
 * or delete call. The include and exclude items instead toggle the path in MusicUtils'
 * excluded-directory list and push the refreshed list into the fragment's FolderAdapter so the row
 * redraws. The fragment, path and excluded flag are fixed at construction, so each popup needs its
 * own listener.
 */
package app.ui.details;

import android.os.Handler;
import android.view.MenuItem;
import android.widget.PopupMenu;

import app.music.mediastore.MusicUtils;

import app.playlist.PlaylistHelper;

import app.music.adapter.FolderAdapter;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class FileMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final FolderFragment folder;
    public final String path;
    /**
     * Whether the path was in the excluded list when the menu was built; only the include item
     * checks it.
     */
    public final boolean excluded;
    public FileMenuListener(FolderFragment folder, String path, boolean excluded) {
        this.folder = folder;
        this.path = path;
        this.excluded = excluded;
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        // Every branch returns true, as does the fall-through for ids not listed here, so any
        // click counts as handled.
        switch (item.getItemId()) {
            case R.id.action_send:
                MusicUtils.shareSongs(folder.getLifecycleActivity(),
                    MusicUtils.getSongIdsForFolders(folder.getLifecycleActivity(), new String[]{path}), false);
                return true;

            case R.id.playlist_next:
                // new Handler() binds to the looper of the calling thread, so these queue and play
                // calls run after this click callback has returned rather than inside it; share
                // and delete run right away.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        MusicUtils.addSongsToQueue(folder.getLifecycleActivity(),
                            MusicUtils.getSongIdsForFolders(folder.getLifecycleActivity(),
                                new String[]{path}), 2);
                    }
                });
                return true;

            case R.id.action_addtoqueue:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        MusicUtils.addSongsToQueue(folder.getLifecycleActivity(),
                            MusicUtils.getSongIdsForFolders(folder.getLifecycleActivity(),
                                new String[]{path}), 3);
                    }
                });
                return true;

            case R.id.action_addtoplaylist:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        PlaylistHelper.addToPlaylist(folder.getLifecycleActivity(),
                            MusicUtils.getSongIdsForFolders(folder.getLifecycleActivity(),
                                new String[]{path}));
                    }
                });
                return true;

            case R.id.action_play:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        MusicUtils.playSongsAndOpen(folder.getLifecycleActivity(),
                            MusicUtils.getSongIdsForFolders(folder.getLifecycleActivity(),
                                new String[]{path}), 0);
                    }
                });
                return true;

            case R.id.action_delete:
                MusicUtils.startDeleteActivity(folder.getLifecycleActivity(),
                    MusicUtils.getSongIdsForFolders(folder.getLifecycleActivity(), new String[]{path}));
                return true;

            case R.id.action_include:
                // Include toggles only when the path was excluded, so it cannot exclude a folder
                // that was already included.
                if (excluded) {
                    MusicUtils.toggleExcludedDir(folder.getLifecycleActivity(), path);
                    FolderAdapter fAdapter = folder.adapter;
                    if (fAdapter != null) {
                        // The adapter keeps its own copy of the excluded list, so it is re-read
                        // after the toggle and a full redraw updates the row's state; with no
                        // adapter there is nothing to refresh.
                        fAdapter.excludedDirs = MusicUtils.getExcludedDirs(folder.getLifecycleActivity());
                        fAdapter.notifyDataSetChanged();
                    }
                }
                return true;

            case R.id.action_exclude:
                // Exclude toggles with no check of the excluded flag, then refreshes the adapter
                // the same way include does.
                MusicUtils.toggleExcludedDir(folder.getLifecycleActivity(), path);
                FolderAdapter fAdapter = folder.adapter;
                if (fAdapter != null) {
                    fAdapter.excludedDirs = MusicUtils.getExcludedDirs(folder.getLifecycleActivity());
                    fAdapter.notifyDataSetChanged();
                }
                return true;
        }
        return true;
    }
}
