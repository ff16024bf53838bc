/*
 * Extension helpers for inflating from a view, opening URLs, configuring web views and finding the
 * hosting activity. openExternalUrl tries the deeplink helper first, then falls back to a Custom
 * Tab or a plain view intent, and logs each launch failure.
 */
package com.torverel.trumpet.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import com.torverel.trumpet.deeplinks.MM_TrumpetDeeplinksHelper

fun View.getLayoutInflater(): LayoutInflater = LayoutInflater.from(context)

/**
 * @param rethrowExceptionIfFailed rethrows the [ActivityNotFoundException] when the URL cannot be opened
 */
internal fun Context.openExternalUrl(url: String?, rethrowExceptionIfFailed: Boolean = false) {
  // A null URL does nothing. Only ActivityNotFoundException is caught below; other launch errors
  // propagate.
  url?.let {
    val deeplinkIntent = MM_TrumpetDeeplinksHelper.buildDeeplinkIntent(context = this, deeplink = it)

    if (deeplinkIntent != null) {
      try {
        startActivity(deeplinkIntent)
      } catch (e: ActivityNotFoundException) {
        Log.e("MM_Trumpet", "Error opening URL $url", e)
        if (rethrowExceptionIfFailed) throw e
      }
    } else {
      val uri = Uri.parse(it)

      // startsWith matches both http and https. A URL with no scheme, as in "page.html", or one
      // with a scheme such as "mailto" takes the ACTION_VIEW branch.
      if (uri.scheme?.startsWith("http") == true) {
        // This is a browser URL, open it using Custom Tab otherwise use ACTION_VIEW
        val customTabsIntent = CustomTabsIntent.Builder().build()
        try {
          customTabsIntent.launchUrl(this, uri)
        } catch (e: ActivityNotFoundException) {
          Log.e("MM_Trumpet", "Error opening URL $url", e)
          if (rethrowExceptionIfFailed) throw e
        }
      } else {
        // The scheme is unknown so we leave it to the system to determine which app it belongs to
        val intent = Intent(Intent.ACTION_VIEW)
          .setData(uri)
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context such as the
        // application.
        try {
          startActivity(intent)
        } catch (e: ActivityNotFoundException) {
          Log.e("MM_Trumpet", "Error opening URL $url", e)
          if (rethrowExceptionIfFailed) throw e
        }
      }
    }
  }
}

internal fun WebView.configureWebView(
  webViewClient: WebViewClient,
  webChromeClient: WebChromeClient
) {
  // Drops cached resources, disk files included, and LOAD_NO_CACHE below sends every load to the
  // network.
  clearCache(true)

  setLayerType(View.LAYER_TYPE_HARDWARE, null)

  this.webViewClient = webViewClient
  this.webChromeClient = webChromeClient

  settings.run {
    javaScriptEnabled = true
    // With multiple windows supported, requests to open a new window go to the chrome client's
    // onCreateWindow.
    setSupportMultipleWindows(true)
    cacheMode = WebSettings.LOAD_NO_CACHE
  }
}

internal fun Context.findActivity(): Activity {
  var ctx = this

  // Unwrap context wrappers until an activity is reached
  while (ctx !is Activity && ctx is ContextWrapper) {
    ctx = ctx.baseContext
  }

  // If the chain ends in a context that is not an Activity, this cast throws ClassCastException.
  return ctx as Activity
}
