/*
 * Detects which audio effects the device offers and attaches an equalizer, bass boost and
 * virtualizer to one audio session. The constructor sets the has-flags from the effect
 * descriptors, then creates each available effect in its own try block so that one failure leaves
 * the others usable. setBassBoostEnabled switches the bass boost and records its first successful
 * enable in preferences. release frees every created effect, after which setBassBoostEnabled does
 * nothing because bassBoost is null.
 */
package g.a.a.a.l.effect;

import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;

public class AudioEffectsManager {
    public final String TAG = AudioEffectsManager.class.getSimpleName();

    public boolean hasBassBoost = false;
    public boolean hasVirtualizer = false;
    public boolean hasPresetReverb = false;
    public boolean hasEqualizer = false;

    public Equalizer equalizer;
    public BassBoost bassBoost;
    public Virtualizer virtualizer;

    public EqualizerConfig equalizerConfig;

    public final SharedPreferences preferences;

    public AudioEffectsManager(final int audioSessionId,final SharedPreferences preferences) {
        this.preferences = preferences;

        /*Getting the available pre-registered audio effects*/
        try {
            // If the query throws, every flag stays false and no effect is created below.
            AudioEffect.Descriptor[] descriptorArray = AudioEffect.queryEffects();
            for (AudioEffect.Descriptor description : descriptorArray) {
                if (description.type.equals(AudioEffect.EFFECT_TYPE_BASS_BOOST)) {
                    hasBassBoost = true;
                } else if (description.type.equals(AudioEffect.EFFECT_TYPE_VIRTUALIZER)) {
                    hasVirtualizer = true;
                } else if (description.type.equals(AudioEffect.EFFECT_TYPE_PRESET_REVERB)) {
                    hasPresetReverb = true;
                } else if (description.type.equals(AudioEffect.EFFECT_TYPE_EQUALIZER)) {
                    hasEqualizer = true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        /*Initializing all the effects*/
        try {
            release();
        }catch (Exception e){
            e.printStackTrace();
            return;
        }

        try {
            /*Equalizer*/
            if (hasEqualizer) {
                // Integer.MAX_VALUE requests the highest control priority for the effect on this
                // session. The band layout is read right away into EqualizerConfig.
                equalizer = new Equalizer(Integer.MAX_VALUE, audioSessionId );
                equalizerConfig = new EqualizerConfig(equalizer);
            }
        }catch (Exception e){
            e.printStackTrace();
        }catch (Throwable e){
            e.printStackTrace();
        }

        try {
            /*BassBoost*/
            if (hasBassBoost) {
                bassBoost = new BassBoost(Integer.MAX_VALUE, audioSessionId );
            }
        }catch (Exception e){
            e.printStackTrace();
        }catch (Throwable e){
            e.printStackTrace();
        }

        try {
            /*Virtualizer*/
            if (hasVirtualizer) {
                virtualizer = new Virtualizer(Integer.MAX_VALUE, audioSessionId );
            }
        }catch (Exception e){
            e.printStackTrace();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    public void setBassBoostEnabled(boolean isOn){
        try {
            if (hasBassBoost && bassBoost != null) {
                // setEnabled returns 0 (AudioEffect.SUCCESS) on success. The flag is true only
                // when enabling succeeded, so a disable call never counts.
                boolean enableSuccess = bassBoost.setEnabled(isOn) == 0 && isOn;
                if (preferences != null) {
                    // The preference is written once, the first time enabling succeeds, and this
                    // method never sets it back to false.
                    if (enableSuccess && !preferences.getBoolean("BASS_ENABLE_SUCCESS", false)) {
                        preferences.edit().putBoolean("BASS_ENABLE_SUCCESS", enableSuccess).apply();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Releases the native effects and clears their fields, so later null checks skip them.
     */
    public void release(){
        try {
            if (equalizer != null) {
                equalizer.release();
                equalizer = null;
            }

            if (bassBoost != null) {
                bassBoost.release();
                bassBoost = null;
            }

            if (virtualizer != null) {
                virtualizer.release();
                virtualizer = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
