/*
 * Loads the promo list, taking it either from the in-memory cache in PromosStorage or from a fresh
 * server download, then filters it for the current app and returns what passes. loadPromos is the
 * entry point: it downloads when the storage asks for a refresh and retries in English when a
 * non-English download yields nothing. It then stores the full unfiltered list and passes the
 * filtered list to PromoUpdatesHelper.checkForNewContent. Any download that gets a response, even
 * one with an error status, also records the inbox version in Prefs and the fetch time that the
 * next needsRefresh check reads. findPromoById searches the stored unfiltered list, so it can find
 * promos that filtering hides.
 */
package com.torverel.trumpet.data

import android.content.Context
import android.util.Log

import com.torverel.trumpet.MM_Trumpet
import com.torverel.trumpet.data.api.InboxResponse
import com.torverel.trumpet.data.api.TrumpetAPI
import com.torverel.trumpet.model.App
import com.torverel.trumpet.model.ContentType
import com.torverel.trumpet.model.Environment
import com.torverel.trumpet.model.Promo
import com.torverel.trumpet.model.Template
import com.torverel.trumpet.util.Prefs

import java.util.Calendar

internal object PromosDataProvider {

    /**
     * Scans the stored unfiltered list and returns the first promo whose id equals promoId, or
     * null when none matches.
     */
    fun findPromoById(promoId: String?): Promo? {
        for (promo in PromosStorage.getPromos()) {
            if (promo.id == promoId) {
                return promo
            }
        }
        return null
    }

    fun loadPromos(context: Context, app: App, environment: Environment): List<Promo> {
        val storage = PromosStorage
        var allPromos = if (storage.needsRefresh()) {
            fetchPromosFromServer(context, environment, app.language)
        } else {
            storage.getPromos()
        }
        // Runs when the download failed (null) or returned no promos and the language is not
        // English. For example, "de" with a failed download triggers a second request for "en".
        if (allPromos.isNullOrEmpty() && !app.language.startsWith("en")) {
            // load english promos, if there are no promos for the current language
            allPromos = fetchPromosFromServer(context, environment, "en")
        }
        if (allPromos == null) {
            allPromos = listOf()
        }

        // The unfiltered list is stored even when it is empty after a failure; an empty store
        // makes needsRefresh return true, so the next call downloads again.
        storage.setPromos(allPromos)
        val promos = filterPromos(allPromos, app)
        PromoUpdatesHelper.checkForNewContent(context, promos)
        return promos
    }

    /**
     * Returns null when the call throws. On an error status the body is null, so the result is
     * also null, and the version saved is 0.
     */
    private fun fetchPromosFromServer(context: Context, environment: Environment, language: String): List<Promo>? {
        val trumpetUrl = UrlsProvider.getInboxUrl(environment, language)
        var response: retrofit2.Response<InboxResponse>? = null
        try {
            response = TrumpetAPI.getInstance(context).messages(trumpetUrl).execute()
            if (!response.isSuccessful) {
                MM_Trumpet.getOrCreate(context).analyticsWrapper.logNetworkError(
                    trumpetUrl, response.code(), response.message(), response.headers().toString())
            }

            // inbox version number
            val version = response.body()?.version ?: 0
            Prefs.setInboxVersion(context, version)

            // last fetch time in ms
            val now: Long = System.currentTimeMillis()
            // This is set even for error responses, but the empty list stored afterwards still
            // forces a refresh next time.
            PromosStorage.setLastFetchTime(now)

            return response.body()?.promos
        } catch (t: Throwable) {
            Log.e("PromosDataProvider", "error loading promos", t)
            MM_Trumpet.getOrCreate(context).analyticsWrapper.logNetworkError(
                trumpetUrl, errorMessage = t.message ?: t.toString())
            return null
        }
    }

    /**
     * Each check drops the promo with continue. A null or empty filter list means no restriction.
     * Country and region codes are lowercased before lookup, so filter lists only match lowercase
     * entries.
     */
    private fun filterPromos(promos: List<Promo>, app: App): List<Promo> {
        val resultPromos = ArrayList<Promo>()
        val now = Calendar.getInstance().timeInMillis

        for (p in promos) {
            val filters = p.filters

            // apply flag
            if (filters?.active == false) {
                continue
            }

            // first, check for platform: android
            val platform = filters?.platform
            // For example, platform ["ios"] drops the promo, while ["ios", "android"], an empty
            // list or null keeps it.
            if ((!platform.isNullOrEmpty()) && !platform.contains("android")) {
                continue
            }

            // apply include/exclude filters
            val includeInApps = filters?.includeInApps
            if (!includeInApps.isNullOrEmpty() && !includeInApps.contains(app.packageName)) {
                continue
            }
            val excludeFromApps = filters?.excludeFromApps
            if (!excludeFromApps.isNullOrEmpty() && excludeFromApps.contains(app.packageName)) {
                continue
            }
            val includeInCountries = filters?.includeInCountries
            if (!includeInCountries.isNullOrEmpty() && !includeInCountries.contains(app.countryCode.lowercase())) {
                continue
            }
            val excludeFromCountries = filters?.excludeFromCountries
            if (!excludeFromCountries.isNullOrEmpty() && excludeFromCountries.contains(app.countryCode.lowercase())) {
                continue
            }
            val includeInRegions = filters?.includeInRegions
            if (!includeInRegions.isNullOrEmpty() && !includeInRegions.contains(app.regionCode.lowercase())) {
                continue
            }
            val excludeFromRegions = filters?.excludeFromRegions
            if (!excludeFromRegions.isNullOrEmpty() && excludeFromRegions.contains(app.regionCode.lowercase())) {
                continue
            }

            // apply schedule
            val startAt = filters?.startAt?.getDateLong() ?: 0L
            // A missing or zero date leaves that side of the window open. Both bounds are
            // inclusive: with startAt 1000, the promo is dropped at now 999 and kept at now 1000.
            if (startAt > 0 && now < startAt) {
                continue
            }
            val endAt = filters?.endAt?.getDateLong() ?: 0L
            if (endAt > 0 && now > endAt) {
                continue
            }

            // do not include a promo in inbox if is subscriber and the promo is for this app
            if (app.isSubscriber && p.contentType == ContentType.PROMOTION) {
                val targetAppId = p.targetAppAndroid?.packageName
                if (targetAppId == app.packageName) {
                    continue
                }
            }

            // skip promos with an unknown template
            if (!Template.values().contains(p.templateId)) {
                continue
            }

            resultPromos.add(p)
        }
        return resultPromos
    }
}
