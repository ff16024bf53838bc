// Stand-in for the VeldaRix ad SDK's entry point (com.veldarix.android.sdk, not served). An ad service, so plain:
// it keeps its settings, starts, and serves no ad by itself.
package com.veldarix.android.sdk

import android.content.Context
import com.veldarix.android.sdk.core.atl.AddToListContent

object VeldaRix {
    enum class Env { DEV, PROD }

    fun interface SdkEventListener {
        fun onNextEvent(id: String, extras: Map<String, Any>)
    }

    fun interface SdkAddItContentListener {
        fun onContentAvailable(content: AddToListContent)
    }

    private var appId: String? = null
    private var env: Env = Env.PROD
    private var isStarted = false
    private var isAdTrackingEnabled = false
    private var eventListener: SdkEventListener? = null
    private var contentListener: SdkAddItContentListener? = null

    fun withAppId(appId: String): VeldaRix = apply { this.appId = appId }

    fun inEnv(env: Env): VeldaRix = apply { this.env = env }

    fun setSdkEventListener(listener: SdkEventListener): VeldaRix = apply { eventListener = listener }

    fun setSdkAdditContentListener(listener: SdkAddItContentListener): VeldaRix = apply { contentListener = listener }

    fun start(context: Context) {
        isStarted = true
    }

    fun enableAdTracking(context: Context) {
        isAdTrackingEnabled = true
    }

    fun disableAdTracking(context: Context) {
        isAdTrackingEnabled = false
    }
}
