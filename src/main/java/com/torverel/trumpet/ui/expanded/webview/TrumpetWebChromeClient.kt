/*
 * Sends links that ask to open a new window to the external URL opener, and never creates a child
 * window. It also supplies a blank 1x1 bitmap as the default video poster.
 */
package com.torverel.trumpet.ui.expanded.webview

import android.graphics.Bitmap
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.torverel.trumpet.util.openExternalUrl

internal class TrumpetWebChromeClient : WebChromeClient() {
  override fun onCreateWindow(
    view: WebView,
    dialog: Boolean,
    userGesture: Boolean,
    resultMsg: Message?
  ): Boolean {
    val hitTestResult = view.hitTestResult
    var href: String? = hitTestResult.extra ?: return false
    // For a linked image, extra holds the image source. So the anchor's "url" entry from
    // requestFocusNodeHref replaces it when present.
    if (hitTestResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
      @Suppress("DEPRECATION")
      val url = view.handler.obtainMessage()
      @Suppress("DEPRECATION")
      view.requestFocusNodeHref(url)
      href = url.data.getString("url") ?: href
    }
    val context = view.context
    if (context != null) {
      context.openExternalUrl(href)
    }
    return false
  }

  @Suppress("deprecation")
  override fun getDefaultVideoPoster(): Bitmap? {
    // Returns a 1x1 placeholder poster.
    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
  }
}
