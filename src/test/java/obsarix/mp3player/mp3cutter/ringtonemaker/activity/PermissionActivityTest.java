/*
 * Checks PermissionActivity's storage request under a plain Application. StorageScreen calls an
 * annotated method on create, and that method asks for storage when it lacks it. The tests feed
 * results back through onRequestPermissionsResult to see whether the method runs again. A third
 * test checks that Activity_permission opens the system write-settings page for this package when
 * the app may not change system settings.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import pub.devrel.easypermissions.AfterPermissionGranted;

// A plain Application: these screens and views need nothing of MyApplication's start.
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    /** A screen that, like the cutter, reads files once storage is granted. */
    public static class StorageScreen extends PermissionActivity {
        /**
         * Counts calls to readFiles: one from onCreate, then one more for each granted result.
         */
        int runs;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            readFiles();
        }

        /**
         * EasyPermissions calls a method annotated with a request's code again once that request
         * is granted.
         */
        @AfterPermissionGranted(STORAGE_REQUEST)
        private void readFiles() {
            runs++;
            if (!hasStoragePermission()) requestStoragePermission();
        }
    }

    @Test
    public void annotatedMethodRunsAgainAfterTheGrant() {
        StorageScreen screen = Robolectric.buildActivity(StorageScreen.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertNotNull(request);
        // The results below are sent back under this same 123, which must match the annotation's
        // code for readFiles to run again.
        assertEquals(123, request.requestCode);
        assertEquals(1, screen.runs);

        // The grant is made in the shadow application first, so hasStoragePermission is true on
        // the rerun and no second request is made. The zeros in results equal PERMISSION_GRANTED.
        shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        screen.onRequestPermissionsResult(123, request.requestedPermissions, results);
        assertEquals(2, screen.runs);
    }

    @Test
    public void deniedPermissionDoesNotRunItAgain() {
        StorageScreen screen = Robolectric.buildActivity(StorageScreen.class).setup().get();
        String[] perms = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[perms.length];
        // With every result denied, the annotated method is not called again, so runs stays at 1.
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(123, perms, results);
        assertEquals(1, screen.runs);
    }

    @Test
    public void writeSettingsScreenOpensTheSystemSetting() {
        // The user has not yet allowed this app to change system settings.
        Application app = RuntimeEnvironment.getApplication();
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Intent intent = new Intent().putExtra("what_permission", 2423);
        Activity_permission screen = Robolectric.buildActivity(Activity_permission.class, intent).setup().get();
        Intent asked = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        // The data is a package: uri naming this app, so the settings page concerns this app.
        assertEquals(Uri.parse("package:" + screen.getPackageName()), asked.getData());
    }
}
