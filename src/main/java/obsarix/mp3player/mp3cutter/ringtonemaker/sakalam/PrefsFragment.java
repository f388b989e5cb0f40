/*
 * Builds the settings screen from the page_preference XML and attaches click handlers by key for
 * five preferences. The handlers open the tab order dialog, go to the ad removal screen (behind a
 * connectivity check when restoring purchases), open an external policy page, and show the bundled
 * license. Once the view exists it is given the window background and made clickable, so it fully
 * hides what is beneath it.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.sakalam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import app.ui.tabs.TabOrderDialog;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.acti_rmv_ads;

public class PrefsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.page_preference);
        // findPreference returns null for a key missing from the XML, so each of these chained
        // calls needs its key present in page_preference. Returning true marks the click as
        // handled.
        findPreference(getResources().getString(R.string.key_tab_order)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                new TabOrderDialog().show(PrefsFragment.this.getFragmentManager(), "");
                return true;
            }
        });
        findPreference(getResources().getString(R.string.key_restorepur)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                boolean isOnline;
                Context context = PrefsFragment.this.getActivity();
                System.out.println();
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // API 23 and up checks the capabilities of the active network. Older releases fall
                // back to the deprecated NetworkInfo type check below.
                if (Build.VERSION.SDK_INT >= 23) {
                    Network net = connectivityManager.getActiveNetwork();
                    if (net != null) {
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(net);
                        // Only the transport is checked, not actual internet reachability.
                        if (capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                            isOnline = true;
                        } else {
                            isOnline = false;
                        }
                    } else {
                        isOnline = false;
                    }
                } else {
                    // Wi-Fi, mobile or ethernet
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    // No active network, or any type other than these three (for example Bluetooth
                    // or VPN), counts as offline.
                    if (activeNetworkInfo == null || (activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI
                            && activeNetworkInfo.getType() != ConnectivityManager.TYPE_MOBILE
                            && activeNetworkInfo.getType() != ConnectivityManager.TYPE_ETHERNET)) {
                        isOnline = false;
                    } else {
                        isOnline = true;
                    }
                }
                if (isOnline) {
                    Context activity = PrefsFragment.this.getActivity();
                    try {
                        // Any failure to start the screen is swallowed, so the tap then does
                        // nothing visible.
                        activity.startActivity(new Intent(activity, acti_rmv_ads.class));
                    } catch (Exception ignored) {
                    }
                } else {
                    // The toast is the only feedback when the device is offline.
                    Toast.makeText(PrefsFragment.this.getActivity(), R.string.no_connetn, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        findPreference(getResources().getString(R.string.key_privacypolicy)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Context context = PrefsFragment.this.getActivity();
                try {
                    // An ACTION_VIEW intent lets the system pick a browser. If none can handle it,
                    // the exception is ignored.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/2020/07/terms-of-service-and-privacy-policy.html")));
                } catch (Exception ignored) {
                }
                return true;
            }
        });
        findPreference(getResources().getString(R.string.key_about)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Context context = PrefsFragment.this.getActivity();
                // A fresh WebView is created on every tap and shown as the dialog body, loading
                // license.html from the app's assets.
                WebView webView = new WebView(context);
                webView.loadUrl("file:///android_asset/license.html");
                new AlertDialog.Builder(context).setTitle(R.string.license).setView(webView).setPositiveButton(android.R.string.ok, null).create().show();
                return true;
            }
        });
        findPreference(getResources().getString(R.string.key_removead)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Unlike the restore entry, this path has no connectivity check and no try/catch
                // around startActivity.
                PrefsFragment.this.startActivity(new Intent(PrefsFragment.this.getActivity(), acti_rmv_ads.class));
                return true;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // MainActivity's container still holds the library's (support) fragment under this
        // framework one: the settings cover it.
        TypedValue background = new TypedValue();
        // With resolveRefs set to true, the theme attribute is resolved to a drawable resource id.
        getActivity().getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        view.setBackgroundResource(background.resourceId);
        // A clickable root view consumes touches, so taps on empty areas do not reach the view
        // underneath.
        view.setClickable(true);
    }
}
