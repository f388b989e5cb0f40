package app.audio.tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Activity_EditTag;

import app.audio.player.core.model.EditRequest;
import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Writes the tags in editRequest on a worker thread while a loading dialog blocks the screen.
 */
public class TagSaveTask extends AsyncTask<Object, Object, Object> {
    public final Activity_EditTag activity;
    public final EditRequest editRequest;
    public AlertDialog dialog;
    /** Set when onPreExecute paused the player, so onPostExecute reopens the current song. */
    public boolean pausedPlayback;

    public TagSaveTask(Activity_EditTag activity, EditRequest editRequest) {
        this.activity = activity;
        this.editRequest = editRequest;
    }

    @Override
    public Object doInBackground(Object... params) {
        try {
            if (ActivityHelper.writeTags(this.editRequest)) {
                // doInBackground runs off the UI thread, so the success toast is posted back to
                // it. No toast appears when writeTags returns false.
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TagSaveTask.this.activity, R.string.tageditsuccess, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Boolean.FALSE;
        } catch (Throwable e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
        return null;
    }

        @Override
        public void onPostExecute(Object result) {
            try {
                // FALSE: the write threw, and the user is told
                if (Boolean.FALSE.equals(result)) {
                    Toast.makeText(this.activity, R.string.failed, Toast.LENGTH_LONG).show();
                }
                // The rescan is requested whether or not the write succeeded: after a failed one it
                // reads the file's own tags back over the editor's MediaStore update.
                MusicUtils.scanFileForMedia(this.activity, new File(this.editRequest.filePath), false);
                if (this.dialog != null && this.dialog.isShowing()) {
                    this.dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reopen the current song (open without play), so the player reads the rewritten file.
            try {
                if (pausedPlayback && MusicUtils.musicService != null) {
                    MusicUtils.musicService.openQueue(MusicUtils.musicService.getQueue(), MusicUtils.musicService.getQueuePosition());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        // "filedel" is sent one second later on the main looper, because onPostExecute runs on the
        // UI thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                EventBus.getDefault().post("filedel");
            }
        }, 1000);
            super.onPostExecute(result);
        }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The file may be the playing one: pause it while the tag is written.
        try {
            if (MusicUtils.musicService != null && MusicUtils.musicService.isPlaying()) {
                MusicUtils.musicService.pause();
                pausedPlayback = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(this.activity.getString(R.string.loading));
        // Not cancelable, so only onPostExecute closes it.
        builder.setCancelable(false);
        this.dialog = builder.create();
        this.dialog.show();
    }
}
