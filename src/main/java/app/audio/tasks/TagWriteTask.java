/*
 * Writes tags and cover art for a file while a progress dialog is shown. doInBackground writes an
 * EditRequest built from the file, its path and the album id, then saves the thumbnail made from
 * outputPath as the album's art. onPostExecute reports a failed write, rescans the file, clears
 * the image caches, deletes the outputPath file and shows the art again. A "filedel" event is
 * posted one second later.
 */
package app.audio.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Activity_EditTag;

import app.audio.player.core.model.EditRequest;
import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import org.greenrobot.eventbus.EventBus;

public class TagWriteTask extends AsyncTask<Object, Object, Object> {
    public final File file;
    public final String filePath;
    public final String outputPath;
    public final Activity_EditTag activity;
    /**
     * Null until onPreExecute creates it, which is why onPostExecute checks it before dismissing.
     */
    public ProgressDialog progressDialog = null;

    public TagWriteTask(Activity_EditTag activity, File file, String filePath, String outputPath) {
        this.activity = activity;
        this.file = file;
        this.filePath = filePath;
        this.outputPath = outputPath;
    }

    @Override
    public Object doInBackground(Object... params) {
        boolean written = true;
        // With a null file, nothing is written and the result stays true, so no failure toast is
        // shown.
        if (this.file != null) {
            // Only the file, filePath and the activity's albumId are supplied; the other fields
            // are null or 0.
            EditRequest editRequest = new EditRequest(null, null, null, this.file, this.filePath, this.activity.albumId, 0, 0, null, null);
            try {
                ActivityHelper.writeTags(editRequest);
            } catch (Exception e) {
                written = false;
                e.printStackTrace();
            } catch (Throwable e) {
                written = false;
                e.printStackTrace();
            }
            // Each step has its own catch, so the artwork is still saved when the tag write
            // throws. An image that gives no thumbnail leaves the album's art as it is.
            try {
                String art = Activity_EditTag.saveThumbnail(this.activity, this.outputPath);
                if (art != null) {
                    Activity_EditTag.updateAlbumArt(this.activity, this.activity, art);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // False when the tag write threw, so onPostExecute tells the user.
        return Boolean.valueOf(written);
    }

    @Override
    public void onPostExecute(Object result) {
        try {
            if (Boolean.FALSE.equals(result)) {
                Toast.makeText(this.activity, R.string.failed, Toast.LENGTH_LONG).show();
            }
            // The rescan is requested even after a failed write.
            MusicUtils.scanFileForMedia(this.activity, new File(this.filePath), false);
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            try {
                // Clearing both caches makes the redisplay below load the new art rather than a
                // cached copy. This inner catch keeps a cache or delete failure from skipping that
                // redisplay.
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiskCache();
                new File(this.outputPath).delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.activity.imageLoader.displayAlbumArt(this.activity.prefs, this.activity.albumId, "content://media/external/audio/albumart/" + this.activity.albumId, this.activity.artView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The Handler is created here on the main thread, outside the outer try, so the event is
        // still posted when the updates above throw.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                EventBus.getDefault().post("filedel");
            }
        }, 1000);
    }

    @Override
    public void onPreExecute() {
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setTitle(this.activity.getResources().getString(R.string.loading));
        this.progressDialog.setMessage(this.activity.getResources().getString(R.string.loading));
        this.progressDialog.show();
    }
}
