package app.permission;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.List;

/**
 * Extends the platform result callback, so one implementer receives both the raw result and the
 * granted and denied lists.
 */
public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Callback for when the permissions you request have been granted.
     *
     * @param requestCode The request code of the permission request.
     * @param perms       The requested permission list.
     */
    void onPermissionsGranted(int requestCode, @NonNull List<String> perms);

    /**
     * Callback for when the permissions you request have not been granted.
     *
     * @param requestCode    The request code of the permission request.
     * @param perms are the denied permissions.
     */
    void onPermissionsDenied(int requestCode, @NonNull List<String> perms);
}
