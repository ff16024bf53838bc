/*
 * Owns setup and use of the MM_Trumpet instance. initialize must run first, because every other
 * method calls requireInstance. It creates the instance and passes the app name, package,
 * subscriber state, locale language, and Ivory country and region codes. It also wires in
 * TrumpetAnalytics and a TrumpetAds provider, then starts the promo download. Subscriber state is
 * captured at init, so updateAdsState has to be called after a purchase changes it. The two
 * enabled checks only read remote flags.
 */
package com.torlerio.supersimpleshoppinglist.trumpet

import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.torlerio.supersimpleshoppinglist.ads.AdsManager
import com.torlerio.supersimpleshoppinglist.ads.RemoteConfig
import com.torlerio.supersimpleshoppinglist.utils.Analytics
import com.torverel.ivorysdk.core.Ivory_Java
import com.torverel.trumpet.MM_Trumpet
import com.torverel.trumpet.model.App

object TrumpetHelper {
    fun initialize(application: Application) {
        MM_Trumpet.instantiate(application)
        val locale = application.resources.configuration.locale
        val trumpetAds = TrumpetAds(application)
        MM_Trumpet.requireInstance().init(
            application = application,
            app = App(
                name = "Super Simple Shopping List",
                packageName = application.packageName,
                isSubscriber = AdsManager.isPurchased(application),
                language = locale.language,
                countryCode = Ivory_Java.Instance.UserProfile.GetCountryCode(),
                regionCode = Ivory_Java.Instance.UserProfile.GetRegionCode(),
            ),
            analyticsProvider = TrumpetAnalytics,
            adsProvider = trumpetAds,
        )
        MM_Trumpet.requireInstance().downloadPromos()
    }

    fun showSideMenuAd(activity: FragmentActivity) {
        // Opens the news feed tagged with the side-menu source, then clears the notification badge
        // and logs the tap.
        MM_Trumpet.requireInstance().openNewsfeed(activity, "button_side_menu")
        MM_Trumpet.requireInstance().dismissNotificationBadge()
        Analytics.logTrumpetSideMenuButton()
    }

    fun isTrumpetEnabled(): Boolean {
        return RemoteConfig.isCarouselHomeEnabled()
    }

    fun isTrumpetModalEnabled(): Boolean {
        return RemoteConfig.isButtonSideMenuEnabled()
    }

    fun updateAdsState(context: Context) {
        MM_Trumpet.requireInstance().setSubscriber(AdsManager.isPurchased(context))
    }

    fun addEventsListener(listener: MM_Trumpet.EventsListener) {
        MM_Trumpet.requireInstance().addListener(listener)
    }

    fun removeEventsListener(listener: MM_Trumpet.EventsListener) {
        MM_Trumpet.requireInstance().removeListener(listener)
    }
}
