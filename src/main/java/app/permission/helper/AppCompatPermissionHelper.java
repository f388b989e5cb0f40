/*
 * Gives an AppCompatActivity the same handling as the plain-activity helper. Permission requests
 * and rationale queries go through ActivityCompat with the activity as host, and the activity is
 * returned as the context; PermissionHelper.create picks this helper for AppCompat hosts.
 */
package app.permission.helper;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class AppCompatPermissionHelper extends PermissionHelper<AppCompatActivity> {

    public AppCompatPermissionHelper(AppCompatActivity host) {
        super(host);
    }

    @Override
    public void requestPermissions(int requestCode, @NonNull String... perms) {
        ActivityCompat.requestPermissions(host, perms, requestCode);
    }

    @Override
    public Context getContext() {
        return host;
    }

    @Override
    public boolean shouldShowRationale(@NonNull String perm) {
        return ActivityCompat.shouldShowRequestPermissionRationale(host, perm);
    }
}
