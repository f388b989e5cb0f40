/*
 * When a Remote Config task completes successfully, copies its values into the playback activity's
 * SharedPreferences on an AsyncTask. Four rating and interstitial values are stored first. Then
 * the promojson string is parsed for promo_pkg, intent_pkg and a per-locale intent_t. All the puts
 * share one editor, which is applied once at the end.
 */
package app.audio.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Activity_Playback;

import org.json.JSONObject;

public class PromoConfigListener implements OnCompleteListener<Boolean> {
    public final Activity_Playback playback;
    public final FirebaseRemoteConfig remoteConfig;

    public PromoConfigListener(Activity_Playback playback, FirebaseRemoteConfig remoteConfig) {
        this.playback = playback;
        this.remoteConfig = remoteConfig;
    }

    @Override
    public void onComplete(@NonNull Task<Boolean> task) {
        // Nothing is stored unless the task succeeded.
        if (task.isSuccessful()) {
            // The preference writes and JSON parsing run off the main thread. playback and
            // remoteConfig are read from the listener's final fields.
            new AsyncTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... params) {
                    SharedPreferences.Editor edit = playback.preferences.edit();
                    try {
                        edit.putLong("min_rate", remoteConfig.getLong("min_rate"));
                        edit.putLong("min_rate_day", remoteConfig.getLong("min_rate_day"));
                        edit.putBoolean("show_interstitial", remoteConfig.getBoolean("show_interstitial"));
                        edit.putLong("inter_delay_sec", remoteConfig.getLong("inter_delay_sec"));
                        // If promojson has no value, getString gives "". That is not valid JSON,
                        // so parsing throws and no promo keys are stored.
                        String promoJson = remoteConfig.getString("promojson");
                        JSONObject json = new JSONObject(promoJson);
                        String promoPkg = json.getString("promo_pkg");
                        String intentPkg = json.getString("intent_pkg");
                        json = json.getJSONObject("langs");
                        // intent_t comes from the langs object under the key held in
                        // R.string.key_locale; if that string were "en", this reads
                        // langs.en.intent_t. A missing language entry throws before promo_pkg and
                        // intent_pkg are put.
                        edit.putString("intent_t", json.getJSONObject(playback.getString(R.string.key_locale)).getString("intent_t"));
                        edit.putString("promo_pkg", promoPkg);
                        edit.putString("intent_pkg", intentPkg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // apply runs even after an exception, so the values put before the failing
                    // step are still saved. With a bad promojson, min_rate through inter_delay_sec
                    // are kept.
                    edit.apply();
                    return null;
                }
            }.execute();
        }
    }
}
