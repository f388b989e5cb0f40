/*
 * Checks and requests the permissions needed to read audio files, and hands the system's answer to
 * EasyPermissions. A subclass calls hasStoragePermission before touching files and
 * requestStoragePermission when it returns false. The answer comes back through
 * onRequestPermissionsResult, which passes it on so EasyPermissions can run the annotated method
 * again after a grant.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.Manifest;
import android.os.Build;

import androidx.annotation.NonNull;

import pub.devrel.easypermissions.EasyPermissions;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

/**
 * Storage permission for the screens that read audio files. A subclass marks the method to run
 * again after the grant with {@code @AfterPermissionGranted(STORAGE_REQUEST)}; EasyPermissions
 * finds it by that annotation when the result comes back.
 */
public class PermissionActivity extends AdActivity {

    /**
     * Ties the request to its result. It must equal the value in the subclass's
     * AfterPermissionGranted annotation, or the annotated method is not called again after a
     * grant.
     */
    public static final int STORAGE_REQUEST = 123;
    // Android 13 and later grant audio files through READ_MEDIA_AUDIO only.
    public static final String[] STORAGE_PERMISSIONS = Build.VERSION.SDK_INT >= 33
            ? new String[]{Manifest.permission.READ_MEDIA_AUDIO}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // Read by AlbumIdQueryHandler through Audio_prev_flt; nothing sets it.
    public static int state;

    public boolean hasStoragePermission() {
        // True only when every entry of STORAGE_PERMISSIONS is granted, so on older systems both
        // read and write must be held.
        return EasyPermissions.hasPermissions(this, STORAGE_PERMISSIONS);
    }

    public void requestStoragePermission() {
        // The rationale string is shown when the user has refused before; the request code goes
        // with the request so the answer can be matched.
        EasyPermissions.requestPermissions(this, getString(R.string.bases_storage_rationale),
                STORAGE_REQUEST, STORAGE_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forwarding, EasyPermissions never sees the answer and the annotated method
        // never reruns.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
