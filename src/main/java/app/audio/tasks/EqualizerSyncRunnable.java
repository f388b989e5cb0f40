/*
 * When run, restores the equalizer screen from saved state, unless the activity is finishing. It
 * sets enabled from the "eqkey" preference, which is false when absent, sets the service toggle to
 * match, and shows the bass and virtualizer knobs.
 */
package app.audio.tasks;

import android.view.View;

import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.EqualizerActivity;

/**
 * Restores the equalizer switch from preferences and shows the knobs.
 */
public class EqualizerSyncRunnable implements Runnable {
    public final EqualizerActivity activity;

    public EqualizerSyncRunnable(EqualizerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A finishing activity is skipped, so views that are being torn down are not touched.
        if (!this.activity.isFinishing()) {
            this.activity.enabled = this.activity.preferences.getBoolean("eqkey", false);
            if (this.activity.serviceToggle != null) {
                this.activity.serviceToggle.setChecked(this.activity.enabled);
                if (this.activity.bassKnob != null) {
                    this.activity.bassKnob.setVisibility(View.VISIBLE);
                    this.activity.virtualizerKnob.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
