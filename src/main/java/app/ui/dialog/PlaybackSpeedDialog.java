/*
 * A bottom sheet with two seek bars and value labels that set playback speed and pitch on an
 * exponential base-3 scale. Dragging a bar turns its progress into a factor and sends it out:
 * speed goes through MusicUtils.setPlaybackSpeed and pitch through
 * MusicUtils.musicService.setPitch. updateLabels then reads both values back from MusicUtils.
 * Tapping an icon or a value label resets that factor to 1.0 and calls updateSeekBars, which turns
 * the stored factors back into bar progress. onViewCreated has to bind the view fields before any
 * listener or update method runs.
 */
package app.ui.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.music.mediastore.MusicUtils;
import app.util.MediaUtils;
import remote.playback.PlaybackServiceInterface;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

/**
 * Dialog that allows the user to set the playback speed and pitch
 */
public class PlaybackSpeedDialog extends BottomSheetDialogFragment {

    public TextView speedValue, pitchValue;
    public SeekBar speedSeek;
    public SeekBar pitchSeek;
    /**
     * The value label's starting text colour, saved once so that updateLabels can restore it when
     * a factor returns to exactly 1.0.
     */
    public int defaultTextColor;
    
    public final SeekBar.OnSeekBarChangeListener speedListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags set the speed. setProgress from updateSeekBars also reaches this
            // method, with fromUser false, and skipping that case stops a value that was just read
            // from being sent back.
            if (fromUser){
                double speed = progress / 100D;
                // The factor is 3^(progress/100 - 1): progress 0 gives 1/3, 100 gives 1.0 and 200
                // gives 3.0, so each 100 steps triples or thirds the speed.
                MusicUtils.setPlaybackSpeed((float)Math.pow(3, speed - 1));
                updateLabels();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }



    };
    
    public final SeekBar.OnSeekBarChangeListener pitchListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser){
                double pitch = progress / 100D;
                // Same curve as the speed bar, sent through musicService.setPitch. When the
                // service is null the call is skipped, but the labels still refresh.
                float newPitch = (float) Math.pow(3, pitch - 1);
                PlaybackServiceInterface musicService = MusicUtils.musicService;
                if (musicService != null) {
                    try {
                        musicService.setPitch(newPitch);
                    } catch (Exception ex) {}
                }
                updateLabels();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    public final OnClickListener resetSpeedClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The reset does nothing when the speed is already exactly 1.0. Otherwise
            // updateSeekBars moves the bar back and also refreshes the labels.
            float speed = MusicUtils.getPlaybackSpeed();
            if (speed != 1.0F) {
                MusicUtils.setPlaybackSpeed(1.0F);
                updateSeekBars();
            }
        }
    };

    public final OnClickListener resetPitchClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // This follows the speed reset, but the pitch goes through the service. The bars and
            // labels are refreshed even when the service is null and nothing was sent.
            float pitch = MusicUtils.getPlaybackPitch();
            if (pitch != 1.0F) {
                PlaybackServiceInterface musicService = MusicUtils.musicService;
                if (musicService != null) {
                    try {
                        musicService.setPitch(1.0F);
                    } catch (Exception ex) {}
                }
                updateSeekBars();
            }
        }
    };

    public final void updateSeekBars() {
        float speed = MusicUtils.getPlaybackSpeed();
        // This is the inverse of the listeners' curve: log base 3 of the factor, plus one, times
        // 100, truncated by the int cast. Speed 1.5 gives about 136.9, so progress 136.
        double progress = (Math.log(speed) / Math.log(3D) + 1) * 100D;
        speedSeek.setProgress((int)progress);

        float pitch = MusicUtils.getPlaybackPitch();
        progress = (Math.log(pitch) / Math.log(3D) + 1) * 100D;
        pitchSeek.setProgress((int)progress);
        updateLabels();
    }

    public final void updateLabels() {
        float speed = MusicUtils.getPlaybackSpeed();
        speedValue.setText(MediaUtils.formatScale(speed));
        // Any factor other than exactly 1.0 is shown in cyan to mark a non-default setting.
        if (speed != 1.0F) {
            speedValue.setTextColor(Color.CYAN);
        } else {
            speedValue.setTextColor(defaultTextColor);
        }

        float pitch = MusicUtils.getPlaybackPitch();
        pitchValue.setText(MediaUtils.formatScale(pitch));
        if (pitch != 1.0F) {
            pitchValue.setTextColor(Color.CYAN);
        } else {
            pitchValue.setTextColor(defaultTextColor);
        }
    }
    
   
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dia_mu_playback_speed, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        speedValue = view.findViewById(R.id.playback_speed_value);
        pitchValue = view.findViewById(R.id.playback_pitch_value);
        speedSeek = view.findViewById(R.id.playback_speed_seek);
        pitchSeek = view.findViewById(R.id.playback_pitch_seek);
        TextView speedIcon = view.findViewById(R.id.playback_speed_icon);
        TextView pitchIcon = view.findViewById(R.id.playback_pitch_icon);
        // Read before updateSeekBars, so the saved colour is the layout's own and not cyan set by
        // updateLabels.
        defaultTextColor = speedValue.getCurrentTextColor();
        updateSeekBars();
        // The listeners are attached after the first setProgress calls.
        speedSeek.setOnSeekBarChangeListener(speedListener);
        pitchSeek.setOnSeekBarChangeListener(pitchListener);
        // The icon and the value label of each row share the same reset listener.
        speedIcon.setOnClickListener(resetSpeedClick);
        pitchIcon.setOnClickListener(resetPitchClick);
        speedValue.setOnClickListener(resetSpeedClick);
        pitchValue.setOnClickListener(resetPitchClick);
    }
}
