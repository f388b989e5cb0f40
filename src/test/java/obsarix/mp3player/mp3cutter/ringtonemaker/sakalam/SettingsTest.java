/*
 * Drives the settings screen that MainActivity's menu opens, through the activity and idle() that
 * LibraryScreen provides. It also checks what each setting changes elsewhere: the saved tab order
 * and the live library tabs, the short-song filter, the visualizer checkbox, the remove-ads
 * billing screen, and the licence and about pages. openSettings commits the settings fragment and
 * returns it. click() finds a preference row by key and taps it as the list would, then idles so
 * that dialogs and started activities appear before the assertions.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.sakalam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.io.InputStream;
import java.util.Collections;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import app.music.mediastore.MusicUtils;
import app.ui.tabs.LibraryTabsFragment;
import app.ui.tabs.TabOrderDialog;
import host.LibraryScreen;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.AboutActivity;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.acti_rmv_ads;

/** The settings as MainActivity's menu opens them, and the screens they lead to. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends LibraryScreen {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private PrefsFragment openSettings() {
        // The settings are a platform fragment, so they live in getFragmentManager(), not the
        // support manager. executePendingTransactions commits the menu's transaction
        // synchronously, so findFragmentById can see it at once.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        activity.getFragmentManager().executePendingTransactions();
        return (PrefsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Clicks the settings row of a key as a tap on the list does. */
    private void click(PrefsFragment settings, int key) {
        // The tap uses a null view with the row's adapter id. A key with no row fails with an
        // AssertionError that names the key's string.
        ListView list = settings.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && activity.getString(key).equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + activity.getString(key));
    }

    @Test
    public void settingsOpenFromTheMenuWithEveryEntry() {
        PrefsFragment settings = openSettings();
        assertNotNull(settings);
        // Each key must exist as a preference, whether or not its row is currently laid out.
        for (int key : new int[]{R.string.key_tab_order, R.string.key_excld_sec, R.string.key_enable_vis,
                R.string.key_removead, R.string.key_restorepur, R.string.key_privacypolicy, R.string.key_about}) {
            assertNotNull(settings.findPreference(activity.getString(key)));
        }
        assertTrue(settings.getView().isShown());
    }

    @Test
    public void tabOrderIsSavedAndTheOpenLibraryFollowsIt() {
        PrefsFragment settings = openSettings();
        click(settings, R.string.key_tab_order);
        // The tab-order dialog is found under an empty tag in the platform fragment manager.
        TabOrderDialog dialog = (TabOrderDialog) activity.getFragmentManager().findFragmentByTag("");
        RecyclerView rows = dialog.getDialog().findViewById(R.id.recycler_view_ordr);
        // songs dragged above albums (what ItemMoveCallback reports), then artists unticked
        dialog.adapter.onItemMove(0, 1);
        // Idling lets the RecyclerView rebind after the move, so position 2 holds the row that now
        // sits there.
        idle();
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ordr_check).performClick();
        dialog.getDialog().findViewById(R.id.ok_button).performClick();
        // Nine rows are saved. The library below shows 8 pages, one fewer for the unticked row.
        assertEquals("11,1,20,31,41,51,61,71,81", prefs.getString("key_dragordrnv2", null));

        // the open library, without a restart; the settings screen stays over it
        LibraryTabsFragment library = (LibraryTabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        PagerAdapter tabs = library.viewPager.getAdapter();
        assertEquals(8, tabs.getCount());
        assertEquals(activity.getString(R.string.songs), tabs.getPageTitle(0));
        assertEquals(activity.getString(R.string.album), tabs.getPageTitle(1));
        assertEquals(activity.getString(R.string.directory), tabs.getPageTitle(2));
        ViewGroup container = activity.findViewById(R.id.container);
        // The settings view is the container's last child, so it is drawn over the library.
        assertEquals(settings.getView(), container.getChildAt(container.getChildCount() - 1));
    }

    @Test
    public void shortSongSettingFiltersTheSongs() {
        PrefsFragment settings = openSettings();
        // Six songs before the filter. A threshold of 10 s leaves only the 62 s sample.
        assertEquals(6, MusicUtils.getAllSongIds(activity, false).length);
        click(settings, R.string.key_excld_sec);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(R.id.pref_seek);
        // a drag to 10 s: only the 62 s sample is longer
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 10, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The threshold is stored in seconds under the same key as the row.
        assertEquals(10, prefs.getInt(activity.getString(R.string.key_excld_sec), -1));
        assertEquals(1, MusicUtils.getAllSongIds(activity, false).length);
    }

    @Test
    public void theVisualizerTurnedOnStaysOnWhenItsRowIsBoundAgain() {
        PrefsFragment settings = openSettings();
        ListView list = settings.getView().findViewById(android.R.id.list);
        // A 5000-pixel height lays out every row as a child of the list. The loop keeps the last
        // row that has a checkbox. If none has one, row stays null and the test fails with a
        // NullPointerException.
        list.layout(0, 0, 1080, 5000);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(android.R.id.checkbox) != null) row = list.getChildAt(i);
        }
        // RECORD_AUDIO is not granted: the box is turned on, then the changed row is bound again
        CheckBox box = row.findViewById(android.R.id.checkbox);
        box.performClick();
        idle();
        // Laying the list out again rebinds the changed row. The pref must still be true
        // afterwards.
        list.layout(0, 0, 1080, 5000);
        assertTrue(prefs.getBoolean(activity.getString(R.string.key_enable_vis), false));
    }

    @Test
    public void removeAdsFindsNoStoreAndKeepsTheAds() {
        click(openSettings(), R.string.key_removead);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(acti_rmv_ads.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the started intent, as the menu tap would open it.
        acti_rmv_ads screen = Robolectric.buildActivity(acti_rmv_ads.class, intent).setup().get();
        // no Play Store: the connection ends unavailable
        assertFalse(screen.billingClient.isReady());
        Button buy = screen.findViewById(R.id.btn_rmv_ad);
        buy.performClick();
        idle();
        // With the client not ready, tapping buy starts nothing, keeps the button shown and leaves
        // key_ip false.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertFalse(prefs.getBoolean("key_ip", false));
    }

    @Test
    public void aPremiumPurchaseRemovesTheAdsAndAnotherProductDoesNot() throws Exception {
        // Purchases are fed straight to onPurchasesUpdated with an OK result. Each Purchase is
        // built from its JSON and an empty signature.
        acti_rmv_ads screen = Robolectric.buildActivity(acti_rmv_ads.class).setup().get();
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        screen.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(
                "{\"productId\":\"otherproduct\",\"purchaseToken\":\"t\",\"purchaseState\":1,\"acknowledged\":false}", "")));
        idle();
        assertFalse(prefs.getBoolean("key_ip", false));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_rmv_ad).getVisibility());

        // as the store hands it over; its acknowledgement finds no store
        screen.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(
                "{\"productId\":\"premiumuser\",\"purchaseToken\":\"t\",\"purchaseState\":1,\"acknowledged\":false}", "")));
        idle();
        assertTrue(prefs.getBoolean("key_ip", false));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_rmv_ad).getVisibility());
    }

    @Test
    public void licenceDialogShowsTheAsset() throws Exception {
        click(openSettings(), R.string.key_about);
        // The licence dialog's content view is the WebView itself.
        WebView page = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("file:///android_asset/license.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open("license.html")) {
            // The \A delimiter makes the scanner return the whole asset as a single token.
            assertTrue(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next().contains("Apache License 2.0"));
        }
    }

    @Test
    public void aboutShowsItsTwoPages() {
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The about screen is built from the intent the menu item started.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        PagerAdapter pages = about.<androidx.viewpager.widget.ViewPager>findViewById(R.id.pager).getAdapter();
        assertEquals(about.getString(R.string.license), pages.getPageTitle(1));
        WebView licence = about.findViewById(R.id.webview);
        // This page receives the licence through loadData, not a URL, unlike the settings dialog.
        assertTrue(shadowOf(licence).getLastLoadData().data.contains("Apache License 2.0"));
    }
}
