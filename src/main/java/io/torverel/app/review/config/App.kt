/*
 * Holds an app's display name together with its package name.
 */
package io.torverel.app.review.config

data class App(val appName: String, val packageName: String)
