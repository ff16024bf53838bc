/*
 * Checks the paywall screen under Robolectric. It builds with its subscription tray, and a
 * purchase request neither marks the app as paid nor closes the screen. The screen finishes only
 * once closing is requested.
 */
package com.torlerio.supersimpleshoppinglist.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torlerio.supersimpleshoppinglist.R;
import com.torlerio.supersimpleshoppinglist.ads.AdsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The paywall; the store answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    @Test
    public void thePaywallOpensAndAPurchaseAttemptLeavesTheAppUnpaid() {
        ActivityController<SubscriptionActivity> controller = Robolectric.buildActivity(SubscriptionActivity.class).setup();
        SubscriptionActivity paywall = controller.get();
        assertNotNull(paywall.findViewById(R.id.subscriptionTray));

        // The purchase is requested straight on the activity, as a tap on a product would.
        paywall.onPurchaseRequested("sssl_adsfree_year_subs");
        // Runs the main looper's queued work, so any purchase result posted back is handled before
        // the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AdsManager.isPurchased(paywall));
        // A purchase that did not go through keeps the paywall open.
        assertFalse(paywall.isFinishing());

        paywall.onCloseRequested();
        assertTrue(paywall.isFinishing());
    }
}
