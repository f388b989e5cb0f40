/*
 * Confirmation screen for deleting a set of MediaStore audio tracks. It shows the "description"
 * extra as the prompt, and the delete button removes the files and their rows in a background
 * task. Each file is first deleted with java.io.File; when that fails, the task falls back to a
 * DocumentFile from a saved storage grant, and a missing grant stops the run and posts
 * AccessErrorRunnable. A grant picked afterwards comes back through onActivityResult and is saved
 * into the shared static documentAccess. On success the task toasts a count, posts "filedel" on
 * EventBus and closes the screen half a second later.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import common.storage.access.DocumentAccess;

import app.media.audio.music.util.AccessErrorRunnable;
import app.music.mediastore.MusicUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class kalayukafiles extends Activity {
    /**
     * Disabled while a delete runs and enabled again in onPostExecute.
     */
    public Button deleteButton;
    /**
     * Ids from the "items" extra; when null or empty, doInBackground skips all work.
     */
    public long[] itemIds;

    /**
     * Static, so every instance shares it and it outlives this activity. It is created on the
     * first delete tap or on a picker result.
     */
    public static DocumentAccess documentAccess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate; taps outside the window do not close it.
        setFinishOnTouchOutside(false);
        super.onCreate(savedInstanceState);

        // Must come before setContentView; the window then takes full width and the height of its
        // content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lay_confirm_delete);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        TextView prompt = findViewById(R.id.prompt);
        deleteButton = findViewById(R.id.delete);
        deleteButton.setOnClickListener(deleteClickListener);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Bundle bundle = getIntent().getExtras();
        String desc = bundle.getString("description");
        itemIds = bundle.getLongArray("items");
        prompt.setText(desc);
    }

    /**
     * Each tap builds and runs a new one-shot AsyncTask. onPreExecute runs inside execute and
     * disables the button, so taps during a run have no effect.
     */
    public final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (documentAccess == null) {
                documentAccess = new DocumentAccess(kalayukafiles.this);
            }

            final AsyncTask<Object, Void, Object> deleteTask = new AsyncTask<Object, Void, Object>() {
                // Cleared only when a missing grant stops the run; onPostExecute checks it before
                // the toast and the close.
                boolean success = true;
                @Override
                public void onPreExecute() {
                    super.onPreExecute();
                   deleteButton.setEnabled(false);
                }

                @Override
                public Object doInBackground(final Object[] params) {
                    DocumentAccess documentAccess = kalayukafiles.documentAccess;
                    final kalayukafiles context = kalayukafiles.this;
                    long ids[] = itemIds;


                    // Queries _ID, DATA and ALBUM_ID; only DATA, at index 1, is read.
                    Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    String  projection[] = {MediaStore.Audio.Media._ID, MediaStore.Audio
                            .Media.DATA, MediaStore.Audio.Media.ALBUM_ID};

                    if (ids != null && ids.length != 0) {
                        StringBuilder selection = new StringBuilder();
                        // E.g. ids 5 and 9 give "_id IN (5,9)"; the same selection later deletes
                        // the rows.
                        selection.append(MediaStore.Audio.Media._ID + " IN (");
                        for (int i = 0; i < ids.length; i++) {
                            selection.append(ids[i]);
                            if (i < ids.length - 1) {
                                selection.append(",");
                            }
                        }
                        selection.append(")");

                        Cursor c = MusicUtils.safeQuery(context, uri, projection, selection.toString(), null, null);
                        if (c != null) {
                            // The ids are removed from the queue only after the query has returned
                            // a cursor.
                            MusicUtils.removeSongsFromQueue(ids);
                            c.moveToFirst();
                            int ind = 1;
                            while (!c.isAfterLast()) {
                                String name = c.getString(ind);
                                File f = new File(name);
                                try {
                                    if (f.exists()) {
                                        // A plain File delete is tried first; the grant is used
                                        // only when that fails.
                                        if (!f.delete()) {
                                            // No saved grant: the error is shown on the UI thread
                                            // and the run stops with the cursor closed, so no
                                            // MediaStore rows are removed.
                                            if (!documentAccess.hasStorageAccess()) {
                                                context.runOnUiThread(new AccessErrorRunnable(context));
                                                success = false;
                                                c.close();
                                                return null;
                                            } else {
                                                if (name.startsWith("file://"))
                                                    name = name.substring(5);
                                                // Tries the URL-decoded path first and falls back to
                                                // the raw string when no decoded file exists.
                                                File f2 = new File(Uri.decode(name));
                                                if (!f2.exists())
                                                    f2 = new File(name);

                                                // 1 = deleted, 3 = delete failed, 4 = no document access
                                                int status = 0;
                                                // A file still present after DocumentFile.delete
                                                // counts as failed. Status stays 0 when the file or
                                                // its document is missing, and only status 4 stops
                                                // the run.
                                                if (f2.exists()) {
                                                    DocumentFile df = documentAccess.findDocumentFile(f2);
                                                    if (df != null) {
                                                        if (df.exists()) {
                                                            if (df.delete()) {
                                                                if (!f2.exists())
                                                                    status = 1;
                                                                else
                                                                    status = 3;
                                                            } else
                                                                status = 3;
                                                        }
                                                    } else
                                                        status = 4;
                                                }
                                                if (4 == status) {
                                                    context.runOnUiThread(new AccessErrorRunnable(context));
                                                    success = false;
                                                    c.close();
                                                    return null;
                                                }
                                            }
                                        }

                                    }
                                } catch (Exception ex) {
                                    // An exception on one row moves on to the next row instead of
                                    // ending the run.
                                    c.moveToNext();
                                    continue;
                                }
                                c.moveToNext();
                            }
                            // After the walk, every row matched by the selection is removed in one
                            // call, then the cursor is closed.
                            context.getContentResolver().delete(uri, selection.toString(), null);
                            c.close();
                        }
                        context.getContentResolver().notifyChange(Uri.parse("content://media"), null);
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    // Nothing is touched once the activity is finishing.
                    if (isFinishing()) {
                        return;
                    }
                    try {
                        deleteButton.setEnabled(true);
                        if (success) {
                            // Shows the number of requested ids, formatted into songs_to_delete.
                            String message = String.format(getResources().getString(R.string.songs_to_delete), itemIds.length);
                            Toast.makeText(kalayukafiles.this,message,Toast.LENGTH_SHORT).show();
                            // After 500 ms, and only if the activity is still open, posts
                            // "filedel" and closes.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing())
                                    {
                                        try {
                                            EventBus.getDefault().post("filedel");
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        finish();
                                    }
                                }
                            }, 500);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                }
            };
            deleteTask.execute();
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && intent != null) {
            // result of the storage access picker
            if (requestCode == 818) {
                Uri uri = intent.getData();
                // The grant is saved and persisted, but the delete is not retried. The user has to
                // tap delete again. documentAccess is null when the process was recreated while the
                // picker was open.
                if (documentAccess == null) {
                    documentAccess = new DocumentAccess(this);
                }
                documentAccess.saveAccessUri(intent);

                // Takes persistable read and write permission on the picked location so the grant
                // survives restarts.
                getContentResolver().takePersistableUriPermission(uri, Intent
                        .FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
