/*
 * Wraps a Play BillingClient that connects on construction, caches loaded product details and
 * verified purchases, and reports results through BillingUpdatesListener. Public calls go through
 * executeWhenConnected, which runs the work at once or after a new connection succeeds. Product
 * details must be queried before launchBillingFlow can find a product. Purchases arrive from
 * onPurchasesUpdated after a purchase flow, or from the chained in-app then subscription query
 * that runs after setup. Both paths filter by signature, acknowledge unacknowledged purchases and
 * hand a time-sorted list to the listener.
 */
package com.torverel.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.torverel.billing.util.Security
import java.io.IOException

/**
 * The manager registers itself as the client's PurchasesUpdatedListener in init, so every
 * purchase-flow result comes back through onPurchasesUpdated. billingUpdatesListener may be null,
 * and then every report is dropped.
 */
class MM_BillingManager(
    private val context: Context,
    private val licenseKey: String,
    private val billingUpdatesListener: BillingUpdatesListener?
) : PurchasesUpdatedListener {

    /** A reference to BillingClient */
    private val billingClient: BillingClient

    /** True if billing service is connected now. */
    private var connected = false

    /**
     * Stays -1 until the first setup callback. It is written after the setup runnable has run, so
     * code inside that runnable still sees the previous value.
     */
    private var setupResponseCode = -1

    /**
     * Details build up here across every queryProductDetails call and are never removed.
     * launchPurchaseFlow can only buy products found here.
     */
    private val productDetails = HashSet<ProductDetails>()

    /**
     * Verified purchases. The list is cleared on each purchases query and appended to by
     * processPurchase on both the query path and the fresh-purchase path.
     */
    private val purchases: MutableList<Purchase> = mutableListOf()

    /**
     * Created by the first consume call. Tokens are never removed, so each token is sent for
     * consumption at most once per manager.
     */
    private var pendingConsumeTokens: MutableSet<String>? = null

    /**
     * Handle a callback that purchases were updated from the Billing library.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        when {
            // An OK code with a null list does not match this branch. It falls to the else branch
            // and is reported through onErrorDuringPurchase with the OK code.
            responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                processPurchases(purchases, isFreshPurchase = true)
            }
            responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                log("onPurchasesUpdated() - user cancelled the purchase flow - skipping")
            }
            else -> {
                log("onPurchasesUpdated() got unknown resultCode: $responseCode")
                // SERVICE_UNAVAILABLE is reported as a network problem, and every other code is
                // passed on as it is.
                if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                    billingUpdatesListener?.onNetworkErrorDuringPurchase()
                } else {
                    billingUpdatesListener?.onErrorDuringPurchase(responseCode)
                }
            }
        }
    }

    /**
     * Drops purchases whose signature fails, caches and acknowledges the rest, then gives the
     * listener the verified ones in ascending purchaseTime order. For example, times 300 and 100
     * arrive as 100, 300. isFreshPurchase only tells the listener which path produced the list.
     */
    private fun processPurchases(purchases: List<Purchase>, isFreshPurchase: Boolean) {
        val verifiedPurchases = purchases.filter { purchase ->
            verifySignature(purchase.originalJson, purchase.signature)
        }

        for (purchase in verifiedPurchases) {
            processPurchase(purchase)
        }

        billingUpdatesListener?.onPurchasesUpdated(
            verifiedPurchases.sortedBy { purchase -> purchase.purchaseTime },
            isFreshPurchase
        )

    }

    private fun handleQueryPurchasesResult(purchases: List<Purchase>) {
        log("Query inventory was successful.")


        // Clearing first makes the cache hold only this query's result instead of growing with
        // each query.
        this.purchases.clear()

        // Regardless of whether we are dealing with an inapp or subscriptions purchase,
        // we will process it the same way
        processPurchases(purchases, isFreshPurchase = false)
    }

    /**
     * Start a purchase flow
     */
    fun launchBillingFlow(activity: Activity, skuId: String) {
        // When disconnected, the flow starts only after a reconnection returns OK. Otherwise the
        // request is dropped without any callback.
        executeWhenConnected {
            launchPurchaseFlow(this, skuId, activity)
        }
    }

    private fun launchPurchaseFlow(manager: MM_BillingManager, skuId: String, activity: Activity) {
        // Only products already loaded through queryProductDetails() can be purchased
        val details = manager.findProductDetails(skuId) ?: return

        val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)

        // The method returns without any callback when the id was never loaded or a subscription
        // has no offers. For subscriptions, only the first offer's token is used.
        if (details.productType == BillingClient.ProductType.SUBS) {
            productDetailsParamsBuilder.setOfferToken(
                details.subscriptionOfferDetails?.get(0)?.offerToken ?: return
            )
        }

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParamsBuilder.build()))
            .build()

        // The returned BillingResult is not checked. The purchase outcome arrives later through
        // onPurchasesUpdated.
        manager.billingClient.launchBillingFlow(activity, billingFlowParams)

    }

    /**
     * Scans the cached details one by one and returns null when nothing is loaded or no productId
     * matches.
     */
    private fun findProductDetails(sku: String): ProductDetails? {
        if (productDetails.isEmpty()) return null

        for (details in productDetails) {
            if (details.productId == sku) {
                return details
            }
        }
        return null
    }

    /**
     * billingClient has no initializer, so it is built here before startConnection uses it.
     * Pending one-time purchases are enabled, and auto reconnection lets the library reconnect by
     * itself.
     */
    init {
        log("Creating Billing client.")
        billingClient =
            BillingClient.newBuilder(context).enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            ).enableAutoServiceReconnection()
                .setListener(this).build()

        log("Starting setup.")

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startConnection {
            this.onSetupSuccessful()
        }
    }

    // Logging is disabled
    private fun log(message: String) {
    }

    /**
     * Each call registers a new state listener. The runnable runs only when setup returns OK, and
     * connected is set to true first, so executeWhenConnected calls made inside the runnable run
     * at once instead of reconnecting.
     */
    private fun startConnection(onSetupFinished: Runnable?) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                log("Setup finished. Response code: $responseCode")

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    connected = true
                    onSetupFinished?.run()
                }
                // Written for every response code, so a later non-OK setup replaces an earlier OK
                // and makes queryPurchasesIfSetUp do nothing.
                setupResponseCode = responseCode
            }

            override fun onBillingServiceDisconnected() {
                // Only the flag is cleared here; the next executeWhenConnected call starts a new
                // connection.
                connected = false
            }
        })
    }

    /**
     * Get the list of product details and fire the listener upon reception
     */
    fun queryProductDetails(
        productType: String,
        skuList: List<String>,
        listener: ProductDetailsResponseListener
    ) {
        executeWhenConnected {
            queryProductDetailsInternal(
                skuList,
                productType,
                this,
                listener
            )
        }
    }

    /**
     * Builds one entry per id, all with the same product type. For example, ids a and b with INAPP
     * become two INAPP entries in one request.
     */
    private fun queryProductDetailsInternal(
        skuList: List<String>,
        productType: String,
        manager: MM_BillingManager,
        listener: ProductDetailsResponseListener
    ) {

        val queryProductDetailsParamsList: MutableList<QueryProductDetailsParams.Product> = mutableListOf()

        for (productId in skuList) {
            queryProductDetailsParamsList.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId).setProductType(productType)
                    .build()
            )
        }

        val productDetailsParamsList =
            QueryProductDetailsParams.newBuilder().setProductList(queryProductDetailsParamsList)
                .build()

        manager.billingClient.queryProductDetailsAsync(productDetailsParamsList) { billingResult, productDetailsResult ->
            onProductDetailsResult(manager, listener, billingResult, productDetailsResult)
        }
    }

    private fun onProductDetailsResult(
        manager: MM_BillingManager,
        listener: ProductDetailsResponseListener,
        billingResult: BillingResult,
        productDetailsResult: QueryProductDetailsResult
    ) {
        // Details are cached before the caller's listener runs, so the listener can launch a
        // purchase for them straight away. They are added whatever the result code.
        manager.productDetails.addAll(productDetailsResult.productDetailsList)
        listener.onProductDetailsResponse(billingResult, productDetailsResult)
    }

    fun queryPurchasesIfSetUp() {
        // Nothing happens unless the most recent setup callback returned OK, including before any
        // setup has finished, while the code is still -1.
        if (setupResponseCode == BillingClient.BillingResponseCode.OK) {
            queryPurchases2()
        }
    }

    private fun queryPurchases2() {
        executeWhenConnected { queryInAppPurchases(this) }
    }

    private fun queryInAppPurchases(manager: MM_BillingManager) {
        // These are wall-clock milliseconds, used only for the elapsed-time log lines.
        val queryTimeNanos = System.currentTimeMillis()

        val purchasesResult = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        // The subscription query starts only inside this in-app callback, so both lists are
        // available when they are merged.
        manager.billingClient.queryPurchasesAsync(purchasesResult) { result1, purchases1 ->
            onInAppPurchasesQueried(manager, queryTimeNanos, result1, purchases1)
        }
    }

    private fun onInAppPurchasesQueried(
        manager: MM_BillingManager,
        queryTimeNanos: Long,
        result1: BillingResult,
        purchases1: MutableList<Purchase>?
    ) {
        manager.log("Querying purchases elapsed time: " + (System.currentTimeMillis() - queryTimeNanos) + "ms")

        // An error here is only logged. The subscription query still runs, and whatever list came
        // back is used.
        if (result1.responseCode != BillingClient.BillingResponseCode.OK) {
            manager.log("queryPurchases() got an error response code: " + result1.responseCode)
        }

        // Subscriptions are queried next and merged with the in-app purchases
        val subscriptionResult = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS).build()

        manager.billingClient.queryPurchasesAsync(subscriptionResult) { result2, purchases2 ->
            onSubscriptionsQueried(manager, queryTimeNanos, purchases1, result2, purchases2)
        }
    }

    private fun onSubscriptionsQueried(
        manager: MM_BillingManager,
        queryTimeNanos: Long,
        purchases1: MutableList<Purchase>?,
        result2: BillingResult,
        purchases2: MutableList<Purchase>
    ) {
        manager.log("Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - queryTimeNanos) + "ms")
        manager.log("Querying subscriptions result code: " + result2.responseCode + " res: " + purchases2.size)

        val allPurchases: MutableList<Purchase> = mutableListOf()

        // In-app purchases go first, then subscriptions. This order is replaced by the
        // purchaseTime sort in processPurchases.
        purchases1?.let { allPurchases.addAll(it) }
        allPurchases.addAll(purchases2)

        if (result2.responseCode != BillingClient.BillingResponseCode.OK) {
            manager.log("Got an error response trying to query subscription purchases")
        }
        // The merged list is processed even after a failed query, so the cache then holds only
        // what the other query returned.
        manager.handleQueryPurchasesResult(allPurchases)

    }

    /**
     * Consume a purchase token and report results to the listener
     *
     * @param purchaseToken The token to consume
     */
    fun consume(purchaseToken: String) {
        // A token already in the set returns without a request or a listener call.
        if (pendingConsumeTokens == null) {
            pendingConsumeTokens = HashSet()
        } else if (pendingConsumeTokens!!.contains(purchaseToken)) {
            log("Token was already scheduled to be consumed - skipping...")
            return
        }
        pendingConsumeTokens!!.add(purchaseToken)

        val manager = this
        // The listener reports the caller's purchaseToken to onConsumeFinished, not the outToken
        // given by the library.
        val onConsumeListener = ConsumeResponseListener { consumeDstResult, outToken ->
            onConsumeResponse2(
                manager,
                purchaseToken,
                consumeDstResult,
                outToken
            )
        }
        // The token is marked as scheduled before the connection check, so it stays marked even if
        // reconnection does not return OK.
        executeWhenConnected { consumeInternal(purchaseToken, manager, onConsumeListener) }
    }

    private fun onConsumeResponse2(
        manager: MM_BillingManager,
        purchaseToken: String,
        result: BillingResult,
        outToken: String?
    ) {
        val responseCode = result.responseCode
        manager.log("onConsumeResponse() $responseCode")
        manager.billingUpdatesListener?.onConsumeFinished(purchaseToken, responseCode)
    }

    private fun consumeInternal(
        purchaseToken: String,
        manager: MM_BillingManager,
        onConsumeListener: ConsumeResponseListener
    ) {
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        manager.billingClient.consumeAsync(consumeParams, onConsumeListener)
    }

    /**
     * Checks if the specified signature matches the base64 encoded public key
     *
     * @param signedData Signed data
     * @param signature  Signature
     * @return True if the signature matches, false otherwise
     */
    private fun verifySignature(signedData: String, signature: String): Boolean = try {
        // Only IOException is turned into false. Any other exception from Security.verifyPurchase
        // propagates to the caller.
        Security.verifyPurchase(this.licenseKey, signedData, signature)
    } catch (e: IOException) {
        log("Got an exception trying to validate a purchase: $e")
        false
    }

    /**
     * Execute a runnable if connected, connect otherwise
     *
     * @param runnable The runnable to exec when connected
     */
    private fun executeWhenConnected(runnable: Runnable) {
        // The check uses the connected flag kept by startConnection, not billingClient.isReady.
        if (connected) {
            runnable.run()
        } else {
            startConnection(runnable)
        }
    }

    private fun onSetupSuccessful() {
        // The listener is told before purchases are queried. getSetupResponseCode() still returns
        // the old value here, so queryPurchasesIfSetUp() called from this callback does nothing on
        // the first connect.
        billingUpdatesListener?.onBillingClientSetupFinished()

        log("Setup successful. Querying inventory.")

        // connected is already true at this point, so the purchases query runs at once without
        // reconnecting.
        queryPurchases2()
    }

    fun getSetupResponseCode(): Int {
        return setupResponseCode
    }

    fun destroy() {
        log("Destroying the manager.")

        // The connection is ended only when the client reports ready.
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    /**
     * Handles the purchase
     *
     * @param purchase Purchase to be handled
     */
    private fun processPurchase(purchase: Purchase) {
        val originalJson = purchase.originalJson
        val signature = purchase.signature


        // This repeats the check done in processPurchases. A purchase that fails it is neither
        // acknowledged nor cached.
        if (!verifySignature(originalJson, signature)) {
            log("Got a purchase: $purchase; but signature is bad. Skipping...")
            return
        }

        // Acknowledgement is asynchronous and its result is only logged. The purchase is cached at
        // once, without waiting for it.
        if (!purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            billingClient.acknowledgePurchase(params) { billingResult ->
                onAcknowledgeResponse(purchase, billingResult)
            }
        }

        log("Got a verified purchase: $purchase")

        purchases.add(purchase)
    }

    private fun onAcknowledgeResponse(
        purchase: Purchase,
        billingResult: BillingResult
    ) {
        Log.d("MM_BillingManager", "Purchase acknowledged $purchase")
    }

    /**
     * Callbacks for setup finished, each consume result by token, verified purchase lists, and
     * purchase-flow errors split into network and other codes.
     */
    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished()
        fun onConsumeFinished(token: String, result: Int)
        fun onPurchasesUpdated(purchases: List<Purchase>, isFreshPurchase: Boolean)
        fun onNetworkErrorDuringPurchase()
        fun onErrorDuringPurchase(errorCode: Int)
    }

    companion object {

    }
}
