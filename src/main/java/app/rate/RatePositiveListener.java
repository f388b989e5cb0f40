/*
 * Handles the "rate now" button. If the rating from RatingBarHolder is below the "min_rate"
 * preference, it opens a mail intent carrying device and app details. Otherwise it opens the app's
 * store page. In both cases it then turns the prompt off.
 */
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
			// This preference comes from the default preferences, not the rate file, and falls
			// back to 1 when it is missing.
			long minRate = sharedPreferences.getLong("min_rate", 1);

			RatingBar ratingBar = RatingBarHolder.ratingBar;

			// The float rating is compared with the long threshold. For example, with min_rate 3 a
			// rating of 2.5 opens the feedback mail, while 3.0 opens the store. With no rating
			// bar, the store is always chosen.
			if (ratingBar != null && ratingBar.getRating()  < minRate) {



				try {
					String newline = System.getProperty("line.separator");
					String deviceName = "Device : " + Build.MODEL;
					String apiLevel = "API Level : " + Build.VERSION.SDK_INT;
					// getPackageInfo can throw, and the inner catch stops that from skipping the
					// flag update at the end.
					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					String version = packageInfo.versionName;
					int versionCode = packageInfo.versionCode;
					String appVersion = "App Version  : " + version;
					String appVersionCode = "App Version code  : " + versionCode;
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The body starts with blank lines for the user's text, followed by the device
					// model, API level, version name and version code.
					intent.setData(Uri.parse("mailto:feedback@support.example?subject=" + "Music Player feedback" + "&body=" + newline + newline + newline + newline + "------------------------------------------" + newline + "Do not remove below details , we are using it for debug purpose" + newline + newline + deviceName + newline + apiLevel + newline + appVersion + newline + appVersionCode));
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
				// The installed apps are scanned for the store app's package name.
				for (ApplicationInfo applicationInfo : context.getPackageManager().getInstalledApplications(0)) {
					if (applicationInfo.packageName.equals("com.android.vending")) {
						hasPlayStore = true;
						break;
					}
				}
				if (hasPlayStore) {
					// Pinning the intent to the store app makes it open there. Without the store
					// app, any handler of the https link, such as a browser, can take it.
					intent.setPackage("com.android.vending");
				}
				context.startActivity(intent);
			}

		} catch (Exception e) {
			// If startActivity fails, for example because no activity handles the intent, the
			// failure is only logged and the preference update still runs.
			e.printStackTrace();
		}



		// update shared preferences: rate button clicked, the dialog is no longer agreed to be shown
		SharedPreferences.Editor editor = context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
		// This runs whichever branch was taken, so the dialog is not offered again.
		editor.putBoolean("android_rate_is_agree_show_dialog", false);
		editor.apply();
	}
}
