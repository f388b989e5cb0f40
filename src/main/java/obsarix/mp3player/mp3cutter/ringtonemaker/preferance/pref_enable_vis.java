/*
 * Shows a checkbox preference whose tick reflects both the RECORD_AUDIO permission check from
 * MediaUtils and whether the preference is enabled, not only the stored value. Each bind sets the
 * tick again and routes taps on the checkbox back into the preference's own checked state.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.preferance;

import android.Manifest;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.util.MediaUtils;

public class pref_enable_vis extends CheckBoxPreference {
    public String[] permissions = {Manifest.permission.RECORD_AUDIO};
    public CheckBoxPreference checkPreference;

    public pref_enable_vis(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public pref_enable_vis(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        checkPreference = this;

        final CheckBox toggle = view.findViewById(android.R.id.checkbox);
        // A reused row still holds the last bind's listener, which setChecked would fire.
        toggle.setOnCheckedChangeListener(null);

        // A stored true still displays unchecked while the permission check fails.
        toggle.setChecked(MediaUtils.hasPermissions(getContext(), permissions) && isEnabled());

        // Clears any click listener set on the row view during binding.
        view.setOnClickListener(null);

        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked on the preference stores the new state and notifies its change
                // listeners.
                checkPreference.setChecked(isChecked);
            }
        });
    }
}
