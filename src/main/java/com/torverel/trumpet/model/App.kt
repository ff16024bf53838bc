/*
 * Describes the host app: identity, subscription status and locale codes.
 */
package com.torverel.trumpet.model

data class App(
    val name: String,
    val packageName: String,
    val isSubscriber: Boolean,
    val language: String,
    val countryCode: String,
    val regionCode: String,
)
