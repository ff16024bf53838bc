/*
 * Serializable ad zone reply; missing fields decode to empty data and false success.
 */
package com.veldarix.android.sdk.core.ad

import kotlinx.serialization.Serializable

@Serializable
data class AdZoneResponse(
    val data: AdZoneData = AdZoneData(),
    val success: Boolean = false
)
