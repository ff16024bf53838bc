/*
 * Adapts MM_BillingManager's listener callbacks to IBillingProcessorHelperCallbacks, posting each
 * callback to the main looper. The constructor builds the manager from the application context and
 * the assembled public key. When setup finishes, in-app and subscription product details are
 * queried, and refresh requests owned purchases only after setup has reported OK. release destroys
 * the manager and drops the activity reference; after that, purchase launches, consumes and
 * purchase-update delivery are skipped by their null checks.
 */
package com.torlerio.supersimpleshoppinglist.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.torverel.billing.MM_BillingManager;

import java.util.List;

public class BillingProcessorHelper implements MM_BillingManager.BillingUpdatesListener {
  private final MM_BillingManager billingManager;
  private final IBillingProcessorHelperCallbacks callbacks;
  /**
   * Created lazily on the first post and reused for all later ones.
   */
  private Handler mainHandler = null;
  private Activity activity = null;
  public BillingProcessorHelper(Activity activity, IBillingProcessorHelperCallbacks callbacks) {
    this.activity = activity;
    this.callbacks = callbacks;

    Context applicationContext = this.activity.getApplicationContext();
    String base64PublicKey = BillingConstants.getBase64PublicKey(applicationContext);
    this.billingManager = new MM_BillingManager(applicationContext, base64PublicKey, this);
  }

  /**
   * A null purchase list is dropped silently, with no callback.
   */
  private void notifyOwnedPurchasesLoaded(final List purchases, final boolean manualRestore) {
    if (this.callbacks != null && purchases != null) {
      Log.d("BillingProcessorHelper", "onOwnedPurchasesLoaded");

      runOnMainThread(() -> BillingProcessorHelper.this.callbacks.onOwnedPurchasesLoaded(purchases, manualRestore));
    }
  }

  /**
   * A non-OK response is only logged. Otherwise each product is delivered separately in one posted
   * task, and the INAPP and SUBS queries arrive as separate batches.
   */
  private void handleProductDetails(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
    int responseCode = billingResult.getResponseCode();

    if (responseCode == BillingClient.BillingResponseCode.OK) {
      List productDetailsList = productDetailsResult.getProductDetailsList();

      if (this.callbacks != null) {
        runOnMainThread(() -> {
          for (ProductDetails productDetails : (List<ProductDetails>) productDetailsList) {
            Log.d("BillingProcessorHelper", "onInAppPurchaseDetailLoaded");
            BillingProcessorHelper.this.callbacks.onProductDetailsLoaded(productDetails);
          }
        });
      }
    } else {
      Log.d("BillingProcessorHelper", "Query sku details finished with error: " + responseCode);
    }
  }

  private void queryOwnedPurchases() {
    // Until the setup code is OK, refresh produces no query and so no owned-purchases callback.
    if (this.billingManager != null && this.billingManager.getSetupResponseCode() == BillingClient.BillingResponseCode.OK) {
      this.billingManager.queryPurchasesIfSetUp();
    }
  }

  private void runOnMainThread(Runnable runnable) {
    if (mainHandler == null) {
      mainHandler = new Handler(Looper.getMainLooper());
    }

    mainHandler.post(runnable);
  }

  public void consumePurchase(final String purchaseToken) {
    if (this.billingManager != null && this.activity != null) {
      this.billingManager.consume(purchaseToken);
    }
  }

  public void release() {
    if (this.billingManager != null) {
      this.billingManager.destroy();
    }
    if (this.activity != null) {
      this.activity = null;
    }
  }

  public void refresh() {
    queryOwnedPurchases();
  }

  public void launchPurchaseFlow(final String productId) {
    // Accepts any non-negative setup code, a looser condition than the OK check used before
    // querying purchases.
    if (this.billingManager != null && this.activity != null && this.billingManager.getSetupResponseCode() > -1) {
      this.billingManager.launchBillingFlow(this.activity, productId);
    }
  }

  public void launchSubscriptionPurchase(final String productId) {
    // Identical to launchPurchaseFlow; both pass the id to the same launchBillingFlow call.
    if (this.billingManager != null && this.activity != null && this.billingManager.getSetupResponseCode() > -1) {
      this.billingManager.launchBillingFlow(this.activity, productId);
    }
  }

  @Override
  public void onBillingClientSetupFinished() {
    // Skips both details queries when the activity is already finishing or has been released.
    if (this.billingManager != null && this.activity != null && !this.activity.isFinishing()) {
      this.billingManager.queryProductDetails(
              BillingClient.ProductType.INAPP,
              BillingConstants.getInAppProductIds(),
              (billingResult, productDetailsResult) -> handleProductDetails(billingResult, productDetailsResult));

      this.billingManager.queryProductDetails(
              BillingClient.ProductType.SUBS,
              BillingConstants.getSubscriptionProductIds(),
              (billingResult, productDetailsResult) -> handleProductDetails(billingResult, productDetailsResult));
    }
  }

  @Override
  public void onErrorDuringPurchase(int errorCode) {
    if (this.callbacks != null) {
      // Only USER_CANCELED maps to true; every other error code reports false.
      runOnMainThread(() -> BillingProcessorHelper.this.callbacks.onPurchaseError(errorCode ==
              BillingClient.BillingResponseCode.USER_CANCELED));
    }
  }

  @Override
  public void onNetworkErrorDuringPurchase() {
    if (this.callbacks != null) {
      runOnMainThread(() -> BillingProcessorHelper.this.callbacks.onPurchaseError(false));
    }
  }

  @Override
  public void onPurchasesUpdated(List purchases, boolean manualRestore) {
    // Updates are dropped once the activity has been released or is finishing.
    if (this.billingManager != null && this.activity != null && !this.activity.isFinishing()) {
      notifyOwnedPurchasesLoaded(purchases, manualRestore);
    }
  }

  @Override
  public void onConsumeFinished(String token, int result) {

  }

  /**
   * Every method here is invoked through runOnMainThread, so implementations run on the main
   * thread.
   */
  public interface IBillingProcessorHelperCallbacks {
    void onPurchaseError(boolean userCanceled);

    void onProductDetailsLoaded(ProductDetails iabSkuDetails);

    void onOwnedPurchasesLoaded(List purchases, boolean fromRestore);
  }
}
