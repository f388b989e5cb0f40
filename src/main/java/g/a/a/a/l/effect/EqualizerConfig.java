/*
 * Copies an Equalizer's band level range into ints and reads its band and preset counts. If a
 * query throws, the defaults of 5 bands and 10 presets stay for any value not yet read, and the
 * range may stay null.
 */
package g.a.a.a.l.effect;

import android.media.audiofx.Equalizer;

public class EqualizerConfig{
    public int[] bandLevelRange;
    public int numberOfBands = 5;
    public int numberOfPresets = 10;

    public EqualizerConfig(Equalizer eq){
        try {
            short[] range = eq.getBandLevelRange();
            bandLevelRange = new int[range.length];
            for (int i = 0; i < range.length; i++) {
                bandLevelRange[i] = range[i];
            }
            numberOfBands = eq.getNumberOfBands();
            numberOfPresets = eq.getNumberOfPresets();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
