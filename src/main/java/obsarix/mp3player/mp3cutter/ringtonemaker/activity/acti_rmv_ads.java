package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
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

import c.b.a.a.AcknowledgePurchaseParams;
import c.b.a.a.AcknowledgePurchaseResponseListener;
import c.b.a.a.BillingClient;
import c.b.a.a.BillingClientImpl;
import c.b.a.a.BillingClientStateListener;
import c.b.a.a.BillingFlowParams;
import c.b.a.a.BillingResult;
import c.b.a.a.Purchase;
import c.b.a.a.PurchasesUpdatedListener;
import c.b.a.a.SkuDetails;
import c.b.a.a.SkuDetailsParams;
import c.b.a.a.SkuDetailsResponseListener;
import c.b.a.a.c0;
import c.b.a.a.d0;
import c.b.a.a.n;
import c.b.a.a.t;
import c.b.a.a.u;
import c.b.a.a.x;
import c.b.a.a.y;

import com.google.android.gms.internal.play_billing.zza;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

import org.json.JSONObject;

public class acti_rmv_ads extends AppCompatActivity implements PurchasesUpdatedListener {
    public boolean isPremium = false;
    public SharedPreferences preferences;
    public BillingClient billingClient;
    public AppCompatButton removeAdsButton;

    public final void handlePurchase(Purchase purchase) {
        if (!purchase.c.optBoolean("acknowledged", true)) {
            JSONObject obj = purchase.c;
            String token = obj.optString("token", obj.optString("purchaseToken"));
            if (token == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            AcknowledgePurchaseParams acknowledgeParams = new AcknowledgePurchaseParams();
            acknowledgeParams.a = token;
            BillingClient client = this.billingClient;
            AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
            };
            BillingClientImpl clientImpl = (BillingClientImpl) client;
            // Acknowledges the purchase; the listener ignores the outcome
            if (!clientImpl.isReady()) {
                BillingResult result = u.l;
            } else if (TextUtils.isEmpty(acknowledgeParams.a)) {
                zza.b("BillingClient", "Please provide a valid purchase token.");
                BillingResult result = u.i;
            } else if (!clientImpl.l) {
                BillingResult result = u.b;
            } else if ((Future) clientImpl.g(new c0(clientImpl, acknowledgeParams, acknowledgeListener), 30000L, new d0(acknowledgeListener)) == null) {
                clientImpl.d();
            }
        }
    }

    public final void onAdsRemoved() {
        isPremium = true;
        preferences.edit().putBoolean("key_ip", isPremium).apply();
        boolean isRemoved = isPremium;
        Button button = removeAdsButton;
        if (button != null && isRemoved) {
            button.setOnClickListener(null);
            removeAdsButton.setVisibility(8);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.thank);
        builder.setNeutralButton(getString(17039370), null);
        builder.create().show();
    }

