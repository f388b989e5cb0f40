/*
 * Lets the user shape playback audio through a bound playback service: one vertical seek bar per
 * equalizer band with a line chart of the curve, four rotary knobs (bass, treble, volume,
 * balance), and a dialog for choosing, saving and deleting presets. onCreate builds the views and
 * binds the service; onServiceConnected stores the service interface and, 200 ms later, sets the
 * on/off switch from settings. That switch's listener does the real setup: it enables or releases
 * the effects, restores the selected preset, rebuilds the bars through refreshBands and restores
 * each knob. Knob turns arrive in onRotate. Default shared preferences hold the on/off state, knob
 * levels, the treble flag, a JSON array of saved preset names, each saved preset's JSON under its
 * own name, and the selected preset name.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.equalizer;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.music.player.mp3player.white.IMediaPlaybackService;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;

import obsarix.mp3player.mp3cutter.ringtonemaker.MusicUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.VerticalSeekBar;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.colorUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.parasHelp;
import obsarix.mp3player.mp3cutter.ringtonemaker.widgets.roundbutton;
import obsarix.mp3player.mp3cutter.ringtonemaker.widgets.roundsingletons;

import org.json.JSONArray;
import org.json.JSONException;

public class EqualizerActivity extends AppCompatActivity implements ServiceConnection, roundbutton.RoundKnobButtonListener
{
    /**
     * Settings key for the on/off switch state; written by the switch listener and read on
     * connection, where a missing value counts as on.
     */
    public static final String eqKeypref = "eqkey";
    /**
     * Settings key under which trebleAdjusted is kept between sessions.
     */
    public static final String knobTreble="knobTreble";
    public static final  String  pref_bass_name="bass_pref";
    public static final  String  pref_treble_name="treble_pref";
    public static final  String  pref_virtualizer_name="virtu_pref";
    private LineChartView lineChart;
    SwitchCompat serviceToggle;
    private roundbutton balanceKnob;
    private int bassLevel;
    private AdView adView;
    /**
     * Time of the last vibration on the elapsed-realtime clock, used by vibrate to space pulses at
     * least 300 ms apart.
     */
    private long lastVibrateTime=0;
    private MusicUtils.ServiceToken serviceToken;
    /**
     * Points handed to the line chart: the first and last entries stay at 50, and entries 1 to
     * numberOfBands hold each band's level mapped onto 0..100, with 50 meaning a level of zero.
     */
    private float[] newX;
    private int trebleLevel;
    /**
     * True while the treble knob, rather than the top seek bar or a preset, sets the top band;
     * moving that bar or picking a preset sets it back to false.
     */
    private boolean trebleAdjusted;
    private SystemBarTintManager tintManager;
    private Vibrator vibrator;
    private View mask;
    roundsingletons singletons ;
    private roundbutton volumeKnob;
    private short numberOfBands;
    /**
     * Lower end of the service's band level range; the treble knob maps its 0..100 percentage
     * starting from here.
     */
    private short bandLevelMin;
    /**
     * Width of the band level range (max minus min), used to convert between band levels and seek
     * bar progress.
     */
    private float bandLevelRange;
    private LinearLayout seekBarLayout;
    private IMediaPlaybackService playbackService = null;
    private LinearLayout spinnerHolder;
    SharedPreferences sp;
    /**
     * Built-in preset names from the service come first, followed by the user's saved names, so an
     * index below presetCount is also a built-in preset number.
     */
    private ArrayList<String> presetNames;
    /**
     * Value the service reported before the switch listener sets it to true; when already true,
     * the stored preset and treble level are not pushed to the service again.
     */
    private boolean effectsAlreadyApplied = false;
    boolean equalizerEnabled = false;
    private int accentColor = 0xFF0000FF;


    private AlertDialog presetDialog = null;
    private roundbutton bassKnob = null;
    private roundbutton trebleKnob = null;
    /**
     * Number of built-in presets; the preset dialog shows a delete icon only for entries at this
     * index or later.
     */
    private int presetCount = 0;
    private AudioManager audioManager=null;
    @Override
    public void onStateChange(boolean b) {

    }
    private int retrieveSetting(final String key, final int defValue) {
        return sp.getInt(key, defValue);
    }
    /**
     * Stores the bass and treble knob levels and the treble flag; runs from onPause and when the
     * switch is turned off. Each level is written only once its knob exists.
     */
    private void savePreferences() {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (bassKnob != null)
                editor.putInt(pref_bass_name, bassLevel);
            if (trebleKnob != null)
                editor.putInt(pref_treble_name, trebleLevel);
            editor.putBoolean(knobTreble, trebleAdjusted);
            // commit writes synchronously, so the values are stored before the pause or switch-off
            // goes on.
            editor.commit();
        }
    }


    /**
     * Reads a JSON array of strings stored under key. A missing key or unparsable JSON gives an
     * empty list, so callers never get null.
     */
    private ArrayList<String> loadStringList(String key) {
        String savedPresets = sp.getString(key, null);
        ArrayList<String> list = new ArrayList<String>();

        if (savedPresets != null) {
            try {
                JSONArray array = new JSONArray(savedPresets);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.optString(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }


    private TextView presetText=null;
     /**
      * Pushes a preset's stored values to the service band by band. When the treble knob owns the
      * top band, that band keeps its knob-set level. Any failure, including a null preset, is
      * printed and leaves the bands already set in place.
      */
     private void applyPreset(obj_preset preset)
    {


        try{
            if (!playbackService.isEqnull())
            {
                short[] bands = preset.getValues();
                for (short i = 0; i < bands.length; i++)
                {
                    {
                        // the last band is left alone while the treble knob controls it
                        if (!(i == bands.length-1 &&trebleAdjusted))
                            playbackService.setBandLevel(i,bands[i]);

                    }
                }
            }
        }catch (NullPointerException e){e.printStackTrace();}
        catch (IllegalStateException e){e.printStackTrace();}
        catch (IllegalArgumentException e){e.printStackTrace();}
        catch (UnsupportedOperationException e){e.printStackTrace();}
        catch(Exception e){e.printStackTrace();}
    }

    /**
     * Snapshots the service's current band levels into a preset named name; returns null when the
     * service has no equalizer or a call fails.
     */
    private obj_preset createPreset(String name)
    {
        obj_preset preset = null;
        try {
            if (!playbackService.isEqnull())
            {
                short[] bands = new short[playbackService.getNumberOfBands()];
                for (short i = 0; i < playbackService.getNumberOfBands(); i++) {
                    bands[i] = (short) playbackService.getBandLevel(i);

                }
                preset = new obj_preset(name, bands);
            }
        }catch (Exception e){e.printStackTrace();}
        return preset;
    }






    private Gson gson;

    /**
     * Gives a 10 ms pulse at most once per 300 ms; for example, with pulses requested at 1000,
     * 1200 and 1300 ms, only the first and third vibrate.
     */
    private void vibrate() {
        if (SystemClock.elapsedRealtime() - lastVibrateTime >= 300) {
            lastVibrateTime = SystemClock.elapsedRealtime();
            if(vibrator!=null)
                try {
                    vibrator.vibrate(10);
                }catch (Exception e){
                    e.printStackTrace();
                }
        }
    }
    private void setKnobsVisibility(int visibility) {
        if (bassKnob != null) {
            balanceKnob.setVisibility(visibility);

            volumeKnob.setVisibility(visibility);
            bassKnob.setVisibility(visibility);
            trebleKnob.setVisibility(visibility);
        }
    }


    /**
     * A saved preset's JSON is stored under the preset's own name as the key. A missing key reads
     * as an empty string, for which Gson returns null.
     */
    private obj_preset loadPreset(String name) {
        String json = sp.getString(name, "");
        return gson.fromJson(json, obj_preset.class);
    }

    private ImageView addPresetButton;

    /**
     * Preset as stored with Gson; the fields serialize under the keys "a" and "b", so renaming
     * those keys would stop earlier saved JSON from being read back into these fields.
     */
    public class obj_preset {
        @SerializedName("a")
        final String name;
        @SerializedName("b")
        final short[] values;

        public obj_preset(String name,
                      short[] value) {
            this.name = name;
            values = value;
        }

        public String getName() {
            return name; // return the name of preset
        }

        public short[] getValues() {
            return values; // returns the values of preset in array
        }
    }


    /**
     * With the equalizer off, a clickable mask covers the bars and takes their touches. With it
     * on, all bars are rebuilt from the service's current levels and the chart is redrawn. Level
     * to progress is level / range * 100 + 50; for example, with a range of -1500..1500 (width
     * 3000), a level of 600 gives 20 + 50 = 70.
     */
    private void refreshBands() {
            try {
                if (!equalizerEnabled) {
                    mask.setVisibility(View.VISIBLE);
                    mask.setClickable(true);
                } else {
                    mask.setVisibility(View.INVISIBLE);
                    mask.setClickable(false);
                    seekBarLayout.removeAllViews();
                    numberOfBands = (short) playbackService.getNumberOfBands();
                    if (newX != null)
                        newX = null;
                    // Two extra slots hold the fixed end points at each side of the curve.
                    newX = new float[numberOfBands + 2];
                    bandLevelMin = (short) playbackService.getBandLevelRange()[0];
                    // The cast applies to the maximum only; the width is then taken as max minus
                    // bandLevelMin and held as a float so later divisions keep fractions.
                    bandLevelRange = (short) playbackService.getBandLevelRange()[1] - bandLevelMin;
                    newX[0] = 50;
                    newX[numberOfBands + 1] = 50;

                    LinearLayout.LayoutParams params = null;
                    boolean applied = false;
                    try {
                        // Asks the service whether the treble knob set the top band; if that
                        // fails, the top bar shows its real level.
                        applied = playbackService.getTrebleAdjusted();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    for (short i = 0; i < numberOfBands; i++) {
                        //Each band gets its own vertical layout holding a seek bar
                        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        params.weight = 1;

                        LinearLayout ll = new LinearLayout(EqualizerActivity.this);
                        ll.setOrientation(LinearLayout.VERTICAL);
                        ll.setLayoutParams(params);
                        VerticalSeekBar seekBar = new VerticalSeekBar(EqualizerActivity.this);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            seekBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));

                        seekBar.setThumb(getResources().getDrawable(R.drawable.vert_thumb_sml));
                        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.eq_progrs));
                        seekBar.setLayoutParams(params);
                        // The view id is the band index; the listener compares it with
                        // numberOfBands - 1 to spot the top band.
                        seekBar.setId(i);
                        seekBar.setMax(100);

                        // While the treble knob owns the top band, its bar shows a fixed 55
                        // instead of the stored level.
                        if (i == numberOfBands - 1 && applied)
                            seekBar.setProgress(55);
                        else
                            seekBar.setProgress((int) ((playbackService.getBandLevel(i) / (float) bandLevelRange) * 100) + 50);

                        newX[i + 1] = (int) ((playbackService.getBandLevel(i) / (float) bandLevelRange) * 100) + 50;
                        final short band = i;
                        // The listener is attached after the initial progress is set, so building
                        // the bars does not write levels back to the service.
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                // Any band change makes the save-preset button available.
                                if (addPresetButton != null)
                                    if (addPresetButton.getVisibility() == View.INVISIBLE)
                                        addPresetButton.setVisibility(View.VISIBLE);
                                // Dragging the top band's bar takes it back from the treble knob,
                                // both here and in the service.
                                if (numberOfBands - 1 == seekBar.getId()) {
                                    trebleAdjusted = false;
                                    try {
                                        playbackService.trebleAdjusted(false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Progress back to level is (progress - 50) * range / 100; with
                                // width 3000, progress 70 gives 20 * 3000 / 100 = 600.
                                int YaxisValue = progress - 50;
                                try {
                                    playbackService.setBandLevel(band, (short) ((YaxisValue * bandLevelRange) / 100f));


                                    // The chart value is worked back from the level just set; 600
                                    // / 3000 * 100 + 50 gives 70 again.
                                    newX[band + 1] = (int) (((YaxisValue * bandLevelRange) / 100f) / bandLevelRange * 100) + 50;
                                    lineChart.setChartData(newX);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        ll.addView(seekBar);
                        seekBarLayout.addView(ll);
                    }
                    lineChart.setChartData(newX);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the ad after a configuration change.
        parasHelp.loadad(this,adView);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) this.finish();
        // Hardware volume keys on this screen adjust the music stream, the same stream the volume
        // knob drives.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        singletons = roundsingletons.getInstance();
        singletons.InitGUIFrame(EqualizerActivity.this);
        setContentView(R.layout.act_equalizer);
        gson = new Gson();
        sp = PreferenceManager.getDefaultSharedPreferences(EqualizerActivity.this);
        // Restores whether the treble knob owned the top band when the screen was last left.
        trebleAdjusted = sp.getBoolean(knobTreble, false);

        try {
            Toolbar toolbar=(Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();

            actionBar.setElevation(0f);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);



            // The switch lives in a custom action bar view, aligned right and centered vertically.
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            View customNav = LayoutInflater.from(EqualizerActivity.this).inflate(R.layout.eq_onoff, null); // layout which contains your button.
            actionBar.setCustomView(customNav, lp);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setDisplayHomeAsUpEnabled(true);
            accentColor= MyApplication.getSecColor();
        }catch (Exception e){e.printStackTrace();}
        // The switch is looked up only after the custom view has been placed in the action bar.
        serviceToggle = (androidx.appcompat.widget.SwitchCompat) findViewById(R.id.actionbar_service_toggle);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        mask = findViewById(R.id.mask);

        // Does nothing until the service is bound. On each change it stores the state, saves knob
        // levels when turning off, switches the service's effects, restores the preset, rebuilds
        // the bars and resets every knob from stored or live values.
        serviceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkbox, boolean status) {
                if (playbackService != null) {
                    //for knowing that equalizer is on or off
                    if (sp != null)
                        sp.edit().putBoolean(eqKeypref, status).apply();
                    if (!status)
                        savePreferences();
                    equalizerEnabled = status;
                    try{
                    if (playbackService != null)
                        if (equalizerEnabled) {
                            playbackService.initEqualizerHelper();
                            playbackService.setEnableAllEffects(equalizerEnabled);
                        }else {
                            playbackService.setEnableAllEffects(equalizerEnabled);
                            playbackService.releaseequalizerHelper();
                        }
                    }
                    catch (Exception e){e.printStackTrace();}


                    try {
                        // The old flag is read before it is set, so restoring the preset and
                        // treble below happens only when the service reported it unset.
                        effectsAlreadyApplied = playbackService.isEqualizerEffectsAlreadyApplied();
                        playbackService.setEqualizerEffectsAlreadyApplied(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // The list is rebuilt each time: built-in names first, saved names appended
                    // afterwards, so dialog indices below presetCount map onto usePreset numbers.
                    presetNames.clear();
                    try {
                        presetCount = playbackService.getNumberOfPresets();
                        for (int i = 0; i < presetCount; i++) {
                            presetNames.add(playbackService.getPresetName((short) i));
                        }

                        ArrayList<String> savedPresetNames = loadStringList("preset_names");
                        String presetSelected = sp.getString("preset_selected", "null");
                        presetText.setText(presetSelected);
                        // The string "null" marks no selection. A selected built-in is applied by
                        // its index and a selected saved preset from its JSON. With no usable
                        // selection and more than one built-in, the first built-in is used and
                        // shown.
                        if (!presetSelected.equals("null") && presetNames.contains(presetSelected) && effectsAlreadyApplied == false) {
                            int index = presetNames.indexOf(presetSelected);
                            playbackService.usePreset((short) index);
                        } else if (!presetSelected.equals("null") && savedPresetNames.contains(presetSelected) && !effectsAlreadyApplied) {
                            obj_preset p = loadPreset(presetSelected);
                            applyPreset(p);
                        } else if (effectsAlreadyApplied == false && presetCount > 1) {
                            playbackService.usePreset((short) 0);
                            presetText.setText(presetNames.get(0));
                        }

                        presetNames.addAll(savedPresetNames);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Rebuilt after the preset is applied so the bars show its levels.
                    refreshBands();
                    //Treble knob rotation
                    trebleKnob.SetListener(null);
                    trebleLevel = retrieveSetting(pref_treble_name, 0);
                    // A stored treble level of 0 counts as nothing saved, so the knob and top band
                    // are left as they are.
                    if (trebleLevel > 0) {
                        try {
                            if (trebleAdjusted && !effectsAlreadyApplied) {
                                // The last band, set as the treble knob sets it.
                                int bandValToSet =
                                        (int) (bandLevelMin + bandLevelRange * trebleLevel / (float) 100);
                                playbackService.setBandLevel((short) (numberOfBands - 1), (short) bandValToSet);
                            }
                            trebleKnob.setRotorPercentage(trebleLevel);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    trebleKnob.SetListener(EqualizerActivity.this);
                    bassKnob.SetListener(null);
                    bassLevel = retrieveSetting(pref_bass_name, 0);

                    if (bassLevel > 0) {
                        bassKnob.setRotorPercentage(bassLevel);
                        try {
                            // Bass strength is ten times the knob percentage, so 0..100 becomes
                            // 0..1000; 35 percent sends 350.
                            playbackService.setBBStrength((short) (bassLevel*10));
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    bassKnob.SetListener(EqualizerActivity.this);
                    volumeKnob.SetListener(null); //Volume
                    try{
                        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // The knob shows the music stream volume as a percentage; 9 of a maximum
                        // 15 gives 60.
                        volumeKnob.setRotorPercentage((int) ((curVolume / maxVolume) * 100));
                    }catch (Exception e){e.printStackTrace();}
                    volumeKnob.SetListener(EqualizerActivity.this);
                    balanceKnob.SetListener(null);//Balance
                    if (playbackService != null) {
                        try {

                            // Reverses the balance mapping in onRotate, whose first and second
                            // values are the ones passed to setvolume. Equal values center the
                            // knob. A smaller first value means the knob was past center: 0.4 and
                            // 1.0 give 100 - 20 = 80. Otherwise the second value sets it: 1.0 and
                            // 0.5 give 25.
                            float[] b = playbackService.getvolume();
                            if (b[0] == b[1])
                                balanceKnob.setRotorPercentage(50);
                            else if (b[0] < b[1]) {
                                balanceKnob.setRotorPercentage(100 - (int) ((b[0] * 50)));
                            } else {
                                balanceKnob.setRotorPercentage((int) ((b[1] * 50)));
                            }
                        }catch (Exception e){e.printStackTrace();}

                    }
                    balanceKnob.SetListener(EqualizerActivity.this);
                }
            }
        });
        spinnerHolder = (LinearLayout) findViewById(R.id.spinnerhold);
        seekBarLayout = (LinearLayout) findViewById(R.id.layout_seekbar);
        lineChart = (LineChartView) findViewById(R.id.linechart);

        // Every knob is built at the same scaled square size.
        int targetSize = singletons.Scale(100);

        bassKnob = new roundbutton(this, R.drawable.stator, R.drawable.rotoroff, R.drawable.rotoroff, targetSize, targetSize);
        bassKnob.setId(R.id.btn_bass_id);

        trebleKnob = new roundbutton(this, R.drawable.stator, R.drawable.rotoroff, R.drawable.rotoroff, targetSize, targetSize);
        trebleKnob.setId(R.id.btn_treble_id);


        LinearLayout bassHolder = (LinearLayout) findViewById(R.id.bassHolder);
        LinearLayout trebleHolder = (LinearLayout) findViewById(R.id.trebleHolder1);

        bassHolder.addView(bassKnob);
        trebleHolder.addView(trebleKnob);
        //Volume knob

        volumeKnob = new roundbutton(this, R.drawable.stator, R.drawable.rotoroff, R.drawable.rotoroff, targetSize, targetSize);
        volumeKnob.setId(R.id.btn_vol_id);


        // Balance knob
        balanceKnob = new roundbutton(this, R.drawable.stator, R.drawable.rotoroff, R.drawable.rotoroff, targetSize, targetSize);
        balanceKnob.setId(R.id.btn_bal_id);

        balanceKnob.setStopCenter(true);

        // Knobs stay hidden until the delayed step in onServiceConnected shows them.
        setKnobsVisibility(View.INVISIBLE);

        LinearLayout volumeHolder = (LinearLayout) findViewById(R.id.volumeHolder);
        LinearLayout balanceHolder = (LinearLayout) findViewById(R.id.balanceHolder1);


        volumeHolder.addView(volumeKnob);
        balanceHolder.addView(balanceKnob);

        presetNames = new ArrayList<String>();


        presetText = (TextView) findViewById(R.id.txt_preset);
        presetText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final LayoutInflater inflater = getLayoutInflater();
                // The dialog is built in a posted runnable using the current presetNames, so it
                // shows the list as it stands when opened.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        final LinearLayout container = new LinearLayout(EqualizerActivity.this);

                        container.setOrientation(LinearLayout.VERTICAL);
                        for (int i = 0; i < presetNames.size(); i++) {
                            final LinearLayout listItem = (LinearLayout) inflater.inflate(R.layout.eq_preset_itm, null);
                            final TextView title = (TextView) listItem.findViewById(R.id.txt_title);
                            title.setText(presetNames.get(i));
                            title.setClickable(true);
                            // The title's id is its index in presetNames, read back in the click
                            // handler.
                            title.setId(i);
                            title.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Choosing a preset takes the top band back from the treble
                                    // knob so every band follows the preset.
                                    trebleAdjusted = false;
                                    try {
                                        playbackService.trebleAdjusted(false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    int id = v.getId();
                                    presetText.setText(presetNames.get(id));
                                    ArrayList<String> myPresetList = loadStringList("preset_names");
                                    // A name in the stored saved-name list is applied from its
                                    // JSON. Any other name is a built-in, and its dialog index is
                                    // its preset number.
                                    if (myPresetList.contains(presetNames.get(id))) {

                                        obj_preset p = loadPreset(presetNames.get(id));
                                        applyPreset(p);
                                    } else {
                                        try {
                                            playbackService.usePreset((short) id);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    sp.edit().putString("preset_selected", presetNames.get(id)).apply();
                                    // Rebuilds the bars so they show the chosen preset's levels.
                                    refreshBands();
                                    presetDialog.dismiss();
                                }
                            });
                            ImageView deletePreset = (ImageView) listItem.findViewById(R.id.img_delete);
                            deletePreset.setId(i);

                            // Only saved presets, which sit at presetCount and beyond, can be
                            // deleted.
                            if (i >= presetCount) {
                                deletePreset.setVisibility(View.VISIBLE);
                            } else {
                                deletePreset.setVisibility(View.INVISIBLE);
                            }


                            // Rewrites the stored name list without this name; an empty list is
                            // written as null, which SharedPreferences treats as removing the key.
                            deletePreset.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int id = v.getId();
                                    ArrayList<String> list = loadStringList("preset_names");
                                    list.remove(presetNames.get(id));
                                    SharedPreferences.Editor e = sp.edit();
                                    JSONArray array = new JSONArray();
                                    for (int i = 0; i < list.size(); i++) {
                                        array.put(list.get(i));
                                    }
                                    if (!list.isEmpty()) {

                                        e.putString("preset_names", array.toString());
                                    } else {

                                        e.putString("preset_names", null);
                                    }
                                    // Its JSON goes too, so the name is free again.
                                    e.remove(presetNames.get(id));
                                    e.apply();

                                    String presetSelected = sp.getString("preset_selected", "null");
                                    // When the deleted preset was selected, the selection goes
                                    // back to "null" so no preset is restored from it.
                                    if (presetSelected.equals(presetNames.get(id))) {
                                        sp.edit().putString("preset_selected", "null").apply();
                                    }
                                    // The entry is removed from the in-memory list and the dialog
                                    // is closed, since the remaining rows' ids no longer match
                                    // their indices.
                                    presetNames.remove(presetNames.get(id));
                                    presetDialog.dismiss();
                                }
                            });
                            container.addView(listItem);

                        }
                        final AlertDialog.Builder spinnerDialog = new AlertDialog.Builder(EqualizerActivity.this, R.style.MyAlertDialogStyle);
                        spinnerDialog.setTitle("");
                        spinnerDialog.setCancelable(true);
                        ScrollView scroller = new ScrollView(EqualizerActivity.this);
                        scroller.addView(container);

                        spinnerDialog.setView(scroller);
                        spinnerDialog.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        presetDialog = spinnerDialog.create();
                        presetDialog.show();
                    }
                });
            }
        });
        addPresetButton = (ImageView) findViewById(R.id.add_prest);
        // Saves the current band levels as a new named preset: the name is added to the stored
        // list, the snapshot's JSON is stored under the name, and the name becomes the selection.
        addPresetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        EqualizerActivity.this, R.style.MyAlertDialogStyle);

                alertDialogBuilder.setTitle(getString(R.string.preset_name));
                alertDialogBuilder.setCancelable(true);
                final View dialogView = getLayoutInflater().inflate(R.layout.diag_create_playlist, null);
                alertDialogBuilder.setView(dialogView);
                final AlertDialog alertDialog = alertDialogBuilder.create();
                Button cancel = (Button) dialogView.findViewById(R.id.btn_cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                Button ok = (Button) dialogView.findViewById(R.id.btn_ok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText input = (EditText) dialogView.findViewById(R.id.playlist_name);
                        String name = input.getText().toString();
                        // A new name is checked against both built-in and saved preset names, so
                        // no two entries in the dialog share a name, and against the settings
                        // keys, since the name becomes the key of the preset's JSON.
                        if (presetNames.contains(name) || sp.contains(name)) {
                            Toast.makeText(EqualizerActivity.this, getString(R.string.already_avail), Toast.LENGTH_LONG).show();
                        } else {
                            ArrayList<String> list = loadStringList("preset_names");
                            list.add(name);
                            SharedPreferences.Editor e = sp.edit();
                            JSONArray array = new JSONArray();
                            for (int i = 0; i < list.size(); i++) {
                                array.put(list.get(i));
                            }
                            if (!list.isEmpty()) {

                                e.putString("preset_names", array.toString());
                            } else {

                                e.putString("preset_names", null);
                            }
                            e.apply();

                            // The name goes at the end of presetNames, after the built-ins,
                            // matching the order used when the list is rebuilt.
                            presetNames.add(name);

                            obj_preset p = createPreset(name);

                            if (p != null) {
                                String json = gson.toJson(p);

                                SharedPreferences.Editor ee = sp.edit();

                                ee.putString(p.getName(), json);

                                ee.apply();
                            }
                            sp.edit().putString("preset_selected", name).apply();
                            presetText.setText(name);
                        }
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
        // Makes the status bar translucent and tints the status and navigation bars, on KitKat and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Window window = getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                tintManager = new SystemBarTintManager(EqualizerActivity.this);
                tintManager.setStatusBarTintEnabled(true);

                tintManager.setNavigationBarTintEnabled(true);
                SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();

                // Pads the content by the system bar insets so views are not drawn under the
                // translucent bars.
                findViewById(android.R.id.content).setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The user's chosen primary color from settings, or the app's primary color by default,
        // colors the action bar and chart; the status bar gets a version darkened by 0.2.
        int color = PreferenceManager.getDefaultSharedPreferences(EqualizerActivity.this).getInt(getString(R.string.key_primarycolor),
                getResources().getColor(R.color.colorPrimary));
        ColorDrawable dr = new ColorDrawable(color);


        try{
            getSupportActionBar().setBackgroundDrawable(dr);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getSupportActionBar().setElevation(0f);
        }catch (Exception e){e.printStackTrace();}

        if (tintManager != null) {
            tintManager.setTintColor(colorUtils.darken(color,.2));
        }

        if (lineChart != null) {
            lineChart.setBackgroundColor(color);
        }

        // Binding starts the setup that finishes in onServiceConnected; the token is released in
        // onDestroy.
        serviceToken = MusicUtils.bindToService(this, (ServiceConnection)this);
        parasHelp.loadad(EqualizerActivity.this,adView);

    }

    @Override
    protected void onDestroy() {
        // Unbinds first and then drops the interface so later callbacks see no service.
        MusicUtils.unbindFromService(serviceToken);
        playbackService = null;
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }



    @Override
    protected void onPause() {
        // Knob levels are saved each time the screen is paused.
        savePreferences();
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Dispatches a knob turn by the knob's id and sends the result to the service or AudioManager;
     * most knobs vibrate near either end of their travel, below 2 or above 97.
     */
    @Override
    public void onRotate(roundbutton view, int percentage) {
        switch (view.getId()) {
            case R.id.btn_bal_id:
                try {
                    // The balance knob also vibrates at its exact center.
                    if (percentage < 2 || percentage > 97 || percentage == 50)
                        vibrate();

                    // Below 50 the left value stays 1.0 and the right drops as percentage / 50; 25
                    // gives 0.5. Above 50 the left drops as (100 - percentage) / 50; 80 gives 0.4.
                    if (percentage < 50)
                        playbackService.setvolume(1.0f, percentage / (float) 50);
                    else if (percentage > 50)
                        playbackService.setvolume((100 - percentage) / (float) 50, 1.0f);
                    else
                        playbackService.setvolume(1.0f, 1.0f);
                }catch (Exception e){e.printStackTrace();}
                catch (Throwable e){e.printStackTrace();}
                break;
            case R.id.btn_bass_id:
                try {
                    // Kept in the field so savePreferences can store it.
                    bassLevel = percentage;
                    playbackService.setBBStrength((short) (percentage*10));
                    if (percentage < 2 || percentage > 97)
                        vibrate();
                }catch (Exception e){e.printStackTrace();}
                catch (Throwable e){e.printStackTrace();}
                break;
            case R.id.btn_treble_id:
                try {
                    // Turning the treble knob gives it the top band, in this screen and in the
                    // service.
                    trebleAdjusted = true;
                    trebleLevel = percentage;
                    // Maps 0..100 onto the full band range starting at bandLevelMin; 0 gives the
                    // minimum and 100 the maximum.
                    playbackService.setBandLevel((short)(numberOfBands - 1), (short) (bandLevelMin + bandLevelRange / 100f * percentage));
                    playbackService.trebleAdjusted(true);
                    if (percentage < 2 || percentage > 97)
                        vibrate();
                }catch (Exception e){e.printStackTrace();}
                catch (Throwable e){e.printStackTrace();}
                break;

            case R.id.btn_vol_id://Volume
                try {
                    // The percentage of the maximum stream volume is truncated to a whole step;
                    // with a maximum of 15, 50 percent gives 7.5, set as 7. The 0 flag shows no
                    // volume UI.
                    float trans = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (percentage / 100f);
                    if (audioManager != null)
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) trans, 0);
                    if (percentage < 2 || percentage > 97)
                        vibrate();
                }catch (Exception e){e.printStackTrace();}
                catch (Throwable e){e.printStackTrace();}
                break;
        }
    }

    /**
     * Stores the service interface and, after 200 ms, sets the switch from settings so its
     * listener runs the full setup.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            if (serviceToggle != null)
                serviceToggle.setChecked(false);
            playbackService = IMediaPlaybackService.Stub.asInterface(service);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skipped if the screen is closing when the delay ends.
                    if (!isFinishing()) {
                        boolean status = sp.getBoolean(eqKeypref, true);
                        equalizerEnabled = status;
                        if (serviceToggle != null) {
                            serviceToggle.setChecked(equalizerEnabled);
                            setKnobsVisibility(View.VISIBLE);
                        }
                    }
                }
            }, 200);
        }
        catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The screen cannot work without the service, so it closes.
        finish();
    }

    /**
     * Colors the progress layer of a seek bar whose progress drawable is a LayerDrawable with an
     * android.R.id.progress clip layer; any other drawable makes the cast fail, and the error is
     * printed.
     */
    public void setSeekBarColor(SeekBar seekBar, int color) {
        try {
            LayerDrawable layerDrawable = (LayerDrawable) seekBar.getProgressDrawable();
            ClipDrawable clip = (ClipDrawable) layerDrawable.findDrawableByLayerId(android.R.id.progress);
            clip.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }catch (Exception e){e.printStackTrace();}
    }


}
