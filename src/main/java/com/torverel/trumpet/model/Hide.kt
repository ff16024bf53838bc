/*
 * Holds two boolean flags and a nullable list of app strings.
 */
package com.torverel.trumpet.model

data class Hide(
    val freeUser: Boolean,
    val subscriber: Boolean,
    val apps: List<String>?
)
