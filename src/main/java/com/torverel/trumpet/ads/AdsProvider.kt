/*
 * Declares what the library needs from an ad integration: enablement, ad unit, placement, timeout,
 * load state, ad count, and user consent.
 */
package com.torverel.trumpet.ads

interface AdsProvider {
    fun isEnabled(): Boolean
    fun getUnitId(): String
    fun getTimeoutMillis(): Long
    fun getPlacementId(): String
    fun isLoaded(): Boolean
    fun getAdCount(): Int
    fun requestConsent(onConsentProvided: () -> Unit)
}
