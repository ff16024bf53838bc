/*
 * Shows one promo in a full-screen dialog fragment, found by the message id stored in its
 * arguments. onViewCreated looks the promo up in PromosDataProvider. When the arguments allow it,
 * a missing promo is instead loaded on the IO executor, and the result is handed back on the main
 * executor. showPromo dismisses the dialog on a null promo; otherwise bindPromo fills every view.
 * Each value is picked from the promo's expanded config, then the promo itself, then the global
 * template defaults, after which impressions are tracked and the footer ad is set up. Close and
 * CTA analytics report the time since shownAtMillis and the scroll percentage of the body
 * container.
 */
package com.torverel.trumpet.ui.expanded

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.torverel.mm_trumpet.R
import com.torverel.mm_trumpet.databinding.TrumpetExpandedScreenBinding
import com.torverel.trumpet.MM_Trumpet
import com.torverel.trumpet.data.PromosDataProvider
import com.torverel.trumpet.data.UrlsProvider
import com.torverel.trumpet.model.CTAAction
import com.torverel.trumpet.model.CTAButton
import com.torverel.trumpet.model.ExpandedConfig
import com.torverel.trumpet.model.Promo
import com.torverel.trumpet.model.Template
import com.torverel.trumpet.ui.LayoutType
import com.torverel.trumpet.ui.cta.CtaUtils
import com.torverel.trumpet.ui.expanded.webview.TrumpetWebChromeClient
import com.torverel.trumpet.ui.expanded.webview.TrumpetWebViewClient
import com.torverel.trumpet.util.AppExecutors
import com.torverel.trumpet.util.configureWebView
import io.torverel.commons.android.MM_UiUtils
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Arguments are read lazily through the private getters below, so every instance must be built
 * through newInstance or newInstanceForDownload for the keys to be present.
 */
internal class TrumpetExpandedScreen : DialogFragment() {

    /**
     * Set in onCreateView; every access goes through a safe call, so code that runs without a view
     * does nothing instead of throwing.
     */
    private var binding: TrumpetExpandedScreenBinding? = null

    /**
     * Assigned only in bindPromo, so it stays null when the dialog is dismissed for a missing
     * promo; onDestroyView uses that to skip close tracking.
     */
    private var currentPromo: Promo? = null

    /**
     * Set in showPromo before bindPromo runs, so every close or CTA event, which needs a bound
     * promo, measures from the moment the promo was shown.
     */
    private var shownAtMillis: Long = 0L