    public final void checkPurchases(List<Purchase> list, boolean acknowledge) {
        if (list != null) {
            try {
                list.size();
                for (Purchase purchase : list) {
                    purchase.a();
                    if (purchase.a().equals("premiumuser")) {
                        purchase.a();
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

    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        try {
            int responseCode = billingResult.a;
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

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.page_removeads);
        setTitle(getString(R.string.rmvad));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setElevation(0.0f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        System.out.println();
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        int connected = 0;
        if (Build.VERSION.SDK_INT >= 23) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                connected = 0;
            } else {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (networkCapabilities != null && (networkCapabilities.hasTransport(1) || networkCapabilities.hasTransport(0) || networkCapabilities.hasTransport(3))) {
                    connected = 1;
                }
            }
        } else {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && (activeNetworkInfo.getType() == 1 || activeNetworkInfo.getType() == 0 || activeNetworkInfo.getType() == 9)) {
                connected = 1;
            }
        }
        if (connected == 0) {
            Toast.makeText(this, getString(R.string.no_connetn), 1).show();
        }
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.removeAdsButton = (AppCompatButton) findViewById(R.id.btn_rmv_ad);
        this.isPremium = this.preferences.getBoolean("key_ip", false);
        if (this.isPremium) {
            this.removeAdsButton.setVisibility(8);
            finish();
            return;
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add("premiumuser");
        BillingClientImpl billingClientImpl = new BillingClientImpl(null, this, this);
        this.billingClient = billingClientImpl;
        BillingClientStateListener stateListener = new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.a == 0) {
                    BillingClientImpl client = (BillingClientImpl) acti_rmv_ads.this.billingClient;
                    Purchase.PurchasesResult purchasesResult;
                    if (!client.isReady()) {
                        purchasesResult = new Purchase.PurchasesResult(u.l, null);
                    } else if (TextUtils.isEmpty("inapp")) {
                        zza.b("BillingClient", "Please provide a valid SKU type.");
                        purchasesResult = new Purchase.PurchasesResult(u.f, null);
                    } else {
                        Future future = client.g(new n(client, "inapp"), 5000L, null);
                        try {
                            purchasesResult = (Purchase.PurchasesResult) future.get(5000L, TimeUnit.MILLISECONDS);
                        } catch (TimeoutException | CancellationException e) {
                            purchasesResult = new Purchase.PurchasesResult(u.m, null);
                        } catch (Exception e) {
                            purchasesResult = new Purchase.PurchasesResult(u.j, null);
                        }
                    }
                    List<Purchase> purchases = purchasesResult.a;
                    checkPurchases(purchases, false);
                }
            }
        };
        // Connects to the Play Store billing service
        if (billingClientImpl.isReady()) {
            zza.a("BillingClient", "Service connection is valid. No need to re-initialize.");
            stateListener.onBillingSetupFinished(u.k);
        } else {
            int clientState = billingClientImpl.a;
            if (clientState == 1) {
                zza.b("BillingClient", "Client is already in the process of connecting to billing service.");
                stateListener.onBillingSetupFinished(u.d);
            } else if (clientState == 3) {
                zza.b("BillingClient",
                        "Client was already closed and can't be reused. Please create another instance.");
                stateListener.onBillingSetupFinished(u.l);
            } else {
                billingClientImpl.a = 1;
                y broadcastManager = billingClientImpl.d;
                x purchasesReceiver = broadcastManager.b;
                Context context = broadcastManager.a;
                IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                if (!purchasesReceiver.b) {
                    context.registerReceiver(purchasesReceiver.c.b, filter);
                    purchasesReceiver.b = true;
                }
                zza.a("BillingClient", "Starting in-app billing setup.");
                billingClientImpl.g = new t(billingClientImpl, stateListener);
                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");
                List<ResolveInfo> services = billingClientImpl.e.getPackageManager().queryIntentServices(intent, 0);
                if (services != null && !services.isEmpty()) {
                    ServiceInfo serviceInfo = services.get(0).serviceInfo;
                    if (serviceInfo != null) {
                        String packageName = serviceInfo.packageName;
                        String name = serviceInfo.name;
                        if ("com.android.vending".equals(packageName) && name != null) {
                            ComponentName componentName = new ComponentName(packageName, name);
                            Intent serviceIntent = new Intent(intent);
                            serviceIntent.setComponent(componentName);
                            serviceIntent.putExtra("playBillingLibraryVersion", billingClientImpl.b);
                            if (billingClientImpl.e.bindService(serviceIntent, billingClientImpl.g, 1)) {
                                zza.a("BillingClient", "Service was bonded successfully.");
                            } else {
                                zza.b("BillingClient", "Connection to Billing service is blocked.");
                                billingClientImpl.a = 0;
                                zza.a("BillingClient", "Billing service unavailable on device.");
                                stateListener.onBillingSetupFinished(u.c);
                            }
                        } else {
                            zza.b("BillingClient", "The device doesn't have valid Play Store.");
                            billingClientImpl.a = 0;
                            zza.a("BillingClient", "Billing service unavailable on device.");
                            stateListener.onBillingSetupFinished(u.c);
                        }
                    } else {
                        billingClientImpl.a = 0;
                        zza.a("BillingClient", "Billing service unavailable on device.");
                        stateListener.onBillingSetupFinished(u.c);
                    }
                } else {
                    billingClientImpl.a = 0;
                    zza.a("BillingClient", "Billing service unavailable on device.");
                    stateListener.onBillingSetupFinished(u.c);
                }
            }
        }
        this.removeAdsButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                try {
                    ArrayList skuList = new ArrayList(arrayList);
                    BillingClient payObj = billingClient;
                    SkuDetailsParams paramObj = new SkuDetailsParams();
                    paramObj.a = "inapp";
                    paramObj.b = skuList;
                    payObj.querySkuDetailsAsync(paramObj, new SkuDetailsResponseListener() {


                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {

                            try {
                                SkuDetails ownedPurchase = null;
                                for (SkuDetails ownedPurchase2 : list) {
                                    ownedPurchase2.a();
                                    if (ownedPurchase2.a().equals("premiumuser")) {
                                        ownedPurchase = ownedPurchase2;
                                    }
                                }
                                if (ownedPurchase != null) {
                                    BillingFlowParams.Builder builder = new BillingFlowParams.Builder();
                                    ArrayList arrayList = new ArrayList();
                                    arrayList.add(ownedPurchase);
                                    builder.a = arrayList;
                                    BillingFlowParams paramObj = builder.build();
                                    BillingClient payObj = billingClient;
                                    acti_rmv_ads activ = acti_rmv_ads.this;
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
            int intValue = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.key_primarycolor), getResources().getColor(R.color.colortheme));
            ColorDrawable colorDrawable = new ColorDrawable(0);
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
            getSupportActionBar().setElevation(0.0f);
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BR_TL, new int[]{-16777216, intValue});
            findViewById(R.id.root_container).setBackground(gradientDrawable);
            MediaUtils.applyStatusBarColor(this, MediaUtils.darkenColor(intValue, 0.2d));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != 16908332) {
            return super.onOptionsItemSelected(menuItem);
        }
        Intent intent = new Intent();
        intent.putExtra("result", "hihi");
        setResult(-1, intent);
        finish();
        return true;
    }
}
