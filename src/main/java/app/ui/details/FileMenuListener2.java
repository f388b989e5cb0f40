/*
 * Resolves the file behind a row of the host's folder list to media-store song ids and runs the
 * chosen popup action on them. Each case reads host.files, shifting the row index down by one when
 * host.showParent is set, and turns the absolute path into ids through
 * MusicUtils.getSongIdsForPaths. It then hands the ids to a MusicUtils, PlaylistHelper or activity
 * call. Playback, queue and playlist actions are posted to a Handler so they run after this click
 * callback has returned; the others run inline. The listener keeps only the host and the row, so
 * the host's files array must still line up with that row when a click arrives.
 */
package app.ui.details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.PopupMenu;

import app.music.model.MediaTarget;

import java.util.ArrayList;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.fayalaccess;

import app.music.mediastore.MusicUtils;
import app.playlist.PlaylistHelper;

/**
 * Handles the popup menu actions for a single file in the folder list.
 */
public class FileMenuListener2 implements PopupMenu.OnMenuItemClickListener {
    /**
     * Fragment whose files array and showParent flag are read at click time, or later for posted
     * actions, so a list refreshed in between changes which file is acted on.
     */
    public final FolderFragment host;
    /**
     * Adapter row the menu was opened for; with showParent set, row 3 maps to files[2], otherwise
     * to files[3].
     */
    public final int position;

    public FileMenuListener2(FolderFragment host, int position) {
        this.host = host;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every branch returns true, unknown ids included through the default, so the popup always
        // treats the click as consumed.
        switch (item.getItemId()) {
            case R.id.action_play:
                // new Handler() binds to the calling thread's looper, so the lookup and playback
                // start run in a later message on that thread, and host.files is read only then.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        final long[] ids = MusicUtils.getSongIdsForPaths(host.getLifecycleActivity(), new String[]{host.files[host.showParent ? position - 1 : position].getAbsolutePath()});
                        MusicUtils.playSongsAndOpen(host.getLifecycleActivity(), ids, 0);
                    }
                });
                return true;

            case R.id.action_addtoqueue:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        final long[] ids = MusicUtils.getSongIdsForPaths(host.getLifecycleActivity(), new String[]{host.files[host.showParent ? position - 1 : position].getAbsolutePath()});
                        // Same lookup as play, but the ids go to addSongsToQueue with mode 3
                        // instead of starting playback.
                        MusicUtils.addSongsToQueue(host.getLifecycleActivity(), ids, 3);
                    }
                });
                return true;
            case R.id.action_addtoqueue_all:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the single-file cases, this passes the File itself to
                        // getFolderSongPosition and queues the ids of the returned MediaTarget,
                        // using the same mode 3 as the single-file enqueue.
                        final MediaTarget target = MusicUtils.getFolderSongPosition(host.getLifecycleActivity(), host.files[host.showParent ? position - 1 : position]);
                        MusicUtils.addSongsToQueue(host.getLifecycleActivity(), target.ids, 3);
                    }
                });
                return true;

            case R.id.playlist_next:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        final long[] ids = MusicUtils.getSongIdsForPaths(host.getLifecycleActivity(), new String[]{host.files[host.showParent ? position - 1 : position].getAbsolutePath()});
                        // Differs from the add-to-queue case only in passing mode 2.
                        MusicUtils.addSongsToQueue(host.getLifecycleActivity(), ids, 2);
                    }
                });
                return true;


            case R.id.action_addtoplaylist:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        final long[] ids = MusicUtils.getSongIdsForPaths(host.getLifecycleActivity(), new String[]{host.files[host.showParent ? position - 1 : position].getAbsolutePath()});
                        // The ids of this one path, possibly none, go to
                        // PlaylistHelper.addToPlaylist.
                        PlaylistHelper.addToPlaylist(host.getLifecycleActivity(), ids);
                    }
                });
                return true;

            case R.id.action_setring:
                // If no song matches the path, ids[0] throws on an empty array; the catch turns
                // that into a logged no-op.
                try {
                    final long[] ids = MusicUtils.getSongIdsForPaths(host.getLifecycleActivity(), new String[]{host.files[host.showParent ? position - 1 : position].getAbsolutePath()});
                    MusicUtils.setAsRingtone(host.getLifecycleActivity(), ids[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

            case R.id.action_rename:
                // rename the selected audio file
                final ArrayList<String> listOfFiles = new ArrayList<>();
                // The list always holds exactly this one path, which is sent under the "paths"
                // key, with 501 under "oprtn", to the fayalaccess activity started by explicit
                // class.
                listOfFiles.add(host.files[host.showParent ? position - 1 : position].getAbsolutePath());
                Context context = host.getContext();
                if (listOfFiles.size() < 1) return true;
                Bundle args = new Bundle();

                args.putStringArrayList("paths", listOfFiles);
                args.putInt("oprtn", 501);
                Intent intent = new Intent();
                intent.setClass(context, fayalaccess.class);
                intent.putExtras(args);
                context.startActivity(intent);

                return true;


            case R.id.action_send:
                // Runs inline rather than posted; whatever id array the lookup returns is passed
                // to shareSongs as is.
                final long[] songIds = MusicUtils.getSongIdsForPaths(host.getLifecycleActivity(), new String[]{host.files[host.showParent ? position - 1 : position].getAbsolutePath()});
                MusicUtils.shareSongs(host.getLifecycleActivity(), songIds, false);
                return true;

            case R.id.action_cut:
                // As with the ringtone case, the catch also absorbs an empty id array, here before
                // openAudioEditor.
                try {
                    final long ids[] = MusicUtils.getSongIdsForPaths(host.getLifecycleActivity(), new String[]{host.files[host.showParent ? position - 1 : position].getAbsolutePath()});
                    MusicUtils.openAudioEditor(host.getLifecycleActivity(), ids[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;


            case R.id.action_delete:
                // Resolves the ids inline and passes the whole array, possibly empty, to
                // startDeleteActivity.
                MusicUtils.startDeleteActivity(host.getLifecycleActivity(), MusicUtils.getSongIdsForPaths(host.getLifecycleActivity(), new String[]{host.files[host.showParent ? position - 1 : position].getAbsolutePath()}));
                return true;


            case R.id.action_details:
                try {
                    // Only the first matching id is shown; the catch covers a path with no match.
                    final long ids[] = MusicUtils.getSongIdsForPaths(host.getLifecycleActivity(), new String[]{host.files[host.showParent ? position - 1 : position].getAbsolutePath()});
                    MusicUtils.showSongInfoDialog(host.getLifecycleActivity(), ids[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            default:
                break;
        }
        return true;
    }
}
