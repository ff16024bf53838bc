/*
 * Feeds the billing manager held inside BillingProcessorHelper a purchase whose signature is not
 * the store's, then checks that the owned-purchases callback reports nothing and that no unlock
 * code is stored. The manager is taken from a private field, so the test calls its
 * onPurchasesUpdated directly with no store connection.
 */
package com.torlerio.supersimpleshoppinglist.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.torlerio.supersimpleshoppinglist.ads.PurchaseCodeUtils;
import com.torverel.billing.MM_BillingManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A plain Application replaces the one the app declares, so the test exercises the billing classes
 * alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PurchasesTest {

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyUnlocksNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each owned-purchases callback adds its list here, so the size counts the calls.
        List<List> loaded = new ArrayList<>();
        BillingProcessorHelper helper = new BillingProcessorHelper(activity, new BillingProcessorHelper.IBillingProcessorHelperCallbacks() {
            @Override public void onPurchaseError(boolean userCanceled) {}
            @Override public void onProductDetailsLoaded(ProductDetails details) {}
            @Override public void onOwnedPurchasesLoaded(List purchases, boolean fromRestore) { loaded.add(purchases); }
        });
        // billingManager is private, hence reflection; the test then acts as the store's update
        // listener on that object.
        Field field = BillingProcessorHelper.class.getDeclaredField("billingManager");
        field.setAccessible(true);
        MM_BillingManager manager = (MM_BillingManager) field.get(helper);

        // What the store would hand over, with a signature that is not the store's
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.0\",\"productId\":\"sssl_adsfree\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"purchaseTime\":1}", "bm90LXRoZS1zdG9yZQ==");
        // An OK result with a mutable list holding the one purchase, the way the store's update
        // would arrive.
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                new ArrayList<>(Collections.singletonList(purchase)));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one callback, with an empty list: the purchase was dropped, and no input code
        // was saved.
        assertEquals(1, loaded.size());
        assertTrue(loaded.get(0).isEmpty());
        assertFalse(PurchaseCodeUtils.hasInputCode(activity));
    }
}
