package com.torverel.trumpet.model

/**
 * Rules that decide where a promo shows; a null or empty list means no restriction.
 */
data class Filters(
    val active: Boolean?,
    val platform: List<String>?,
    val includeInApps: List<String>?,
    val excludeFromApps: List<String>?,
    val includeInCountries: List<String>?,
    val excludeFromCountries: List<String>?,
    val includeInRegions: List<String>?,
    val excludeFromRegions: List<String>?,
    val startAt: Date?,
    val endAt: Date?,
)
