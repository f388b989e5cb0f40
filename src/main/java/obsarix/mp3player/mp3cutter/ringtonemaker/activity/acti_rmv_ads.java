/*
 * Runs a screen that sells one in-app product, "premiumuser", through the Play Billing client.
 * When the product is owned, it stores true under "key_ip" in the default shared preferences and
 * hides the purchase button. onCreate warns when no network is found and finishes at once if the
 * flag is already stored. Otherwise it connects the billing client and, once setup succeeds,
 * queries owned purchases to restore the flag. A click looks up the product details and launches
 * the purchase flow; results come back through onPurchasesUpdated into checkPurchases, which calls
 * onAdsRemoved and, for new purchases, handlePurchase. The screen is also tinted from a stored
 * primary color.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import app.util.MediaUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

/**
 * Registered as the billing client's purchase listener in onCreate, so every purchase-flow result
 * arrives in onPurchasesUpdated.
 */
public class acti_rmv_ads extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Mirrors the "key_ip" preference; the code here only ever sets it to true.
     */
    public boolean isPremium = false;
    public SharedPreferences preferences;
    /**
     * Stays null when onCreate finishes early for a premium user, because the client is built only
     * after that check.
     */
    public BillingClient billingClient;
    public AppCompatButton removeAdsButton;

    /**
     * Acknowledges only purchases not yet acknowledged, so a restored, already acknowledged
     * purchase causes no call. The result is not checked, so a failed acknowledgement is not
     * retried here.
     */
    public final void handlePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            String token = purchase.getPurchaseToken();
            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
            BillingClient client = this.billingClient;
            AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                }
            };
            // Acknowledges the purchase; the listener ignores the outcome
            client.acknowledgePurchase(acknowledgeParams, acknowledgeListener);
        }
    }

    /**
     * Persists the flag with apply, which writes in the background. It then detaches and hides the
     * button so a second purchase flow cannot start. The thank-you dialog shows on every call,
     * including the restore path from onCreate.
     */
    public final void onAdsRemoved() {
        isPremium = true;
        preferences.edit().putBoolean("key_ip", isPremium).apply();
        boolean isRemoved = isPremium;
        Button button = removeAdsButton;
        // The button is null only if this runs before onCreate has looked it up.
        if (button != null && isRemoved) {
            button.setOnClickListener(null);
            removeAdsButton.setVisibility(8);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.thank);
        builder.setNeutralButton(getString(17039370), null);
        builder.create().show();
    }

    /**
     * Handles only the first purchase whose product list contains "premiumuser". For example, with
     * [A(products ["x"]), B(["premiumuser"])], onAdsRemoved runs once for B, and B is acknowledged
     * only when acknowledge is true. A null list does nothing, and exceptions are logged and
     * swallowed.
     */
    public final void checkPurchases(List<Purchase> list, boolean acknowledge) {
        if (list != null) {
            try {
                list.size();
                for (Purchase purchase : list) {
                    if (purchase.getProducts().contains("premiumuser")) {
                        onAdsRemoved();
                        if (acknowledge) {
                            handlePurchase(purchase);
                            return;
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Code 0 with a list goes to checkPurchases with acknowledgement on. Code 1 is ignored, and -1
     * shows a retry toast. Any other code, or code 0 with a null list, is dropped without a
     * message.
     */
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        try {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == 0 && list != null) {
                checkPurchases(list, true);
            } else if (responseCode != 1) {
                if (responseCode == -1) {
                    Toast.makeText(this, "Please Try again, service disconnceted", 1).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A user already marked premium never gets a billing client or click listener, because the
     * method finishes and returns before building them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_removeads);
        setTitle(getString(R.string.rmvad));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setElevation(0.0f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        System.out.println();
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        int connected = 0;
        // On API 23 and later the active network's capabilities must include Wi-Fi, cellular or
        // Ethernet transport. Older versions test the legacy NetworkInfo type instead.
        if (Build.VERSION.SDK_INT >= 23) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                connected = 0;
            } else {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                    connected = 1;
                }
            }
        } else {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    || activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                    || activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                connected = 1;
            }
        }
        // Only a warning: setup and billing go on even with no connection.
        if (connected == 0) {
            Toast.makeText(this, getString(R.string.no_connetn), Toast.LENGTH_LONG).show();
        }
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.removeAdsButton = (AppCompatButton) findViewById(R.id.btn_rmv_ad);
        this.isPremium = this.preferences.getBoolean("key_ip", false);
        if (this.isPremium) {
            this.removeAdsButton.setVisibility(8);
            finish();
            return;
        }
        // The single product id, copied into a fresh list on every click.
        ArrayList arrayList = new ArrayList();
        arrayList.add("premiumuser");
        // Sets this activity as the listener, which routes launchBillingFlow results to
        // onPurchasesUpdated.
        BillingClient billingClientImpl = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        this.billingClient = billingClientImpl;
        BillingClientStateListener stateListener = new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Only a successful setup runs the restore query. A failed setup restores nothing
                // and shows no message.
                if (billingResult.getResponseCode() == 0) {
                    BillingClient client = acti_rmv_ads.this.billingClient;
                    // Restore: the purchases the store says this account owns.
                    client.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> purchases) {
                            // Passes false, so restored purchases set the flag but are not
                            // acknowledged again from here.
                            checkPurchases(purchases, false);
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        };
        // Connects to the Play Store billing service; without one the listener gets BILLING_UNAVAILABLE.
        billingClientImpl.startConnection(stateListener);
        this.removeAdsButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                try {
                    // Copied so the params builder does not keep the list captured from onCreate.
                    ArrayList skuList = new ArrayList(arrayList);
                    BillingClient payObj = billingClient;
                    SkuDetailsParams paramObj = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(skuList).build();
                    payObj.querySkuDetailsAsync(paramObj, new SkuDetailsResponseListener() {


                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {

                            try {
                                // Keeps the last entry whose id is "premiumuser". A null list
                                // throws inside the loop and is only logged, and no match means
                                // the click silently does nothing.
                                SkuDetails ownedPurchase = null;
                                for (SkuDetails ownedPurchase2 : list) {
                                    if (ownedPurchase2.getSku().equals("premiumuser")) {
                                        ownedPurchase = ownedPurchase2;
                                    }
                                }
                                if (ownedPurchase != null) {
                                    BillingFlowParams paramObj = BillingFlowParams.newBuilder().setSkuDetails(ownedPurchase).build();
                                    BillingClient payObj = billingClient;
                                    acti_rmv_ads activ = acti_rmv_ads.this;
                                    // The outcome of the flow arrives later in onPurchasesUpdated,
                                    // not here.
                                    payObj.launchBillingFlow(activ, paramObj);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        try {
            // Uses the stored primary color, falling back to the colortheme resource when the
            // preference is absent.
            int color = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.key_primarycolor), getResources().getColor(R.color.colortheme));
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
            getSupportActionBar().setElevation(0.0f);
            // The gradient starts black at the bottom-right corner and reaches the theme color at
            // the top-left.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BR_TL, new int[]{Color.BLACK, color});
            findViewById(R.id.root_container).setBackground(gradientDrawable);
            // The status bar gets the theme color passed through MediaUtils.darkenColor with
            // factor 0.2.
            MediaUtils.applyStatusBarColor(this, MediaUtils.darkenColor(color, 0.2d));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Home/up returns RESULT_OK with a "result" extra and closes the screen. Every other menu item
     * goes to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        Intent intent = new Intent();
        intent.putExtra("result", "hihi");
        setResult(RESULT_OK, intent);
        finish();
        return true;
    }
}
