/*
 * Presents a paywall tray with two subscription option views, a call-to-action button and the
 * texts around it, driven by a billing config, two products and a claim-offer flag. Each option
 * view is filled with a title and a price text converted to the config's price breakdown. Tapping
 * an option starts the main path: it records the selected product, rewrites the button, the text
 * below it and the renewal terms, moves the checked state, and reports the product id through
 * Listener. All view access goes through a binding that exists only after onFinishInflate has run.
 */
package com.torverel.billing.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.torverel.billing.MM_BillingHelper.annualPricePerMonth
import com.torverel.billing.MM_BillingHelper.annualPricePerWeek
import com.torverel.billing.MM_BillingHelper.basePrice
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
import com.torverel.billing.databinding.MmBillingSubscriptionTrayViewBinding
import com.torverel.billing.period.SubscriptionPeriod
import com.torverel.billing.period.toSubscriptionPeriodFromData
import com.torverel.billing.util.AnimationUtils
import com.torverel.ivorysdk.core.Ivory_Java
import com.torverel.ivorysdk.core.Ivory_Java.ProductData

/**
 * Can be created from code or from XML; either way its views come from the binding inflated in
 * onFinishInflate.
 */
class SubscriptionTrayViewIvory internal constructor(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Passes null attributes to the main constructor.
     */
    constructor(context: Context) : this(context, null)

    /**
     * Callbacks from the tray to its host: product selection, close button visibility,
     * restore requests and bound option views.
     */
    interface Listener {
        // Called after the tray's own views are updated for the newly selected product.
        fun onProductChanged(productId: String)
        // Called only with true, and only when the config asks for the top close button.
        fun setCloseButtonVisible(visible: Boolean)
        fun onRestoreRequested()
        // Called once per bound option after its title, price, click handler and visibility are
        // set, so the host sees a fully filled view.
        fun onOptionBound(view: SubscriptionOptionView, details: ProductData)
    }

    /**
     * Stays null until onFinishInflate runs.
     */
    private var _binding: MmBillingSubscriptionTrayViewBinding? = null
    /**
     * Throws a NullPointerException if read before onFinishInflate; once read successfully, the
     * value is cached.
     */
    private val binding by lazy { _binding!! }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Passing this as parent adds the inflated views to the tray itself.
        _binding = MmBillingSubscriptionTrayViewBinding.inflate(LayoutInflater.from(context), this)
    }

    /**
     * When null, every config-driven choice falls back: no price breakdown, fade-in "not now"
     * text, invisible text below the button, and the checked state decided as in
     * updateSelectedOption.
     */
    private var billingConfig: MM_BillingConfigData? = null

    // Convenience vars
    private var firstProduct: ProductData? = null
    private var secondProduct: ProductData? = null
    /**
     * Set by onProductSelected before the dependent views are refreshed; updateSelectedOption
     * reads it.
     */
    private var selectedProduct: ProductData? = null

    /**
     * Only has an effect when the selected product has a free trial: it changes the button
     * wording, hides the text below it and replaces the renewal terms.
     */
    private var claimOfferUi: Boolean = false
    private var listener: Listener? = null

    /**
     * Applies caller-provided styling to the tray's views.
     */
    fun setStyle(applyStyle: MmBillingSubscriptionTrayViewBinding.() -> Unit) {
        // The lambda runs with the binding as receiver, so it can reach every view in the layout
        // directly.
        binding.applyStyle()
    }

    /**
     * Calculates the savings percentage between the first and second products.
     * Converts the second product's price to the first product's period,
     * then computes the discount percentage using MM_MoneyHelper.calculateDiscountPercentage().
     *
     * @return Savings percentage, or 0 if either product or the first product's period is missing
     */
    private fun computeDiscountPercentage(): Int {
        val firstProduct = firstProduct ?: return 0
        val secondProduct = secondProduct ?: return 0

        // Price of the first product's first offer
        val basePriceStr = firstProduct.offerDatas.first().priceData.price
        // Returns 0 when the first product's period cannot be derived, since there is then no
        // common period to compare.
        val firstProductPeriod = toSubscriptionPeriodFromData(firstProduct) ?: return 0

        val originalPriceInTargetPeriod = secondProduct.priceInPeriod(firstProductPeriod)

        return MM_MoneyHelper.calculateDiscountPercentage(originalPriceInTargetPeriod, basePriceStr)
    }

    /**
     * Picks the text in two steps: the config's breakdown chooses the unit string, and the
     * product's own period chooses which conversion helper fills it. For example, a WEEKLY product
     * under a MONTHLY breakdown is shown with price_per_month and weeklyPricePerMonth().
     */
    private fun getPriceText(product: ProductData): String {
        val priceBreakdown = billingConfig?.priceBreakdown
        val currentOfferPeriod = toSubscriptionPeriodFromData(product)

        // Matching on a nullable enum; a null config or null breakdown lands in the else branch.
        val priceText = when (priceBreakdown) {
            MM_PriceBreakdown.ANNUAL -> when (currentOfferPeriod) {
                SubscriptionPeriod.WEEKLY -> context.getString(
                    R.string.price_per_year,
                    product.weeklyPricePerYear()
                )
                SubscriptionPeriod.MONTHLY -> context.getString(
                    R.string.price_per_year,
                    product.monthlyPricePerYear()
                )
                // An unknown period is treated as annual in every breakdown.
                SubscriptionPeriod.ANNUAL, null -> context.getString(R.string.price_per_year, product.basePrice())
            }

            MM_PriceBreakdown.MONTHLY -> when (currentOfferPeriod) {
                SubscriptionPeriod.WEEKLY -> context.getString(
                    R.string.price_per_month,
                    product.weeklyPricePerMonth()
                )
                SubscriptionPeriod.MONTHLY -> context.getString(R.string.price_per_month, product.basePrice())
                SubscriptionPeriod.ANNUAL, null -> context.getString(
                    R.string.price_per_month,
                    product.annualPricePerMonth()
                )
            }

            MM_PriceBreakdown.WEEKLY -> when (currentOfferPeriod) {
                SubscriptionPeriod.WEEKLY -> context.getString(R.string.price_per_week, product.basePrice())
                SubscriptionPeriod.MONTHLY -> context.getString(
                    R.string.price_per_week,
                    product.monthlyPricePerWeek()
                )
                SubscriptionPeriod.ANNUAL, null -> context.getString(
                    R.string.price_per_week,
                    product.annualPricePerWeek()
                )
            }

            // Default case: no breakdown, use base period
            else -> when (currentOfferPeriod) {
                SubscriptionPeriod.WEEKLY -> context.getString(R.string.price_per_week, product.basePrice())
                SubscriptionPeriod.MONTHLY -> context.getString(R.string.price_per_month, product.basePrice())
                SubscriptionPeriod.ANNUAL, null -> context.getString(R.string.price_per_year, product.basePrice())
            }
        }

        return priceText
    }

    private fun getDiscountPercentageBadgeText(): String {
        val computedDiscountPercentage = computeDiscountPercentage()
        // Zero, including every case where computeDiscountPercentage bails out, shows the
        // no-discount badge.
        val discountPercentageText = if (computedDiscountPercentage > 0) {
            context.getString(R.string.badge_discount_percentage, computedDiscountPercentage)
        } else {
            context.getString(R.string.badge_without_discount)
        }
        return discountPercentageText
    }

    private fun getTextBelowCtaForClaimOfferUI(): String {
        // Based on the first product, not the selected one; a null product or unknown period falls
        // through to the annual text.
        val freePeriod = firstProduct?.let { toSubscriptionPeriodFromData(it) }

        val textResource = when (freePeriod) {
            SubscriptionPeriod.MONTHLY -> R.string.claim_offer_below_cta_monthly
            SubscriptionPeriod.WEEKLY -> R.string.claim_offer_below_cta_weekly
            else -> R.string.claim_offer_below_cta_annual
        }

        return context.getString(
            textResource,
            firstProduct?.let { it.discountPrice() },
            firstProduct?.let { it.basePrice() },
        )
    }

    /**
     * Chooses one of six strings by period and free trial; a null or annual period uses the annual
     * pair, and only the base price is formatted into it.
     */
    private fun getTextBelowCtaDescription(selectedProduct: ProductData): String {
        val hasFreeTrial = selectedProduct.hasFreeTrial()
        val period = toSubscriptionPeriodFromData(selectedProduct)
        
        val textResource =
            when (period) {
                SubscriptionPeriod.MONTHLY -> {
                    if (hasFreeTrial) {
                        R.string.below_cta_free_trial_monthly
                    } else {
                        R.string.below_cta_monthly
                    }
                }
                SubscriptionPeriod.WEEKLY -> {
                    if (hasFreeTrial) {
                        R.string.below_cta_free_trial_weekly
                    } else {
                        R.string.below_cta_weekly
                    }
                }
                else -> {
                    if (hasFreeTrial) {
                        R.string.below_cta_free_trial_annual
                    } else {
                        R.string.below_cta_annual
                    }
                }
            }
                
        val testString =
            context.getString(
                textResource,
                selectedProduct.basePrice()
            )
        return testString
    }

    /**
     * A period that cannot be derived gets the annual title.
     */
    private fun getOptionTitle(product: ProductData): String {
        val resource =
            when (toSubscriptionPeriodFromData(product)) {
                SubscriptionPeriod.ANNUAL -> R.string.title_annual
                SubscriptionPeriod.MONTHLY -> R.string.title_monthly
                SubscriptionPeriod.WEEKLY -> R.string.title_weekly
                else -> R.string.title_annual
            }
        return context.getString(resource)
    }

    /**
     * Every step below reads the product passed in, except updateSelectedOption, which reads the
     * field, so the assignment must come first.
     */
    private fun onProductSelected(product: ProductData) {
        this.selectedProduct = product

        setupCtaText(product)
        setupTextBelowCta(product)
        setupRecurringBillingText(product)
        updateSelectedOption()
        // Notifies the host last, after the tray's own views are consistent.
        listener?.onProductChanged(product.productId)
    }

    private fun setupCloseButton() {
        // TOP_BUTTON leaves showing the button to the host; every other value, including a null
        // config, fades in the tray's own "not now" text.
        if (billingConfig?.closeButtonType == MM_CloseButtonType.TOP_BUTTON) {
            listener?.setCloseButtonVisible(true)
        } else {
            // Just fade view in
            AnimationUtils.fadeInView(binding.textNotNow)
        }
    }

    private fun setupCtaText(selectedProduct: ProductData) {
        // Three outcomes: claim-offer wording with trial days and price, plain trial wording with
        // days only, or the no-trial wording.
        if (selectedProduct.hasFreeTrial()) {
            if (claimOfferUi) {
                binding.selectButton.text = context.getString(
                    when (toSubscriptionPeriodFromData(selectedProduct)) {
                        SubscriptionPeriod.MONTHLY -> R.string.cta_claim_offer_monthly
                        SubscriptionPeriod.WEEKLY -> R.string.cta_claim_offer_weekly
                        else -> R.string.cta_claim_offer_annual
                    },
                    selectedProduct.freeTrialPeriodDays(),
                    selectedProduct.basePrice()
                )
                // The claim-offer text carries days and price, so the button is given two lines.
                binding.selectButton.setLines(2)
            } else {
                binding.selectButton.text = context.getString(
                    R.string.cta_free_trial,
                    selectedProduct.freeTrialPeriodDays(),
                )
            }
        } else {
            binding.selectButton.text = context.getString(
                R.string.cta_without_free_trial,
            )
        }
    }

    private fun setupFirstProduct(firstProduct: ProductData) {
        // Binds the first product into the first option view.
        setupOptionView(binding.optionViewFirst, firstProduct)
    }

    private fun setupOptionView(optionView: SubscriptionOptionView, productData: Ivory_Java.ProductData) {
        optionView.setTitle(getOptionTitle(productData))
        optionView.setPrice(getPriceText(productData))
        // The click handler captures this product, so each option always selects the product it
        // was bound with.
        optionView.setOnClickListener { onProductSelected(productData) }
        optionView.setVisibility(VISIBLE)

        // Let host app attach extra UI/behavior.
        listener?.onOptionBound(optionView, productData)
    }

    private fun setupRecurringBillingText(selectedProduct: ProductData) {
        // Only override for the claim offer UI with a free trial
        if (selectedProduct.hasFreeTrial() && claimOfferUi) {
            binding.subscriptionRenewTerms.text = context.getString(
                R.string.recurring_billing_claim_offer
            )
        }
    }

    /**
     * Hiding uses GONE, so the button takes no space; the click listener is only installed when it
     * is shown.
     */
    private fun setupRestoreButton(visible: Boolean) {
        if (visible) {
            binding.restoreButton.setOnClickListener {
                listener?.onRestoreRequested()
            }
            binding.restoreButton.setVisibility(View.VISIBLE)
        } else {
            binding.restoreButton.setVisibility(View.GONE)
        }
    }

    private fun setupSecondProduct(secondProduct: ProductData) {
        // Binds the second product into the second option view.
        setupOptionView(binding.optionViewSecond, secondProduct)
    }
    
    private fun setupTextBelowCta(selectedProduct: ProductData) {
        // Hidden for the claim offer UI with a free trial
        if (claimOfferUi && selectedProduct.hasFreeTrial()) {
            // GONE here drops the text's space, while INVISIBLE below keeps it.
            binding.textBelowCta.visibility = View.GONE
            return
        }

        // Only an explicit true shows the text; null config or false hides it.
        if (billingConfig?.showPriceBelowCta == true) {
            binding.textBelowCta.text =
                getTextBelowCtaDescription(selectedProduct)

            binding.textBelowCta.visibility = View.VISIBLE
        } else {
            binding.textBelowCta.visibility = View.INVISIBLE
        }
    }

    private fun updateSelectedOption() {
        val selectedProductId = selectedProduct?.productId
        // Only the second option is matched by id; any other selection checks the first. If both
        // the selection and the config's second id are null, null == null checks the second
        // option, and a null selection with a set second id checks the first.
        if (selectedProductId == billingConfig?.secondProductId) {
            binding.optionViewSecond.setChecked(true)
            binding.optionViewFirst.setChecked(false)
        } else {
            binding.optionViewFirst.setChecked(true)
            binding.optionViewSecond.setChecked(false)
        }
    }
}
