/*
 * Drives MainActivity under Robolectric, with the store answering that nothing is owned. It checks
 * that the menu, the link and the app-open flow start SubscriptionActivity, and that the banner's
 * close button does not. It checks that a purchase leaves ads and the upgrade item in place, and
 * that items named as settings commands toggle those settings. It also checks that the e-mail
 * prompt and notification permission request follow the store's empty answer just once. Work the
 * app posts runs only when idle advances the paused main looper. paywallsStarted drains
 * Robolectric's queue of started intents, so each count covers only starts since the previous
 * call.
 */
package com.torlerio.supersimpleshoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.torlerio.supersimpleshoppinglist.ads.AdsManager;
import com.torlerio.supersimpleshoppinglist.billing.SubscriptionActivity;
import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torverel.ivorysdk.core.Ivory_Java;

import io.torverel.email.collection.ui.EmailCollectionDialogFragment;
import io.torverel.marketing.promo.MM_MarketingPromo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Purchases, the settings commands and the e-mail and notification prompts through the main screen; the store answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesAndPromptsTest {
    /**
     * Replaced whenever a test rebuilds the screen. The helpers always read the current one.
     */
    private MainActivity activity;

    @Before
    public void start() {
        TestDevice.setUp(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs startup work that the activity posts within the first 100 ms.
        idle(100);
    }

    @Test
    public void thePaywallOpensFromTheMenuTheBannerAndTheSubscribeLinkAndAPurchaseLeavesTheAppUnpaid() {
        answerConsent();
        // The count is not exact because the flow may start the paywall more than once. The call
        // also empties the queue, so the next assertion counts from zero.
        assertTrue(paywallsStarted() > 0); // the app-open (or resume) flow
        shadowOf(activity).clickMenuItem(R.id.action_upgrade);
        assertEquals(1, paywallsStarted());
        activity.findViewById(R.id.adViewBottom).findViewById(R.id.close).performClick();
        // Still 1, because the count made after the menu click already consumed that start and the
        // close button starts none.
        assertEquals(1, paywallsStarted());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sssl://subscribe")).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        // The link's paywall is not started during setup. One start appears only after 600 ms of
        // looper time.
        assertEquals(0, paywallsStarted());
        idle(600);
        assertEquals(1, paywallsStarted());

        activity.startPurchase("sssl_adsfree");
        idle(1000);
        // The store answered unpaid, so after the purchase ads still show, nothing is owned, the
        // bottom layout stays visible and the upgrade item remains.
        assertTrue(AdsManager.shouldShowAds(activity));
        assertTrue(activity.getOwnedInAppProducts().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomLayout).getVisibility());
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_upgrade).isVisible());

        // a marketing promo's restore button restores as the About dialog's does
        activity.setupMarketingPromo();
        // A promo config with a title and a restore button, shown through the promo library.
        MM_MarketingPromo.INSTANCE.showMarketingPromo(activity, "{\"title\":{\"text\":\"Go premium\"},\"restore\":{\"text\":\"Restore purchase\"}}");
        idle(100);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MarketingPromoDialogFragment")).requireDialog()
                .findViewById(io.torverel.marketing.promo.R.id.restore_button).performClick();
        idle(100);
        // Supplies the store's reply to the restore query. An empty list yields the "no products"
        // toast.
        activity.onOwnedPurchasesLoaded(new ArrayList<>(), false); // the store's answer: nothing owned
        assertEquals(activity.getString(R.string.restore_purchases_no_products), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsCommandsTypedAsItemNamesChangeTheirSettings() {
        // Two items named after commands are written straight to the repository. The activity is
        // then rebuilt so that its list shows them.
        new ListsRepository(activity, activity.settingsRepository).addItems(new String[]{"sort-az", "checked-first"}, 1, "1000");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        // The values are read before tapping, so the assertions check a toggle whatever the stored
        // defaults were.
        boolean sortAz = activity.settingsRepository.isSortAZ();
        boolean checkedFirst = activity.settingsRepository.isCheckedFirst();

        tap("sort-az");
        tap("checked-first");
        assertEquals(!sortAz, activity.settingsRepository.isSortAZ());
        assertEquals(!checkedFirst, activity.settingsRepository.isCheckedFirst());
        // a command is not checked off like an item
        for (Object entry : activity.listsRepository.getItemsMap().values()) assertTrue(entry.toString().endsWith("|;|false"));
    }

    @Test
    public void theEmailPromptThenTheNotificationPromptFollowTheStoresUnpaidAnswerOnce() {
        // Sets the e-mail collection session setting to 1 so the prompt may appear in this
        // session.
        Ivory_Java.Instance.LoadSecureConfig("{\"remote_configs\":{\"email_collection_app_sessions\":1}}");
        answerConsent();
        activity.setupMarketingPromo(); // as after the app-open paywall: the in-app message queue has no promo
        idle(100);
        // Before the store answers, there is neither an e-mail prompt nor a permission request.
        assertEquals(0, emailPrompts());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        activity.onOwnedPurchasesLoaded(new ArrayList<>(), false); // the store's answer: nothing owned
        idle(100);
        assertEquals(1, emailPrompts());
        // After the empty answer there is exactly one e-mail dialog, and POST_NOTIFICATIONS is the
        // only permission requested.
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        activity.setupMarketingPromo();
        idle(100);
        // A second setupMarketingPromo call adds no second prompt.
        assertEquals(1, emailPrompts());
    }

    /** The consent dialog shows once a process; ads and the app-open flow wait for it. */
    private void answerConsent() {
        // This is null once consent was answered earlier in the process. Otherwise the negative
        // button declines it.
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (consent != null) consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
    }

    /**
     * Counts EmailCollectionDialogFragment instances attached to the activity's fragment manager.
     */
    private int emailPrompts() {
        int count = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EmailCollectionDialogFragment) count++;
        }
        return count;
    }

    private int paywallsStarted() {
        int count = 0;
        // getNextStartedActivity removes each intent as it returns it, so the loop empties the
        // queue. Starts of other activities are dropped uncounted.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (SubscriptionActivity.class.getName().equals(started.getComponent().getClassName())) count++;
        }
        return count;
    }

    private void tap(String name) {
        for (String key : activity.listsRepository.getItemsMap().keySet()) {
            // Entries are stored as the name followed by "|;|". Matching that prefix picks
            // "sort-az|;|false" for "sort-az" and skips names that merely begin the same way.
            if (!activity.listsRepository.getItemEntry(key).startsWith(name + "|;|")) continue;
            // Each row view is tagged with its map key.
            View item = activity.getListLayout().findViewWithTag(key);
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same time and point reach the row's touch handling as a tap.
            // The 3000 ms idle then lets delayed handling finish.
            item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
            idle(3000);
        }
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
