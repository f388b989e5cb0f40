/*
 * Helper that create returns below API 23, where no runtime request is made. requestPermissions
 * throws IllegalStateException, getContext returns null and shouldShowRationale always returns
 * false.
 */
package app.permission.helper;

import android.content.Context;

import androidx.annotation.NonNull;

public class LegacyPermissionHelper extends PermissionHelper<Object> {

    public LegacyPermissionHelper(@NonNull Object host) {
        super(host);
    }

    @Override
    public void requestPermissions(int requestCode, @NonNull String... perms) {
        throw new IllegalStateException("Should never be requesting permissions on API < 23!");
    }

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public boolean shouldShowRationale(@NonNull String perm) {
        return false;
    }
}
