/*
 * Shows the subscription screen and drives purchases through MM_BillingManager. onCreate lays the
 * window out edge to edge, binds the tray from remote config and creates the billing manager with
 * this activity as its listener. When billing setup finishes, subscription product details are
 * queried and, on an OK response, handed to the tray on the UI thread. The tray's purchase
 * requests launch the billing flow. A fresh, non-empty purchase update saves the input code,
 * closes this screen and restarts MainActivity in a cleared task. Several listener callbacks are
 * left empty.
 */
package com.torlerio.supersimpleshoppinglist.billing

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsResult
import com.torlerio.supersimpleshoppinglist.MainActivity
import com.torlerio.supersimpleshoppinglist.R
import com.torlerio.supersimpleshoppinglist.ads.AdsManager
import com.torlerio.supersimpleshoppinglist.ads.PurchaseCodeUtils
import com.torlerio.supersimpleshoppinglist.ads.RemoteConfig
import com.torlerio.supersimpleshoppinglist.databinding.ActivitySubscriptionBinding
import com.torlerio.supersimpleshoppinglist.promo.MarketingPromoHelper
import com.torlerio.supersimpleshoppinglist.trumpet.TrumpetHelper
import com.torlerio.supersimpleshoppinglist.utils.Analytics
import com.torverel.billing.MM_BillingConfigParser
import com.torverel.billing.MM_BillingManager
import com.torverel.billing.config.MM_BillingConfigData
import com.torverel.billing.view.SubscriptionOptionView
import com.torverel.billing.view.SubscriptionTrayView
import com.torverel.ivorysdk.core.Ivory_Java

