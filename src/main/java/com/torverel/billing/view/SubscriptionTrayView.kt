/*
 * Renders a paywall tray with one or two subscription options, a call-to-action button, legal
 * links, an optional restore button and a close control, all driven by a billing config and the
 * store's product details. The host calls bind after inflation, and bind asks the listener for the
 * product ids to load. The host then passes the loaded details to setProductDetails, which sets up
 * the option rows, badge and crossed-out price, and selects the first product. Selecting a product
 * rewrites the button and the text below it, updates the check marks and reports the choice. Every
 * user action is forwarded through Listener rather than handled here.
 */
package com.torverel.billing.view

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.android.billingclient.api.ProductDetails
import com.torverel.billing.MM_BillingHelper.annualPricePerMonth
import com.torverel.billing.MM_BillingHelper.annualPricePerWeek
import com.torverel.billing.MM_BillingHelper.basePrice
import com.torverel.billing.MM_BillingHelper.basePriceMicros
import com.torverel.billing.MM_BillingHelper.currencyCode
import com.torverel.billing.MM_BillingHelper.discountPrice
import com.torverel.billing.MM_BillingHelper.freeTrialPeriodDays
import com.torverel.billing.MM_BillingHelper.hasFreeTrial
import com.torverel.billing.MM_BillingHelper.monthlyPricePerWeek
import com.torverel.billing.MM_BillingHelper.monthlyPricePerYear
import com.torverel.billing.MM_BillingHelper.priceInPeriod
import com.torverel.billing.MM_BillingHelper.weeklyPricePerMonth
import com.torverel.billing.MM_BillingHelper.weeklyPricePerYear
import com.torverel.billing.MM_MoneyHelper
import com.torverel.billing.R
import com.torverel.billing.config.MM_BillingConfigData
import com.torverel.billing.config.MM_CloseButtonType
import com.torverel.billing.config.MM_PriceBreakdown
import com.torverel.billing.config.MM_ProductBadgeType
import com.torverel.billing.databinding.MmBillingSubscriptionTrayViewBinding
import com.torverel.billing.period.SubscriptionPeriod
import com.torverel.billing.period.SubscriptionPeriod.MONTHLY
import com.torverel.billing.period.SubscriptionPeriod.WEEKLY
import com.torverel.billing.period.toSubscriptionPeriod
import com.torverel.billing.util.AnimationUtils

class SubscriptionTrayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // Set in onFinishInflate; binding must not be read before that
    private var _binding: MmBillingSubscriptionTrayViewBinding? = null
    /**
     * Null until bind; every reader uses safe calls, so before bind the helpers fall back to
     * defaults such as no delay and no second product.
     */
    private var billingConfig: MM_BillingConfigData? = null
    /**
     * Set only by setProductDetails, and only when the list contains the configured first product
     * id.
     */
    private var firstProduct: ProductDetails? = null
    /**
     * Stays null when the second option is disabled or its details were not delivered;
     * getDiscountPercent then returns 0 and updateCrossedOutPrice does nothing.
     */
    private var secondProduct: ProductDetails? = null
    /**
     * The button click is ignored while this is null, so nothing can be purchased before
     * setProductDetails has selected a product.
     */
    private var selectedProductId: String? = null
    private var listener: Listener? = null
    private var showFreeTrialTerms: Boolean = false
    /**
     * The lazy block only succeeds once onFinishInflate has set _binding; any earlier access
     * throws on the non-null assertion, and because the lazy value is not stored on failure, a
     * later access tries again.
     */
    private val binding by lazy { _binding!! }

    /**
     * Must run after inflation, since every setup step below touches binding.
     */
    fun bind(
        configData: MM_BillingConfigData,
        termsOfServiceUrl: String = "https://publisher.example/terms-of-service/",
        privacyPolicyUrl: String = "https://publisher.example/privacy/",
        showRestoreButton: Boolean = false,
        showFreeTrialTermsInCTAButton: Boolean = false,
        listener: Listener
    ) {
        // Config and listener are stored first because each setup call below reads them.
        this.billingConfig = configData
        this.listener = listener
        showFreeTrialTerms = showFreeTrialTermsInCTAButton
        // Reports the ids to load; the matching details are expected back through
        // setProductDetails.
        notifyProductIdsChanged()
        setupSelectListener()
        setupRestoreButton(showRestoreButton)
        setupLinks(termsOfServiceUrl, privacyPolicyUrl)
        setupCloseButton()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        _binding = MmBillingSubscriptionTrayViewBinding.inflate(LayoutInflater.from(context), this)
    }

    /**
     * The single path for changing the selection, used by option clicks and by setProductDetails;
     * the id is stored before updateCheckedState reads it.
     */
    private fun selectProduct(product: ProductDetails) {
        selectedProductId = product.productId
        setupCtaText(product)
        setupTextBelowCta(product)
        setupRecurringBillingText(product)
        updateCheckedState()
        listener?.onProductSelected(product.productId)
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the intent start even when the view's context is not an
     * Activity.
     */
    private fun openUrl(context: Context, url: String) = try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: ActivityNotFoundException) {
        // No app can open the link, do nothing
    }

    private fun setupCloseButton() {
        binding.textNotNow.paintFlags = binding.textNotNow.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        binding.textNotNow.setOnClickListener { listener?.onCloseRequested() }
        // The config value is in seconds; for example 3 posts the reveal after 3000 ms, and a
        // missing config counts as 0.
        val delay = billingConfig?.closeButtonSecondsToAppear ?: 0
        if (delay == 0) {
            // With TOP_BUTTON the host shows its own close control and the underlined "not now"
            // text keeps its layout visibility.
            if (billingConfig?.closeButtonType == MM_CloseButtonType.TOP_BUTTON) {
                listener?.setCloseVisible(true)
            } else {
                binding.textNotNow.isVisible = true
                listener?.setCloseVisible(false)
            }
        } else {
            listener?.setCloseVisible(false)
            // Removed from layout until the delay ends, so the fade-in starts from a hidden view.
            binding.textNotNow.isGone = true
            // The config is read again when the delay ends, so the close type that applies is the
            // one held at that moment.
            postDelayed({
                if (billingConfig?.closeButtonType == MM_CloseButtonType.TOP_BUTTON) {
                    listener?.setCloseVisible(true)
                } else {
                    AnimationUtils.fadeInView(binding.textNotNow)
                }
            }, delay * 1000L)
        }
    }

    private fun setupCtaText(selectedProduct: ProductDetails) {
        // There are three cases: a free trial with terms shows the period-specific string with
        // trial days and base price; a trial without terms shows only the days; no trial shows the
        // plain label.
        if (selectedProduct.hasFreeTrial()) {
            if (showFreeTrialTerms) {
                binding.selectButton.text =
                    context.getString(
                        when (selectedProduct.toSubscriptionPeriod()) {
                            MONTHLY -> R.string.mm_billing_monthly_select_button_free_trial_terms_only
                            WEEKLY -> R.string.mm_billing_weekly_select_button_free_trial_terms_only
                            else -> R.string.mm_billing_annual_select_button_free_trial_terms_only
                        },
                        selectedProduct.freeTrialPeriodDays(),
                        selectedProduct.basePrice()
                    )
                // The terms text needs two lines, so the button height is fixed at MAX_LINES.
                binding.selectButton.setLines(MAX_LINES)
            } else {
                binding.selectButton.text =
                    context.getString(
                        R.string.mm_billing_select_button_free_trial,
                        selectedProduct.freeTrialPeriodDays()
                    )
            }
        } else {
            binding.selectButton.text = context.getString(R.string.mm_billing_select_button)
        }
    }

    private fun setupFirstProduct(firstProduct: ProductDetails) {
        binding.optionViewFirst.setupOption(firstProduct)
    }

    private fun setupRecurringBillingText(selectedProduct: ProductDetails) {
        // The renew terms are replaced only for a trial product with terms enabled; in every other
        // case the current text is left unchanged.
        if (selectedProduct.hasFreeTrial() && showFreeTrialTerms) {
            binding.subscriptionRenewTerms.text =
                context.getString(R.string.mm_billing_subscription_renew_terms_only_with_free_trial)
        }
    }

    private fun setupRestoreButton(showRestoreButton: Boolean) {
        if (showRestoreButton) {
            binding.restoreButton.setOnClickListener { listener?.onRestoreRequested() }
            binding.restoreButton.isVisible = true
        } else {
            binding.restoreButton.isGone = true
        }
    }

    private fun setupLinks(termsOfServiceUrl: String, privacyPolicyUrl: String) {
        binding.termsOfServiceLink.setOnClickListener { openUrl(context, termsOfServiceUrl) }
        binding.privacyLink.setOnClickListener { openUrl(context, privacyPolicyUrl) }
    }

    /**
     * For example, firstProductId "a", secondProductId "b" and showSecondButton true give ["a",
     * "b"]; if there is no config or no first id, the listener is not called at all.
     */
    private fun notifyProductIdsChanged() {
        val config = billingConfig ?: return
        val firstId = config.firstProductId ?: return
        val secondId = billingConfig?.secondProductId
        val productIds = mutableListOf(firstId)
        if (isSecondProductEnabled() && secondId != null) productIds.add(secondId)
        listener?.onProductIdsChanged(productIds)
    }

    private fun setupSecondProduct(secondProduct: ProductDetails) {
        binding.optionViewSecond.setupOption(secondProduct)
    }

    /**
     * Gone removes the text from layout when the trial terms already sit in the button, while
     * invisible keeps its space so the layout stays stable.
     */
    private fun setupTextBelowCta(selectedProduct: ProductDetails) {
        if ((showFreeTrialTerms && selectedProduct.hasFreeTrial())) {
            binding.textBelowCta.isGone = true
        } else if (billingConfig?.showPriceBelowCta == true) {
            binding.textBelowCta.text = selectedProduct.getBelowCtaText()
            binding.textBelowCta.isVisible = true
        } else {
            binding.textBelowCta.isInvisible = true
        }
    }

    private fun updateCheckedState() {
        // A null or unknown id falls into the else branch, so the first option ends up checked by
        // default.
        if (selectedProductId == billingConfig?.secondProductId) {
            binding.optionViewSecond.isChecked = true
            binding.optionViewFirst.isChecked = false
        } else {
            binding.optionViewFirst.isChecked = true
            binding.optionViewSecond.isChecked = false
        }
    }

    /**
     * Hides both option rows and forces the first product as the purchase target, so only the
     * discounted offer remains.
     */
    private fun showClaimOfferUi() {
        selectedProductId = firstProduct?.productId
        binding.optionViewFirst.isGone = true
        binding.optionViewSecond.isGone = true
        binding.selectButton.text = context.getString(R.string.mm_billing_grab_this_offer_and_save)
        binding.textBelowCta.text = getTextBelowCtaForClaimOfferUI()
        binding.textBelowCta.isVisible = true
    }

    /**
     * Runs only when the config enables it and both products, plus a known period for the first,
     * are present. The second product's priceInPeriod for that period is formatted in the first
     * product's currency.
     */
    private fun updateCrossedOutPrice() {
        val config = billingConfig ?: return
        if (!config.showCrossedOutPrice) return
        val firstProduct = firstProduct ?: return
        val secondProduct = secondProduct ?: return
        val period = firstProduct.toSubscriptionPeriod() ?: return
        val secondPrice = secondProduct.priceInPeriod(period)
        binding.optionViewFirst.crossedOutPrice =
            MM_MoneyHelper.formatPrice(secondPrice, firstProduct.currencyCode())
        binding.optionViewFirst.originalPrice = firstProduct.basePrice()
    }

    private fun setupSelectListener() {
        binding.selectButton.setOnClickListener {
            selectedProductId?.let { listener?.onPurchaseRequested(it) }
        }
    }


    /**
     * The block runs with the binding as receiver, so it can restyle any child view; it needs
     * inflation to have happened.
     */
    fun setStyle(applyStyle: MmBillingSubscriptionTrayViewBinding.() -> Unit) {
        binding.applyStyle()
    }

    fun setCheckColors(colorChecked: Int, colorUnchecked: Int) {
        binding.optionViewFirst.setCheckColors(colorChecked, colorUnchecked)
        binding.optionViewSecond.setCheckColors(colorChecked, colorUnchecked)
    }

    /**
     * Nothing happens unless the list contains the configured first product id. The first matching
     * entry is used, and the loop returns after handling it, so the first product is set up only
     * once per call.
     */
    fun setProductDetails(productDetailsList: List<ProductDetails>) {
        productDetailsList.forEach { product ->
            if (product.productId == billingConfig?.firstProductId) {
                firstProduct = productDetailsList.first { it.productId == billingConfig?.firstProductId }
                firstProduct?.let { setupFirstProduct(it) }
                if (isSecondProductEnabled()) {
                    // Update second product and UI only if the second product details are available
                    if (productDetailsList.isNotEmpty()) {
                        // A missing second entry leaves the previous secondProduct, badge and
                        // crossed-out price unchanged.
                        val secondProduct = productDetailsList.firstOrNull { it.productId == billingConfig?.secondProductId }
                        if (secondProduct != null) {
                            this.secondProduct = secondProduct
                            setupSecondProduct(secondProduct)
                            // Update badge only if needed second product is available.
                            updateBadge()
                            updateCrossedOutPrice()
                        }
                    }
                }
                // Setting this before selectProduct matches what selectProduct stores itself.
                selectedProductId = firstProduct?.productId
                firstProduct?.let { product ->
                    selectProduct(product)
                    // Runs after selectProduct so the claim-offer text overwrites the normal
                    // button and below-button text.
                    if (isClaimOfferVisible()) {
                        showClaimOfferUi()
                    }
                }
                return // Exit the loop once we've found and processed the first product
            }
        }
    }

    private fun updateBadge() {
        // A null badge type hides the badge; DISCOUNT_PERCENTAGE can still fall back to the
        // popular label when no positive discount is found.
        billingConfig?.firstProductBadgeType?.let { type ->
            binding.optionViewFirst.setBadgeText(
                when (type) {
                    MM_ProductBadgeType.MOST_POPULAR -> context.getString(R.string.mm_billing_most_popular_badge)
                    MM_ProductBadgeType.DISCOUNT_PERCENTAGE -> getDiscountPercentageBadgeText()
                }
            )
        } ?: binding.optionViewFirst.hideBadge()
    }

    /**
     * Implemented by the host; the view never starts purchases, restores or dismissal itself, and
     * only reports these through the listener.
     */
    interface Listener {
        fun onRestoreRequested()
        fun onPurchaseRequested(productId: String)
        fun onCloseRequested()
        fun onProductSelected(productId: String)
        fun setCloseVisible(isVisible: Boolean)
        /**
         * Called each time an option row is filled, so the host can adjust the row for that
         * product.
         */
        fun onOptionBound(view: SubscriptionOptionView, details: ProductDetails)
        fun onProductIdsChanged(productIds: List<String>)
    }

    companion object {
        private const val MAX_LINES = 2
    }

    /**
     * Shared by both rows: it fills title and price, selects the product on click and makes the
     * row visible.
     */
    private fun SubscriptionOptionView.setupOption(product: ProductDetails) {
        title = getOptionTitle(product)
        price = getPriceText(product)
        setOnClickListener { selectProduct(product) }
        isVisible = true
        listener?.onOptionBound(this, product)
    }

    /**
     * The string gets the first product's discountPrice and then basePrice as its format
     * arguments, picked by weekly, monthly or other period.
     */
    private fun getTextBelowCtaForClaimOfferUI(): String {
        val resource = when (firstProduct?.toSubscriptionPeriod()) {
            SubscriptionPeriod.WEEKLY -> R.string.mm_billing_claim_offer_text_below_cta_weekly
            SubscriptionPeriod.MONTHLY -> R.string.mm_billing_claim_offer_text_below_cta_monthly
            else -> R.string.mm_billing_claim_offer_text_below_cta_default
        }

        return context.getString(
            resource,
            firstProduct?.let { it.discountPrice() },
            firstProduct?.let { it.basePrice() }
        )
    }

    private fun isClaimOfferVisible(): Boolean {
        // True only when the first product has a non-empty discountPrice and the second option is
        // off; for example, a discount price with showSecondButton true still gives false.
        return !(firstProduct?.let { it.discountPrice() }.isNullOrEmpty() || isSecondProductEnabled())
    }

    private fun isSecondProductEnabled(): Boolean {
        // Both the flag and the id are needed, so an id set with the flag off still counts as a
        // single-product tray.
        return billingConfig?.showSecondButton == true && billingConfig?.secondProductId != null
    }

    /**
     * Returns 0 when either product is missing or the first product's period is unknown. Otherwise
     * it compares the second product's price for that period with the first product's base price,
     * converted from micros.
     */
    private fun getDiscountPercent(): Int {
        if (firstProduct == null || secondProduct == null) return 0
        val firstPriceMicros = firstProduct!!.basePriceMicros()
        val firstPrice = MM_MoneyHelper.microsToUnits(firstPriceMicros)
        val period = firstProduct!!.toSubscriptionPeriod() ?: return 0
        val secondPrice = secondProduct!!.priceInPeriod(period)
        return MM_MoneyHelper.calculateDiscountPercentage(secondPrice, firstPrice)
    }

    private fun getDiscountPercentageBadgeText(): String {
        val percent = getDiscountPercent()
        // A discount of 0 or less shows the most-popular label instead of a percentage.
        return if (percent > 0) context.getString(R.string.mm_billing_discount_percentage, percent)
        else context.getString(R.string.mm_billing_most_popular_badge)
    }

    private fun getOptionTitle(product: ProductDetails): String {
        // Any period other than monthly or weekly, including an unknown one, is titled as annual.
        val resourceId = when (product.toSubscriptionPeriod()) {
            MONTHLY -> R.string.mm_billing_monthly
            WEEKLY -> R.string.mm_billing_weekly
            else -> R.string.mm_billing_annually
        }
        return context.getString(resourceId)
    }

    private fun getPriceText(product: ProductDetails): String {
        // The configured breakdown converts each product to one common unit. For example, MONTHLY
        // with a weekly product shows weeklyPricePerMonth, while a null breakdown shows each base
        // price against its own period.
        val priceBreakdown = billingConfig?.priceBreakdown
        val period = product.toSubscriptionPeriod()
        return when (priceBreakdown) {
            MM_PriceBreakdown.ANNUAL -> context.getString(
                R.string.mm_billing_per_year,
                when (period) {
                    MONTHLY -> product.monthlyPricePerYear()
                    WEEKLY -> product.weeklyPricePerYear()
                    else -> product.basePrice()
                }
            )

            MM_PriceBreakdown.MONTHLY -> context.getString(
                R.string.mm_billing_per_month,
                when (period) {
                    MONTHLY -> product.basePrice()
                    WEEKLY -> product.weeklyPricePerMonth()
                    else -> product.annualPricePerMonth()
                }
            )

            MM_PriceBreakdown.WEEKLY -> context.getString(
                R.string.mm_billing_per_week,
                when (period) {
                    MONTHLY -> product.monthlyPricePerWeek()
                    WEEKLY -> product.basePrice()
                    else -> product.annualPricePerWeek()
                }
            )

            else -> when (period) {
                MONTHLY -> context.getString(R.string.mm_billing_per_month, product.basePrice())
                WEEKLY -> context.getString(R.string.mm_billing_per_week, product.basePrice())
                else -> context.getString(R.string.mm_billing_per_year, product.basePrice())
            }
        }
    }

    private fun ProductDetails.getBelowCtaText(): String {
        // A free trial selects the price-and-cancel variant of the string; otherwise the
        // price-only variant is used, and either one gets the base price.
        val cancelAnytime = this.hasFreeTrial()
        val resource = when (toSubscriptionPeriod()) {
            WEEKLY -> if (cancelAnytime) R.string.mm_billing_weekly_price_and_cancel
            else R.string.mm_billing_weekly_price
            MONTHLY -> if (cancelAnytime) R.string.mm_billing_monthly_price_and_cancel
            else R.string.mm_billing_monthly_price
            else -> if (cancelAnytime) R.string.mm_billing_annually_price_and_cancel
            else R.string.mm_billing_annually_price
        }
        return context.getString(resource, this.basePrice())
    }
}
