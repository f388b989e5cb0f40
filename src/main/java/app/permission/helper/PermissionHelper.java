/*
 * Base for helpers that request permissions and query rationale for a host held in the public host
 * field. Each subclass supplies the three operations for one kind of host, and create chooses the
 * subclass from the running API level and the activity's type.
 */
package app.permission.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.appcompat.app.AppCompatActivity;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class PermissionHelper<T> {

    public T host;

    public PermissionHelper(@NonNull T host) {
        this.host = host;
    }

    public abstract void requestPermissions(int requestCode, @NonNull String... perms);

    public abstract boolean shouldShowRationale(@NonNull String perm);

    public abstract Context getContext();

    @NonNull
    public static PermissionHelper create(Activity activity) {
        // The API check comes first, so below 23 even an AppCompatActivity gets the legacy helper.
        // From 23 up, AppCompatActivity hosts get their own helper and any other activity falls to
        // the plain one.
        if(Build.VERSION.SDK_INT < 23) {
            return new LegacyPermissionHelper(activity);
        } else if(activity instanceof AppCompatActivity) {
            return new AppCompatPermissionHelper((AppCompatActivity) activity);
        } else {
            return new ActivityPermissionHelper(activity);
        }
    }
}
