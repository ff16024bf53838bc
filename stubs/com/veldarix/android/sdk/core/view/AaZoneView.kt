// Stand-in for the VeldaRix SDK's ad zone view (not served). An ad service, so plain: once started, the zone
// reports that it has no ads to serve, and it shows nothing.
package com.veldarix.android.sdk.core.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.veldarix.android.sdk.core.ad.AdContentListener

class AaZoneView(context: Context) : FrameLayout(context) {
    interface Listener {
        fun onAdLoaded()
        fun onAdLoadFailed()
        fun onZoneHasAds(hasAds: Boolean)
    }

    private var zoneId: String? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pendingReport: Runnable? = null

    fun init(zoneId: String) {
        this.zoneId = zoneId
    }

    fun onStart(listener: Listener, contentListener: AdContentListener) {
        onStop()
        val report = Runnable { listener.onZoneHasAds(false) }
        pendingReport = report
        mainHandler.post(report)
    }

    fun onStop() {
        pendingReport?.let { mainHandler.removeCallbacks(it) }
        pendingReport = null
    }
}
