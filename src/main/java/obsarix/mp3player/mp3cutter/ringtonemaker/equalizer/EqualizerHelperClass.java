/*
 * Manages the Equalizer and BassBoost effects attached to one audio session, and keeps flags for
 * which effects the device supports. The constructor sets those flags first, from the effects the
 * system reports on API 18 and later or by assuming support on older versions. Only then does it
 * create the effects and take a snapshot of the band properties into EqualizerBand. Each effect
 * call checks for a null effect and most also check the support flag, so an effect that failed to
 * create turns the matching calls into no-ops. Reinitializing releases the old effects unless the
 * caller asks to keep them.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.equalizer;

import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Build;

public class EqualizerHelperClass {
	/**
	 * SharedPreferences key, set to true the first time enabling bass boost returns SUCCESS.
	 * Nothing in this class sets it back to false.
	 */
	public static final String BASS_ENABLE_SUCCESS = "BASS_ENABLE_SUCCESS";
	private final String className = this.getClass().getSimpleName();
	private EqualizerBand bandProperties;
	private boolean bassBoostSupported;// whether bass boost is available on
										// this device.
	private BassBoost bassBoost;

	private Equalizer equalizer;

	private SharedPreferences mPref;
	private boolean presetReverbSupported;
	private boolean resourcesInitialized;
	private boolean equalizerSupported;
	private Virtualizer virtualizer;
	private boolean virtualizerSupported;

	public EqualizerHelperClass(int audioSessionId,SharedPreferences pref) {

		mPref = pref;
		// The flags must be settled before initAudioFXResources runs, because a BassBoost is only
		// created when bassBoostSupported is already true.
		this.bassBoostSupported = false;
		this.virtualizerSupported = false;
		this.presetReverbSupported = false;
		this.resourcesInitialized = false;
		this.equalizerSupported = false;
		setFlagForAvailEffects();// on API 18 and later, set flags from the
									// effects the device reports.
		resetFlagForPreJelly();// before API 18, assume all effects are
								// supported.
		new StringBuilder("Bass Boost Supported ")
				.append(this.bassBoostSupported);
		new StringBuilder(" virtualizer supported ")
				.append(this.virtualizerSupported);
		new StringBuilder("PresetReverb Supported ")
				.append(this.presetReverbSupported);
		initAudioFXResources(audioSessionId, false);// removing resources, creating
												// new.
		this.bandProperties = new EqualizerBand(getEq());

	}

	public void enableBassBoost(boolean enable) {

		try {
			boolean retval;
			if ((this.bassBoostSupported) && (this.bassBoost != null)) {
				int result = bassBoost.setEnabled(enable);
				// True only when the request was to enable and setEnabled returned SUCCESS, so
				// disabling never marks the preference.
				retval = result==BassBoost.SUCCESS && enable;
				// Writes only when the stored value is still false, so the preference is written
				// at most once.
				if (mPref!=null && retval && mPref.getBoolean(BASS_ENABLE_SUCCESS, false)==false) {
					mPref.edit().putBoolean(BASS_ENABLE_SUCCESS, true).apply();
					new StringBuilder().append(enable)
							.append("BASS BOOST ENABLE SUCCESS ");
				}

				new StringBuilder().append(enable)
						.append("BASS BOOST ENABLED ").append(result)
						.append("return val ").append(retval);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public void enableEqualizer(boolean enable) {
		try {
			if (this.equalizer != null) {
				int retVal = this.equalizer.setEnabled(enable);
				new StringBuilder().append(enable)
						.append("EQUALIZER ENABLED ").append(retVal);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void enableVirtualizer(boolean enable) {
		try {
			if ((this.virtualizerSupported) && (this.virtualizer != null)) {
				int retval = this.virtualizer.setEnabled(enable);
				new StringBuilder().append(enable)
						.append("Virtualizer ENABLED ").append(retval);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public Equalizer getEq() {
		return this.equalizer;
	}

	public EqualizerBand getEqualizerBandProperties() {
		return this.bandProperties;
	}

	/**
	 * Returns "---" when there is no equalizer. Otherwise the preset index is cast to short and
	 * passed to Equalizer.getPresetName.
	 */
	public String getPresetName(int preset) {
		if (this.equalizer != null) {
			return equalizer.getPresetName((short) preset);
		}

		return "---";
	}

	/**
	 * keepCurrent false releases the current effects before new ones are created; true skips the
	 * release.
	 */
	public void initAudioFXResources(int audioSessionId, boolean keepCurrent) {
		// If releasing throws, the method returns early, so no new effects are created and
		// resourcesInitialized keeps its old value.
		if (!keepCurrent)
			try {
				releaseAudioFXResources();
			} catch (Exception exception) {
				exception.printStackTrace();
				return;
			}

		try {
			// Integer.MAX_VALUE is the priority. If creation fails, equalizer stays null and the
			// equalizer methods become no-ops.
			this.equalizer = new Equalizer(Integer.MAX_VALUE, audioSessionId);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();

		}
		// The BassBoost is only attempted when support was detected. If construction fails,
		// bassBoost stays at its previous value, which is null after a release.
		try {
			if (this.bassBoostSupported) {
				bassBoost = new BassBoost(Integer.MAX_VALUE, audioSessionId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Set to true even when both constructions failed, so callers still have to null-check
		// getEq().
		this.resourcesInitialized = true;
	}

	/**
	 * EqualizerBand reads the equalizer only when it is constructed. Call this again after
	 * initAudioFXResources so the band data matches the new equalizer.
	 */
	public void initializeEqualizerBandProperties() {
		this.bandProperties = new EqualizerBand(getEq());
	}

	public boolean isBassBoostSupported() {
		return this.bassBoostSupported;
	}

	public boolean isResourcesInitialized() {
		return this.resourcesInitialized;
	}

	public boolean isVirtualizerSupported() {
		return this.virtualizerSupported;
	}

	public boolean isVirtualizernull() {
		if (this.virtualizer==null) {
			return true;
		}
		return false;
	}

	/**
	 * Each effect is set to null after release so later calls skip it. If the equalizer release
	 * throws, the bass boost is not released and resourcesInitialized is not cleared.
	 */
	public void releaseAudioFXResources() {
		try {
			if (this.equalizer != null) {
				this.equalizer.release();
				this.equalizer = null;
			}
			if (this.bassBoost != null) {
				this.bassBoost.release();
				this.bassBoost = null;
			}

			this.resourcesInitialized = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void resetFlagForPreJelly() {
		try {
			// JELLY_BEAN_MR2 is API 18. Below it, support is assumed for all three effects, and
			// any failure later shows up as a null effect.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				this.bassBoostSupported = true;
				this.virtualizerSupported = true;
				this.presetReverbSupported = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The band index and the millibel level are passed through unchecked. The level should lie
	 * within the EqualizerBand min and max.
	 */
	public void setBandLevel(short band, short level) {
		if (this.equalizer != null) {
			this.equalizer.setBandLevel(band, level);
		}
	}

	/**
	 * The strength is cast to short. BassBoost expects a value from 0 to 1000.
	 */
	public void setBassBoostStrength(int strength) {
		if ((this.bassBoostSupported) && (this.bassBoost != null)) {
			this.bassBoost.setStrength((short) strength);
		}
	}

	/**
	 * Only the equalizer and the bass boost are switched; the virtualizer is left as it is.
	 */
	public void setEnableAllEffects(boolean enable) {
		enableEqualizer(enable);
		enableBassBoost(enable);
	}

	/**
	 * Flags are only ever set to true here and never cleared, so repeated calls can only add
	 * support.
	 */
	public void setFlagForAvailEffects() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				for (AudioEffect.Descriptor localDescriptor : AudioEffect
						.queryEffects()) {
					new StringBuilder("Effect is ")
							.append(localDescriptor.name)
							.append("  and type is ")
							.append(localDescriptor.type.toString());

					if (localDescriptor.type
							.equals(AudioEffect.EFFECT_TYPE_BASS_BOOST)) {
						this.bassBoostSupported = true;
					} else if (localDescriptor.type
							.equals(AudioEffect.EFFECT_TYPE_VIRTUALIZER)) {
						this.virtualizerSupported = true;
					} else if (localDescriptor.type
							.equals(AudioEffect.EFFECT_TYPE_PRESET_REVERB)) {
						presetReverbSupported = true;
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setIsResourcesInitialized(boolean initialized) {
		this.resourcesInitialized = initialized;
	}

	public void setVirtualizerStrength(int strength) {
		if ((this.virtualizerSupported) && (this.virtualizer != null)) {
			this.virtualizer.setStrength((short) strength);
		}
	}

	/**
	 * The preset index is cast to short and should be below the equalizer's number of presets.
	 */
	public void usePreset(int preset) {
		if (this.equalizer != null) {
			this.equalizer.usePreset((short) preset);
		}
	}
}
