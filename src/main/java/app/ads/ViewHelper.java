/*
 * Builds the bottom banner of one activity. loadAds first drops any banner it made before, then
 * checks the premium flag and Play services, and only then adds a smart banner over the content
 * frame and requests an ad. The lifecycle calls go straight to the public adView field, which is
 * null whenever no banner is shown.
 */
package app.ads;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

/**
 * The banner of one screen. AdActivity creates it and pauses, resumes and destroys adView.
 */
public class ViewHelper {

    public Activity activity;
    /**
     * Null until loadAds adds a banner, and null again after a reload drops it or loadAds returns
     * early, so every user must check for null.
     */
    public AdView adView;
    // Destroyed by AdActivity; no screen asks for a native ad, so none is loaded.
    public UnifiedNativeAd nativeAd;

    public ViewHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Every caller passes (false, true, true): no native ad, a banner (the third flag changes
     * nothing the callers show). Called again after a
     * configuration change, so the old banner is dropped first. Nothing shows once the premium
     * flag key_ip is set (acti_rmv_ads writes it) or when Play services are missing.
     */
    public void loadAds(boolean nativeAds, boolean banner, boolean third) {
        if (activity == null) return;
        // Taken out of its parent before it is destroyed, so a reload leaves exactly one banner in
        // the content frame, not the old one under the new one.
        if (adView != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
            adView.destroy();
            adView = null;
        }
        // The flag is read on every call, so a purchase takes effect the next time the screen
        // loads its ads.
        if (!banner || PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("key_ip", false)) {
            return;
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
            return;
        }
        // Laid over the bottom of the content, whatever layout the screen has.
        ViewGroup content = activity.findViewById(android.R.id.content);
        adView = new AdView(activity);
        // SMART_BANNER takes the screen's width and picks its height from the device.
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(activity.getString(R.string.ad_unit_banner));
        // FrameLayout params because the activity's content view is a FrameLayout; Gravity.BOTTOM
        // pins the banner there whatever the screen's own layout is.
        content.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        adView.loadAd(new AdRequest.Builder().build());
    }

    /** Keeps the banner from covering a dialog's screen (the cutter's save dialog). */
    public void hide() {
        // Without a banner this does nothing. A hidden banner stays gone until the next loadAds
        // replaces it with a visible one.
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }
}