    /**
     * Both window tweaks happen here because Window.requestFeature must be called before the
     * dialog receives its content view.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            window?.requestFeature(Window.FEATURE_NO_TITLE)
            window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return TrumpetExpandedScreenBinding.inflate(inflater, container, false)
            .also { binding = it }
            .root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // A detached fragment has no context; in that case no close event is sent.
        val context = context ?: return
        val trumpet = MM_Trumpet.getOrCreate(context)
        val analyticsWrapper = trumpet.analyticsWrapper

        // The close event and onPromoDismissed are emitted only if a promo was actually bound, not
        // when the screen dismissed itself for lack of one.
        currentPromo?.let { promo ->
            analyticsWrapper.trackExpandedClose(promo, elapsedSeconds(), scrollPercent())
            trumpet.emitEvent { it.onPromoDismissed() }
        }
    }

    override fun onStart() {
        super.onStart()

        // Make the dialog cover the full screen
        dialog?.apply {
            // Done in onStart because the dialog's window exists and has been shown by then, so
            // the full-screen size is not overwritten by the default dialog size.
            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            // White window background
            window?.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        }

        checkFooterAdUrl()
    }

    /**
     * Loads promos if not already in memory,
     * and shows a loader while they are fetched
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // There are three paths. If the promo is in memory, it is shown at once. If it is missing,
        // the can-download flag is true and the id is non-empty, the loader is shown while promos
        // are fetched. Otherwise showPromo(null) dismisses the dialog.
        val messageId = messageId()
        val promo = PromosDataProvider.findPromoById(messageId)
        if (promo == null && canDownloadPromo() && !messageId.isNullOrEmpty()) {
            // Promo is not in memory yet: show the loader and download it
            binding?.progressBar?.visibility = View.VISIBLE
            loadPromoAsync(messageId)
        } else {
            showPromo(promo = promo)
        }
    }

    private fun showPromo(promo: Promo?) {
        // Reset on every show, so elapsed time covers only the visible promo and not the loader
        // period.
        shownAtMillis = System.currentTimeMillis()

        if (promo == null) {
            // State-loss-tolerant dismissal, since this can run from the main-executor callback
            // after the activity has saved its state.
            dismissAllowingStateLoss()
            return
        }

        binding?.progressBar?.visibility = View.GONE
        setupButtons()
        bindPromo(promo)

        val context = requireContext()
        // onPromoClicked is emitted only after a promo was found and bound, never for a dismissed
        // screen.
        MM_Trumpet.getOrCreate(context).apply { emitEvent { it.onPromoClicked() } }
    }

    /**
     * The background image prefers the expanded-config image over the promo-level one. If binding
     * is gone, the early return also skips all the text, CTA, message and analytics setup below.
     */
    private fun bindPromo(promo: Promo) {
        currentPromo = promo

        // Background image
        Glide
            .with(this)
            .load((promo.expanded.backgroundImage ?: promo.backgroundImage).url)
            .centerCrop()
            .into(binding?.primaryImage ?: return)

        // Default colors come from the template config
        val trumpet = MM_Trumpet.getOrCreate(requireContext())
        // Global template config supplies the fallback colors used whenever the promo's expanded
        // config leaves a color unset.
        val template = trumpet.getGlobalConfig()
        val defaultTemplateConfig: ExpandedConfig = template.expanded
        val defaultTitleConfig = defaultTemplateConfig.title
        val defaultSubtitleConfig = defaultTemplateConfig.subtitle
        val defaultMessageConfig = defaultTemplateConfig.message
        val defaultCtaConfig = defaultTemplateConfig.ctaButton

        val context = requireContext()

        // Title

        promo.expanded.title
            ?.let { expandedTitle ->
                val backgroundColorHex = expandedTitle.textColor ?: defaultTitleConfig.textColor
                // For the title, expanded text and color win; if the expanded title is absent, the
                // promo-level title text is shown with the template default color.
                binding?.title?.text = expandedTitle.text
                binding?.title?.setTextColor(backgroundColorHex.colorInt)
            }
            ?: binding?.title?.let { textView ->
                val backgroundColorHex = defaultTitleConfig.textColor
                textView.text = promo.title.text
                textView.setTextColor(backgroundColorHex.colorInt)
            }

        // Subtitle (if available)
        promo.expanded.subtitle
            ?.let { expandedSubtitle ->
                val subtitleColorHex = expandedSubtitle.textColor ?: defaultSubtitleConfig.textColor

                // If neither an expanded nor a promo-level subtitle exists, the subtitle view
                // keeps whatever its layout defines.
                binding?.subtitle?.text = expandedSubtitle.text
                binding?.subtitle?.setTextColor(subtitleColorHex.colorInt)
            }
            ?: promo
                .subtitle
                ?.let { subtitle ->
                    binding?.subtitle?.text = subtitle.text
                    //TODO: Should we add "?:" like other fields or is this fine?
                    binding?.subtitle?.setTextColor(
                        defaultSubtitleConfig.textColor.colorInt
                    )
                }

        // Icon, app name, tagline and CTA are shown only when the template is not TEMPLATE_2 and a
        // target Android app exists; any other case takes the else branch.
        if ((promo.templateId != Template.TEMPLATE_2) &&
            promo.targetAppAndroid != null) {
            // Expanded screen shows tagline, app name, etc. only if this is related to some app

            (promo.expanded.icon ?: promo.icon)?.let { iconUrl ->
                Glide
                    .with(this)
                    .load(iconUrl.url)
                    .centerCrop()
                    .transform(RoundedCorners(MM_UiUtils.dpToPx(requireContext(), 6f)))
                    .into(binding?.icon ?: return)
            }

            // Smart cast lets targetAppAndroid be read without a null check here, because of the
            // condition above.
            binding?.appName?.text = promo.targetAppAndroid.name
            binding?.tagLine?.text = promo.targetAppAndroid.tagline

            // CTA

            (promo.expanded.ctaButton ?: promo.ctaButton).let { ctaButton ->
                val expandedCta = promo.expanded.ctaButton
                // Colors come only from the expanded CTA, else the template defaults. Even when
                // the click target falls back to promo.ctaButton, that button's own colors are not
                // used.
                val ctaTextColorHex = expandedCta?.textColor ?: defaultCtaConfig.textColor
                val ctaColorHex = expandedCta?.backgroundColor ?: defaultCtaConfig.backgroundColor

                // The two buttons are mutually exclusive. The plain cta is made invisible, not
                // gone, so it still reserves its layout space behind the Google Play button.
                if (CtaUtils.isGooglePlayCtaEnabled(context, promo)) {
                    // Use Google Play CTA instead of whatever CTA we have in JSON

                    binding?.googlePlayCta?.isVisible = true
                    binding?.cta?.isInvisible = true

                    // In both branches the label comes from CtaUtils.getExpandedCtaText, not from
                    // the CTA button's own text.
                    binding?.googlePlayCtaText?.text = CtaUtils.getExpandedCtaText(context, promo)

                    binding?.googlePlayCtaText?.setTextColor(ctaTextColorHex.colorInt)
                    binding?.googlePlayCta?.backgroundTintList = ColorStateList.valueOf(
                        ctaColorHex.colorInt
                    )

                    binding?.googlePlayCta?.setOnClickListener {
                        // Both buttons use the same click target, the expanded CTA or else the
                        // promo CTA, so the action and analytics do not depend on which button is
                        // visible.
                        trackCtaClick(promo, ctaButton)
                    }
                } else {
                    binding?.googlePlayCta?.isVisible = false
                    binding?.cta?.isVisible = true

                    binding?.cta?.text = CtaUtils.getExpandedCtaText(context, promo)
                    binding?.cta?.setTextColor(ctaTextColorHex.colorInt)
                    binding?.cta?.backgroundTintList = ColorStateList.valueOf(
                        ctaColorHex.colorInt
                    )

                    binding?.cta?.setOnClickListener {
                        trackCtaClick(promo, ctaButton)
                    }
                }

                // See if we need to hide the CTA button or not
                promo.expanded.ctaButton?.hide?.let { hide ->
                    val isSubscriber = MM_Trumpet.getOrCreate(context).app.isSubscriber

                    // Example: with hide.freeUser true, a non-subscriber, and this app's package
                    // in hide.apps, showHide and isListedApp are both true, so both buttons are
                    // hidden.
                    val showHide = (hide.freeUser && !isSubscriber) || (hide.subscriber && isSubscriber)

                    // A null apps list counts as not listed, so the buttons are never hidden
                    // without an explicit package match.
                    val isListedApp = hide.apps?.contains(MM_Trumpet.getOrCreate(context).app.packageName) ?: false
                    if (showHide && isListedApp) {
                        binding?.cta?.isVisible = false
                        binding?.googlePlayCta?.isVisible = false
                    }
                }
            }
        } else {
            // Hide the promo body separator (the line above the main text)
            binding?.promoBodySeparator?.isVisible = false

            // No target app or TEMPLATE_2: set the top margin of the main text
            binding?.promoBodyText?.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                // Fills the gap left by the hidden separator and app header.
                topMargin = MM_UiUtils.dpToPx(context, 12f)
            }
        }

