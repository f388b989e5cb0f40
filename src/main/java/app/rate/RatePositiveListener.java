package app.rate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RatingBar;

import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Activity_Playback;

public class RatePositiveListener implements DialogInterface.OnClickListener{

	public final Context context;
	public final RateDialogCallback rateCallback;

	public RatePositiveListener(Context context, RateDialogCallback callback) {
		this.context = context;
		this.rateCallback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {


		try {

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			long minRate = sharedPreferences.getLong("min_rate", 1);

			// Set by the dialog; when it is null the store branch runs.
			RatingBar ratingBar = RatingBarHolder.ratingBar;

			// Ratings under the minimum, default 1, send feedback by email; all others open the
			// store page.
			if (ratingBar != null && ratingBar.getRating()  < minRate) {



				try {
					// The separators leave blank lines at the top of the body for the user's own
					// text.
					String tag1 = System.getProperty("line.separator");
					String tag2 = System.getProperty("line.separator");
					String tag3 = System.getProperty("line.separator");
					String tag4 = System.getProperty("line.separator");
					final String NEWLINE_WRAPUP = System.getProperty("line.separator");
					final String NEWLINE_WRAPUP2 = System.getProperty("line.separator");
					final String NEWLINE_WRAPUP3 = System.getProperty("line.separator");
					String devicename = "Device : " + Build.MODEL;
					String tag5 = System.getProperty("line.separator");
					String devicebrand = "API Level : " + Build.VERSION.SDK_INT;
					String deviceos = System.getProperty("line.separator");
					// A missing package throws here; it is caught below and no email opens.
					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					String version = packageInfo.versionName;
					int versioncode = packageInfo.versionCode;
					String Appversion = "App Version  : " + version;
					String appversioncode = System.getProperty("line.separator");
					String App_versioncode = "App Version code  : " + versioncode;
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("mailto:feedback@support.example?subject=" + "Music Player feedback" + "&body=" + tag1 + tag2 + tag3 + tag4 + "------------------------------------------" + NEWLINE_WRAPUP + "Do not remove below details , we are using it for debug purpose" + NEWLINE_WRAPUP2 + NEWLINE_WRAPUP3 + devicename +tag5+ devicebrand+deviceos+ Appversion+appversioncode+ App_versioncode));
					// Throws when no app handles mailto; caught and printed.
					context.startActivity(intent);

				} catch (Exception e) {

					e.printStackTrace();
				}

			} else {

				// open the store page, in the Play Store app when it is installed
				String packageName = context.getPackageName();
				Intent intent = new Intent(Intent.ACTION_VIEW,
						packageName == null ? null
						: Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
				boolean hasPlayStore = false;
				// When the Play Store app is installed the intent is pinned to it, otherwise any
				// app that opens https links takes it.
				for (ApplicationInfo applicationInfo : context.getPackageManager().getInstalledApplications(0)) {
					if (applicationInfo.packageName.equals("com.android.vending")) {
						hasPlayStore = true;
						break;
					}
				}
				if (hasPlayStore) {
					intent.setPackage("com.android.vending");
				}
				context.startActivity(intent);
			}

		} catch (Exception e) {
			// Failures are only printed, and the code below still runs.
			e.printStackTrace();
		}



		// update shared preferences: rate button clicked, the dialog is no longer agreed to be shown
		SharedPreferences.Editor editor = context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
		// Runs even when opening email or the store failed, so the dialog stays switched off.
		editor.putBoolean("android_rate_is_agree_show_dialog", false);
		editor.apply();

		if (rateCallback != null) {
			// the playback screen's callback does nothing with the click
			Activity_Playback.RateCallback callback = (Activity_Playback.RateCallback) rateCallback;
			Integer.toString(which);
		}
	}
}
