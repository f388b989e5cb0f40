/*
 * Base activity that owns an ads ViewHelper and drives its banner and native ads through the
 * activity lifecycle. The helper is built in onCreate, the banner is paused in onPause and resumed
 * in onResume, and both ads are destroyed in onDestroy.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import app.ads.ViewHelper;

public class AdActivity extends AppCompatActivity{

	public ViewHelper adHelper;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		adHelper = new ViewHelper(this);
		
	}
	
 
  

    @Override
	public void onDestroy() {
		if(adHelper!=null){
            // Cleanup failures are printed and swallowed so that super.onDestroy still runs; the
            // helper's activity reference is cleared last.
            try {
                AdView adView = adHelper.adView;
                if (adView != null) {
                    adView.destroy();
                }
                UnifiedNativeAd nativeAd = adHelper.nativeAd;
                if (nativeAd != null) {
                    nativeAd.destroy();
                }
                if (adHelper.activity != null) {
                    adHelper.activity = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
        // Pauses before super.onPause, mirroring onResume, which resumes after super.onResume.
        if (adHelper != null) {
            AdView adView = adHelper.adView;
            if (adView != null) {
                adView.pause();
            }
        }
        super.onPause();
	}

    @Override
    public void onResume() {
        super.onResume();
        if (adHelper != null) {

            AdView adView = adHelper.adView;
            if (adView != null) {
                adView.resume();
            }
        }
    }





}