        // A non-empty message URL takes priority: the body goes into the WebView, and the
        // plain-text body is hidden.
        val messageUrl = UrlsProvider.getMessageUrl(promo)

        if (!messageUrl.isNullOrEmpty()) {
            binding?.webView?.let { webView ->
                webView.configureWebView(
                    webViewClient = TrumpetWebViewClient(),
                    webChromeClient = TrumpetWebChromeClient()
                )

                webView.loadUrl(messageUrl)
                webView.isVisible = true
            }

            binding?.promoBodyText?.isVisible = false
        } else {
            val expandedMessage = promo.expanded.message
            val defaultMessageColorHex = defaultMessageConfig.textColor
            val messageColorHex = expandedMessage.textColor ?: defaultMessageColorHex

            // expanded.message is used directly with no promo-level fallback; its text is parsed
            // as HTML in legacy mode.
            binding?.promoBodyText?.text = expandedMessage.text.toSpanned()
            binding?.promoBodyText?.setTextColor(messageColorHex.colorInt)
            binding?.promoBodyText?.isVisible = true

            binding?.webView?.isVisible = false
        }

        val analyticsWrapper = trumpet.analyticsWrapper
        // A null layout type counts as a deeplink impression. A second, combined impression is
        // tracked for every layout, including the placement.
        when (layoutType()) {
            null -> analyticsWrapper.trackExpandedImpressionDeeplink(promo)
            LayoutType.CAROUSEL -> analyticsWrapper.trackExpandedImpressionCarousel(promo)
            LayoutType.NEWSFEED -> analyticsWrapper.trackExpandedImpressionNewsfeed(promo)
        }
        analyticsWrapper.trackExpandedImpressionAll(promo, layoutType(), placement())

