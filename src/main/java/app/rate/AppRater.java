/*
 * Decides when to ask the user to rate the app and shows that dialog. onAppLaunched records the
 * first-launch time and a launch count in a private preferences file. shouldShowRateDialog
 * combines those values with the thresholds below and with the flags that the dialog's button
 * listeners write to the same file. showDialogIfMeetsConditions builds the dialog, attaches a
 * rating listener and three button listeners, and publishes its RatingBar through RatingBarHolder
 * so the rate-now listener can read it.
 */
package app.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

import java.util.Date;

public class AppRater {

	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	public static AppRater instance;

	public final Context context;
	public View ratingView;
	public RateDialogCallback rateListener;

	/**
	 * The thresholds are public, so callers can change them before shouldShowRateDialog runs.
	 * dialogShown lives only in memory and resets when the process restarts.
	 */
	public int launchThreshold = 10;
	public int daysThreshold = 10;
	public int remindIntervalDays = 1;
	public boolean showRateDialog = true;
	public boolean dialogShown = false;

	public AppRater(Context context) {
		// Keeping the application context means the singleton does not hold on to an activity.
		this.context = context.getApplicationContext();
	}


	/**
	 * The first caller's context is kept, and later calls ignore their argument.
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
		// For daysToElapse 10 the limit is 10 * 86,400,000 = 864,000,000 ms. A stored time of 0 is
		// measured from the epoch, so it always counts as elapsed.
		return new Date().getTime() - timeMillis >= (daysToElapse * 24 * 60 * 60 * 1000L);
	}

	/**
	 * Stores the install date on the first launch and counts the launches.
	 */
	public void onAppLaunched() {

		// A stored install date of 0 means no date has been recorded yet.
		boolean isFirstLaunch = context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).
				getLong("android_rate_install_date",  0) == 0;

		if (isFirstLaunch) {
			SharedPreferences.Editor editor = context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
			editor.putLong("android_rate_install_date", new Date().getTime());
			editor.apply();
		}

		// A missing count reads as 0, so the first launch stores 1.
		int launchCount = context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0) + 1;

		SharedPreferences.Editor editor = context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
		editor.putInt("android_rate_launch_times", launchCount);
		editor.apply();
	}

	/**
	 * Not declined or rated yet, launched launchThreshold times, daysThreshold days after the
	 * install, and remindIntervalDays days after "later" (none stored counts as long ago).
	 */
	public boolean shouldShowRateDialog() {
		SharedPreferences prefs = context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
		return showRateDialog && !dialogShown
				&& prefs.getBoolean("android_rate_is_agree_show_dialog", true)
				&& prefs.getInt("android_rate_launch_times", 0) >= launchThreshold
				&& hasElapsedDays(prefs.getLong("android_rate_install_date", 0), daysThreshold)
				&& hasElapsedDays(prefs.getLong("android_rate_remind_interval", 0), remindIntervalDays);
	}

	/** Shows the rate dialog once per process when the rules allow it. */
	public void showDialogIfMeetsConditions(Activity activity, RateDialogCallback callback) {
		if (!shouldShowRateDialog()) return;
		// This is set before the dialog is built, so later calls on this instance return early
		// even if the dialog is dismissed without pressing a button.
		dialogShown = true;
		View view = activity.getLayoutInflater().inflate(R.layout.dia_rate, null);
		RatingBar bar = view.findViewById(R.id.rate_bar);
		// The static holder lets RatePositiveListener read the chosen rating when its button is
		// pressed. It is replaced each time a dialog is shown.
		RatingBarHolder.ratingBar = bar;
		bar.setOnRatingBarChangeListener(new RatingChangeListener(activity, (TextView) view.findViewById(R.id.rate_label),
				(TextView) view.findViewById(R.id.rate_message), (ImageView) view.findViewById(R.id.rate_image)));
		new AlertDialog.Builder(activity).setTitle(R.string.rate_title).setView(view)
				.setPositiveButton(R.string.rate_now, new RatePositiveListener(activity, callback))
				.setNeutralButton(R.string.rate_later, new RemindLaterListener(activity, callback))
				.setNegativeButton(R.string.rate_never, new NeverRateListener(activity, callback))
				.show();
	}
}
