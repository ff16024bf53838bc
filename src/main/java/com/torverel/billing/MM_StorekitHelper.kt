/*
 * Wraps the Ivory_Java store module named "GooglePlay": the product and latest-purchase lookups
 * query Ivory_Java.Instance.Stores again on every call. Queued listeners are each called once and
 * then dropped by the dispatch methods, which MM_StorekitInitializeListener runs after
 * setInitialized(true).
 */
package com.torverel.billing

import com.torverel.ivorysdk.core.Ivory_Java
import com.torverel.ivorysdk.core.Ivory_Java.ProductData
import com.torverel.ivorysdk.core.Ivory_Java.PurchaseData

object MM_StorekitHelper {

    interface OnBillingInitializedListener { fun onBillingInitialized() }
    interface OnProductsLoadedListener { fun onProductsLoaded(products: List<ProductData>) }
    interface OnPurchasesLoadedListener { fun onPurchasesLoaded(purchases: List<PurchaseData>) }

    /**
     * Success marks a verified purchase; Error carries the error JSON as text, or null when none
     * came with the failure.
     */
    sealed class PurchaseResult {
        data class Success(val productId: String) : PurchaseResult()
        data class Error(val productId: String, val errorCode: String?) : PurchaseResult()
    }

    interface OnPurchaseResultListener { fun onPurchaseResult(result: PurchaseResult) }

    private var initialized = false

    private val pendingProductListeners = mutableListOf<OnProductsLoadedListener>()
    private val pendingPurchaseListeners = mutableListOf<OnPurchasesLoadedListener>()

    /** Products currently registered with the GooglePlay store. */
    @JvmStatic
    fun getGooglePlayProducts(): List<ProductData> {
        // The module's products are copied into a new Kotlin List on each call.
        return Ivory_Java.Instance.Stores.GetProductDatasFromModule("GooglePlay").toList()
    }

    /** Latest purchase for each Google Play product. Empty if none. */
    @JvmStatic
    fun getLatestPurchases(): List<PurchaseData> =
        getGooglePlayProducts().mapNotNull { product ->
            Ivory_Java.Instance.Stores.GetProductLatestPurchaseData(product.productId)
        }

    internal fun dispatchProductListeners() {
        // Products are fetched again for each listener, so each one sees the store state at the
        // moment it is called.
        pendingProductListeners.forEach { it.onProductsLoaded(getGooglePlayProducts()) }
        // Clearing after the loop makes each queued listener fire only once.
        pendingProductListeners.clear()
    }

    internal fun dispatchPurchaseListeners() {
        // Products with no latest purchase are dropped by mapNotNull.
        pendingPurchaseListeners.forEach { it.onPurchasesLoaded(getLatestPurchases()) }
        pendingPurchaseListeners.clear()
    }

    internal fun setInitialized(value: Boolean) { initialized = value }
}
