/*
 * Turns user interactions with promos into named analytics events and hands them to an
 * AnalyticsProvider. Promo events start from the shared bundle built by createPromoBundle (content
 * id, content type, target app, source app and template). Each method then adds its own page type,
 * placement, scroll depth or seconds spent, and stores those numbers as strings. Events not tied
 * to a promo carry only the placement and, in most cases, the host app's package. The private
 * disabled flag is checked first in every method, and network failures go to logError as one text
 * message rather than as an event.
 */
package com.torverel.trumpet.analytics

import android.os.Bundle
import androidx.core.os.bundleOf
import com.torverel.trumpet.model.App
import com.torverel.trumpet.model.Promo
import com.torverel.trumpet.ui.LayoutType

class AnalyticsWrapper(private val analyticsProvider: AnalyticsProvider, private val app: App) {

    /**
     * Checked at the start of every public method; when true, every call returns without building
     * a bundle or reaching the provider.
     */
    private var disabled = false

    /**
     * Enum values are sent by their lowercased constant name. A promo with no Android target app
     * puts a null entry under target_app, so the key is still present. The source app always comes
     * from the App passed to the constructor, not from the promo.
     */
    private fun createPromoBundle(promo: Promo): Bundle = bundleOf(
        MM_AnalyticsParams.PARAM_CONTENT_ID to promo.id,
        MM_AnalyticsParams.PARAM_CONTENT_TYPE to promo.contentType.name.lowercase(),
        MM_AnalyticsParams.PARAM_TARGET_APP to promo.targetAppAndroid?.packageName,
        MM_AnalyticsParams.PARAM_SOURCE_APP to app.packageName,
        MM_AnalyticsParams.PARAM_TEMPLATE_ID to promo.templateId.name.lowercase()
    )

    /************ NETWORK ERROR EVENT ***********/

    fun logNetworkError(
        url: String,
        responseCode: Int? = null,
        errorMessage: String,
        headers: String? = null
    ) {
        if (disabled) return
        // Every part goes into one multi-line string, and a missing response code or headers value
        // prints as the text "null".
        val message = "URL: $url,\nResponse Code: $responseCode,\nHeaders: $headers,\nError Message: $errorMessage"
        analyticsProvider.logError(message)
    }

    fun trackCtaAll(promo: Promo, layoutType: LayoutType?, placement: String, seconds: Int? = null, scrollDepth: Int? = null) {
        if (disabled) return
        createPromoBundle(promo).apply {
            // A null layout means the CTA came from a deeplink, so page_type becomes "deeplink"
            // instead of a layout value.
            val pageType = layoutType?.value ?: MM_AnalyticsParams.PAGE_TYPE_DEEPLINK
            putString(MM_AnalyticsParams.PARAM_PAGE_TYPE, pageType)
            putString(MM_AnalyticsParams.PARAM_PLACEMENT, placement)
            // The optional metrics are added only when given, as strings. For example, seconds =
            // 12 adds seconds_spent "12", and a null scrollDepth leaves the key out.
            seconds?.let { putString(MM_AnalyticsParams.PARAM_SECONDS_SPENT, it.toString()) }
            scrollDepth?.let { putString(MM_AnalyticsParams.PARAM_SCROLL_DEPTH, it.toString()) }
            analyticsProvider.logEvent("trumpet_cta_all", this)
        }
    }

    fun trackCarouselCollapsed(placement: String) {
        if (disabled) return
        val bundle = bundleOf(
            MM_AnalyticsParams.PARAM_PLACEMENT to placement,
            MM_AnalyticsParams.PARAM_SOURCE_APP to app.packageName
        )
        analyticsProvider.logEvent("trumpet_carousel_collapsed", bundle)
    }

    fun trackCarouselExpanded(placement: String) {
        if (disabled) return
        val bundle = bundleOf(
            MM_AnalyticsParams.PARAM_PLACEMENT to placement,
            MM_AnalyticsParams.PARAM_SOURCE_APP to app.packageName
        )
        analyticsProvider.logEvent("trumpet_carousel_expanded", bundle)
    }

    fun trackImpressionCarousel(placement: String) {
        if (disabled) return
        val bundle = bundleOf(
            MM_AnalyticsParams.PARAM_PLACEMENT to placement,
            MM_AnalyticsParams.PARAM_SOURCE_APP to app.packageName
        )
        analyticsProvider.logEvent("trumpet_impression_carousel", bundle)
    }

    /**
     * Unlike the other carousel events, this one sends only the placement and no source_app.
     */
    fun trackTitleCarousel(placement: String) {
        if (disabled) return
        analyticsProvider.logEvent(
            "trumpet_title_carousel",
            bundleOf(MM_AnalyticsParams.PARAM_PLACEMENT to placement)
        )
    }

