/*
 * Builds a parameter Bundle for each promo and modal popup event and passes it to the injected
 * AnalyticsProvider under a fixed event name. Every public method starts from getCampaignParams,
 * which adds the campaign id and name. Button-click methods also add the action URL through
 * getCampaignAndActionUrlParams. Promo methods also add the product id. A new Bundle is built on
 * each call, so events share no state apart from the provider.
 */
package io.torverel.marketing.promo.analytics

import android.os.Bundle

class AnalyticsWrapper(
    private val analyticsProvider: AnalyticsProvider,
) {

    /**
     * Extends the campaign bundle with the key "url". A null, empty or whitespace-only actionUrl
     * leaves only the campaign keys.
     */
    private fun getCampaignAndActionUrlParams(
        campaignId: String?,
        campaignName: String?,
        actionUrl: String?,
    ): Bundle {
        val bundle = getCampaignParams(campaignId, campaignName)
        if (actionUrl?.isNotBlank() == true) {
            bundle.putString("url", actionUrl)
        }
        return bundle
    }

    private fun getCampaignParams(
        campaignId: String?,
        campaignName: String?,
    ): Bundle {
        val bundle = Bundle()
        // Comparing the safe call with == true treats null as false. For example, campaignId = "
        // " or null adds no key, so the event can be sent with an empty bundle.
        if (campaignId?.isNotBlank() == true) {
            bundle.putString("campaignId", campaignId)
        }
        if (campaignName?.isNotBlank() == true) {
            bundle.putString("campaignName", campaignName)
        }
        return bundle
    }

    /**
     * Takes the same parameters as trackModalButtonClicked and differs only in the event name, so
     * the second button's clicks are counted apart.
     */
    fun trackModalButton2Clicked(
        campaignId: String?,
        campaignName: String?,
        actionUrl: String?,
    ) {
        val bundle = getCampaignAndActionUrlParams(campaignId, campaignName, actionUrl)
        analyticsProvider.trackEvent("modal_popup_button_2", bundle)
    }

    fun trackModalButtonClicked(
        campaignId: String?,
        campaignName: String?,
        actionUrl: String?,
    ) {
        val bundle = getCampaignAndActionUrlParams(campaignId, campaignName, actionUrl)
        analyticsProvider.trackEvent("modal_popup_button", bundle)
    }

    fun trackModalClosed(
        campaignId: String?,
        campaignName: String?,
    ) {
        val bundle = getCampaignParams(campaignId, campaignName)
        analyticsProvider.trackEvent("modal_popup_closed", bundle)
    }

    fun trackModalDisplayed(
        campaignId: String?,
        campaignName: String?,
    ) {
        val bundle = getCampaignParams(campaignId, campaignName)
        analyticsProvider.trackEvent("modal_popup_shown", bundle)
    }

    fun trackPromoClosed(
        campaignId: String?,
        campaignName: String?,
        promoProductId: String?,
    ) {
        val bundle = getCampaignParams(campaignId, campaignName)
        // The product id goes under the key productId, after the campaign keys. A blank or null id
        // is dropped, the same as the campaign fields.
        if (promoProductId?.isNotBlank() == true) {
            bundle.putString("productId", promoProductId)
        }
        analyticsProvider.trackEvent("marketing_promo_closed", bundle)
    }

    fun trackPromoDisplayed(
        campaignId: String?,
        campaignName: String?,
        promoProductId: String?,
    ) {
        val bundle = getCampaignParams(campaignId, campaignName)
        if (promoProductId?.isNotBlank() == true) {
            bundle.putString("productId", promoProductId)
        }
        analyticsProvider.trackEvent("marketing_promo_shown", bundle)
    }

    fun trackPromoPurchased(
        campaignId: String?,
        campaignName: String?,
        promoProductId: String?,
    ) {
        val bundle = getCampaignParams(campaignId, campaignName)
        if (promoProductId?.isNotBlank() == true) {
            bundle.putString("productId", promoProductId)
        }
        analyticsProvider.trackEvent("marketing_promo_purchased", bundle)
    }
}
