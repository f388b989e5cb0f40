/*
 * Renames or deletes the files listed in the intent extra "paths". The op code in "oprtn" chooses
 * the action: 501 renames the first path and 502 deletes all of them. For each path,
 * ActivityHelper.needsDocumentAccess decides the route: when it returns true the code uses plain
 * java.io.File calls, otherwise it goes through a DocumentFile found by DocumentAccess. If that
 * DocumentFile is missing, a StorageAccessDialog is shown instead, and a result with request code
 * 818 saves and persists the granted URI and reruns handleOperation with the stored op code.
 * Finished changes post "filedel" or "fileren" on EventBus; renames also update MediaStore and
 * request a media scan. The activity finishes after each outcome except while it waits for storage
 * access.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import app.music.mediastore.ActivityHelper;
import app.util.MediaUtils;

import common.storage.access.DocumentAccess;
import common.storage.access.StorageAccessDialog;

import common.util.SqlClauseHelper;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class fayalaccess extends AppCompatActivity {
    /**
     * Kept so onActivityResult can rerun the same operation after access is granted.
     */
    public int operation;
    public ArrayList<String> paths;
    /**
     * Starts as the first path. confirmDelete replaces it with the path that stopped the delete
     * for lack of access, and handleOperation's 502 branch tests it.
     */
    public String pendingPath;
    /**
     * Created in onCreate before handleOperation first runs; every access check and DocumentFile
     * lookup goes through it.
     */
    public DocumentAccess fileAccessHelper;

    /**
     * The context must be an Activity because it is cast. The dialog is posted to the UI thread,
     * so this can be called from any thread.
     */
    public static void showStorageAccessDialog(Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {

            public void run() {
                new StorageAccessDialog().show(((Activity) context).getFragmentManager(), "");
            }
        });
    }

    /**
     * Formats delete_desc with the file list; a null or empty list is passed as null.
     */
    public final void confirmDelete(Context context, final ArrayList<String> filePaths) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        builder.setTitle(getString(R.string.delete));
        String format = getString(R.string.delete_desc);
        int size;
        String pathList;
        // Example: for ["/a/x.mp3", "/a/gone.mp3", "/a/y.mp3"] with gone.mp3 missing, the text is
        // "(3 files)", then "1.x.mp3" and "3.y.mp3" on their own lines. Numbers keep list
        // positions, so a missing file leaves a gap.
        if (filePaths != null && (size = filePaths.size()) >= 1) {
            StringBuilder listBuilder = new StringBuilder();
            if (size > 1) {
                listBuilder.append("(");
                listBuilder.append(size);
                listBuilder.append(" ");
                listBuilder.append(getString(R.string.files));
                listBuilder.append(")");
            }
            // One numbered line per existing file
            for (int index = 0; index < size; index++) {
                File file = new File(filePaths.get(index));
                if (file.exists()) {
                    listBuilder.append(System.getProperty("line.separator"));
                    String name = file.getName();
                    listBuilder.append(index + 1);
                    listBuilder.append(".");
                    listBuilder.append(name);
                }
            }
            pathList = listBuilder.toString();
        } else {
            pathList = null;
        }
        builder.setMessage(String.format(format, pathList));
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            // Deletes in order and stops at the first path that needs storage access. It stores
            // that path, shows the access dialog and returns without finishing, so the activity
            // stays to receive the result. "filedel" is still posted so listeners see the files
            // already removed.
            public void onClick(DialogInterface dialogInterface, int which) {
                Iterator<String> it = filePaths.iterator();
                while (it.hasNext()) {
                    String path = it.next();
                    // a file deleted before a stop for storage access (below) is passed over when
                    // the delete runs again
                    if (!new File(path).exists()) {
                        continue;
                    }
                    if (ActivityHelper.needsDocumentAccess(path)) {
                        try {
                            // The boolean result of delete is ignored, so a failed delete goes
                            // unreported.
                            new File(path).delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (!fileAccessHelper.hasStorageAccess() || fileAccessHelper.findDocumentFile(new File(path)) == null) {
                        pendingPath = path;
                        showStorageAccessDialog(fayalaccess.this);
                        EventBus.getDefault().post("filedel");
                        return;
                    } else {
                        try {
                            fileAccessHelper.findDocumentFile(new File(path)).delete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // Reached only when no path stopped for storage access.
                EventBus.getDefault().post("filedel");
                fayalaccess.this.finish();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int which) {
                fayalaccess.this.finish();
            }
        });
        builder.show();
    }

    /**
     * The user edits only the base name, and the old extension is added back. For example,
     * "song.mp3" shows "song", and the input "tune" is joined with "." and the extension through
     * SqlClauseHelper.withSeparator. The extension is computed before the name is trimmed, so it
     * still sees the full name.
     */
    public final void showRenameDialog(final Context context, final String path, final boolean useDocumentFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        String fileName = MediaUtils.getFileName(path);
        final String fileExtension = MediaUtils.getFileExtension(fileName);
        builder.setTitle(getString(R.string.rename));
        // the dialog's own (light) theme, so the field's text reads on it
        View dialogView = LayoutInflater.from(builder.getContext()).inflate(R.layout.lay_edittext, null);
        final EditText editText = dialogView.findViewById(R.id.playlist_name);
        if (fileExtension != null) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        editText.setText(fileName);
        builder.setView(dialogView);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int which) {
                String input = editText.getText().toString();
                File file = new File(path);
                // Success depends on DocumentFile.renameTo. When it returns false, nothing is
                // updated, scanned or posted, but the activity still finishes.
                if (useDocumentFile) {
                    DocumentFile documentFile = fileAccessHelper.findDocumentFile(file);
                    String newName = input;
                    if (fileExtension != null) {
                        newName = SqlClauseHelper.withSeparator(input, ".").append(fileExtension).toString();
                    }
                    if (documentFile.renameTo(newName)) {
                        updateMediaPath(path, new File(file.getParent(), newName).getAbsolutePath());
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(documentFile.getUri());
                        fayalaccess.this.sendBroadcast(intent);
                        EventBus.getDefault().post("fileren");
                    }
                } else {
                    File renamedFile = new File(file.getParent(), input);
                    if (fileExtension != null) {
                        renamedFile = new File(file.getParent(), SqlClauseHelper.withSeparator(input, ".").append(fileExtension).toString());
                    }
                    // The File route refuses to overwrite: an existing target only shows a toast.
                    if (renamedFile.exists()) {
                        Toast.makeText(context, R.string.already_avail, Toast.LENGTH_LONG).show();
                    } else {
                        if (file.renameTo(renamedFile)) {
                            updateMediaPath(path, renamedFile.getAbsolutePath());
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(Uri.fromFile(renamedFile));
                            fayalaccess.this.sendBroadcast(intent);
                            EventBus.getDefault().post("fileren");
                        }
                    }
                }
                // Runs after every outcome, including a refused or failed rename.
                fayalaccess.this.finish();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int which) {
                fayalaccess.this.finish();
            }
        });
        builder.show();
    }

    /** Points the MediaStore row of a renamed file at its new path and name. */
    public final void updateMediaPath(String oldPath, String newPath) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, newPath);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(newPath).getName());
            // Matches only rows whose DATA equals the old path exactly. With no such row the
            // update changes nothing, and any failure is only logged.
            getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.DATA + "=?", new String[]{oldPath});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whatever DocumentAccess finds for the path, which handleOperation treats as no
     * access when it is null.
     */
    public final DocumentFile getDocumentFile(String path) {
        return this.fileAccessHelper.findDocumentFile(new File(path));
    }

    /**
     * The 501 branch checks access for the first path. The 502 branch checks only pendingPath, and
     * confirmDelete rechecks each path when the delete runs. Other codes do nothing, leaving the
     * screen open until it is touched.
     */
    public final void handleOperation(int opCode) {
        if (opCode == 501) {
            String path = this.paths.get(0);
            if (ActivityHelper.needsDocumentAccess(path)) {
                showRenameDialog(this, path, false);
            } else if (!this.fileAccessHelper.hasStorageAccess() || this.fileAccessHelper.findDocumentFile(new File(path)) == null) {
                showStorageAccessDialog(this);
            } else {
                showRenameDialog(this, path, true);
            }
        } else if (opCode == 502) {
            if (ActivityHelper.needsDocumentAccess(this.pendingPath) || getDocumentFile(this.pendingPath) != null) {
                confirmDelete(this, this.paths);
            } else {
                showStorageAccessDialog(this);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled or failed result closes the activity, though super still receives it below.
        if (resultCode != Activity.RESULT_OK) {
            finish();
        }
        if (resultCode != Activity.RESULT_OK || intent == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        // Saves the grant and takes persistable read and write permission on the returned URI so
        // later runs keep access. It then reruns the stored operation, which for a delete shows
        // the confirmation again over the full list.
        if (requestCode == 818) {
            Uri data = intent.getData();
            this.fileAccessHelper.saveAccessUri(intent);
            getContentResolver().takePersistableUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            handleOperation(this.operation);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_fayalacess);
        // Any touch on the root layout closes the activity without acting.
        findViewById(R.id.layout).setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent motionEvent) {
                finish();
                return true;
            }
        });
        this.fileAccessHelper = new DocumentAccess(this);
        Bundle extras = getIntent().getExtras();
        this.paths = extras.getStringArrayList("paths");
        this.operation = extras.getInt("oprtn");
        // With no paths nothing starts; the screen waits for a touch to close.
        if (this.paths == null || this.paths.size() < 1) {
            return;
        }
        this.pendingPath = this.paths.get(0);
        handleOperation(this.operation);
    }
}
