package obsarix.mp3player.mp3cutter.ringtonemaker;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import d.a.a.b_2;

import app.server.LocalFileServer;
import app.ads.AdsInitListener;
import app.music.mediastore.ActivityHelper;

import h.a.b.d_2;
import h.a.b.e_2;
import h.a.b.g_2;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.Executor;
import java.util.logging.Level;

public class MyApplication extends Application{
		
	public static MyApplication instance;
	  	  
	public static SharedPreferences prefs;	
	public long deadline = Long.MAX_VALUE;
	public boolean initialized = false;

	
	public static int colorPrimary = Color.parseColor("#c51162");
	public static int colorBlack = Color.parseColor("#000000");



	public LocalFileServer connections;
	/**
	 * Always returns nine values, falling back to the defaults before prefs is set or on any parse
	 * error.
	 */
	public static int[] getSavedIndices(){
	    if(prefs == null){
	        return new int[]{1,11,21,31,41,51,61,71,81};
        }
        try {
	        String dd = prefs.getString("key_dragordrnv2","1,11,21,31,41,51,61,71,81");
            StringTokenizer st=new StringTokenizer(dd,",");
            int[] dragOrder=new int[9];
            // Tokens past the ninth are ignored. With fewer than nine tokens, the remaining slots
            // stay 0, e.g. "5,6" gives {5,6,0,0,0,0,0,0,0}.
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
            e_2.b_2 config = new e_2.b_2(this);
            config.m = ActivityHelper.imageOptions;
            Executor executor = config.b;
            config.f = 10;
            e_2 runConfig = config.a();
            d_2 loader = d_2.f();
            // initialise the image loader only once
            synchronized (loader) {
                if (loader.b == null) {
                    loader.c = new g_2(runConfig);
                    loader.b = runConfig;
                }
            }

            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean isCheckServices;

            try {
                int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this,
                        GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
                // Only a SUCCESS result turns on ad initialisation. Any exception during the check
                // leaves it off.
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
		// Set after the try, so it is assigned even when setup throws.
		instance = this;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Only runs while a connection holder exists, and then acts on the static server.
		if (connections != null) {
            b_2 server = LocalFileServer.server;
            if (server != null) {
                // stop the server and close every open connection
                try {
                    b_2.f(server.j);
                    b_2.f_2 runner = (b_2.f_2) server.m_2;
                    // Loops over a copy, so the loop is not affected if the live collection
                    // changes while handlers close.
                    for (b_2.c_2 handler : new ArrayList<>(runner.b)) {
                        b_2.f(handler.a);
                        b_2.f(handler.b);
                    }
                    Thread thread = server.l;
                    if (thread != null) {
                        // Waits for that thread to end before the server reference is cleared.
                        thread.join();
                    }
                } catch (Exception e) {
                    b_2.f.log(Level.SEVERE, "Could not stop all connections", e);
                }
                // Cleared even when stopping failed, so the same server is never stopped twice.
                LocalFileServer.server = null;
            }
		}
	}
}
