/*
 * Shows a rename or delete dialog for audio tracks chosen elsewhere. onCreate reads track ids and
 * an operation code from the intent extras, resolves the ids to existing file paths through
 * MediaStore, and passes the code to handleOperation. handleOperation either opens the matching
 * dialog or shows StorageAccessDialog first. The picker result comes back through
 * onActivityResult, which saves the grant and calls handleOperation again with the same code.
 * Deletion runs in DeleteTask off the main thread; it reads trackIds, filePaths and
 * documentAccess, may replace currentPath, and posts "filedel" on the default EventBus.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import common.storage.access.DocumentAccess;
import common.storage.access.StorageAccessDialog;

import app.util.MediaUtils;

import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class fayalaccessaudio extends AppCompatActivity {
    /**
     * Built in onCreate from this activity. It checks for a saved storage grant and maps a
     * java.io.File to a DocumentFile.
     */
    public DocumentAccess documentAccess;
   /**
    * MediaStore audio ids from the "items" extra; null when that extra is missing.
    */
   public long[] trackIds;
    /**
     * Absolute paths of the selected tracks whose files existed when onCreate ran. It is null if
     * the query failed or matched nothing, and then no operation starts.
     */
    public ArrayList<String> filePaths;
  /**
   * The path checked by the delete branch. It starts as the first resolved path, and DeleteTask
   * replaces it with the path that lacked access.
   */
  public String currentPath;
   /**
    * Code from the "oprtn" extra: 501 renames, 502 deletes, and any other value does nothing. It
    * is kept so onActivityResult can repeat the operation.
    */
   public int operation;

    /**
     * Posts StorageAccessDialog to the UI thread, so DeleteTask's background thread may call it.
     * The context must be an Activity, or the cast throws.
     */
    public static void showStorageAccessDialog(final Context activity) {
        ((Activity)activity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StorageAccessDialog storageAccessDialog = new StorageAccessDialog();
                storageAccessDialog.show(((Activity)activity).getFragmentManager(), "");
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_fayalacess);
        // A touch on the root layout closes the activity; returning true consumes the event.
        findViewById(R.id.layout).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return true;
            }
        });
        documentAccess = new DocumentAccess(this);
        Bundle bundle = getIntent().getExtras();
        trackIds = bundle.getLongArray("items");
        operation = bundle.getInt("oprtn");
        // Without ids, or with an empty array, nothing is shown and the activity stays open until
        // the layout is touched.
        if (trackIds == null) {
            return;
        }
        if (trackIds.length < 1) {
            return;
        }
        // resolve the file paths of the selected tracks that still exist on disk
        ArrayList<String> paths = null;
        // Builds one IN clause from every id, with a comma after each id but the last; e.g. ids 5,
        // 9, 12 give "_id IN (5,9,12)".
        StringBuilder selection = new StringBuilder("_id IN (");
        for (int i = 0; i < trackIds.length; i++) {
            selection.append(trackIds[i]);
            if (i < trackIds.length - 1) {
                selection.append(",");
            }
        }
        selection.append(")");
        Cursor cursor = MusicUtils.safeQuery(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data"}, selection.toString(), null, null);
        if (cursor != null) {
            ArrayList<String> found = new ArrayList<>();
            // Walks the rows by count with moveToNext. A row whose file is gone is skipped. A null
            // _data makes new File throw, which is caught and logged, so only that row is lost.
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    try {
                        File file = new File(cursor.getString(cursor.getColumnIndex("_data")));
                        if (file.exists()) {
                            found.add(file.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                paths = found;
            }
        }
        filePaths = paths;
        if (filePaths == null) {
            return;
        }
        if (filePaths.size() < 1) {
            return;
        }
        // Only the first path is used for rename and for the delete access check; the delete
        // itself walks all of filePaths.
        currentPath = filePaths.get(0);

        handleOperation(operation);
    }

    public final void handleOperation(int operation) {
        switch (operation) {
            // rename
            case 501:
                String filePath = filePaths.get(0);
                // When ActivityHelper reports true for the path, the dialog renames through
                // java.io.File (flag false). Otherwise it needs a saved grant that maps the file
                // to a DocumentFile (flag true), and without one the access dialog is shown
                // instead.
                if (ActivityHelper.needsDocumentAccess(filePath)) {
                    showRenameDialog(this, filePath, false);
                } else if (!documentAccess.hasStorageAccess() || documentAccess.findDocumentFile(new File(filePath)) == null) {
                    showStorageAccessDialog(this);
                } else {
                    showRenameDialog(this, filePath, true);
                }
                break;

            // delete
            case 502:
                // Goes straight to the confirm dialog when ActivityHelper reports true for
                // currentPath or a DocumentFile exists for it; otherwise storage access is asked
                // for first.
                if (ActivityHelper.needsDocumentAccess(currentPath) || getDocumentFile(currentPath)
                        != null) {
                    showDeleteDialog(this);
                } else {
                    showStorageAccessDialog(this);
                }
                break;
        }
    }

    /**
     * Pre-fills the name without its extension and adds the extension back on OK, so the user
     * can't change it. Example: with an extension of mp3, "song.mp3" shows "song", and typing
     * "tone" renames to "tone.mp3". Both buttons finish the activity.
     */
    public final void showRenameDialog(Context activity, final String filePath, final boolean needsDocumentAccess) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        final EditText input = new EditText(activity);
        String fileNameWithExtension = MediaUtils.getFileName(filePath);
        final String extension = MediaUtils.getFileExtension(fileNameWithExtension);
        if (extension != null) {
            // Cuts at the last dot, so "a.b.mp3" becomes "a.b".
            fileNameWithExtension = fileNameWithExtension.substring(0,
                    fileNameWithExtension.lastIndexOf("."));
        }
        input.setText(fileNameWithExtension);
        dialog.setTitle(getString(R.string.rename));
        dialog.setView(input);
        dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                String newName = input.getText().toString();
                File file = new File(filePath);
                // This branch relies on the grant checked in handleOperation, and unlike the File
                // branch it posts no "fileren".
                if (needsDocumentAccess) {
                    DocumentFile documentFile = documentAccess.findDocumentFile(file);
                    if (extension != null) {
                        newName += "." + extension;
                    }
                    documentFile.renameTo(newName);
                } else {
                    if (extension != null) {
                        newName += "." + extension;
                    }
                    File renamedFile = new File(file.getParent(), newName);
                    // An existing target name is refused with a toast rather than overwritten;
                    // only a successful File rename posts "fileren".
                    if (renamedFile.exists()) {
                        Toast.makeText(activity, R.string.already_avail, Toast.LENGTH_LONG).show();
                    } else if (file.renameTo(renamedFile)) {
                        EventBus.getDefault().post("fileren");
                    }
                }
                finish();
            }
        });
        dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * The running delete, kept so a second OK or onDestroy can cancel it.
     */
    public DeleteTask task;
    public final void showDeleteDialog(Context activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        dialog.setTitle(getString(R.string.delete));
        String desc = getString(R.string.delete_desc);
        // Lists the titles of the selected tracks in the confirm text; any failure while listing
        // leaves an empty list in the message.
        String trackList = null;
        String titles = "";
        try {
            if (trackIds != null && trackIds.length >= 1) {
                StringBuilder selection = new StringBuilder();
                selection.append("_id IN (");
                for (int i = 0; i < trackIds.length; i++) {
                    selection.append(trackIds[i]);
                    if (i < trackIds.length - 1) {
                        selection.append(",");
                    }
                }
                selection.append(")");
                Cursor cursor = MusicUtils.safeQuery(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{"title"}, selection.toString(), null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    StringBuilder listBuilder = new StringBuilder();
                    // Example for titles A and B: "(2 " plus the tracks string plus ")", two line
                    // separators, "1.A", a separator, then "2.B". A single track gets no count
                    // prefix.
                    if (count > 1) {
                        listBuilder.append("(" + count + " " + getString(R.string.tracks) + ")");
                    }
                    listBuilder.append(System.getProperty("line.separator"));
                    int number = 0;
                    while (number < count) {
                        listBuilder.append(System.getProperty("line.separator"));
                        number++;
                        listBuilder.append(number + "." + cursor.getString(0));
                        cursor.moveToNext();
                    }
                    cursor.close();
                    titles = listBuilder.toString();
                }
                trackList = titles;
            }
        } catch (Exception e) {
            e.printStackTrace();
            trackList = "";
        }
        // desc serves as a format string, with the track list as its argument.
        String message = String.format(desc, trackList);
        // Back presses and outside taps don't close the dialog; only its buttons do.
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Cancels an unfinished earlier run before starting a new one, so two tasks don't
                // walk the same paths.
                if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                    task.cancel(true);
                }
                task = new DeleteTask();
                task.execute();
            }
        });
        dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Deletes each path in filePaths, choosing per file between java.io.File and a DocumentFile
     * from the saved grant, and removes the MediaStore rows. It returns false when it stops for a
     * missing grant, or when it is cancelled before anything was deleted.
     */
    public class DeleteTask extends AsyncTask<Void, Void, Boolean> {
        public int deletedCount = 0;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // Drops the ids from the play queue before any file is touched.
            MusicUtils.removeSongsFromQueue(trackIds);

            for (String path : filePaths) {
                if (isCancelled()) {
                    return deletedCount > 0;
                }
                // a file deleted before a stop for storage access (below) is passed over when the
                // delete runs again
                if (!new File(path).exists()) {
                    continue;
                }
                // Same split as in handleOperation: when ActivityHelper reports true, a plain File
                // delete is used; otherwise the DocumentFile from the grant is used.
                if (ActivityHelper.needsDocumentAccess(path)) {
                    try {
                        File file = new File(path);
                        if (file.delete()) {
                            deletedCount++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (documentAccess.hasStorageAccess() && documentAccess.findDocumentFile(new File(path)) != null) {
                    try {
                        File file = new File(path);
                        DocumentFile documentFile = documentAccess.findDocumentFile(file);
                        if (documentFile.delete()) {
                            deletedCount++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // no write access to this file: ask for storage access and stop here. False
                    // keeps the activity for the dialog, whose picker result runs the delete again.
                    currentPath = path;
                    showStorageAccessDialog(fayalaccessaudio.this);
                    EventBus.getDefault().post("filedel");
                    return false;
                }
                // the file is gone: its row goes now, so a stop above leaves no row of a deleted file
                if (!new File(path).exists()) {
                    getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{path});
                }
            }
            // With at least one file gone, every row matched by the selected ids is removed in one
            // statement; e.g. ids 5 and 9 give "_id IN (5,9)".
            if (deletedCount > 0) {
                try {
                    StringBuilder where = new StringBuilder();
                    where.append("_id IN (");
                    for (int i = 0; i < trackIds.length; i++) {
                        where.append(trackIds[i]);
                        if (i < trackIds.length - 1) {
                            where.append(",");
                        }
                    }
                    where.append(")");
                    getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where
                            .toString(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Also true when nothing was deleted, e.g. when every file was already missing;
            // onPostExecute then still posts "filedel" and finishes.
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the UI thread; false leaves the activity open for the access dialog.
            if (result) {
                EventBus.getDefault().post("filedel");
                getContentResolver().notifyChange(Uri.parse("content://media"), null);
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops a running delete so it does not keep working after the activity is destroyed.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
            task = null;
        }
        super.onDestroy();
    }

    /**
     * The delete branch's access check; a null result sends handleOperation to the access dialog.
     */
    public final DocumentFile getDocumentFile(String path) {
        return documentAccess.findDocumentFile(new File(path));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than OK closes the activity; super still runs below.
        if (resultCode!=Activity.RESULT_OK){
            finish();
        }

        if (resultCode == Activity.RESULT_OK && intent != null) {
            // result of the storage access picker
            if (requestCode == 818) {
                Uri uri = intent.getData();

                    // Saves the picked location for later findDocumentFile calls, then persists
                    // read and write permission on it so the grant survives restarts.
                    documentAccess.saveAccessUri(intent);

                getContentResolver().takePersistableUriPermission(uri, Intent
                        .FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Repeats the original operation now that access exists. For delete, this reopens
                // the confirm dialog, checking currentPath, which DeleteTask may have moved to the
                // file that failed.
                handleOperation(operation);

            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
