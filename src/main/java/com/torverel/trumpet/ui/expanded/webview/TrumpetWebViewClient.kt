/*
 * Runs the script string from the ads provider's getUnitId in the page when loading starts, when
 * it finishes and on each navigation attempt. Navigation URLs are handed to openExternalUrl rather
 * than loaded in place.
 */
package com.torverel.trumpet.ui.expanded.webview

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.torverel.trumpet.MM_Trumpet
import com.torverel.trumpet.util.openExternalUrl

internal class TrumpetWebViewClient : WebViewClient() {

  private fun injectJavascript(webView: WebView?) {
    val js = MM_Trumpet.requireInstance().adsProvider.getUnitId()
    webView?.let { view ->
      view.evaluateJavascript(
        "javascript:$js",
        null
      )
    }
  }

  override fun onPageFinished(view: WebView?, url: String?) {
    injectJavascript(view)
    super.onPageFinished(view, url)
  }

  override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    injectJavascript(view)
    super.onPageStarted(view, url, favicon)
  }

  @Suppress("OVERRIDE_DEPRECATION")
  override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
    injectJavascript(view)
    // If the view or its context is null, it returns true and the navigation is cancelled. A null
    // URL returns false. A URL sent out externally returns true.
    view?.context?.also { context ->
      url?.also { context.openExternalUrl(it) } ?: return false
    } ?: return true
    return true
  }

  override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
    injectJavascript(view)
    // Uses the same return rules as the String overload, but reads the URL from the request.
    view?.context?.also { context ->
      request?.url?.also {
        context.openExternalUrl(it.toString())
      } ?: return false
    } ?: return true
    return true
  }
}
