package common.storage.access;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Write access to files the app can't write directly (SD card): the folder tree the user granted
 * through the Storage Access Framework (request 818, StorageAccessDialog) is kept in the default
 * prefs, and files under it are reached as DocumentFiles.
 */
public class DocumentAccess {
    private static final String KEY_TREE_URI = "storage_access_tree_uri";
    private final Context context;

    public DocumentAccess(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Keeps the tree the picker returned (its persisted permission is taken by the caller). */
    public void saveAccessUri(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_TREE_URI, uri.toString()).apply();
        }
    }

    /** True when a tree was granted and its write permission is still held. */
    public boolean hasStorageAccess() {
        Uri tree = getTreeUri();
        if (tree == null) {
            return false;
        }
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(tree) && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    /** The file as a document of the granted tree, or null when it is outside the tree or gone. */
    public DocumentFile findDocumentFile(File file) {
        Uri tree = getTreeUri();
        if (tree == null || file == null) {
            return null;
        }
        try {
            // A tree id is "<volume>:<folder in the volume>", e.g. "1A2B-3C4D:Music".
            String treeId = DocumentsContract.getTreeDocumentId(tree);
            int colon = treeId.indexOf(':');
            String volume = colon < 0 ? treeId : treeId.substring(0, colon);
            String folder = colon < 0 ? "" : treeId.substring(colon + 1);
            String root = "primary".equals(volume)
                    ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + volume;
            String path = file.getAbsolutePath();
            if (!path.startsWith(root + "/")) {
                return null;
            }
            String relative = path.substring(root.length() + 1);
            if (folder.length() > 0 && !relative.equals(folder) && !relative.startsWith(folder + "/")) {
                return null;
            }
            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(tree, volume + ":" + relative);
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, documentUri);
            return documentFile != null && documentFile.exists() ? documentFile : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Uri getTreeUri() {
        String uri = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TREE_URI, null);
        return uri == null ? null : Uri.parse(uri);
    }
}
