/*
 * Handles the "later" button by restarting the reminder delay from the current time.
 */
package app.rate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Date;

public class RemindLaterListener implements DialogInterface.OnClickListener{

	public final Context context;
	public final RateDialogCallback rateCallback;

	public RemindLaterListener(Context context, RateDialogCallback callback) {
		this.context = context;
		this.rateCallback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// update shared preferences. If rate later pressed, the remind
		// interval restarts from now.

		SharedPreferences.Editor editor = context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
		editor.remove("android_rate_remind_interval");
		// With remindIntervalDays 1, hasElapsedDays on this stored time stays false for 86,400,000
		// ms. Because dialogShown stays true, the dialog can only come back in a later process.
		editor.putLong("android_rate_remind_interval", new Date().getTime());
		editor.apply();
	}
}
