/*
 * Handles the "never" button by permanently switching off the rate prompt.
 */
package app.rate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class NeverRateListener implements DialogInterface.OnClickListener{

	public final Context context;
	public final RateDialogCallback rateCallback;

	public NeverRateListener(Context context, RateDialogCallback callback) {
		this.context = context;
		this.rateCallback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// update shared preferences. If no thanks pressed, agree_show_dialog
		// will be flagged to false.
		SharedPreferences.Editor editor = context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
		// Once this is false, shouldShowRateDialog returns false on every later check. None of
		// these classes sets it back to true.
		editor.putBoolean("android_rate_is_agree_show_dialog", false);
		editor.apply();
	}
}