        // Called last, so the footer is set up only after the promo views are bound.
        setupFooterAd(promo)
    }

    private fun setupButtons() {
        binding?.toolbar?.apply {
            navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_close)
            setNavigationContentDescription(R.string.close)
            // Closing uses the same state-loss-tolerant dismissal; close analytics then fire from
            // onDestroyView.
            setNavigationOnClickListener { dismissAllowingStateLoss() }
        }
    }

    private fun scrollPercent(): Int {
        val scrollView = binding?.promoBodyContainer ?: return 0
        val scrollY = scrollView.scrollY
        val view = scrollView.getChildAt(0)

        // Percent of the scrollable range. Example: child bottom 3000, viewport 1000 and scrollY
        // 500 give 500 / 2000 × 100 = 25. Content that fits the viewport reports 0 rather than
        // dividing by zero.
        return if (view.bottom <= scrollView.height) 0 else ((scrollY.toDouble() / (view.bottom - scrollView.height)) * 100.0).roundToInt()
    }

    private fun elapsedSeconds(): Int {
        // Truncates toward zero; for example, 12 500 ms reports 12 seconds.
        return TimeUnit.MILLISECONDS
            .toSeconds(System.currentTimeMillis() - shownAtMillis)
            .toInt()
    }

    private fun String.toSpanned(): Spanned {
        return Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Also shows the spacer, so the banner does not cover the end of the promo body.
     */
    private fun showFooterBanner(url: String?) {
        val binding = binding ?: return
        val bannerWebView = binding.footerAd ?: return

        bannerWebView.configureWebView(
            webViewClient = TrumpetWebViewClient(),
            webChromeClient = TrumpetWebChromeClient()
        )

        bannerWebView.loadUrl(url)
        bannerWebView.isVisible = true
        binding.footerAdSpacer?.isVisible = true
    }

    /** Reads the footer ad url of the current promo, if any; the value is not used. */
    private fun checkFooterAdUrl() {
        val promo = currentPromo ?: return
        promo.expanded?.footerAdUrl
    }

    private fun setupFooterAd(promo: Promo) {
        val context = requireContext()
        val trumpet = MM_Trumpet.getOrCreate(context)

        // Subscribers never get a footer ad. All three footer views are hidden, and no consent
        // request is made.
        if (trumpet.app.isSubscriber) {
            binding?.footerAdContainer?.isVisible = false
            binding?.footerAdSpacer?.isVisible = false
            binding?.footerAd?.isVisible = false
            return
        }

        trumpet.adsProvider.requestConsent {
            // The fragment may have been detached by the time ads are ready
            if (isAdded) {
                // After consent, the banner appears only if the promo has a non-empty footer URL;
                // otherwise the footer views keep their layout state.
                if (!promo.expanded.footerAdUrl.isNullOrEmpty()) {
                    showFooterBanner(promo.expanded.footerAdUrl)
                }
            }
        }
    }

    private fun performAction(action: CTAAction) {
        CtaUtils.handleAction(requireContext(), action)
    }

    /**
     * Null when no argument was set; onViewCreated then takes the path that dismisses the dialog.
     */
    private fun messageId(): String? = arguments?.getString(ARG_MESSAGE_ID, null)

    /** Whether the promo may be downloaded when it is not in memory yet. */
    private fun canDownloadPromo(): Boolean = arguments?.getBoolean(ARG_CAN_DOWNLOAD_PROMO, false) == true

    /**
     * A missing layout type argument, as in newInstanceForDownload, yields null, which analytics
     * report as a deeplink.
     */
    private fun layoutType(): LayoutType? = LayoutType.fromValue(arguments?.getString(ARG_LAYOUT_TYPE))

    /**
     * Falls back to an empty string so the analytics calls always receive a non-null placement.
     */
    private fun placement(): String = arguments?.getString(ARG_PLACEMENT, "") ?: ""

    private fun loadPromoAsync(promoId: String) {
        // loadPromos runs on the IO executor, and showPromo is posted back to the main executor
        // because it touches views.
        AppExecutors.getIoExecutor().execute {
            val context = requireContext()

            MM_Trumpet.getOrCreate(context).loadPromos()
            val movedPromo = PromosDataProvider.findPromoById(promoId)

            AppExecutors.getMainExecutor().execute {
                // The isAdded guard skips binding if the fragment was removed while promos were
                // loading.
                if (isAdded) showPromo(promo = movedPromo)
            }
        }
    }

    private fun trackCtaClick(promo: Promo, cta: CTAButton?) {
        // Check if ctaAction is not null
        val ctaAction = cta?.androidAction ?: return

        // The action runs before analytics. A missing CTA or a missing androidAction returns
        // early, so neither the action nor any CTA event fires.
        performAction(ctaAction)

        val context = context ?: return
        val trumpet = MM_Trumpet.getOrCreate(context)

        trumpet.analyticsWrapper.trackExpandedCta(promo, elapsedSeconds(), scrollPercent())
        // elapsedSeconds is computed again for this call, so the two events can differ by a second
        // at a boundary.
        trumpet.analyticsWrapper.trackCtaAll(promo, layoutType(), placement(), elapsedSeconds())
    }

    companion object {
        private const val ARG_MESSAGE_ID = "messageId"
        private const val ARG_LAYOUT_TYPE = "layoutType"
        private const val ARG_CAN_DOWNLOAD_PROMO = "canDownloadPromo"
        private const val ARG_PLACEMENT = "placement"

        /**
         *
         * @param promo The promotion object containing details about the promotional message
         * @param layoutType The layout type used for displaying the expanded screen. This parameter is optional.
         * @param placement Placement reported to analytics.
         */
        fun newInstance(promo: Promo, layoutType: LayoutType?, placement: String): TrumpetExpandedScreen {
            // No can-download flag is stored, so the flag defaults to false. A promo missing from
            // memory is then dismissed rather than fetched.
            val fragment = TrumpetExpandedScreen()
            val args = bundleOf(
                ARG_MESSAGE_ID to promo.id,
                ARG_LAYOUT_TYPE to layoutType?.value,
                ARG_PLACEMENT to placement
            )
            fragment.arguments = args
            return fragment
        }

        /**
         * Stores only the id and the download flag. Layout type and placement are therefore null
         * and empty for this screen.
         */
        internal fun newInstanceForDownload(promoId: String): TrumpetExpandedScreen {
            return TrumpetExpandedScreen().apply {
                arguments = bundleOf(
                    ARG_MESSAGE_ID to promoId,
                    ARG_CAN_DOWNLOAD_PROMO to true
                )
            }
        }

        internal fun show(fragmentActivity: FragmentActivity, promo: Promo, layoutType: LayoutType?, placement: String) {
            fragmentActivity.apply {
                // Skips showing on a finishing activity. The transaction is committed allowing
                // state loss, so adding after the state is saved does not throw.
                if (isFinishing) return

                val fragment = newInstance(promo, layoutType, placement)
                supportFragmentManager
                    .beginTransaction()
                    .add(fragment, "TrumpetExpandedScreen")
                    .commitAllowingStateLoss()
            }
        }
    }
}
