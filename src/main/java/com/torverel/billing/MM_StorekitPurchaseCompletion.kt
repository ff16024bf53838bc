/*
 * Turns an Ivory purchase completion into a PurchaseResult for the stored productId and sends it
 * to the listener.
 */
package com.torverel.billing

import com.torverel.ivorysdk.core.Ivory_Java
import org.json.JSONArray

class MM_StorekitPurchaseCompletion : Ivory_Java.PurchaseCompletion {

    lateinit var productId: String
    /**
     * productId and listener must both be set before invoke runs.
     */
    lateinit var listener: MM_StorekitHelper.OnPurchaseResultListener

    override fun invoke(purchaseState: Ivory_Java.Product_PurchaseState?, errorJson: JSONArray?) {
        // Only VerifiedPurchase counts as success, so a null state or any other state yields
        // Error.
        if (purchaseState == Ivory_Java.Product_PurchaseState.VerifiedPurchase) {
            listener.onPurchaseResult(MM_StorekitHelper.PurchaseResult.Success(productId))
        } else {
            listener.onPurchaseResult(
                MM_StorekitHelper.PurchaseResult.Error(productId, errorJson?.toString())
            )
        }
    }
}