class SubscriptionActivity : AppCompatActivity(),
    MM_BillingManager.BillingUpdatesListener,
    SubscriptionTrayView.Listener {

    /**
     * Null until onCreate creates it; onBillingClientSetupFinished returns and onPurchaseRequested
     * does nothing while it is null.
     */
    private var billingManager: MM_BillingManager? = null
    /**
     * Set in onCreate before any setup step reads it; the helpers use safe calls, so they do
     * nothing if it is still null.
     */
    private var binding: ActivitySubscriptionBinding? = null

    /**
     * The header image serves as this screen's close control, because the tray is bound with
     * showCloseButton false.
     */
    override fun setCloseVisible(visible: Boolean) {
        binding?.headerImage?.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    override fun onRestoreRequested() {
        // Not supported.
    }

    override fun onCloseRequested() {
        finish()
    }

    override fun onProductSelected(productId: String) {
        // Not implemented.
    }

    override fun onOptionBound(
        view: SubscriptionOptionView,
        details: ProductDetails
    ) {
    }

    override fun onBillingClientSetupFinished() {
        val billingManager = this.billingManager ?: return

        // The result arrives in the callback and is passed to onProductDetailsResult, which
        // decides whether the tray gets any products.
        val subscriptionProductIds = BillingConstants.getSubscriptionProductIds()
        billingManager.queryProductDetails(
            BillingClient.ProductType.SUBS, subscriptionProductIds
        ) { billingResult, productDetailsResult ->
            onProductDetailsResult(billingResult, productDetailsResult)
        }
    }

    override fun onProductIdsChanged(productIds: List<String>) {
        // Not supported.
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>, isFreshPurchase: Boolean) {
        // This runs on every purchase update, fresh or restored, so the ads state and promo status
        // follow the current purchase state.
        TrumpetHelper.updateAdsState(this)

        // Notify Marketing Promo
        MarketingPromoHelper.setSubscriptionStatus(AdsManager.isPurchased(this))

        // Restored purchases only refresh state; a restart happens only for a new purchase with at
        // least one entry.
        if (isFreshPurchase && purchases.isNotEmpty()) {
            PurchaseCodeUtils.saveInputCode(this)

            finish()

            // Restart application.
            val context: Context = this
            // NEW_TASK with CLEAR_TASK drops the old task, including the MainActivity below this
            // screen, and starts MainActivity fresh so it rebuilds with the purchased state.
            startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )

            // Restart marketing promo
            MarketingPromoHelper.notifyProductPurchased(purchases.get(0).products.get(0))
        }
    }

    override fun onErrorDuringPurchase(errorCode: Int) {
        // Not implemented.
    }

    override fun onNetworkErrorDuringPurchase() {
        // Not implemented.
    }

    override fun onPurchaseRequested(productId: String) {
        // The product id comes from the tray's selected option; the manager needs this activity to
        // host the purchase flow.
        billingManager?.launchBillingFlow(this@SubscriptionActivity, productId)
    }

    override fun onConsumeFinished(
        token: String,
        result: Int
    ) {
        // Not implemented.
    }

    private fun onProductDetailsResult(
        billingResult: BillingResult,
        productDetailsResult: QueryProductDetailsResult
    ) {
        // On any response code other than OK, the tray keeps showing no products and no error is
        // shown.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            return
        }

        // showProducts touches views, so it is posted to the UI thread instead of running on
        // whatever thread delivers the billing callback.
        runOnUiThread(Runnable {
            this.showProducts(productDetailsResult.productDetailsList)
        })
    }

    /**
     * Because the window draws behind the system bars, the container is padded by their sizes. For
     * example, a 63 px status bar and a 48 px navigation bar give a top padding of 63 and a bottom
     * padding of 48, while the left and right padding keep their values.
     */
    private fun applyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {

        // Apply the insets paddings to the view.
        val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(
            v.paddingLeft,
            systemBarsInsets.top,
            v.paddingRight,
            systemBarsInsets.bottom
        )

        // The insets are not consumed, so they keep being passed down to descendant views.
        return insets
    }

    private fun showProducts(productDetails: List<ProductDetails>) {
        binding?.subscriptionTray?.setProductDetails(productDetails)
    }

    private fun setupCloseButton() {
        binding?.headerImage?.setOnClickListener { v: View? ->
            finish()
        }
    }

    private fun setupTray() {
        val checkColor = ContextCompat.getColor(this, R.color.teal_200)
        // The unchecked color is fixed, while the checked color comes from the app's teal resource
        // and is reused for the links and terms text.
        val checkUncheckedColor = Color.parseColor("#DFDFDF")

        // If the binding is missing, no style or config is applied to the tray.
        val subscriptionTray = binding?.subscriptionTray ?: return
        subscriptionTray.setCheckColors(checkColor, checkUncheckedColor)
        // The style block uses the tray's child views directly. Both options share the gradient
        // background, and the "not now" text is shown as a close icon with an accessible
        // description.
        subscriptionTray.setStyle {
            optionViewFirst.setBackgroundResource(R.drawable.mm_billing_gradient_background)
            selectButton.setBackgroundResource(R.drawable.mm_billing_button_background)
            selectButton.setTextColor(Color.WHITE)

            optionViewSecond.setBackgroundResource(R.drawable.mm_billing_gradient_background)

            textNotNow.setBackgroundResource(R.drawable.ic_subscription_close)
            textNotNow.contentDescription = getString(R.string.subscription_screen_close)

            textBelowCta.setTextColor(checkColor)
            termsOfServiceLink.setTextColor(checkColor)
            // Underline is OR-ed into the existing paint flags so that the flags already set stay
            // in place.
            termsOfServiceLink.setPaintFlags(termsOfServiceLink.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
            subscriptionRenewTerms.setTextColor(checkColor)
            privacyLink.setTextColor(checkColor)
            privacyLink.setPaintFlags(privacyLink.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        }

        // Any failure while fetching or parsing the remote config, not only a JSON error, is
        // logged and treated as having no config.
        var appConfig: MM_BillingConfigData?
        try {
            val jsonString = RemoteConfig.getSubscriptionConfig()
            appConfig = MM_BillingConfigParser.parseConfig(jsonString)
        } catch (e: Throwable) {
            Log.e("SubscriptionActivity", "Malformed JSON?", e)
            appConfig = null
        }
        // Without a parsed config the tray is never bound, so no listener is attached and purchase
        // requests cannot reach this activity.
        if (appConfig != null) {
            subscriptionTray.bind(
                /* config = */ appConfig,
                /* tosUrl = */ "https://torverel.io/terms-of-service/",
                /* privacyUrl = */ Ivory_Java.ConsentHelper.GetPrivacyPolicyURL(),
                /* showCloseButton = */ false,
                listener = this@SubscriptionActivity
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is set before super.onCreate so the window lays out edge to edge. Light status bars
        // give dark icons that stay readable over the light header.
        WindowCompat.setDecorFitsSystemWindows(this.window, false)
        WindowInsetsControllerCompat(
            this.window,
            this.window.decorView
        ).isAppearanceLightStatusBars = true

        super.onCreate(savedInstanceState)

        binding = ActivitySubscriptionBinding.inflate(LayoutInflater.from(this))
        setContentView(binding!!.root)

        // The insets listener is attached to the container, whose padding applyWindowInsets sets
        // from the system bar sizes.
        ViewCompat.setOnApplyWindowInsetsListener(binding!!.mainContainer) { v, insets ->
            applyWindowInsets(v, insets)
        }

        // The billing manager is created after the views exist, because its setup callback leads
        // to showProducts, which needs the binding.
        val publicKey: String = BillingConstants.getBase64PublicKey(this)
        this.billingManager = MM_BillingManager(
            this, publicKey,
            this
        )

        // The close button and tray are set up on every creation; the tray is styled and bound
        // before any product details can arrive.
        setupCloseButton()
        setupTray()

        Analytics.logSubscriptionScreenShown()
    }
}
