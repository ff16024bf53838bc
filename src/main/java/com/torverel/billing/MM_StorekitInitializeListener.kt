/*
 * Handles an Ivory system event: it marks billing initialized, tells the set listener, and then
 * flushes the queued product listeners before the purchase listeners.
 */
package com.torverel.billing

import com.torverel.ivorysdk.core.Ivory_Java

class MM_StorekitInitializeListener : Ivory_Java.SystemEventListener {

    /**
     * Must be assigned before invoke runs.
     */
    lateinit var listener: MM_StorekitHelper.OnBillingInitializedListener

    override fun invoke(eventName: String, dataJson: String) {
        MM_StorekitHelper.setInitialized(true)
        listener.onBillingInitialized()
        MM_StorekitHelper.dispatchProductListeners()
        MM_StorekitHelper.dispatchPurchaseListeners()
    }
}
