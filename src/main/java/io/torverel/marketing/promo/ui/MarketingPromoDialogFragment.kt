/*
 * Shows a full-screen promotional dialog described by a JSON string passed in the fragment
 * arguments. The JSON is parsed into a Promo in onCreate, and onViewCreated styles every section
 * from it through afterViews. onViewCreated also creates a billing manager whose setup callback
 * asks for the promo product's subscription and in-app details. When matching details arrive, the
 * price text and the promo button are rebuilt with real prices and trial days. Button taps,
 * restore, close and dismissal are passed on as events or analytics through MM_MarketingPromo, and
 * the companion's show() keeps at most one instance under a fixed tag.
 */
package io.torverel.marketing.promo.ui

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsResult
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.torverel.billing.MM_BillingHelper.basePrice
import com.torverel.billing.MM_BillingHelper.basePriceMicros
import com.torverel.billing.MM_BillingHelper.currencyCode
import com.torverel.billing.MM_BillingHelper.discountPrice
import com.torverel.billing.MM_BillingHelper.freeTrialPeriodDays
import com.torverel.billing.MM_BillingHelper.isBasePlanRenewsMonthly
import com.torverel.billing.MM_BillingHelper.isBasePlanRenewsWeekly
import com.torverel.billing.MM_BillingHelper.isBasePlanRenewsYearly
import com.torverel.billing.MM_BillingManager

import io.torverel.commons.android.MM_UiUtils
import io.torverel.marketing.promo.MM_MarketingPromo
import io.torverel.marketing.promo.R
import io.torverel.marketing.promo.databinding.MmMarketingPromoDialogFragmentBinding
import io.torverel.marketing.promo.databinding.MmMarketingPromoFeatureBinding
import io.torverel.marketing.promo.model.Button
import io.torverel.marketing.promo.model.Promo
import io.torverel.marketing.promo.util.openInBrowser
import io.torverel.marketing.promo.util.setupMinHeightForImage
import io.torverel.marketing.promo.util.toColor

import java.text.NumberFormat
import java.util.Currency

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Registers itself as the billing manager's listener, so billing setup and product-detail results
 * come back into this fragment. Only onBillingClientSetupFinished does any work; the other billing
 * callbacks are no-ops.
 */
class MarketingPromoDialogFragment : DialogFragment(), MM_BillingManager.BillingUpdatesListener {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is non-null only while the view
     * exists.
     */
    private var _binding: MmMarketingPromoDialogFragmentBinding? = null
    /**
     * Throws outside the onCreateView to onDestroyView window, so any code that may run later goes
     * through _binding instead.
     */
    private val binding: MmMarketingPromoDialogFragmentBinding get() = _binding!!

    /**
     * Read from the arguments on every access rather than cached, so it holds the value that
     * show() stored.
     */
    private val promoJson: String? get() = arguments?.getString(ARG_PROMO_JSON, null)
    /**
     * Defaults to false when there are no arguments or the key is absent.
     */
    private val hideRestoreButton: Boolean
        get() = arguments?.getBoolean(ARG_HIDE_RESTORE_BUTTON, false) ?: false

    private val mainThread: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Assigned only when onCreate parses the JSON. Later code checks isInitialized because a
     * failed parse leaves it unset.
     */
    private lateinit var promo: Promo
    /**
     * Null until a billing query returns details whose productId matches promoProductId. Until
     * then the price is left untouched and the button falls back to "0" trial days.
     */
    private var promoProductDetails: ProductDetails? = null
    /**
     * Trimmed so that stray whitespace in the JSON does not stop the match against billing product
     * ids.
     */
    private val promoProductId: String? get() = promo.promoProduct?.productId?.trim()

    private var billingManager: MM_BillingManager? = null

    /**
     * Each section reads only from promo and the binding. setupPromoPrice returns at once here
     * because no product details exist yet, and it runs again from handleQueryResponse.
     */
    private fun afterViews() {
        setupBackground()
        setupRestoreButton()
        setupCloseButton()
        setupHeaderImage()
        setupBottomContentBackground()
        setupTitle()
        setupSubtitle()
        setupFeatures()
        setupPromoTitle()
        setupPromoPrice()
        setupPromoButton()
        setupLegalInfo()
        setupTermsAndPrivacy()
    }

