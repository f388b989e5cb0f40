/*
 * Binds to the playback service and gives it a control screen. Its equalizer bands show as
 * vertical seek bars above a line chart, and four knobs set bass boost, virtualizer, stereo
 * balance and music stream volume. onCreate builds the views and binds. onServiceConnected stores
 * the interface and schedules EqualizerSyncRunnable. The switch listener then turns effects on or
 * off, rebuilds the preset list, applies the saved selection, redraws the bands and reloads the
 * knobs. User presets live in the default SharedPreferences: a JSON array of names under
 * "preset_names", each preset's Gson JSON under its own name, and the current choice under
 * "preset_selected". Any band change sets touched and modified, and leaving by back or home writes
 * the levels into the shown preset or asks for a new name.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;

import app.audio.tasks.EqualizerSyncRunnable;
import app.music.mediastore.MusicUtils;
import app.util.MediaUtils;
import remote.playback.PlaybackServiceInterface;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.AdActivity;
import obsarix.mp3player.mp3cutter.ringtonemaker.customViews.VerticalSeekBar;
import obsarix.mp3player.mp3cutter.ringtonemaker.customViews.roundbtn;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.equalizer.LineChartView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own service connection, as the listener for all four knobs, and as an item-selected
 * listener that maps a list position to a reverb preset.
 */
