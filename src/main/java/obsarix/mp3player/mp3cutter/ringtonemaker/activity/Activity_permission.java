package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

/**
 * Opened by MusicUtils.ensureWriteSettings with what_permission 2423: sends the user to the
 * system screen that allows this app to change settings (needed to set a ringtone), and closes
 * when the user comes back. The user then sets the ringtone again.
 */
public class Activity_permission extends Activity {

    public static final int WRITE_SETTINGS = 2423;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int what = getIntent().getIntExtra("what_permission", 0);
        if (what != WRITE_SETTINGS || Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this)) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            Toast.makeText(this, R.string.bases_write_settings, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, WRITE_SETTINGS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WRITE_SETTINGS) {
            finish();
        }
    }
}