    // Snaps the undiscounted price to a nearby .99 or .49 price point.
    @Suppress("SameParameterValue")
    private fun calculateFullPriceForOffer(
        offerPriceMicros: Long, currencyCode: String, offerDiscountPercentage: Int?
    ): String? {
        // A missing, zero or negative discount means there is nothing to mark up, so the caller
        // falls back to the plain price.
        if (offerDiscountPercentage == null || offerDiscountPercentage <= 0) {
            return null
        }
        // Reverses the discount: 4_990_000 micros at 50% gives 4.99 / 0.5 = 9.98.
        val price = offerPriceMicros / (1.0 - offerDiscountPercentage / 100.0) / 1_000_000
        val roundUp = ceil(price)
        val roundDown = floor(price)
        // The x.49 point just below the next whole number. For 9.98 this is 10 − 0.49 − 0.02 =
        // 9.49.
        val extremeHigh = (ceil(price) - 0.49) - 0.02
        val distToRoundUp99 = abs((ceil(price) - 0.01) - price)
        val distToRoundDown99 = abs((floor(price) - 0.01) - price)
        val distToExtremeHigh = abs(extremeHigh - price)
        // Picks the nearest candidate. For 9.98 the up-.99 distance is 0.01, so the result is
        // 9.99. For 9.40 (0.59 vs 0.09, down-.99 0.41) it is 9.49. For 9.10 (0.89 vs 0.39,
        // down-.99 0.11) it is 8.99.
        val adjustedPrice = when {
            distToRoundUp99 > distToExtremeHigh -> {
                if (distToRoundDown99 < distToExtremeHigh) roundDown - 0.01
                else extremeHigh
            }
            else -> roundUp - 0.01
        }
        // Formats with the default locale's currency format. An unknown currency code throws, and
        // the catch keeps the locale's default currency instead.
        return NumberFormat.getCurrencyInstance().run {
            try {
                currency = Currency.getInstance(currencyCode)
            } catch (ignored: Exception) {
            }
            format(adjustedPrice)
        }
    }

    private fun close() {
        // Allows state loss, so closing from a click or a callback does not throw if the activity
        // has already saved its state.
        dismissAllowingStateLoss()
    }

    /**
     * Returns true only when the button's action was carried out, and callers run their own
     * default when it returns false. OPEN_URL with a blank URL, an unknown action or no action all
     * return false. OPEN_URL also closes the dialog, but PURCHASE_PRODUCT leaves it open.
     */
    private fun maybeHandleButtonAction(button: Button): Boolean {
        val action = button.action
        val actionUrl = button.actionUrl
        if (!action.isNullOrBlank()) {
            when (action) {
                Button.Companion.Action.OPEN_URL.value -> {
                    if (!actionUrl.isNullOrBlank()) {
                        openInBrowser(requireContext(), actionUrl)
                        close()
                        return true
                    }
                }
                Button.Companion.Action.PURCHASE_PRODUCT.value -> {
                    launchPurchaseFlow()
                    return true
                }
            }
        }
        return false
    }

    private fun launchPurchaseFlow() {
        // Does nothing when the promo names no product.
        val productId = promoProductId ?: return
        // Records the purchase as awaiting confirmation, keyed by product and campaign, before
        // listeners are told to start it. Code that later confirms the purchase can then find the
        // promo it came from.
        MM_MarketingPromo.analyticsPendingConfirmationPromoPurchase.add(
            MM_MarketingPromo.PendingConfirmationPromoPurchase(productId, promo.id, promo.campaignName)
        )
        MM_MarketingPromo.emitEvent { listener -> listener.onPurchase(productId) }
    }

