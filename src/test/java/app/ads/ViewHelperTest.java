/*
 * Robolectric tests of the banner that AdActivity's adHelper attaches. With Play services reported
 * present, loadAds puts adView directly under the activity's content view. Once the "key_ip"
 * preference is true, a second identical loadAds call clears adView and leaves the content view
 * empty. Without that shadow, no banner is expected at all.
 */
package app.ads;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import obsarix.mp3player.mp3cutter.ringtonemaker.activity.AdActivity;

// A plain Application: these screens and views need nothing of MyApplication's start.
@RunWith(RobolectricTestRunner.class)
public class ViewHelperTest {

    /** Play services present, as on a phone that has them. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        /**
         * This replaces GoogleApiAvailability's check only for tests that list this shadow. The
         * instrumentedPackages entry in the Config is what lets Robolectric shadow a class outside
         * the Android framework.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
    public void premiumFlagRemovesTheBanner() {
        AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        activity.adHelper.loadAds(false, true, true);
        assertNotNull(activity.adHelper.adView);
        assertEquals(content, activity.adHelper.adView.getParent());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("key_ip", true).commit();
        // The arguments are the same as in the first call, so the preference is the only thing
        // that differs between the two loads.
        activity.adHelper.loadAds(false, true, true);
        assertNull(activity.adHelper.adView);
        // The content view itself must end up with no children, not just the field cleared, so the
        // old banner has to be detached from the view tree.
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void noBannerWithoutPlayServices() {
        AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
        activity.adHelper.loadAds(false, true, true);
        // This test installs no shadow, so Play services are not reported as available, and
        // loadAds must leave adView null.
        assertNull(activity.adHelper.adView);
    }
}
