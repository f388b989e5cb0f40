/*
 * A dialog that sets a timer either in minutes or as a number of tracks, stored in default shared
 * preferences under "time_oute", "timeout_based_track" and "timeout_enabled". A seek bar of 1000
 * steps maps linearly onto 0 to maxValue, which is 120 in minute mode and 50 in track mode. Drags
 * update timeoutValue and the label, and the radio group switches modes and clamps the value. The
 * switch saves the enabled flag at once. OK saves the mode and value only while the timer is
 * enabled; otherwise it animates the switch. maxValue is static, so it is shared by every instance
 * and reset from the saved mode each time the view is built.
 */
package app.ui.details;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class TimerDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * Upper end of the seek range. It is a float so that the progress ratios below divide without
     * integer truncation.
     */
    public static float maxValue=120;
    public int timeoutValue;
    public TextView valueText;
    public SharedPreferences preferences;
    public boolean timeoutEnabled=false;
    public SeekBar seekBar;
    public Button okButton;
    public boolean trackMode = false;
    public Animation toggleAnimation;

    /**
     * Builds the label as the value followed by the unit string for the current mode, for example
     * "30" plus the minutes string.
     */
    public final void updateValueText() {
        Resources res = getLifecycleActivity().getResources();
        StringBuilder sb = new StringBuilder();
        if (trackMode)
        {
            sb.append(timeoutValue+" "+res.getString(R.string.tracks));
        }
        else {
            sb.append(timeoutValue+" "+res.getString(R.string.minutes));
        }

        valueText.setText(sb.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.pref_timepick, container, false);

        if(preferences==null)
            preferences = PreferenceManager.getDefaultSharedPreferences(getLifecycleActivity());

        // Defaults to 0, so the bar starts empty until the user drags it.
        timeoutValue = preferences.getInt("time_oute", 0);
        timeoutEnabled = preferences.getBoolean("timeout_enabled", false);

        toggleAnimation = AnimationUtils.loadAnimation(getLifecycleActivity(), R.anim.on_off);


        Button cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        RadioGroup radioGroup = view.findViewById(R.id.radioGroup);
        // The mode must be read before maxValue is chosen and before the bar position is computed
        // from it.
        trackMode= preferences.getBoolean("timeout_based_track", false);
        // Seek range follows the saved mode
        maxValue = trackMode ? 50 : 120;
        if (trackMode) {
            RadioButton rb = radioGroup.findViewById(R.id.radioButton_track);
            // This check happens before the listener below is attached, so it does not run the
            // listener, which needs seekBar and is looked up further down.
            rb.setChecked(true);
        }


        radioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch(group.getCheckedRadioButtonId()){
                            case R.id.radioButton_tme:
                                trackMode= false;
                                maxValue = 120;
                                break;
                            case R.id.radioButton_track:
                                trackMode= true;
                                maxValue = 50;
                                break;

                        }
                        // The value stays within the new range and the bar shows it on that range
                        timeoutValue = Math.min(timeoutValue, (int) maxValue);
                        // Switching from 90 minutes to tracks clamps the value to 50, and the bar
                        // moves to 50 / 50 * 1000 = 1000.
                        seekBar.setProgress((int) (timeoutValue / maxValue * 1000));
                        updateValueText();
                    }
                }
        );




        SwitchCompat switchCompat = view.findViewById(R.id.switch_compat);

        okButton = view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeoutEnabled ==false)
                {
                    // Timer is off: animate the switch instead of saving
                    switchCompat.startAnimation(toggleAnimation);
                    return;
                }

                SharedPreferences.Editor et;
                et = preferences.edit();

                et.putBoolean("timeout_based_track",trackMode);
                et.putInt("time_oute", timeoutValue);

                // Writes synchronously so that the values are stored before the toast and the
                // dismissal.
                et.commit();
                Toast.makeText(getLifecycleActivity(), getLifecycleActivity().getString(R.string.timer) + " " + getLifecycleActivity().getString(android.R.string.ok), Toast.LENGTH_LONG).show();
                dismiss();
            }
        });


        switchCompat.setChecked(timeoutEnabled);
        seekBar = view.findViewById(R.id.circularseek);

        seekBar.setEnabled(timeoutEnabled);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TimerDialogFragment.this.timeoutEnabled = isChecked;
                seekBar.setEnabled(isChecked);
                // Saved at once and not through OK, so Cancel does not undo a change to the
                // switch.
                preferences.edit().putBoolean("timeout_enabled", TimerDialogFragment.this.timeoutEnabled).commit();
                // OK is shown only while the timer is enabled.
                okButton.setVisibility(TimerDialogFragment.this.timeoutEnabled ? View.VISIBLE : View.GONE);
            }
        });

        valueText = view.findViewById(R.id.mValueText);

        seekBar.setMax(1000);
        // A value of 30 in minute mode gives 30 / 120 * 1000 = 250.
        seekBar.setProgress(((int)(( (float)timeoutValue/(float)maxValue)*1000)));
        seekBar.setOnSeekBarChangeListener(this);

        updateValueText();

        getDialog().setTitle(getString(R.string.timer));
        return view;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by code, as on a mode change, must not overwrite the value. For example, 7
        // minutes maps to progress 58, and 58 / 1000 * 120 = 6.96, which truncates to 6.
        if (!fromUser) {
            return;
        }
        // Progress 500 in minute mode gives 0.5 * 120 = 60.
        timeoutValue = (int)(( progress / 1000f) * maxValue);


        // Keeps the lowest selectable value at 1, so progress 0 becomes 1 instead of 0.
        if (timeoutValue < 1 ) {
            timeoutValue += 1;
        }

        updateValueText();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /** A dialog theme that shows the title onCreateView sets. */
    @Override
    public int getTheme() {
        return R.style.TitledDialog;
    }

    /** The hosting activity (the name this dialog calls). */
    public final androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }
}
