package app.rate;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Date;

public class AppRater {

	public static AppRater instance;

	public final Context context;
	public View ratingView;
	public RateDialogCallback rateListener;

	public int launchThreshold = 10;
	public int daysThreshold = 10;
	public int promptCount = 1;
	public boolean showRateDialog = true;
	public boolean dialogShown = false;

	public AppRater(Context context) {
		this.context = context.getApplicationContext();
	}


	/**
	 * Created once with the first caller's context; later contexts are ignored.
	 */
	public static AppRater getInstance(Context context) {
		if (instance == null) {
			synchronized (AppRater.class) {
				if (instance == null) {
					instance = new AppRater(context);
				}
			}
		}
		return instance;
	}

	public final boolean hasElapsedDays(long timeMillis, int daysToElapse) {
		// The L makes the final product long: 30 days is 2,592,000,000 ms, which is above the int
		// maximum.
		return new Date().getTime() - timeMillis >= (daysToElapse * 24 * 60 * 60 * 1000L);
	}

	/**
	 * Stores the install date on the first launch and counts the launches.
	 */
	public void onAppLaunched() {

		// An install date of 0 means none stored yet, so this launch stores the current time.
		boolean isFirstLaunch = context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).
				getLong("android_rate_install_date",  0) == 0;

		if (isFirstLaunch) {
			SharedPreferences.Editor editor = context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
			editor.putLong("android_rate_install_date", new Date().getTime());
			editor.apply();
		}

		// Counted on every call including the first, so the first launch stores 1.
		int launchCount = context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0) + 1;

		SharedPreferences.Editor editor = context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
		editor.putInt("android_rate_launch_times", launchCount);
		editor.apply();
	}
}
