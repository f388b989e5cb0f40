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

import imageloader.AppConstants;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class fayalaccess extends AppCompatActivity {
    public int operation;
    public ArrayList<String> paths;
    public String pendingPath;
    public DocumentAccess fileAccessHelper;

    public static void showProgressFragment(Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {

            public void run() {
                new StorageAccessDialog().show(((Activity) context).getFragmentManager(), "");
            }
        });
    }

    public final void confirmDelete(Context context, final ArrayList<String> arrayList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        builder.setTitle(getString(R.string.delete));
        String string = getString(R.string.delete_desc);
        Object[] objArr = new Object[1];
        AppConstants appConstants = ActivityHelper.constants;
        int size;
        String pathList;
        if (arrayList != null && (size = arrayList.size()) >= 1) {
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
                File file = new File(arrayList.get(index));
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
        objArr[0] = pathList;
        builder.setMessage(String.format(string, objArr));
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int which) {
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    String str = (String) it.next();
                    // a file deleted before a stop for storage access (below) is passed over when
                    // the delete runs again
                    if (!new File(str).exists()) {
                        continue;
                    }
                    if (ActivityHelper.needsDocumentAccess(str)) {
                        try {
                            new File(str).delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (!fileAccessHelper.hasStorageAccess() || fileAccessHelper.findDocumentFile(new File(str)) == null) {
                        pendingPath = str;
                        showProgressFragment(fayalaccess.this);
                        EventBus.getDefault().post("filedel");
                        return;
                    } else {
                        try {
                            fileAccessHelper.findDocumentFile(new File(str)).delete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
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

    public final void showRenameDialog(final Context context, final String str, final boolean useDocumentFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        String fileName = MediaUtils.getFileName(str);
        final String fileExtension = MediaUtils.getFileExtension(fileName);
        builder.setTitle(getString(R.string.rename));
        // the dialog's own (light) theme, so the field's text reads on it
        View inflate = LayoutInflater.from(builder.getContext()).inflate(R.layout.lay_edittext, null);
        final EditText editText = (EditText) inflate.findViewById(R.id.playlist_name);
        if (fileExtension != null) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        editText.setText(fileName);
        builder.setView(inflate);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int which) {
                String input = editText.getText().toString();
                File file = new File(str);
                if (useDocumentFile) {
                    DocumentFile findDocumentFile = fileAccessHelper.findDocumentFile(file);
                    String newName = input;
                    if (fileExtension != null) {
                        newName = SqlClauseHelper.withSeparator(input, ".").append(fileExtension).toString();
                    }
                    if (findDocumentFile.renameTo(newName)) {
                        updateMediaPath(str, new File(file.getParent(), newName).getAbsolutePath());
                        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                        intent.setData(findDocumentFile.getUri());
                        fayalaccess.this.sendBroadcast(intent);
                        EventBus.getDefault().post("fileren");
                    }
                } else {
                    File file2 = new File(file.getParent(), input);
                    if (fileExtension != null) {
                        file2 = new File(file.getParent(), SqlClauseHelper.withSeparator(input, ".").append(fileExtension).toString());
                    }
                    if (file2.exists()) {
                        Toast.makeText(context, R.string.already_avail, 1).show();
                    } else {
                        if (file.renameTo(file2)) {
                            updateMediaPath(str, file2.getAbsolutePath());
                            Intent intent2 = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                            intent2.setData(Uri.fromFile(file2));
                            fayalaccess.this.sendBroadcast(intent2);
                            EventBus.getDefault().post("fileren");
                        }
                    }
                }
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
            getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.DATA + "=?", new String[]{oldPath});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final DocumentFile getDocumentFile(String str) {
        return this.fileAccessHelper.findDocumentFile(new File(str));
    }

    public final void handleOperation(int opCode) {
        if (opCode == 501) {
            String str = this.paths.get(0);
            if (ActivityHelper.needsDocumentAccess(str)) {
                showRenameDialog(this, str, false);
            } else if (!this.fileAccessHelper.hasStorageAccess() || this.fileAccessHelper.findDocumentFile(new File(str)) == null) {
                showProgressFragment(this);
            } else {
                showRenameDialog(this, str, true);
            }
        } else if (opCode == 502) {
            if (ActivityHelper.needsDocumentAccess(this.pendingPath) || getDocumentFile(this.pendingPath) != null) {
                confirmDelete(this, this.paths);
            } else {
                showProgressFragment(this);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != -1) {
            finish();
        }
        if (resultCode != -1 || intent == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        if (requestCode == 818) {
            Uri data = intent.getData();
            String str = data + " uri";
            this.fileAccessHelper.saveAccessUri(intent);
            getContentResolver().takePersistableUriPermission(data, 3);
            handleOperation(this.operation);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.lay_fayalacess);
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
        if (this.paths == null || this.paths.size() < 1) {
            return;
        }
        this.pendingPath = this.paths.get(0);
        handleOperation(this.operation);
    }
}