    fun trackExpandedCta(promo: Promo, seconds: Int, scrollDepth: Int) {
        if (disabled) return
        createPromoBundle(promo).apply {
            // Both metrics are required here and always sent, unlike trackCtaAll, where each one
            // is optional.
            putString(MM_AnalyticsParams.PARAM_SCROLL_DEPTH, scrollDepth.toString())
            putString(MM_AnalyticsParams.PARAM_SECONDS_SPENT, seconds.toString())
            analyticsProvider.logEvent("trumpet_expanded_cta", this)
        }
    }

    fun trackExpandedClose(promo: Promo, seconds: Int, scrollDepth: Int) {
        if (disabled) return
        createPromoBundle(promo).apply {
            putString(MM_AnalyticsParams.PARAM_SCROLL_DEPTH, scrollDepth.toString())
            putString(MM_AnalyticsParams.PARAM_SECONDS_SPENT, seconds.toString())
            analyticsProvider.logEvent("trumpet_expanded_close", this)
        }
    }

    /**
     * Same page-type fallback as trackCtaAll, so a null layout is reported as "deeplink".
     */
    fun trackExpandedImpressionAll(promo: Promo, layoutType: LayoutType?, placement: String) {
        if (disabled) return
        createPromoBundle(promo).apply {
            val pageType = layoutType?.value ?: MM_AnalyticsParams.PAGE_TYPE_DEEPLINK
            putString(MM_AnalyticsParams.PARAM_PAGE_TYPE, pageType)
            putString(MM_AnalyticsParams.PARAM_PLACEMENT, placement)
            analyticsProvider.logEvent("trumpet_expanded_impression_all", this)
        }
    }

    /**
     * These three expanded-impression events send the same promo bundle; only the event name tells
     * the surfaces apart.
     */
    fun trackExpandedImpressionCarousel(promo: Promo) {
        if (disabled) return
        analyticsProvider.logEvent("trumpet_expanded_impression_carousel", createPromoBundle(promo))
    }

    fun trackExpandedImpressionDeeplink(promo: Promo) {
        if (disabled) return
        analyticsProvider.logEvent("trumpet_expanded_impression_deeplink", createPromoBundle(promo))
    }

    fun trackExpandedImpressionNewsfeed(promo: Promo) {
        if (disabled) return
        analyticsProvider.logEvent("trumpet_expanded_impression_newsfeed", createPromoBundle(promo))
    }

    /**
     * Here the layout is required, so page_type always comes from layoutType.value and never falls
     * back to "deeplink".
     */
    fun trackImpressionAll(placement: String, layoutType: LayoutType) {
        if (disabled) return
        val bundle = bundleOf(
            MM_AnalyticsParams.PARAM_PLACEMENT to placement,
            MM_AnalyticsParams.PARAM_PAGE_TYPE to layoutType.value,
            MM_AnalyticsParams.PARAM_SOURCE_APP to app.packageName
        )
        analyticsProvider.logEvent("trumpet_impression_all", bundle)
    }

    fun trackImpressionNewsfeed(placement: String) {
        if (disabled) return
        val bundle = bundleOf(
            MM_AnalyticsParams.PARAM_PLACEMENT to placement,
            MM_AnalyticsParams.PARAM_SOURCE_APP to app.packageName
        )
        analyticsProvider.logEvent("trumpet_impression_newsfeed", bundle)
    }

    /**
     * The page type always comes from the non-null layout. The CTA and impression thumbnail events
     * differ only in their event name.
     */
    fun trackThumbnailCtaGet(promo: Promo, layoutType: LayoutType, placement: String) {
        if (disabled) return
        createPromoBundle(promo).apply {
            putString(MM_AnalyticsParams.PARAM_PAGE_TYPE, layoutType.value)
            putString(MM_AnalyticsParams.PARAM_PLACEMENT, placement)
            analyticsProvider.logEvent("trumpet_thumbnail_cta_get", this)
        }
    }

    fun trackThumbnailImpressionAll(promo: Promo, layoutType: LayoutType, placement: String) {
        if (disabled) return
        createPromoBundle(promo).apply {
            putString(MM_AnalyticsParams.PARAM_PAGE_TYPE, layoutType.value)
            putString(MM_AnalyticsParams.PARAM_PLACEMENT, placement)
            analyticsProvider.logEvent("trumpet_thumbnail_impression_all", this)
        }
    }

    /**
     * Records scroll depth but no placement or page type.
     */
    fun trackThumbnailImpressionNewsfeed(promo: Promo, scrollDepth: Int) {
        if (disabled) return
        createPromoBundle(promo).apply {
            putString(MM_AnalyticsParams.PARAM_SCROLL_DEPTH, scrollDepth.toString())
            analyticsProvider.logEvent("trumpet_thumbnail_impression_newsfeed", this)
        }
    }
}
