/*
 * Starts the fayalaccessaudio screen from the preview activity on a tap. The previewed track goes
 * in a one-element "items" long array, and "oprtn" is set to 502. Nothing happens while trackId is
 * below 1. Any exception while building or starting the intent is printed and swallowed.
 */
package app.audio.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import obsarix.mp3player.mp3cutter.ringtonemaker.activity.fayalaccessaudio;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Audio_preview;

/**
 * Opens fayalaccessaudio for the previewed track with operation 502.
 */
public class AccessAudioClickListener implements View.OnClickListener {
    public final Audio_preview preview;

    public AccessAudioClickListener(Audio_preview preview) {
        this.preview = preview;
    }

    @Override
    public void onClick(View view) {
        try {
            if (this.preview.trackId >= 1) {
                Bundle bundle = new Bundle();
                bundle.putLongArray("items", new long[]{this.preview.trackId});
                bundle.putInt("oprtn", 502);
                Intent intent = new Intent();
                // The preview activity is the Context, so the class is resolved inside this app's
                // package.
                intent.setClass(this.preview, fayalaccessaudio.class);
                intent.putExtras(bundle);
                this.preview.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
