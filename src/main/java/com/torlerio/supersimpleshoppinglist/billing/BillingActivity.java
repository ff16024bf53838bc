/*
 * A base activity that owns a BillingProcessorHelper for its lifetime, creating it in onCreate and
 * releasing it in onDestroy, and that keeps the product ids from the latest owned-purchase load.
 * onResume and restorePurchases both trigger a refresh. The resulting onOwnedPurchasesLoaded
 * callback, posted on the main thread, rebuilds ownedProducts, updates ads and promo subscription
 * state, shows a restore toast only after a requested restore, and logs the ids. Subclasses read
 * ownership through the filtered getters and start purchases through the helper.
 */
package com.torlerio.supersimpleshoppinglist.billing;

import android.os.Bundle;
import android.widget.Toast;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.torlerio.supersimpleshoppinglist.BaseActivity;
import com.torlerio.supersimpleshoppinglist.R;
import com.torlerio.supersimpleshoppinglist.ads.AdsManager;
import com.torlerio.supersimpleshoppinglist.promo.MarketingPromoHelper;
import com.torlerio.supersimpleshoppinglist.trumpet.TrumpetHelper;

import io.torverel.commons.android.logs.MM_LogsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BillingActivity extends BaseActivity implements BillingProcessorHelper.IBillingProcessorHelperCallbacks {
  private BillingProcessorHelper billingProcessorHelper;
  /**
   * Raw list of product id strings, rebuilt in full on each load, so it reflects only the latest
   * query.
   */
  private final List ownedProducts = new ArrayList<>();
  private boolean purchaseRestorePending = false;

  /**
   * client is compared case-insensitively with "inapp" or "subs"; any other value yields an empty
   * list, and owned ids missing from BillingConstants' lists are dropped.
   */
  private List filterOwnedProducts(final String client) {

    if (this.ownedProducts == null || this.ownedProducts.isEmpty()) {
      return Collections.emptyList();
    }

    final List filteredList = new ArrayList();

    for (String ownedProduct : (List<String>) ownedProducts) {
      if (client.equalsIgnoreCase("inapp") && BillingConstants.getInAppProductIds().contains(ownedProduct) ||
              client.equalsIgnoreCase("subs") && BillingConstants.getSubscriptionProductIds().contains(ownedProduct)) {
        filteredList.add(ownedProduct);
      }
    }

    return filteredList;
  }

  public void consumePurchase(String token) {
    billingProcessorHelper.consumePurchase(token);
  }

  public List getOwnedSubscriptions() {
    return filterOwnedProducts("subs");
  }

  public List getOwnedInAppProducts() {
    return filterOwnedProducts("inapp");
  }

  public void startPurchase(String productId) {
    billingProcessorHelper.launchPurchaseFlow(productId);
  }

  public void startSubscriptionPurchase(String productId) {
    billingProcessorHelper.launchSubscriptionPurchase(productId);
  }

  /**
   * The flag is set before refreshing so the next load shows a toast; if billing setup has not
   * reported OK, refresh does nothing and the flag waits for a later load, such as the one after
   * onResume.
   */
  protected void restorePurchases() {
    this.purchaseRestorePending = true;
    billingProcessorHelper.refresh();
  }

  /**
   * Empty defaults for subclasses to override.
   */
  @Override
  public void onPurchaseError(boolean userCanceled) {

  }

  @Override
  public void onProductDetailsLoaded(ProductDetails iabSkuDetails) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    billingProcessorHelper = new BillingProcessorHelper(this, this);
  }

  @Override
  protected void onDestroy() {
    billingProcessorHelper.release();
    MM_LogsHelper.flushLogs(getApplicationContext());
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    billingProcessorHelper.refresh();
  }

  @Override
  public void onOwnedPurchasesLoaded(List purchases, boolean manualRestore) {
    // Cleared first so ids from earlier loads do not linger; several purchases listing the same
    // product add it more than once.
    this.ownedProducts.clear();

    for (Purchase ownedPurchase : (List<Purchase>) purchases) {
      this.ownedProducts.addAll(ownedPurchase.getProducts());
    }

    TrumpetHelper.INSTANCE.updateAdsState(this);
    MarketingPromoHelper.INSTANCE.setSubscriptionStatus(AdsManager.isPurchased(this));
    // On a manual restore, only the first product of the first purchase is reported to the promo
    // helper.
    if (manualRestore && !purchases.isEmpty()) {
      Purchase purchase = (Purchase) purchases.get(0);
      MarketingPromoHelper.INSTANCE.notifyProductPurchased(purchase.getProducts().get(0));
    }
    if (this.purchaseRestorePending) {
      this.purchaseRestorePending = false;
      if (purchases.isEmpty()) {
        Toast.makeText(this, R.string.restore_purchases_no_products, Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(this, R.string.restore_purchases_toast, Toast.LENGTH_SHORT).show();
      }
    }

    final String ownedProductsString = String.join(",", this.ownedProducts);

    MM_LogsHelper.logInfo(getApplicationContext(), "BillingActivity", "ownedPurchasesLoaded: " + ownedProductsString);
  }
}
