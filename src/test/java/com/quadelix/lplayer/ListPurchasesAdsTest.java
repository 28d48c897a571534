/*
 * Robolectric tests that drive the list screen through store purchases, the donate dialog, banner
 * and interstitial ads, ad start-up and the rate, share and privacy links. The helpers fake the
 * store by reflection: they put an SkuItem into the BillingManager's skuMap, dispatch its update
 * and then idle the main looper so the screen has redrawn before any assertion. Some tests change
 * static state in AdManager and AppUtils. Each one resets that state first or restores it in a
 * finally block, so it does not leak into other tests.
 */
package com.quadelix.lplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdManager;
import app.files2.AppUtils;
import app.files2.BillingManager;
import app.files2.SkuItem;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdView;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;

/** Purchases, the donate dialog, ads and consent as the list screen reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ListPurchasesAdsTest {
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.quadelix.lplayer";

    /**
     * Reads a declared field, private or not, from the given class rather than from owner's class.
     * This lets owner be null for a static field, as with AdManager's initLock.
     */
    private static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * What the store would report: items in a screen's BillingManager, then its update to the
     * screen. Billing is unavailable here, so only a test puts items there.
     */
    @SuppressWarnings("unchecked")
    static void storeReports(BillingManager manager, String sku, String price, boolean purchased) throws JSONException {
        // Builds the store's JSON by hand. The micros come from dropping the first character and
        // the dot and then appending four zeros: "$2.99" becomes "299" and then 2990000. The price
        // must therefore have a one-character symbol and exactly two decimals.
        SkuDetails details = new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\""
                + price + "\",\"price_amount_micros\":" + price.substring(1).replace(".", "") + "0000}");
        ((Map<String, SkuItem>) ReflectionHelpers.getField(manager, "skuMap")).put(sku, new SkuItem(sku, details, purchased));
        // Without this dispatch the screen never hears of the changed map. The idle call then runs
        // whatever the update posted to the main thread.
        ReflectionHelpers.callInstanceMethod(manager, "dispatchPurchasesUpdated");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Overload that finds the BillingManager held in the screen activity's billingManager field.
     */
    private static void storeReports(ListScreen screen, String sku, String price, boolean purchased) throws JSONException {
        storeReports((BillingManager) ReflectionHelpers.getField(screen.activity, "billingManager"), sku, price, purchased);
    }

    /** Rigs AppUtils' dice so that every random chance comes up; returns the real dice to put back. */
    static Object rigDice() {
        Object dice = ReflectionHelpers.getStaticField(AppUtils.class, "random");
        // The replacement returns 1 for every bound, so each roll AppUtils makes sees the same
        // value.
        ReflectionHelpers.setStaticField(AppUtils.class, "random", new Random() {
            @Override
            public int nextInt(int bound) {
                return 1;
            }
        });
        // The field is static, so the caller must put this value back or later tests inherit the
        // rigged dice.
        return dice;
    }

    private static FrameLayout banner(ListScreen screen) {
        return screen.activity.findViewById(R.id.ad_view_wrapper);
    }

    @Test
    public void unpaidShowsTheFullVersionItemAndTheBannerAndOnlyAPurchaseRemovesThem() throws Exception {
        ListScreen screen = ListScreen.start(true);
        assertTrue(screen.item(R.id.menu_full_version).isVisible());
        // Before any purchase the ad wrapper holds exactly one child view.
        assertEquals(1, banner(screen).getChildCount());

        // An unpurchased item only gives its price to the menu title. Only the purchased report
        // hides the item and empties the banner.
        storeReports(screen, "app_all", "$2.99", false);
        assertEquals("Full version $2.99", screen.item(R.id.menu_full_version).getTitle().toString());
        storeReports(screen, "app_all", "$2.99", true);
        assertFalse(screen.item(R.id.menu_full_version).isVisible());
        assertEquals(0, banner(screen).getChildCount());
    }

    @Test
    public void buyingTheFullVersionWithoutTheStoreAsksToWaitAndToastsReplaceEachOther() {
        ListScreen screen = ListScreen.start(true);
        // No store answers under Robolectric, so each purchase entry point can only toast.
        screen.menu(R.id.menu_full_version);
        assertEquals("Please wait…", ShadowToast.getTextOfLatestToast());
        Toast first = ShadowToast.getLatestToast();

        screen.menu(R.id.support);
        assertEquals("Loading purchase information…", ShadowToast.getTextOfLatestToast());
        // The second toast cancels the first, so at most one of these messages shows at a time.
        assertTrue(shadowOf(first).isCancelled());
    }

    @Test
    public void theDonateDialogListsTheDonationsAndAPickStartsItsPurchase() throws Exception {
        ListScreen screen = ListScreen.start(true);
        // One donation already bought and one still open, so the dialog has both kinds of row.
        storeReports(screen, "donate_1", "$1.00", true);
        storeReports(screen, "donate_5", "$5.00", false);
        screen.menu(R.id.support);
        DialogFragment donate = (DialogFragment) screen.activity.getSupportFragmentManager().findFragmentByTag("DonateDialogFragment");
        assertNotNull(donate);
        AlertDialog dialog = (AlertDialog) donate.getDialog();
        RecyclerView rows = dialog.findViewById(R.id.donation_items_rv);
        assertEquals(2, rows.getAdapter().getItemCount());
        // With one purchased donation, the level bar reads 1.
        assertEquals(1, ((ProgressBar) dialog.findViewById(R.id.donation_level_pb)).getProgress());
        // In the adapter order the open $5 row comes first and the bought $1 row second.
        TextView open = (TextView) rows.getChildAt(0);
        TextView bought = (TextView) rows.getChildAt(1);
        assertEquals("Donate $1.00", bought.getText().toString());
        assertFalse(bought.isEnabled());
        assertEquals("Donate $5.00", open.getText().toString());
        // Tapping an open donation dismisses the dialog once the looper has run.
        open.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // The About dialog's negative button brings the donate dialog back under the same fragment
        // tag.
        screen.menu(R.id.menu_about);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((DialogFragment) screen.activity.getSupportFragmentManager()
                .findFragmentByTag("DonateDialogFragment")).getDialog().isShowing());
    }

    @Test
    public void consentStartsTheAdsWhoseBroadcastLoadsTheBannerWhichARotationReplaces() throws Exception {
        // A fresh process: the ads SDK not yet started, its start lock free.
        Field initialized = AdManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        Semaphore lock = (Semaphore) field(AdManager.class, null, "initLock");
        // Draining and then releasing leaves exactly one permit, whatever count earlier tests left
        // behind.
        lock.drainPermits();
        lock.release();
        ListScreen screen = ListScreen.start(true);
        // settle polls until the banner wrapper becomes visible, since the banner only appears
        // after start-up.
        screen.settle(() -> banner(screen).getVisibility() == View.VISIBLE);
        assertTrue(AdManager.INSTANCE.isInitialized());
        AdView first = (AdView) banner(screen).getChildAt(0);
        assertEquals(R.id.adView, first.getId());

        Configuration landscape = new Configuration(screen.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change is handed to the activity directly. It must replace the AdView
        // while keeping exactly one child in the wrapper.
        screen.activity.onConfigurationChanged(landscape);
        screen.settle(() -> banner(screen).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, banner(screen).getVisibility());
        assertEquals(1, banner(screen).getChildCount());
        assertNotSame(first, banner(screen).getChildAt(0));
    }

    @Test
    public void anInterstitialShowsBeforePlaybackWhichStartsOnceItIsDismissed() throws Exception {
        // Registers a video so the Movies folder has a row to open.
        ListScreen.video("Movies/alpha.mp4");
        // Rigged dice make the chance-based interstitial appear on the next eligible playback.
        Object dice = rigDice();
        try {
            ListScreen screen = ListScreen.start(true);
            screen.open("Movies");
            screen.settleOn("..", "alpha");
            screen.open("alpha");
            // The first open starts the player directly.
            assertNotNull(screen.startedPlayer());
            screen.controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();

            // On the second open no player has started yet. It starts only after the main looper
            // has run past the interstitial.
            screen.row("alpha").performClick();
            assertNull(screen.startedPlayer());
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(screen.startedPlayer());
        } finally {
            // Restored in finally so a failed assertion cannot leave AppUtils with rigged dice.
            ReflectionHelpers.setStaticField(AppUtils.class, "random", dice);
        }
    }

    @Test
    public void rateShareAndPrivacyOpenTheirPagesOrFallBack() {
        ListScreen screen = ListScreen.start(true);
        screen.menu(R.id.rate);
        // With no activity checking, the rate link goes straight to the market: URI.
        assertEquals(Uri.parse("market://details?id=com.quadelix.lplayer"), shadowOf(screen.activity).getNextStartedActivity().getData());
        screen.menu(R.id.share);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share chooser wraps a send intent whose text is the store's web page.
        assertEquals(STORE, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        screen.menu(R.id.menu_privacy);
        assertEquals("https://play.google.com/store/apps/datasafety?id=com.quadelix.lplayer",
                shadowOf(screen.activity).getNextStartedActivity().getDataString());

        // A device with a browser and no store app; then one with neither.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), browser);
        screen.menu(R.id.rate);
        // The market: URI no longer resolves, so rate falls back to the web store page.
        assertEquals(STORE, shadowOf(screen.activity).getNextStartedActivity().getDataString());
        screen.menu(R.id.menu_privacy);
        // Nothing resolves the data-safety page, so no activity starts and the screen shows a
        // toast instead.
        assertNull(shadowOf(screen.activity).getNextStartedActivity());
        assertEquals("No app can open this", ShadowToast.getTextOfLatestToast());
    }
}
