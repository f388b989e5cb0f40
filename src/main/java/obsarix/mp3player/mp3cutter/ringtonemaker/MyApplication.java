/*
 * Sets up process-wide services when the app starts and exposes them through static fields.
 * onCreate configures the image loader once, stores the default SharedPreferences in prefs, and
 * starts the mobile ads library only when Google Play services report success; getSavedIndices
 * later reads a nine-value order list from those prefs. instance is assigned at the very end of
 * onCreate, even after a caught failure, so it is null until startup finishes. onTerminate stops
 * the shared file server, but only when fileServer is set.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import app.server.LocalFileServer;
import app.ads.AdsInitListener;
import app.music.mediastore.ActivityHelper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.StringTokenizer;

public class MyApplication extends Application{
		
	public static MyApplication instance;
	  	  
	public static SharedPreferences prefs;	
	public long deadline = Long.MAX_VALUE;
	public boolean initialized = false;

	
	public static int colorPrimary = Color.parseColor("#c51162");
	public static int colorBlack = Color.parseColor("#000000");



	public LocalFileServer fileServer;
	/**
	 * Returns nine ints parsed from a comma-separated preference, and falls back to the default
	 * list when prefs is not set yet or parsing throws. Missing tokens leave zeros and extra
	 * tokens are ignored, so "5,3" yields {5,3,0,0,0,0,0,0,0}.
	 */
	public static int[] getSavedIndices(){
	    if(prefs == null){
	        return new int[]{1,11,21,31,41,51,61,71,81};
        }
        try {
	        String order = prefs.getString("key_dragordrnv2","1,11,21,31,41,51,61,71,81");
            StringTokenizer st=new StringTokenizer(order,",");
            int[] dragOrder=new int[9];
            for (int i = 0; i < 9; i++) {
                if(st.hasMoreTokens())
                    dragOrder[i]=Integer.parseInt(st.nextToken());
            }
            return dragOrder;
        }catch (Exception e){
	        return new int[]{1,11,21,31,41,51,61,71,81};
        }

    }


	public void onCreate()	{
		super.onCreate();

        try {
            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
            config.defaultDisplayImageOptions(ActivityHelper.imageOptions);
            // Lets up to ten worker threads load images in parallel.
            config.threadPoolSize(10);
            ImageLoaderConfiguration runConfig = config.build();
            // initialise the image loader only once
            ImageLoader loader = ImageLoader.getInstance();
            if (!loader.isInited()) {
                loader.init(runConfig);
            }

            // Assigned after the image loader setup, so an exception there leaves prefs null and
            // getSavedIndices keeps returning its defaults.
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean isCheckServices;

            // A failing availability check counts as unavailable, so ads are skipped instead of
            // aborting startup.
            try {
                int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this,
                        GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
                isCheckServices = (resultCode == ConnectionResult.SUCCESS);
            } catch (Exception e) {
                e.printStackTrace();
                isCheckServices = false;
            }
            if(isCheckServices)
            MobileAds.initialize(this, new AdsInitListener());

        }catch (Exception e){
            e.printStackTrace();
		}
		instance = this;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Only runs while a file server was handed out, and then acts on the static server.
		if (fileServer != null) {
            if (LocalFileServer.server != null) {
                // stop the server and close every open connection
                LocalFileServer.server.stop();
                // Cleared after stopping, so the same server is never stopped twice.
                LocalFileServer.server = null;
            }
		}
	}
}
