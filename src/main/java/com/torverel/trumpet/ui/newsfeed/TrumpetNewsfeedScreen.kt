/*
 * Shows a full-screen dialog with a news feed list, a toolbar whose close icon dismisses it, and a
 * banner web view for non-subscribers. onViewCreated drives setup in a fixed order: title and
 * toolbar, then the list for the placement argument, then the banner, then impression tracking.
 * The banner loads only after the ads provider's consent callback. Destroying the view notifies
 * listeners that the promo feed was refreshed.
 */
package com.torverel.trumpet.ui.newsfeed

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.torverel.mm_trumpet.R
import com.torverel.mm_trumpet.databinding.TrumpetNewsfeedScreenBinding
import com.torverel.trumpet.MM_Trumpet
import com.torverel.trumpet.data.UrlsProvider
import com.torverel.trumpet.ui.LayoutType
import com.torverel.trumpet.ui.expanded.webview.TrumpetWebChromeClient
import com.torverel.trumpet.ui.expanded.webview.TrumpetWebViewClient
import com.torverel.trumpet.util.configureWebView

internal class TrumpetNewsfeedScreen : DialogFragment() {

  companion object {

    /**
     * The placement travels in the arguments bundle, so it is kept across fragment recreation; it
     * defaults to "newsfeed".
     */
    fun newInstance(placement: String = "newsfeed") = TrumpetNewsfeedScreen().apply {
      arguments = bundleOf("placement" to placement)
    }

    fun show(fragmentActivity: FragmentActivity, placement: String) {

      // A finishing activity gets no fragment. commitAllowingStateLoss lets the add go ahead even
      // after state was saved, but the fragment may then be lost on restore.
      if (fragmentActivity.isFinishing) {
        return
      }

      fragmentActivity.supportFragmentManager
        .beginTransaction()
        .add(newInstance(placement = placement), "TrumpetExpandedScreen")
        .commitAllowingStateLoss()
    }
  }

  private var binding: TrumpetNewsfeedScreenBinding? = null

  /**
   * Missing arguments or a missing key give an empty string, never null.
   */
  private val placement
    get() = arguments?.getString("placement", "") ?: ""

  private fun loadWebView() {
    // The web view and overlay become visible only after the banner URL for the current
    // environment has been handed to the web view.
    binding?.webView?.let { webView ->
      webView.configureWebView(
        webViewClient = TrumpetWebViewClient(),
        webChromeClient = TrumpetWebChromeClient()
      )
      webView.loadUrl(
        UrlsProvider.getBannerUrl(
          environment = MM_Trumpet.getOrCreate(requireContext()).getEnvironment()
        )
      )
      webView.isVisible = true
      binding?.overlay?.isVisible = true
    }
  }

  private fun setupBannerAd() {
    // Subscribers never see the banner: both its views are hidden and no consent is requested.
    if (MM_Trumpet.getOrCreate(requireContext()).app.isSubscriber) {
      binding?.webView?.isVisible = false
      binding?.overlay?.isVisible = false
      return
    }
    MM_Trumpet.getOrCreate(requireContext()).adsProvider.requestConsent {
      // The consent callback can arrive after the fragment is removed; isAdded guards
      // requireContext, which throws when the fragment is detached.
      if (isAdded) {
        loadWebView()
      }
    }
  }

  private fun setupListView() {
    binding?.listView?.init(placement)
  }

  private fun setupToolbarAndTitle() {

    // The last promo id is used when present; only a null one falls back to the global carousel
    // title.
    val title = MM_Trumpet.getOrCreate(requireContext()).getLastPromoId() ?: run {
      MM_Trumpet.getOrCreate(requireContext()).getGlobalConfig().carouselTitle.text
    }
    binding?.emptyText?.text = title

    binding?.toolbar?.run {
      navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.trumpet_ic_close)
      setNavigationContentDescription(R.string.trumpet_close)
      setNavigationOnClickListener { onNavigationClick(it) }
    }
  }

  private fun onNavigationClick(view: View) {
    dismissAllowingStateLoss()
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    return super.onCreateDialog(savedInstanceState).apply {
      // The no-title feature must be requested before setContentView, which the dialog fragment
      // calls later.
      this.window?.run {
        requestFeature(Window.FEATURE_NO_TITLE)
        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
      }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    binding = TrumpetNewsfeedScreenBinding.inflate(LayoutInflater.from(requireContext()), container, false)
    return binding?.root
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // context is null once the fragment is detached, and then no event is emitted.
    context?.let {
      MM_Trumpet.getOrCreate(it).emitEvent { it.onPromoFeedRefreshed() }
    }
  }

  override fun onStart() {
    super.onStart()
    // Stretches the dialog window over the full screen with a white background each time the
    // fragment starts.
    dialog?.window?.run {
      setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      setBackgroundDrawable(ColorDrawable(Color.WHITE))
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupToolbarAndTitle()
    setupListView()
    setupBannerAd()
    MM_Trumpet.getOrCreate(requireContext()).analyticsWrapper.run {
      trackImpressionNewsfeed(placement)
      trackImpressionAll(placement, LayoutType.NEWSFEED)
    }
  }
}
