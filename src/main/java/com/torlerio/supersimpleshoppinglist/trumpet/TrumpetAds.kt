/*
 * Supplies the Trumpet library with ad settings drawn from remote configuration, AdsManager and
 * the Ivory SDK. The refresh interval is read in seconds and converted, so a remote value of 30
 * gives 30000 ms. The ad count comes straight from remote config. isLoaded reports
 * AdsManager.shouldShowAds for the stored context, and requestConsent passes its callback on to
 * IvoryHelper.initAds.
 */
package com.torlerio.supersimpleshoppinglist.trumpet

import android.content.Context
import com.torlerio.supersimpleshoppinglist.ads.AdsManager
import com.torlerio.supersimpleshoppinglist.ads.RemoteConfig
import com.torlerio.supersimpleshoppinglist.utils.IvoryHelper
import com.torverel.ivorysdk.core.Ivory_Java
import com.torverel.trumpet.ads.AdsProvider
import java.util.concurrent.TimeUnit

class TrumpetAds(private val context: Context): AdsProvider {
    override fun isEnabled(): Boolean {
        return true
    }

    override fun getTimeoutMillis(): Long =
        TimeUnit.SECONDS.toMillis(RemoteConfig.getTrumpetNativeAdRefreshInterval())

    override fun getAdCount(): Int = RemoteConfig.getTrumpetNativeAdsFrequency()

    override fun getUnitId(): String = Ivory_Java.Instance.Consents.GetConsentJSForWebView()

    override fun getPlacementId(): String = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

    override fun isLoaded(): Boolean = AdsManager.shouldShowAds(context)

    override fun requestConsent(onConsentProvided: () -> Unit) {
        IvoryHelper.initAds { onConsentProvided() }
    }
}