public class EqualizerActivity extends AdActivity implements ServiceConnection,
        roundbtn.OnKnobChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Index given to usePreset when no saved selection matches and the service reports more than
     * one built-in preset.
     */
    public static final int defaultPreset = 0;
    /**
     * Maximum minus minimum band level from the service, set in refreshBands; seek bar progress
     * 0..100 is scaled against it, with 50 as level zero.
     */
    public float bandRange;
    /**
     * Returned by bindToService in onCreate and handed back to unbindFromService in onDestroy.
     */
    public MusicUtils.ServiceToken serviceToken;
    /**
     * Stays null until onServiceConnected and is set back to null in onDestroy; the switch
     * listener returns early while it is null.
     */
    public PlaybackServiceInterface equalizerService = null;
    public AlertDialog presetDialog = null;
    /**
     * Number of built-in presets at the head of presetNames; rows at this index or later get a
     * visible delete icon.
     */
    public int presetCount = 0;
    public AudioManager audioManager = null;
    public Vibrator vibrator;
    public LinearLayout seekBarLayout;
    public LinearLayout.LayoutParams seekBarLayoutParams;
    /**
     * Set by every band seek bar change and cleared by savePendingPreset; the switch and the
     * add-preset button also clear it.
     */
    public boolean touched = false;
    /**
     * Set together with touched by band changes; either flag makes savePendingPreset store the
     * current levels.
     */
    public boolean modified = false;
    public LineChartView chartView;
    /**
     * Built-in names first, then user names, so the position of a built-in name equals its service
     * preset number.
     */
    public ArrayList<String> presetNames;
    public ImageView addPresetButton;
    public TextView presetText = null;
    /**
     * Points for the chart, on a 0..100 scale. Its length is the band count plus two: band i sits
     * at i + 1, and the first and last entries are fixed at 50.
     */
    public float[] bandLevels;
    /**
     * Mirrors the switch; refreshBands only shows the mask and returns while this is false.
     */
    public boolean enabled = false;
    public roundbtn bassKnob;
    public roundbtn virtualizerKnob;
    public roundbtn volumeKnob;
    public roundbtn balanceKnob;
    /**
     * Knob position 0..100; the service is sent ten times this value, and savePreferences stores
     * it under "bass_pref".
     */
    public int bassLevel;
    /**
     * Same as bassLevel, for the virtualizer, stored under "virtu_pref".
     */
    public int virtualizerLevel;
    public SwitchCompat serviceToggle;
    public SharedPreferences preferences;
    /**
     * Shown and made clickable over the bands while effects are off, so the bars cannot be used.
     */
    public View maskView;

    private static final int VIBRATE_MILLIS = 10;
    /**
     * elapsedRealtime of the last vibration, compared against a 300 ms gap in vibrate().
     */
    public long lastVibrateTime = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Ads are reloaded with the same flags that onCreate uses.
        adHelper.loadAds(false, true, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        setContentView(R.layout.page_equalizer);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Toolbar setup failures are only logged, so the rest of the screen is still built.
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.RIGHT | Gravity.CENTER_VERTICAL
            );
            // The switch layout becomes the action bar's custom view; serviceToggle is found by id
            // further down, after this view has been attached.
            View view_toggle = LayoutInflater.from(this).inflate(R.layout.lay_eq_switch, null);

            actionBar.setCustomView(view_toggle, layoutParams);

            // setDisplayOptions(int) replaces every flag: only the home icon and the custom view
            // stay shown, and the title is dropped.
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_HOME |
                            ActionBar.DISPLAY_SHOW_CUSTOM);

            // Home-as-up is set again because the call above cleared the flag set earlier.
            actionBar.setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // One params object is shared by every band column and seek bar; weight 1 splits the width
        // evenly between bands.
        seekBarLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT
        );
        seekBarLayoutParams.weight = 1;
        seekBarLayoutParams.topMargin = 5;
        seekBarLayoutParams.bottomMargin = 5;
        seekBarLayoutParams.gravity = Gravity.CENTER;

        serviceToggle = findViewById(R.id.actionbar_service_toggle);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        maskView = findViewById(R.id.mask);

        // Main sync path. It persists "eqkey", saves the knob levels when turning off, switches
        // the effects, reloads presets and the selection, redraws the bands, then reloads each
        // knob.
        serviceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                touched = false;
                if (equalizerService == null) {
                    return;
                }
                if (preferences != null) {
                    preferences.edit().putBoolean("eqkey", isChecked).apply();
                }

                // Knob levels are committed before the effects are released.
                if (!isChecked) {
                    savePreferences();
                }
                enabled = isChecked;
                try {
                    if (equalizerService != null) {
                        // Effects are created before being enabled, and disabled before being
                        // released.
                        if (isChecked) {

                            equalizerService.initEffects();
                            equalizerService.setEffectsEnabled(isChecked);
                        } else {
                            equalizerService.setEffectsEnabled(isChecked);
                            equalizerService.releaseEffects();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The list is rebuilt in a fixed order: built-in presets first (indices
                // 0..presetCount-1), then user presets appended at the end. The row ids,
                // usePreset(id) and the delete-button rule all depend on this order.
                presetNames.clear();
                try {

                    // The value from getPresetCount() is used as the number of built-in presets.
                    presetCount = equalizerService.getPresetCount();
                    for (int i = 0; i < presetCount; i++) {
                        presetNames.add(equalizerService.getPresetName((short) i));
                    }

                    ArrayList<String> userPresets = loadPresetNames("preset_names");
                    // The literal "null" marks that no preset is selected.
                    String presetSelected = preferences.getString("preset_selected", "null");
                    // The stored name is shown at once; only the last fallback branch replaces it.
                    presetText.setText(presetSelected);

                    // Checked while presetNames still holds only built-in names, so indexOf gives
                    // the service preset number; a selection at position 3 becomes usePreset(3).
                    if (!presetSelected.equals("null") && presetNames.contains(presetSelected)) {
                        equalizerService.usePreset((short) presetNames.indexOf(presetSelected));

                    } else if (!presetSelected.equals("null") && userPresets.contains(presetSelected)) {
                        // A user preset is restored from the JSON stored under its name.
                        applyPreset(MediaUtils.loadSettings(preferences,presetSelected));

                    } else if (presetCount > 1) {
                        equalizerService.usePreset(defaultPreset);
                        presetText.setText(presetNames.get(0));
                    }
                    // User names are appended only after the selection is applied, so the built-in
                    // positions stay lined up with service preset numbers.
                    presetNames.addAll(userPresets);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs after the preset is applied, so the bars and chart show the new levels.
                refreshBands();

                // Each knob's listener is detached while its value is set from stored or service
                // state, so an update during this sync does not reach onRotate. It is reattached
                // afterwards.
                bassKnob.listener = null;
                // Only a positive stored level is pushed; a stored 35 sets the knob to 35 and the
                // strength to 350. Zero leaves the knob and the service as they were.
                bassLevel = preferences.getInt("bass_pref", 0);
                if (bassLevel > 0) {
                    bassKnob.setKnobValue(bassLevel);
                    try {
                        equalizerService.setBassBoostStrength((short) (bassLevel * 10));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                bassKnob.listener = EqualizerActivity.this;

                virtualizerKnob.listener = null;
                // Same pattern as bass: a stored 20 sends strength 200 and sets the knob to 20.
                virtualizerLevel = preferences.getInt("virtu_pref", 0);

                if (virtualizerLevel > 0) {
                    try {
                        equalizerService.setVirtualizerStrength((short) (virtualizerLevel * 10));
                        virtualizerKnob.setKnobValue(virtualizerLevel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                virtualizerKnob.listener = EqualizerActivity.this;
                balanceKnob.listener = null;
                try {
                    if (equalizerService != null) {
                        float[] volumes = equalizerService.getChannelVolumes();
                        // Balance is read from the first two entries of getChannelVolumes(). Equal
                        // entries put the knob at 50. {0.5, 1.0} gives 100 - 25 = 75, and {1.0,
                        // 0.4} gives 20.
                        if (volumes[0] == volumes[1]) {
                            balanceKnob.setKnobValue(50);
                        } else if (volumes[0] < volumes[1]) {
                            balanceKnob.setKnobValue(100 - (int) (volumes[0] * 50));
                        } else {
                            balanceKnob.setKnobValue((int) (volumes[1] * 50.0f));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                balanceKnob.listener = EqualizerActivity.this;
                volumeKnob.listener = null;
                try {
                    float streamVolume = EqualizerActivity.this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    float streamMaxVolume = EqualizerActivity.this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Volume 7 of 15 gives 46 after truncation.
                    volumeKnob.setKnobValue((int) ((streamVolume / streamMaxVolume) * 100.0f));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                volumeKnob.listener = EqualizerActivity.this;

            }
        });

        // The band container, chart and knobs are looked up here. The switch listener above only
        // reads them when the check state changes.
        seekBarLayout = findViewById(R.id.layout_seekbar);
        chartView = findViewById(R.id.linechart);
        bassKnob = findViewById(R.id.bass_knob);
        virtualizerKnob = findViewById(R.id.virtualizer_knob);
        balanceKnob = findViewById(R.id.balance_knob);
        volumeKnob = findViewById(R.id.volume_knob);

        if (bassKnob != null) {
            // Bass and virtualizer knobs start invisible.
            bassKnob.setVisibility(View.INVISIBLE);
            virtualizerKnob.setVisibility(View.INVISIBLE);
        }

        presetNames = new ArrayList<>();
        presetText = findViewById(R.id.txt_preset);
        // Tapping the preset name opens a dialog with one row per entry in presetNames.
        presetText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // the rows take the (dark) dialog's theme they show in
                LayoutInflater inflater = LayoutInflater.from(new AlertDialog.Builder(EqualizerActivity.this).getContext());

                // The rows and dialog are built in a later pass of the main thread's message loop,
                // not inside the click itself.
                new Handler().post(new Runnable() {
                    public void run() {


                        LinearLayout spinPresets = new LinearLayout(EqualizerActivity.this);
                        spinPresets.setOrientation(LinearLayout.VERTICAL);
                        for (int i = 0; i < presetNames.size(); i++) {
                            LinearLayout innerLayout = (LinearLayout) inflater.inflate(R.layout.lay_eq_spinner, null);
                            TextView textView = innerLayout.findViewById(R.id.txt_title);

                            textView.setText(presetNames.get(i));
                            textView.setClickable(true);
                            // The row index is stored as the view id, so the shared click handler
                            // can find its name in presetNames.
                            textView.setId(i);
                            textView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    int id = v.getId();
                                    presetText.setText(presetNames.get(id));
                                    // Membership in the stored user list decides how to apply the
                                    // preset; any other name is a built-in, whose row index is its
                                    // service preset number.
                                    if (loadPresetNames("preset_names").contains(presetNames.get(id))) {
                                        Preset settings = MediaUtils.loadSettings(preferences, presetNames.get(id));
                                        applyPreset(settings);
                                    } else {
                                        try {
                                            equalizerService.usePreset((short) id);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The choice is persisted, then the bars are rebuilt to show
                                    // its levels.
                                    preferences.edit().putString("preset_selected", presetNames.get(id)).apply();
                                    refreshBands();
                                    presetDialog.dismiss();
                                }
                            });
                            ImageView deleteImage = innerLayout.findViewById(R.id.img_delete);
                            deleteImage.setId(i);
                            // Only user-defined presets (after the built-in ones) can be deleted
                            if (i >= presetCount) {
                                deleteImage.setVisibility(View.VISIBLE);
                            } else {
                                deleteImage.setVisibility(View.INVISIBLE);
                            }
                            // Deleting changes presetNames and the stored data but not the open
                            // rows, so the dialog is closed and rebuilt on the next tap.
                            deleteImage.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    ArrayList<String> userPresets = loadPresetNames("preset_names");
                                    // The name list, the selection marker and the preset's JSON
                                    // (so the name is free again) are changed here.
                                    userPresets.remove(presetNames.get(id));
                                    preferences.edit().remove(presetNames.get(id)).apply();

                                    storePresetNames("preset_names", userPresets);
                                    String selectedPreset = preferences.getString("preset_selected", "null");
                                    if (selectedPreset.equals(presetNames.get(id))) {
                                        preferences.edit().putString("preset_selected", "null").apply();
                                    }
                                    // Removal is by value, so only the first entry with that name
                                    // goes.
                                    presetNames.remove(presetNames.get(id));
                                    presetDialog.dismiss();
                                }
                            });
                            spinPresets.addView(innerLayout);
                        }
                        // presetDialog is kept in a field so the row handlers can dismiss it.
                        AlertDialog.Builder spinnerDialog = new AlertDialog.Builder(EqualizerActivity.this);
                        spinnerDialog.setTitle("");
                        spinnerDialog.setCancelable(true);
                        ScrollView scrollView = new ScrollView(EqualizerActivity.this);

                        scrollView.addView(spinPresets);
                        spinnerDialog.setView(scrollView);
                        spinnerDialog.setNegativeButton(EqualizerActivity.this.getResources().getString(
                                android.R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }
                                });
                        presetDialog = spinnerDialog.create();
                        presetDialog.show();
                    }
                });
            }
        });

        addPresetButton = findViewById(R.id.add_prest);
        // Asks for a name, then saves the current band levels as a new user preset and selects it.
        addPresetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                touched = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(EqualizerActivity.this);
                builder.setTitle(getString(R.string.preset_name));
                builder.setCancelable(true);
                View layout = LayoutInflater.from(builder.getContext()).inflate(R.layout.lay_edittext, null);
                builder.setView(layout);
                final EditText presetNameInput = layout.findViewById(R.id.playlist_name);
                presetNameInput.setTextColor(Color.WHITE);
                builder.setNegativeButton(EqualizerActivity.this.getResources().getString(
                        android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.setPositiveButton(getResources().getString(R.string.save),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String presetName = presetNameInput.getText().toString();
                                // Duplicates are checked against both built-in and user names, and
                                // against the settings keys, since the name becomes the key of the
                                // preset's JSON. An empty name can be saved.
                                if (presetNames.contains(presetName) || preferences.contains(presetName)) {
                                    Toast.makeText(EqualizerActivity.this,
                                            getString(R.string.already_avail), Toast.LENGTH_LONG)
                                            .show();
                                } else {
                                    // The name goes into both the stored list and presetNames, so
                                    // it can be chosen at once without toggling the switch.
                                    ArrayList<String> userPresets = loadPresetNames("preset_names");
                                    userPresets.add(presetName);
                                    storePresetNames("preset_names", userPresets);
                                    presetNames.add(presetName);
                                    // When isEqualizerMissing() is true, createPreset returns null and
                                    // writePreset stores nothing, but the name is still listed and
                                    // selected.
                                    writePreset(createPreset(presetName));
                                    preferences.edit().putString("preset_selected", presetName)
                                            .apply();
                                    presetText.setText(presetName);
                                }
                                dialog.dismiss();
                            }
                        });
                AlertDialog builderDialog = builder.create();

                builderDialog.show();
            }
        });

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // The saved primary color, falling back to the theme resource, tints the screen
            // background gradient and, darkened by 0.2, the status bar.
            int color_primary = sp.getInt(getString(R.string.key_primarycolor), getResources().getColor(R.color.colortheme));

            ColorDrawable colr1 = new ColorDrawable(Color.TRANSPARENT);
            getSupportActionBar().setBackgroundDrawable(colr1);
            getSupportActionBar().setElevation(0);
            // With BR_TL, black starts at the bottom-right corner and the primary color ends at
            // the top-left.
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BR_TL, new int[]{Color.BLACK, color_primary});

            findViewById(R.id.root_container).setBackground(gd);
            MediaUtils.applyStatusBarColor(this,MediaUtils.darkenColor(color_primary,0.2));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Binding is asynchronous; the service interface arrives later in onServiceConnected.
        serviceToken = MusicUtils.bindToService(this, this);
        adHelper.loadAds(false, true, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When savePendingPreset opens the name dialog, the key is consumed and the screen
            // stays open. Otherwise back works as usual.
            if (savePendingPreset()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            // The activity closes only when no name dialog had to be opened.
            if (!savePendingPreset()) {
                finish();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        // Knob levels are written with commit, so they are on disk before the pause goes on.
        savePreferences();
        super.onPause();
    }

    public void onDestroy() {
        // The service reference is dropped after unbinding, so the null checks elsewhere see it as
        // gone.
        MusicUtils.unbindFromService(serviceToken);
        equalizerService = null;
        super.onDestroy();
    }

    public void onServiceConnected(ComponentName name, IBinder service) {

        try {
            if (serviceToggle != null) {
                // The switch is unchecked before the interface is stored, so on a first connection
                // the listener stops at its null check.
                serviceToggle.setChecked(false);
            }
            equalizerService = PlaybackServiceInterface.PlaybackStub.asInterface(service);
            // EqualizerSyncRunnable gets this activity and runs 200 ms later on the main thread.
            new Handler().postDelayed(new EqualizerSyncRunnable(this), 200);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        // Losing the service closes the screen.
        finish();
    }

    // Knob handling, joined from the older equalizer screen (its treble knob is the virtualizer
    // here): balance and volume, bass and virtualizer strength (0..100 sent as 0..1000).
    public void onRotate(roundbtn view, int percentage) {
        // Dispatches on the knob's view id. Each case logs a failure and goes on.
        switch (view.getId()) {
            case R.id.balance_knob:
                try {
                    // Feedback fires near either end and at the exact centre, subject to the 300
                    // ms gap in vibrate().
                    if (percentage < 2 || percentage > 97 || percentage == 50)
                        vibrate();
                    // Balance position p maps to the left and right volumes. At 50 both are 1.0.
                    // Below 50 the right one is p / 50, so 25 gives (1.0, 0.5). Above 50 the left
                    // one is (100 - p) / 50, so 75 gives (0.5, 1.0).
                    if (percentage < 50)
                        equalizerService.setChannelVolumes(1.0f, percentage / (float) 50);
                    else if (percentage > 50)
                        equalizerService.setChannelVolumes((100 - percentage) / (float) 50, 1.0f);
                    else
                        equalizerService.setChannelVolumes(1.0f, 1.0f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.bass_knob:
                try {
                    // The level is stored before the service call, so savePreferences keeps it
                    // even when the call throws.
                    bassLevel = percentage;
                    equalizerService.setBassBoostStrength((short) (percentage * 10));
                    if (percentage < 2 || percentage > 97)
                        vibrate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.virtualizer_knob:
                try {
                    virtualizerLevel = percentage;
                    equalizerService.setVirtualizerStrength((short) (percentage * 10));
                    if (percentage < 2 || percentage > 97)
                        vibrate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.volume_knob:
                try {
                    if (audioManager != null) {
                        // The fraction of the maximum is truncated: a maximum of 15 at 50 percent
                        // gives 7.5, and volume 7 is set with no flags.
                        float volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (percentage / 100f);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) volume, 0);
                    }
                    if (percentage < 2 || percentage > 97)
                        vibrate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public void onItemSelected(AdapterView<?> parent, View view,
                               int position, long id) {
        // Positions 0-6 map to the value passed to setReverbPreset (1→5, 2→3, 3→4, 4→2, 5→6, 6→1).
        // Any other position sends 0.
        if (equalizerService != null) {
            short value = 0;
            switch (position) {
                case 0:
                    value = 0;
                    break;
                case 1:
                    value = 5;
                    break;
                case 2:
                    value = 3;
                    break;
                case 3:
                    value = 4;
                    break;
                case 4:
                    value = 2;
                    break;
                case 5:
                    value = 6;
                    break;
                case 6:
                    value = 1;
                    break;
            }
            try {
                // A failing call is only logged.
                equalizerService.setReverbPreset(value);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Gson writes this object's field names, presetName and bandValues, as the JSON keys;
     * bandValues[i] is the level of band i.
     */
    public class Preset {
        public final String presetName;
        public final short[] bandValues;

        public Preset(String name, short[] values) {
            this.presetName = name;
            this.bandValues = values;
        }
    }

    /**
     * Does nothing while isEqualizerMissing() is true. Band i receives bandValues[i], and every failure is
     * only logged.
     */
    public final void applyPreset(Preset preset) {
        try {
            if (equalizerService.isEqualizerMissing()) {
                return;
            }
            short[] bandValues = preset.bandValues;
            // The loop length comes from the stored array, not from the service's band count.
            for (int i = 0; i < bandValues.length; i = i + 1) {
                equalizerService.setBandLevel((short) i, bandValues[i]);
            }

        } catch (NullPointerException nPointEx) {

            nPointEx.printStackTrace();
        } catch (IllegalStateException iSateException) {
            iSateException.printStackTrace();

        } catch (IllegalArgumentException iArgEx) {
            iArgEx.printStackTrace();

        } catch (UnsupportedOperationException unsEx) {
            unsEx.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Records one level per band, with getBandCount() as the band count. Returns null while
     * isEqualizerMissing() is true or when any service call fails.
     */
    public final Preset createPreset(String name) {
        try {
            if (equalizerService.isEqualizerMissing()) {
                return null;
            }

            // getBandCount is asked once for the array size and again on each loop test; each int
            // level is cast to short.
            short[] bandLevels = new short[equalizerService.getBandCount()];
            for (int i = 0; i < equalizerService.getBandCount(); i++) {

                bandLevels[i] = (short) equalizerService.getBandLevel(i);

            }
            return new Preset(name, bandLevels);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives an empty list when the key is missing or the JSON can't be parsed, so callers never
     * get null.
     */
    public final ArrayList<String> loadPresetNames(String pref_name) {

        String json = preferences.getString(pref_name, null);

        ArrayList<String> userPresets = new ArrayList<>();
        if (json != null) {
            try {
                JSONArray jArray = new JSONArray(json);
                for (int i = 0; i < jArray.length(); i++) {
                    userPresets.add(jArray.optString(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return userPresets;
    }

    public final void savePreferences() {

        if (preferences != null) {
            // Each level is written only when its knob view exists; commit writes synchronously.
            SharedPreferences.Editor editor = preferences.edit();
            if (bassKnob != null) {
                editor.putInt("bass_pref", bassLevel);
            }
            if (virtualizerKnob != null) {
                editor.putInt("virtu_pref", virtualizerLevel);
            }
            editor.commit();
        }
    }

    // Serializes the preset to JSON and stores it under its name
    public final void writePreset(Preset preset) {
        // A null from createPreset ends here, so nothing is stored for it.
        if (preset == null) {
            return;
        }
        Gson gson = new Gson();
        String jsonString = "";
        StringWriter writer = new StringWriter();
        try {
            gson.toJson(preset, Preset.class, gson.newJsonWriter(writer));
            jsonString = writer.toString();

        } catch (IOException e) {
            // A write failure is rethrown as Gson's unchecked JsonIOException.
            throw new JsonIOException(e);
        }
        SharedPreferences.Editor editor = preferences.edit();
        // The preset name itself is the settings key, which is why the add dialog rejects names
        // already used as keys.
        editor.putString(preset.presetName, jsonString);
        editor.apply();
    }

    /**
     * Returns true only when it opened the name dialog. That happens when the bands changed and
     * loadSettings gives null for the shown name, such as a built-in one. Otherwise it overwrites
     * that preset's JSON with the current levels.
     */
    public final boolean savePendingPreset() {

        try {
            if (modified || touched) {
                // Both flags are cleared first, so a second back press after the dialog opens goes
                // through.
                modified = false;
                touched = false;
                String presetName = presetText.getText().toString();


                Preset existingPreset = MediaUtils.loadSettings(preferences, presetName);

                if (existingPreset == null) {
                    addPresetButton.performClick();
                    return true;
                }

                writePreset(createPreset(presetName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    public final void storePresetNames(String s_pref, ArrayList<String> userPresets) {
        SharedPreferences.Editor editor = preferences.edit();
        JSONArray jArray = new JSONArray();
        for (int i = 0; i < userPresets.size(); i++) {
            jArray.put(userPresets.get(i));
        }
        // An empty list stores null, which SharedPreferences treats as removing the key;
        // loadPresetNames then returns an empty list.
        if (!userPresets.isEmpty()) {
            editor.putString(s_pref, jArray.toString());
        } else {
            editor.putString(s_pref, null);
        }
        editor.apply();
    }

    public final void refreshBands() {
        try {
            // While disabled, only the mask is raised; the old bars and chart stay as they were.
            if (!enabled) {
                maskView.setVisibility(View.VISIBLE);
                maskView.setClickable(true);
                return;
            }
            maskView.setVisibility(View.INVISIBLE);
            maskView.setClickable(false);


            // Bars are rebuilt from scratch on every call, one column per band.
            seekBarLayout.removeAllViews();
            short num_of_bands = (short) equalizerService.getBandCount();
            if (bandLevels != null) {
                bandLevels = null;
            }
            bandLevels = new float[num_of_bands + 2];
            // Elements 0 and 1 of getBandLevelRange() are used as the minimum and maximum band level.
            // Their difference is the span that all progress values scale against.
            short minEQLevel = (short) equalizerService.getBandLevelRange()[0];
            short maxEQLevel = (short) equalizerService.getBandLevelRange()[1];
            bandRange = (maxEQLevel - minEQLevel);
            bandLevels[0] = 50;
            bandLevels[num_of_bands + 1] = 50;
            for (short i = 0; i < num_of_bands; i++) {
                final short band = i;

                LinearLayout bar_layout = new LinearLayout(this);
                bar_layout.setGravity(Gravity.CENTER);
                bar_layout.setLayoutParams(seekBarLayoutParams);
                bar_layout.setOrientation(LinearLayout.VERTICAL);

                VerticalSeekBar seekBar = new VerticalSeekBar(this);
                seekBar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
                seekBar.setSplitTrack(false);
                seekBar.setLayoutParams(seekBarLayoutParams);
                seekBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.eq_progrs));
                seekBar.setId(i);
                seekBar.setThumb(ContextCompat.getDrawable(this, R.drawable.vert_thumb_sml));
                seekBar.setThumbOffset(0);
                seekBar.setMax(100);


                // With a range of -1500..1500, bandRange is 3000, and a level of 600 gives 600 /
                // 3000 * 100 + 50 = 70.
                seekBar.setProgress((int) (equalizerService.getBandLevel(i) / bandRange * 100) + 50);
                bandLevels[i + 1] = (int) (equalizerService.getBandLevel(i) / bandRange * 100) + 50;
                // The listener goes in VerticalSeekBar's seekListener field, not through
                // setOnSeekBarChangeListener.
                seekBar.seekListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        EqualizerActivity.this.touched = true;
                        EqualizerActivity.this.modified = true;
                        try {
                            // Reverse of the mapping above: progress 70 sends 3000 * 20 / 100 =
                            // 600 to the band.
                            equalizerService.setBandLevel(band, (short) (bandRange * (progress - 50) / 100f));
                            // Level back to chart scale, which gives the progress again (70 here)
                            // up to truncation.
                            bandLevels[band + 1] = (int) ((bandRange * (progress - 50) / 100f) / bandRange * 100) + 50;
                            // The chart gets its own copy, so later band changes don't alter the
                            // points it already holds.
                            chartView.points = bandLevels.clone();
                            float thirdLevel = bandLevels[3];
                            chartView.invalidate();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };

                bar_layout.addView(seekBar);
                TextView frequency = new TextView(this);
                frequency.setTextColor(Color.parseColor("#ffffff"));
                frequency.setLayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                );
                frequency.setGravity(Gravity.CENTER_HORIZONTAL);
                frequency.setMinimumWidth(60);
                frequency.setShadowLayer(2, 0, 0, Color.parseColor("#69ecff"));

                // getCenterFreq is divided by 1000. When that quotient is over 1000 it is divided
                // by 1,000,000 and suffixed, so 14000000 shows 14; 60000 shows plainly as 60.
                if ((equalizerService.getCenterFreq(i) / 1000) > 1000) {
                    frequency.setText((equalizerService.getCenterFreq(i) / 1000000) + " \u004B");
                    bar_layout.addView(frequency);
                } else {
                    frequency.setText("" + equalizerService.getCenterFreq(i) / 1000);
                    bar_layout.addView(frequency);
                }
                seekBarLayout.addView(bar_layout);
            }
            // The chart is drawn once after every bar exists, and again on each later bar change.
            chartView.points = bandLevels.clone();
            float thirdLevel = bandLevels[3];
            chartView.invalidate();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Short haptic feedback, throttled to at most once every 300 ms
    public final void vibrate() {
        if (SystemClock.elapsedRealtime() - this.lastVibrateTime < 300) {
            return;
        }
        // The time is recorded before vibrating, so a vibration that throws still starts the 300
        // ms gap.
        this.lastVibrateTime = SystemClock.elapsedRealtime();
        if (vibrator != null) {
            try {
                vibrator.vibrate(VIBRATE_MILLIS);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
