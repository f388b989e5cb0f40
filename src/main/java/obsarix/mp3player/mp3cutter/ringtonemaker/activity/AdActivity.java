package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.nativead.NativeAd;

import app.ads.ViewHelper;

public class AdActivity extends AppCompatActivity{

	public ViewHelper helper;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		helper = new ViewHelper(this);
		
	}
	
 
  

    @Override
	public void onDestroy() {
		// Ads are destroyed and the activity reference dropped before super. Errors are logged, so
		// super.onDestroy always runs.
		if(helper!=null){
            try {
                BaseAdView adView = helper.adView;
                if (adView != null) {
                    adView.destroy();
                }
                NativeAd nativeAd = helper.nativeAd;
                if (nativeAd != null) {
                    nativeAd.destroy();
                }
                if (helper.activity != null) {
                    helper.activity = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
        // Pauses the ad before super.onPause, mirroring onResume, which resumes only after
        // super.onResume.
        if (helper != null) {
            BaseAdView adView = helper.adView;
            if (adView != null) {
                adView.pause();
            }
        }
        super.onPause();
	}

    @Override
    public void onResume() {
        super.onResume();
        if (helper != null) {

            BaseAdView adView = helper.adView;
            if (adView != null) {
                adView.resume();
            }
        }
    }





}