    private fun setupBackground() {
        // Without a gradient the container keeps its layout background.
        val backgroundGradient = promo.backgroundGradient ?: return
        val topColor = backgroundGradient.topColor
        val bottomColor = backgroundGradient.bottomColor
        // Equal colors give a flat color, differing colors give a top-to-bottom gradient, and a
        // single color is used flat. When both are blank nothing changes.
        when {
            !topColor.isNullOrBlank() && !bottomColor.isNullOrBlank() -> {
                when {
                    topColor == bottomColor -> {
                        binding.contentContainer.setBackgroundColor(topColor.toColor())
                    }
                    else -> {
                        binding.contentContainer.background = GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            intArrayOf(topColor.toColor(), bottomColor.toColor())
                        )
                    }
                }
            }
            !topColor.isNullOrBlank() -> {
                binding.contentContainer.setBackgroundColor(topColor.toColor())
            }
            !bottomColor.isNullOrBlank() -> {
                binding.contentContainer.setBackgroundColor(bottomColor.toColor())
            }
        }
    }

    private fun setupBottomContentBackground() {
        val bottomContainer = promo.bottomContainer ?: return
        binding.bottomContentContainer.setBackgroundColor(bottomContainer.color.toColor())
    }

    private fun setupCloseButton() {
        val close = promo.close
        // A promo without a close entry has no way to close it from inside the dialog.
        if (close == null) {
            binding.closeButton.visibility = View.GONE
            return
        }
        close.textColor?.let {
            binding.closeButton.imageTintList = ColorStateList.valueOf(it.toColor())
        }
        binding.closeButton.setOnClickListener {
            // A configured action replaces closing. Only the default path records analytics and
            // closes.
            if (!maybeHandleButtonAction(close)) {
                MM_MarketingPromo.analyticsWrapper?.trackPromoClosed(
                    promo.id, promo.campaignName, promo.promoProduct?.productId
                )
                this@MarketingPromoDialogFragment.close()
            }
        }
    }

    private fun setupFeatures() {
        val features = promo.features
        // Views are only appended here, and afterViews calls this once per view creation.
        if (features.isNullOrEmpty()) {
            binding.featuresContainer.visibility = View.GONE
            return
        } else {
            binding.featuresContainer.visibility = View.VISIBLE
        }
        val ctx = requireContext()
        // Spacing between features only; the first feature gets no top margin.
        val verticalMargin = MM_UiUtils.dpToPx(ctx, 25f)
        // Feature rows reuse the promo's title and subtitle colors and fall back to black.
        val titleColor = promo.title.color?.toColor() ?: Color.BLACK
        val subtitleColor = promo.subtitle?.color?.toColor() ?: Color.BLACK
        features.forEachIndexed { index, feature ->
            val featureBinding = MmMarketingPromoFeatureBinding.inflate(
                layoutInflater, binding.featuresContainer, false
            )
            binding.featuresContainer.addView(featureBinding.root)
            // The cast relies on featuresContainer being a LinearLayout, which decides the
            // LayoutParams type the inflater produced.
            if (index > 0) {
                (featureBinding.root.layoutParams as LinearLayout.LayoutParams)
                    .topMargin = verticalMargin
            }
            Glide.with(this@MarketingPromoDialogFragment)
                .load(feature.image.url)
                .fitCenter()
                .into(featureBinding.imageView)
            featureBinding.titleText.setTextColor(titleColor)
            featureBinding.titleText.text = feature.title
            featureBinding.subtitleText.setTextColor(subtitleColor)
            featureBinding.subtitleText.text = feature.subtitle
        }
    }

    private fun setupHeaderImage() {
        // No header entry leaves the header image empty.
        val header = promo.header ?: return
        // Runs setupMinHeightForImage with the header's image data before the asynchronous Glide
        // load starts.
        binding.headerImage.setupMinHeightForImage(header.image)
        Glide.with(this)
            .load(header.image.url)
            .fitCenter()
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(binding.headerImage)
    }

    private fun setupIntroPriceOffer(productDetails: ProductDetails) {
        // Wraps the base price in a yearly, monthly or weekly string by renewal period. Other
        // periods show the bare price.
        val basePrice = when {
            productDetails.isBasePlanRenewsYearly() -> getString(R.string.mm_marketing_promo_price_yearly, productDetails.basePrice())
            productDetails.isBasePlanRenewsMonthly() -> getString(R.string.mm_marketing_promo_price_monthly, productDetails.basePrice())
            productDetails.isBasePlanRenewsWeekly() -> getString(R.string.mm_marketing_promo_price_weekly, productDetails.basePrice())
            else -> productDetails.basePrice()
        }!!
        // Puts the period price into the "renews at" sentence, which appears as the smaller last
        // line.
        val renewalInfo = getString(R.string.mm_marketing_promo_renews_at, basePrice)
        // Shows the base price struck through and the discounted intro price in bold.
        setupPromoPriceWithOffer(
            productDetails.basePrice(),
            productDetails.discountPrice(),
            renewalInfo
        )
    }

    private fun setupLegalInfo() {
        val info = promo.legalInfo
        if (info == null) {
            binding.legalInfoText.visibility = View.GONE
            return
        }
        binding.legalInfoText.setTextColor(info.color?.toColor() ?: Color.BLACK)
        binding.legalInfoText.text = info.text
    }

    private fun setupPromoButton() {
        val button = promo.promoButton
        if (button == null) {
            binding.promoButton.visibility = View.GONE
            return
        }
        // Runs twice: once from afterViews, and again after product details arrive so that the
        // placeholder can show the real trial length.
        binding.promoButtonText.setTextColor(button.textColor?.toColor() ?: Color.WHITE)
        // Matches the placeholder case-insensitively. Before details load, or for a product
        // without a trial, it reads "0".
        binding.promoButtonText.text = button.text?.replace(
            oldValue = "{PROMO_DAYS_FREE}",
            newValue = promoProductDetails?.let { it.freeTrialPeriodDays().toString() } ?: "0",
            ignoreCase = true
        )
        val buttonBackgroundColor = button.backgroundColor?.toColor() ?: Color.BLACK
        val buttonCornerRadius = button.cornerRadius ?: 0
        // Zero or negative radius gives a plain color. Otherwise a gradient of one color stands in
        // as a rounded solid, with the radius converted from dp.
        if (buttonCornerRadius <= 0) {
            binding.promoButton.setBackgroundColor(buttonBackgroundColor)
        } else {
            val background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(buttonBackgroundColor, buttonBackgroundColor)
            ).apply {
                cornerRadius = MM_UiUtils.dpToPx(requireContext(), buttonCornerRadius.toFloat()).toFloat()
            }
            binding.promoButton.background = background
        }
        // Replaces any earlier listener, so a second call does not stack handlers. With no action
        // configured, the button still starts the purchase.
        binding.promoButton.setOnClickListener {
            if (!maybeHandleButtonAction(button)) {
                launchPurchaseFlow()
            }
        }
    }

    private fun setupPromoPrice() {
        // No details yet means the layout's text stays. handleQueryResponse calls this again once
        // details are known.
        val productDetails = promoProductDetails ?: return
        val renewalTerms = promo.promoSubtitle?.text
        binding.promoPriceText.setTextColor(promo.promoSubtitle?.color?.toColor() ?: Color.BLACK)
        // One-time products have no renewal period, so they show the base price plus the optional
        // subtitle text.
        if ("inapp" == productDetails.productType) {
            val price = productDetails.basePrice()
            val fullText = if (!renewalTerms.isNullOrBlank()) "$price $renewalTerms" else price
            binding.promoPriceText.text = fullText
        } else if (productDetails.discountPrice().isNotEmpty()) {
            setupIntroPriceOffer(productDetails)
        } else {
            setupStandardPrice(productDetails)
        }
    }

    private fun setupPromoPriceWithOffer(
        fullPriceText: String, offerPriceText: String, renewalTerms: String? = null
    ) {
        // Builds one styled string: the struck full price, the bold offer price, an optional bold
        // subtitle at 70% size, and optional renewal terms on a new line at 70%.
        val promoPriceStyle = SpannableStringBuilder().apply {
            val fullPriceStyleSpan = StyleSpan(Typeface.NORMAL)
            val fullPriceColorSpan = ForegroundColorSpan(
                promo.promoSubtitleRegularPrice?.color?.toColor() ?: Color.BLACK
            )
            val fullPriceStrikethroughSpan = StrikethroughSpan()
            // This append overload applies the style span to just the appended range. Color and
            // strikethrough cover the same range, starting at 0 because the builder starts empty.
            append(fullPriceText, fullPriceStyleSpan, SPAN_EXCLUSIVE_EXCLUSIVE).apply {
                setSpan(fullPriceColorSpan, 0, fullPriceText.length, SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(fullPriceStrikethroughSpan, 0, fullPriceText.length, SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            append(" ")
            val priceStyle = StyleSpan(Typeface.BOLD)
            val priceColorSpan = ForegroundColorSpan(
                promo.promoSubtitlePromoPrice?.color?.toColor() ?: Color.BLACK
            )
            // The length is captured before appending, so the color span covers exactly the offer
            // text.
            val priceStart = length
            append(offerPriceText, priceStyle, SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(priceColorSpan, priceStart, priceStart + offerPriceText.length, SPAN_EXCLUSIVE_EXCLUSIVE)
            val subtitle = promo.promoSubtitle?.text
            if (!subtitle.isNullOrBlank()) {
                append(" ")
                val subtitleStyle = StyleSpan(Typeface.BOLD)
                val subtitleSizeSpan = RelativeSizeSpan(0.7f)
                val subtitleStart = length
                append(subtitle, subtitleStyle, SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(subtitleSizeSpan, subtitleStart, subtitleStart + subtitle.length, SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (renewalTerms != null && renewalTerms.isNotBlank()) {
                append("\n")
                val renewalStyle = StyleSpan(Typeface.NORMAL)
                val renewalSizeSpan = RelativeSizeSpan(0.7f)
                val renewalStart = length
                append(renewalTerms, renewalStyle, SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(renewalSizeSpan, renewalStart, renewalStart + renewalTerms.length, SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        // Setting the text after a post lets the view finish its current pass first. _binding is
        // checked again because the view may be destroyed before the runnable runs.
        binding.promoPriceText.post {
            _binding?.promoPriceText?.setText(promoPriceStyle, TextView.BufferType.SPANNABLE)
        }
    }

    private fun setupPromoTitle() {
        val promoTitle = promo.promoTitle
        val promoTitleText = promoTitle?.text
        // Hidden when the entry is missing or its text is blank.
        if (promoTitle == null || promoTitleText.isNullOrBlank()) {
            binding.promoTitleText.visibility = View.GONE
            return
        }
        binding.promoTitleText.setTextColor(promoTitle.color?.toColor() ?: Color.WHITE)
        // Case-insensitive. Without a discount percentage the placeholder becomes an empty string.
        binding.promoTitleText.text = promoTitleText.replace(
            oldValue = "{PROMO_SAVINGS}",
            newValue = promo.promoProduct?.discountPercentage?.toString() ?: "",
            ignoreCase = true
        )
        val backgroundColor = promoTitle.backgroundColor?.toColor() ?: Color.BLACK
        val background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(backgroundColor, backgroundColor)
        ).apply {
            // A fixed 16 dp radius makes the title a rounded badge.
            cornerRadius = MM_UiUtils.dpToPx(requireContext(), 16f).toFloat()
        }
        binding.promoTitleText.background = background
    }

    private fun setupRestoreButton() {
        val restore = promo.restore
        val restoreButtonText = restore?.text
        // Hidden when the caller asked for it in show(), or when the promo has no restore entry or
        // its text is blank.
        if (hideRestoreButton ||
            restore == null ||
            restoreButtonText.isNullOrBlank()
        ) {
            binding.restoreButton.visibility = View.GONE
            return
        } else {
            binding.restoreButton.visibility = View.VISIBLE
        }
        binding.restoreButtonText.setTextColor(restore.textColor?.toColor() ?: Color.BLACK)
        binding.restoreButtonText.text = restoreButtonText
        val buttonBackgroundColor = restore.backgroundColor?.toColor() ?: Color.WHITE
        val buttonCornerRadius = restore.cornerRadius ?: 0
        if (buttonCornerRadius <= 0) {
            binding.restoreButton.setBackgroundColor(buttonBackgroundColor)
        } else {
            val background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(buttonBackgroundColor, buttonBackgroundColor)
            ).apply {
                cornerRadius = MM_UiUtils.dpToPx(requireContext(), buttonCornerRadius.toFloat()).toFloat()
            }
            binding.restoreButton.background = background
        }
        // Restore has no configurable action. It always notifies listeners and then closes.
        binding.restoreButton.setOnClickListener {
            MM_MarketingPromo.emitEvent { listener -> listener.onRestorePurchase() }
            close()
        }
    }

    private fun setupStandardPrice(productDetails: ProductDetails) {
        val standardSubtitle = promo.promoSubtitle?.text
        val basePrice = when {
            productDetails.isBasePlanRenewsYearly() ->
                getString(R.string.mm_marketing_promo_price_yearly, productDetails.basePrice())
            productDetails.isBasePlanRenewsMonthly() ->
                getString(R.string.mm_marketing_promo_price_monthly, productDetails.basePrice())
            productDetails.isBasePlanRenewsWeekly() ->
                getString(R.string.mm_marketing_promo_price_weekly, productDetails.basePrice())
            else -> productDetails.basePrice()
        }!!
        // The base price in micros is treated as the offer price, and the configured discount
        // percentage is reversed to get the price shown struck through.
        val fullPrice = productDetails.basePriceMicros()
        val currency = productDetails.currencyCode()
        val formattedFullPrice = calculateFullPriceForOffer(
            fullPrice, currency, promo.promoProduct?.discountPercentage
        )
        // A null result (no positive discount) falls through to the plain price with the optional
        // subtitle.
        if (!formattedFullPrice.isNullOrBlank()) {
            val renewInfo = when {
                productDetails.isBasePlanRenewsYearly() ->
                    getString(R.string.mm_marketing_promo_price_yearly, formattedFullPrice)
                productDetails.isBasePlanRenewsMonthly() ->
                    getString(R.string.mm_marketing_promo_price_monthly, formattedFullPrice)
                productDetails.isBasePlanRenewsWeekly() ->
                    getString(R.string.mm_marketing_promo_price_weekly, formattedFullPrice)
                else -> formattedFullPrice
            }!!
            // Passes no renewal terms, so only the struck computed price, the bold base price and
            // the subtitle appear.
            setupPromoPriceWithOffer(renewInfo, basePrice)
        } else {
            val fullText = if (!standardSubtitle.isNullOrBlank()) {
                "$basePrice $standardSubtitle"
            } else {
                basePrice
            }
            binding.promoPriceText.text = fullText
        }
    }

    private fun setupSubtitle() {
        val subtitle = promo.subtitle
        // A missing subtitle hides the view. A present entry with null text still shows an empty
        // view.
        if (subtitle == null) {
            binding.subtitleText.visibility = View.GONE
            return
        }
        binding.subtitleText.setTextColor(subtitle.color?.toColor() ?: Color.BLACK)
        binding.subtitleText.text = subtitle.text
    }

    private fun setupTermsAndPrivacy() {
        // One color, defaulting to black, is shared by both links and the divider.
        val color = promo.legalInfoLinks?.color?.toColor() ?: Color.BLACK
        binding.termsAndPrivacyDivider.setTextColor(color)

        val termsOfService = promo.termsOfService
        if (termsOfService == null) {
            binding.termsOfServiceText.visibility = View.GONE
            // The divider only makes sense between two links, so losing either link hides it.
            binding.termsAndPrivacyDivider.visibility = View.GONE
        } else {
            binding.termsOfServiceText.apply {
                setTextColor(color)
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                text = termsOfService.text
                setOnClickListener { v ->
                    val url = termsOfService.url ?: return@setOnClickListener
                    openInBrowser(v.context, url)
                }
            }
        }

        val privacyPolicy = promo.privacyPolicy
        if (privacyPolicy == null) {
            binding.privacyPolicyText.visibility = View.GONE
            binding.termsAndPrivacyDivider.visibility = View.GONE
        } else {
            binding.privacyPolicyText.apply {
                setTextColor(color)
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                text = privacyPolicy.text
                setOnClickListener { v ->
                    val url = privacyPolicy.url ?: return@setOnClickListener
                    openInBrowser(v.context, url)
                }
            }
        }
    }

    private fun setupTitle() {
        // The title is required by the model, so only its color may be absent.
        binding.titleText.setTextColor(promo.title.color?.toColor() ?: Color.BLACK)
        binding.titleText.text = promo.title.text
    }

    override fun getTheme(): Int = R.style.mm_marketing_promo_dialog_fragment

    /**
     * Runs the subscription and in-app lookups for the same id one after the other. Either may
     * supply the matching details, and if both match, the one whose callback runs last wins.
     */
    override fun onBillingClientSetupFinished() {
        val promoId = promoProductId ?: return
        billingManager?.run {
            queryProductDetails(BillingClient.ProductType.SUBS, listOf(promoId)) { result, productDetailsResult ->
                handleQueryResponse(result, productDetailsResult)
            }
        }
        billingManager?.run {
            queryProductDetails(BillingClient.ProductType.INAPP, listOf(promoId)) { result, productDetailsResult ->
                handleQueryResponse(result, productDetailsResult)
            }
        }
    }

    override fun onConsumeFinished(token: String, result: Int) = Unit

    override fun onErrorDuringPurchase(errorCode: Int) = Unit

    override fun onNetworkErrorDuringPurchase() = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val json = promoJson
        promo = when {
            json.isNullOrBlank() -> {
                // Missing JSON closes the dialog right away. Returning before assignment leaves
                // promo uninitialized, which onViewCreated and onDismiss check.
                dismissAllowingStateLoss()
                return
            }
            else -> Promo.fromJson(json) ?: run {
                dismissAllowingStateLoss()
                return
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Window features must be requested before content is set, which is why this happens
            // here rather than in onStart.
            window?.requestFeature(Window.FEATURE_NO_TITLE)
            window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = MmMarketingPromoDialogFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the billing manager together with the view, because its callbacks touch the
        // binding.
        billingManager?.destroy()
        _binding = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        val activity = activity
        // A configuration change also dismisses the dialog, and the close event is skipped in that
        // case. The promo check covers a dialog closed from onCreate before parsing succeeded.
        if (activity != null && !activity.isChangingConfigurations && ::promo.isInitialized) {
            promo.onCloseIvoryEvent?.let { event ->
                MM_MarketingPromo.emitEvent { listener -> listener.emitIvoryEvent(event) }
            }
        }
        super.onDismiss(dialog)
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>, isFreshPurchase: Boolean) = Unit

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // Forces the dialog window to full screen with a white backing, replacing the theme's
            // default window size.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.WHITE))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing is set up when onCreate failed to parse, because that path has already dismissed
        // the dialog.
        if (!::promo.isInitialized) return

        val ctx = requireContext()

        // This fragment is passed as the listener, so onBillingClientSetupFinished, and through it
        // the product queries, depend on this manager.
        billingManager = MM_BillingManager(ctx, "", this)

        afterViews()

        // Only on first creation, so restoring after recreation does not count a second display or
        // prepare a second purchase.
        if (savedInstanceState == null) {
            MM_MarketingPromo.analyticsWrapper?.trackPromoDisplayed(
                promo.id, promo.campaignName, promo.promoProduct?.productId
            )
            promoProductId?.let { productId ->
                MM_MarketingPromo.emitEvent { listener -> listener.onPreparePurchase(productId) }
            }
        }
    }

    private fun handleQueryResponse(
        billingResult: BillingResult, queryProductDetailsResult: QueryProductDetailsResult
    ) {
        // Any non-OK response is dropped, leaving the previous price and button state.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
        mainThread.run {
            val productId = promoProductId
            // Only a productId equal to the trimmed promo id counts. Other entries in the list are
            // ignored.
            val details = queryProductDetailsResult.productDetailsList.find {
                it.productId == productId
            }
            if (details != null) {
                promoProductDetails = details
                // Both UI steps are redone together so that the price text and the trial-days
                // placeholder come from the same details.
                setupPromoPrice()
                setupPromoButton()
            }
        }
    }

    companion object {
        private const val TAG = "MarketingPromoDialogFragment"
        private const val ARG_PROMO_JSON = "ARG_PROMO_JSON"
        private const val ARG_HIDE_RESTORE_BUTTON = "ARG_HIDE_RESTORE_BUTTON"

        @JvmOverloads
        fun show(
            activity: FragmentActivity,
            promoJson: String,
            hideRestoreButton: Boolean = false
        ): DialogFragment? {
            // Adding a fragment to a finishing or destroyed activity cannot show anything, so the
            // caller gets null.
            if (activity.isFinishing ||
                activity.isDestroyed
            ) {
                return null
            }
            var fragment = activity.supportFragmentManager.findFragmentByTag(TAG)
            // Returns the dialog already showing under the tag instead of stacking a second one. A
            // non-DialogFragment under that tag yields null.
            if (fragment != null) {
                return fragment as? DialogFragment
            }
            fragment = MarketingPromoDialogFragment().apply {
                arguments = bundleOf(
                    ARG_PROMO_JSON to promoJson,
                    ARG_HIDE_RESTORE_BUTTON to hideRestoreButton
                )
            }
            // Committing right away means a second show() call immediately finds this fragment by
            // tag. Allowing state loss lets it run after the activity saves state.
            activity.supportFragmentManager
                .beginTransaction()
                .add(fragment, TAG)
                .commitNowAllowingStateLoss()
            return fragment
        }
    }
}
