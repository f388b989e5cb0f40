/*
 * Holds an equalizer's level range, band count, preset count and slider count. The constructor
 * first loads fixed fallback values and then overwrites them from a live Equalizer. A null
 * equalizer, or one that throws while being read, leaves the fallbacks in place. Callers can
 * adjust each value afterwards through the setters.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.equalizer;

import android.media.audiofx.Equalizer;

public class EqualizerBand {

    private int minLevel, maxLevel, numBands, noPresets;
    private int numSliders;
    /**
     * Stays null unless getBandLevelRange succeeds. When it is read, it holds the device's minimum
     * and maximum band level in millibels.
     */
    private int[] bandlevelRange;

    public EqualizerBand(Equalizer equalizer) {
        this.loadDefaultValues();
        readAndStoreBandProperties(equalizer);
    }

    public int[] getBandlevelRange() {
        return bandlevelRange;
    }

    public int getMax_level() {
        return this.maxLevel;
    }

    public int getMin_level() {
        return this.minLevel;
    }

    public int getNo_presets() {
        return this.noPresets;
    }

    public int getNum_bands() {
        return this.numBands;
    }

    /**
     * Nothing in this class assigns numSliders except setNum_sliders, so it reads 0 until a caller
     * sets it.
     */
    public int getNum_sliders() {
        return this.numSliders;
    }

    /**
     * Fallback range of minus 1500 to plus 1500 millibels, with 5 bands and 10 presets. These are
     * used when no equalizer is available.
     */
    public void loadDefaultValues() {
        this.minLevel = -1500;
        this.maxLevel = 1500;
        this.numBands = 5;
        this.noPresets = 10;
    }

    public void readAndStoreBandProperties(Equalizer equalizer) {

            if (equalizer != null) {
            try {
                // The fields are updated in order inside one try, so an exception part way leaves
                // a mix of device values and fallback values.
                short[] levelRange = equalizer.getBandLevelRange();
                bandlevelRange = new int[levelRange.length];
                for (int i = 0; i < levelRange.length; i++) {
                    bandlevelRange[i] = levelRange[i];
                }
                this.numBands = equalizer.getNumberOfBands();
                this.noPresets = equalizer.getNumberOfPresets();
                // Element 0 of Equalizer.getBandLevelRange is the minimum level and element 1 is
                // the maximum.
                this.minLevel = levelRange[0];
                this.maxLevel = levelRange[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setMax_level(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public void setMin_level(int minLevel) {
        this.minLevel = minLevel;
    }

    public void setNo_presets(int noPresets) {
        this.noPresets = noPresets;
    }

    public void setNum_bands(int numBands) {
        this.numBands = numBands;
    }

    public void setNum_sliders(int numSliders) {
        this.numSliders = numSliders;
    }
}
