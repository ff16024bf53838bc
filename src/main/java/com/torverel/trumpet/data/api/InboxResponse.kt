/*
 * Inbox response body: a version number and the list of promos.
 */
package com.torverel.trumpet.data.api

import com.torverel.trumpet.model.Promo

data class InboxResponse(
    val version: Int = 0,
    val promos: List<Promo>,
)
