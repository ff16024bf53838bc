package com.torlerio.supersimpleshoppinglist.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles the details of the billing implementation and notifies its listener when billing
 * updates are received, according to the contract outlined in
 * {@link com.torlerio.supersimpleshoppinglist.billing.BillingManager.BillingUpdatesListener}.
 * <p>
 * <ul>
 * <li> initialize the In-app Billing client connection and life-cycle,
 * <li> query SKU details and purchases,
 * <li> kick-off purchase flow,
 * <li> consume an item to be able to purchase it again (consumables).
 * </ul>
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * Verified purchases reported to the listener. A full query clears the list, but purchase
     * updates append to it.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    /**
     * Filled by every SKU details response. launchPurchaseFlow can only start for a SKU found
     * here.
     */
    private final Set<SkuDetails> skuDetailsCache = new HashSet<>();
    // Base64-encoded public key used to verify purchase signatures
    private final String publicKey;
    private final BillingUpdatesListener listener;
    private BillingClient billingClient;
    /**
     * Set true only after an OK setup and false on service disconnect. While false,
     * runWhenConnected reconnects first.
     */
    private boolean connected;
    // -1 until the billing setup has finished
    private int setupResponseCode = -1;
    /**
     * Created on the first consume. Tokens are never removed, so each token is consumed at most
     * once per manager.
     */
    private Set<String> pendingConsumeTokens;

    /**
     * Create and initialize BillingManager which talks to BillingClient
     *
     * @param context         Context used to create the billing client
     * @param PUBLIC_KEY_BASE public key
     * @param listener        Listener which will receive all callbacks
     */
    public BillingManager(@NonNull Context context, @NonNull String PUBLIC_KEY_BASE,
                          BillingUpdatesListener listener) {
        publicKey = PUBLIC_KEY_BASE;
        log("Creating Billing client.");
        this.listener = listener;
        BillingClient.Builder builder = BillingClient.g(context);
        builder.b();
        builder.c(this);
        billingClient = builder.a();
        log("Starting setup.");
        // The listener is assigned above because the setup callback calls it. onSetupSuccess runs
        // only on an OK setup; other codes are visible only through getSetupResponseCode.
        startConnection(() -> onSetupSuccess());
    }

    private void log(String s) {
    }

    private void processPurchases(@Nullable List<Purchase> purchases,
                                  boolean isSetupComplete) {

        if (purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }

        // Reports the whole accumulated field, not just the purchases passed in.
        listener.onPurchasesProcessed(this.purchases, isSetupComplete);
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the listener
     */
    private void onQueryPurchasesResult(Purchase.PurchasesResult result) {
        // On failure the listener is not notified and the stored purchases stay as they were.
        if (billingClient == null || result.c() != BillingClient.BillingResponseCode.OK) {
            log("Billing client was null or result code (" + result.c()
                    + ") was bad - quitting");
            return;
        }
        log("Query inventory was successful.");

        // Update the UI and purchases inventory with new list of purchases
        purchases.clear();
        // After the clear, the field holds only this query's purchases.
        processPurchases(result.b(), false /* isSetupComplete */);
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(final android.app.Activity activity, final String skuId, final String oldSkuId) {
        initiatePurchaseFlowWithOptions(activity, skuId, null, oldSkuId);
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlowWithOptions(final android.app.Activity activity, final String skuId,
                                                final ArrayList<String> skusToReplace, final String oldSkuId) {
        // When not connected, the flow starts only after a successful reconnect; a failed
        // reconnect drops it.
        runWhenConnected(() -> {
            launchPurchaseFlow(skuId, activity);
        });
    }

    /**
     * Clear the resources
     */
    public void destroy() {
        log("Destroying the manager.");

        // Once billingClient is null, every method that checks it does nothing.
        if (billingClient != null && billingClient.e()) {
            billingClient.c();
            billingClient = null;
        }
    }

    /**
     * Returns the value Billing client response code or -1 if the
     * billing client wasn't yet initialized.
     *
     * @return Billing client response code or -1 if the billing
     * client wasn't yet initialized.
     */
    public int getSetupResponseCode() {
        return setupResponseCode;
    }

    private void startConnection(Runnable onConnected) {
        if (billingClient != null) {
            billingClient.j(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(@NonNull BillingResult result) {
                    int responseCode = result.b();
                    log("Setup finished. Response code: " + responseCode);

                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // Set before onConnected runs, so runWhenConnected calls made from that
                        // work run directly instead of reconnecting again.
                        connected = true;
                        if (onConnected != null) {
                            onConnected.run();
                        }
                    }

                    // Assigned after onConnected, so during onSetupSuccess getSetupResponseCode
                    // still returns the previous value (-1 on first setup) and retryQueryPurchases
                    // does nothing there.
                    setupResponseCode = responseCode;
                }

                @Override
                public void onBillingServiceDisconnected() {
                    connected = false;
                }
            });
        }
    }

    private void onSetupSuccess() {
        listener.onSetupSuccess();
        log("Setup successful. Querying inventory.");
        queryPurchases();
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void c(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        // Every code other than OK reaches onPurchaseError, user cancel included; only the log
        // text differs.
        int responseCode = result.b();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Purchases are appended without clearing and reported with isSetupComplete true.
            processPurchases(purchases, true /* isSetupComplete */);
        } else {
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                log("onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            } else {
                log("onPurchasesUpdated() got unknown resultCode: " + responseCode);
            }

            listener.onPurchaseError(responseCode);
        }
    }

    private void queryPurchases() {
        runWhenConnected(() -> {
            queryPurchasesInternal();
        });
    }

    /**
     * Runs synchronously when connected. Otherwise the runnable waits for a new setup and runs
     * only if that setup is OK.
     */
    private void runWhenConnected(Runnable onConnected) {
        if (this.connected) {
            onConnected.run();
        } else {
            startConnection(onConnected);
        }
    }

    private void queryPurchasesInternal() {
        if (billingClient != null) {

            long startTime = System.currentTimeMillis();

            Purchase.PurchasesResult result = billingClient.h(BillingClient.SkuType.INAPP);
            log("Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
            // If there are subscriptions supported, we add subscription rows as well
            if (result.c() != BillingClient.BillingResponseCode.OK) {
                log("queryPurchases() got an error response code: " + result.c());
            }

            if (areSubscriptionsSupported()) {
                Purchase.PurchasesResult subscriptionsResult = billingClient.h(BillingClient.SkuType.SUBS);
                log("Querying purchases and subscriptions elapsed time: "
                        + (System.currentTimeMillis() - startTime) + "ms");
                log("Querying subscriptions result code: "
                        + subscriptionsResult.c()
                        + " res: " + (subscriptionsResult.b() != null ? subscriptionsResult.b().size() : 0));

                // Subscription purchases are merged into the in-app result's list so both kinds
                // reach processPurchases together. They are dropped when that list is null.
                if (subscriptionsResult.c() == BillingClient.BillingResponseCode.OK) {
                    if (result.b() != null)
                        result.b().addAll(subscriptionsResult.b());
                } else {
                    log("Got an error response trying to query subscription purchases");
                }
            } else {
                log("Skipped subscription purchases query since they are not supported");
            }

            onQueryPurchasesResult(result);
        }
    }

    private boolean isSignatureValid(String signedData, String signature) {
        try {
            // An IOException counts as an invalid signature, so the purchase is skipped.
            return Security.c(publicKey, signedData, signature);
        } catch (IOException e) {
            log("Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    private SkuDetails getSkuDetails(String skuId) {
        // A linear scan that returns the first match, or null while nothing is cached.
        if (skuDetailsCache != null && !skuDetailsCache.isEmpty()) {
            for (SkuDetails skuDetails : skuDetailsCache) {
                if (skuDetails.c().equals(skuId)) {
                    return skuDetails;
                }
            }
        }

        return null;
    }

    private void handlePurchase(Purchase purchase) {

        // Purchases with invalid signatures are neither acknowledged nor added.
        if (!isSignatureValid(purchase.a(), purchase.e())) {
            log("Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        // Acknowledge the purchase if it hasn't already been acknowledged.
        if (!purchase.g()) {
            // Acknowledgement is asynchronous; the purchase is added below whatever its result.
            AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.b();
            builder.b(purchase.d());
            AcknowledgePurchaseParams acknowledgePurchaseParams = builder.a();

            billingClient.a(acknowledgePurchaseParams, billingResult -> {
                Log.d(TAG, "Purchase acknowledged " + purchase);
            });
        }

        log("Got a verified purchase: " + purchase);
        purchases.add(purchase);
    }

    /**
     * Returns true if feature is supported.
     */
    public boolean areSubscriptionsSupported() {
        // Only an OK response counts as supported; any other code is logged and returns false.
        int responseCode = billingClient.d(BillingClient.FeatureType.SUBSCRIPTIONS).b();

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            log("areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Query purchases again if the billing setup succeeded
     */
    public void retryQueryPurchases() {
        // Does nothing until a setup has finished with OK.
        if (getSetupResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryPurchases();
        }
    }

    /**
     * Query for details for the given SKUs. The returned details are cached so that the
     * purchase flow for a SKU can be launched later.
     */
    public void querySkuDetails(String skuType, List<String> skuList, SkuDetailsResponseListener listener) {
        if (billingClient != null) {
            runWhenConnected(() -> querySkuDetailsAsync(skuList, skuType, listener));
        }
    }

    private void querySkuDetailsAsync(List skuList, String skuType,
                                      SkuDetailsResponseListener listener) {
        if (billingClient != null) {

            SkuDetailsParams.Builder params = SkuDetailsParams.c();
            params.b(skuList);
            params.c(skuType);

            SkuDetailsResponseListener listener2 = (result, skuDetailsList) -> onSkuDetailsResponse(listener, result, skuDetailsList);

            billingClient.i(params.a(), listener2);
        }
    }

    private void onSkuDetailsResponse(SkuDetailsResponseListener listener, BillingResult result, List skuDetailsList) {

        // Details are cached whenever a list arrives, whatever the result code. The caller's
        // listener always gets the raw response.
        if (skuDetailsList != null) {
            skuDetailsCache.addAll(skuDetailsList);
        }

        listener.b(result, skuDetailsList);
    }

    private void launchPurchaseFlow(String skuId, Activity activity) {
        // Without cached details no flow starts and nothing is reported, so querySkuDetails must
        // have returned this SKU first.
        SkuDetails skuDetails = getSkuDetails(skuId);

        if (skuDetails != null) {
            BillingFlowParams.Builder builder = BillingFlowParams.b();
            builder.b(skuDetails);
            BillingFlowParams flowParams = builder.a();

            billingClient.f(activity, flowParams);
        }
    }

    /**
     * Consume the purchase with the given token. This allows re-purchase of this item.
     */
    public void consumePurchase(String purchaseToken) {

        if (pendingConsumeTokens == null) {
            pendingConsumeTokens = new HashSet<>();
        } else if (pendingConsumeTokens.contains(purchaseToken)) {
            log("Token was already scheduled to be consumed - skipping...");
            return;
        }

        // The token is marked pending before any connection check, so a repeat call made while
        // reconnecting is skipped.
        pendingConsumeTokens.add(purchaseToken);

        ConsumeResponseListener onConsumeListener = (result, outToken) -> onConsumeResponse(purchaseToken, result, outToken);

        Runnable r = () -> {
            consumeAsync(purchaseToken, onConsumeListener);
        };

        runWhenConnected(r);
    }

    private void consumeAsync(String purchaseToken, final ConsumeResponseListener listener) {
        if (billingClient != null) {
            ConsumeParams.Builder builder = ConsumeParams.b();
            builder.b(purchaseToken);
            ConsumeParams params = builder.a();

            billingClient.b(params, listener);
        }
    }

    // Callback that notifies when a consumption operation finishes.
    private void onConsumeResponse(String purchaseToken, BillingResult result, String outToken) {
        int responseCode = result.b();

        log("onConsumeResponse() " + responseCode);
        // The listener receives the token given to consumePurchase, not the one from the callback.
        listener.onConsumeFinished(purchaseToken, responseCode);
    }

    /**
     * Interface definition for a callback to be invoked when a purchase is finished, or canceled.
     */
    public interface BillingUpdatesListener {
        void onSetupSuccess();

        void onPurchaseError(final int responseCode);

        void onConsumeFinished(String token, int responseCode);

        void onPurchasesProcessed(List<Purchase> purchases, boolean isSetupComplete);
    }
}
