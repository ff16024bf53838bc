/*
 * Connects a native store module to Google Play Billing and reports every result back through
 * native callbacks. The constructor starts a BillingClient connection at once. When the client is
 * ready, Initialize queries owned one-time and subscription purchases and then fetches product
 * details. When it is not ready, the connection listener fetches product details once setup
 * succeeds. Details and the latest Purchase for each product id are cached in _productDatas, which
 * Purchase, ConsumePurchase and AcknowledgePurchase read from. Purchases are signature-checked
 * before their state reaches native code. Results of a launched flow arrive in the inner listener,
 * which uses _currentPurchaseProductId and _completionNativePtr, set by Purchase, to tell that
 * flow apart from other purchase updates.
 */
package com.torverel.ivorysdk.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.torverel.ivorysdk.core.Ivory_Java.Product_PurchaseState;
import com.torverel.ivorysdk.core.Ivory_Java.Product_Type;
import com.torverel.ivorysdk.core.PlatformHelper.IvoryActivityLifecycleListener;

import java.lang.reflect.Field;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one BillingClient for its whole lifetime. Disable ends its connection but leaves the cache
 * and isInitialized unchanged.
 */
public class GooglePlayStoreModuleBridgeHelper
{
    /**
     * Passed as the source argument of every error and completion callback, so native code can
     * tell which module produced the result.
     */
    private static final String GOOGLE_PLAY_STORE_MODULE_SOURCE = "GooglePlayStoreModuleBridgeHelper";

    /**
     * Set once in the constructor and never changed; GetGooglePlayStoreModuleBridgeNativePtr
     * returns it as is.
     */
    private final long _googlePlayStoreModuleBridgeNativePtr;
    /**
     * Keyed by product id. An entry is created from either product details or a purchase, so
     * either of its fields may still be null. Purchase needs productDetails, while ConsumePurchase
     * and AcknowledgePurchase need purchase.
     */
    private final HashMap<String,ProductData> _productDatas = new HashMap<>();
    /**
     * Holds the first non-null order id seen on any purchase. It is set once and reported once,
     * because the null check in UpdateProductDatas stops any later order id from replacing it.
     */
    @Nullable
    private String _originalTransactionId = null;
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Non-null only while an Initialize request is being worked on. It acts as the guard against a
     * second Initialize call and is also the input FetchProducts reads. FetchProducts clears it
     * when its queries finish or fail, and the retry path clears it when retries run out.
     */
    @Nullable
    String[] fetchingProductIds = null;
    /**
     * Built in the constructor. Every billing call in this class goes through this instance.
     */
    final BillingClient _billingClient;

    /**
     * Set to true only in SetupActivityLifecycleListener. After that, Initialize returns false,
     * the lifecycle listener is not registered again, and initialize-failure callbacks are no
     * longer sent.
     */
    boolean isInitialized = false;

    /**
     * Retries a failed or lost connection with a five-second delay, up to a fixed number of
     * attempts. A successful setup goes straight to FetchProducts.
     */
    @NonNull
    private final BillingClientStateListener _billingClientStateListener = new BillingClientStateListener() {
        // The counter starts at 1 and is compared before it is incremented. The values 1 to 4 each
        // schedule a retry, so four retries follow the first attempt, and the fifth failure gives
        // up. Setup success resets the counter to 0, so the next run of failures gets five
        // retries.
        private final int maxConnectionTries = 5;
        private int currentConnectionTries = 1;

        private void retryBillingServiceConnection(int bResponseCode, String bDebugMessage){
            if (currentConnectionTries++ < maxConnectionTries){
                final BillingClientStateListener listener = this;
                // The handler is bound to the main looper, so the reconnect runs on the main
                // thread whatever thread reported the failure.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    // Skips the reconnect if the client has left the DISCONNECTED state during the
                    // five seconds, for example because Initialize already started a connection.
                    if (_billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) {
                        _billingClient.startConnection(listener);
                    }
                }, 5000);
            }else{
                // The failure is reported only while an Initialize is pending and before
                // initialization has succeeded; otherwise the retries simply stop. Clearing
                // fetchingProductIds lets a later Initialize call start again.
                if(!isInitialized && fetchingProductIds != null){
                    fetchingProductIds = null;
                    OnStoreModuleBridgeInitializeFailedNative(GOOGLE_PLAY_STORE_MODULE_SOURCE, bResponseCode, bDebugMessage + " | Max retries was reached");
                }
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // There is no BillingResult here, so -1 stands in as the error number.
            retryBillingServiceConnection(-1 ,"Billing service was disconnected");
        }

        @Override
        public void onBillingSetupFinished(@NonNull BillingResult bResult) {
            int responseCode = bResult.getResponseCode();
            if (responseCode == BillingResponseCode.OK) {
                currentConnectionTries = 0;
                // Does nothing when no Initialize is pending. This is the case for the connection
                // started by the constructor before any ids are given.
                FetchProducts();
            }else{
                retryBillingServiceConnection(bResult.getResponseCode(),bResult.getDebugMessage());
            }
        }
    };

    @Nullable
    private String _currentPurchaseProductId = null;
    private long _completionNativePtr = 0L;

    private final GooglePlayStoreModuleBridgeHelperPurchasesUpdatedListener _purchasesUpdatedListener = new GooglePlayStoreModuleBridgeHelperPurchasesUpdatedListener();

    @SuppressWarnings("unused")
    private GooglePlayStoreModuleBridgeHelper(long nativePtr){
        _googlePlayStoreModuleBridgeNativePtr = nativePtr;
        PendingPurchasesParams pendingParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build();
        _billingClient = BillingClient
                .newBuilder(PlatformHelper.Instance.GetApplication())
                .setListener(_purchasesUpdatedListener)
                .enablePendingPurchases(pendingParams)
                .build();
        // The listener object is created before the client, so it receives the client reference
        // here. It needs that reference to acknowledge purchases.
        _purchasesUpdatedListener._billingClient = _billingClient;
        _billingClient.startConnection(_billingClientStateListener);
    }

    @SuppressWarnings("unused")
    private boolean Initialize(@NonNull final String[] bFetchingProductIds){
        if(bFetchingProductIds.length == 0 || isInitialized || fetchingProductIds != null){
            return false;
        }

        // Stored before any asynchronous call, so a second Initialize made while this one runs is
        // rejected by the guard above.
        fetchingProductIds = bFetchingProductIds;
        if(_billingClient.isReady()){
            final GooglePlayStoreModuleBridgeHelper helper = this;
            // The subscription query is nested inside the one-time callback. This way both sets of
            // owned purchases are cached and reported before any product details are fetched.
            _billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build(), (ld1Result, ld1PurchasesList) -> {
                int inappsResponseCode = ld1Result.getResponseCode();
                if (inappsResponseCode == BillingResponseCode.OK) {
                    for (Purchase ld1Purchase: ld1PurchasesList) {
                        UpdateProductDatas(ld1Purchase);
                        // Every owned purchase that is not yet acknowledged is acknowledged here,
                        // whatever its purchase state.
                        if(!ld1Purchase.isAcknowledged()) {
                            _billingClient.acknowledgePurchase(AcknowledgePurchaseParams
                                            .newBuilder()
                                            .setPurchaseToken(ld1Purchase.getPurchaseToken())
                                            .build()
                                    , ld2Result -> {
                                        int ld2ResponseCode = ld2Result.getResponseCode();
                                        //TO-DO Error Handling
                                    });
                        }
                    }
                } else {
                    // Returning here skips the subscription query and the product fetch.
                    // Initialization stops at this failure.
                    helper.OnStoreModuleBridgeInitializeFailedNative(GOOGLE_PLAY_STORE_MODULE_SOURCE, ld1Result.getResponseCode(), ld1Result.getDebugMessage());
                    return;
                }
                _billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build(), (ld2Result, ld2PurchasesList) -> {
                    int subsResponseCode = ld2Result.getResponseCode();
                    if (subsResponseCode == BillingResponseCode.OK) {
                        for (Purchase ld2Purchase: ld2PurchasesList) {
                            UpdateProductDatas(ld2Purchase);
                            if(!ld2Purchase.isAcknowledged()){
                                _billingClient.acknowledgePurchase(AcknowledgePurchaseParams
                                                .newBuilder()
                                                .setPurchaseToken(ld2Purchase.getPurchaseToken())
                                                .build()
                                        , ld3Result -> {
                                            int ld3ResponseCode = ld3Result.getResponseCode();
                                            //TO-DO Error Handling
                                        });
                            }
                        }
                        // Product details are fetched only after both purchase queries have
                        // succeeded.
                        FetchProducts();
                    }else{
                        helper.OnStoreModuleBridgeInitializeFailedNative(GOOGLE_PLAY_STORE_MODULE_SOURCE, ld2Result.getResponseCode(), ld2Result.getDebugMessage());
                    }
                });
            });
        }else{
            // The client is not ready, so the connection is started again. On success,
            // onBillingSetupFinished calls FetchProducts directly, without the purchase queries of
            // the branch above.
            _billingClient.startConnection(_billingClientStateListener);
        }
        return true;
    }

    @SuppressWarnings("unused")
    private long GetGooglePlayStoreModuleBridgeNativePtr(){
        return _googlePlayStoreModuleBridgeNativePtr;
    }

    @SuppressWarnings("unused")
    private void Disable(){
        _billingClient.endConnection();
    }

    /**
     * Runs its body once, guarded by isInitialized. It is reached from both successful endings of
     * FetchProducts, and it registers the resume listener before reporting success to native code.
     */
    private void SetupActivityLifecycleListener(){
        if(!isInitialized) {
            isInitialized = true;
            PlatformHelper.Instance.AddIvoryActivityLifecycleListener(new IvoryActivityLifecycleListener() {
                @Override
                public void OnActivityCreated(@NonNull Activity bActivity, @Nullable Bundle bBundle) {
                }

                @Override
                public void OnActivityStarted(@NonNull Activity bActivity) {
                }

                @Override
                public void OnActivityResumed(@NonNull Activity bActivity) {
                    final GooglePlayStoreModuleBridgeHelper helper = GooglePlayStoreModuleBridgeHelper.this;
                    _billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build(), (ld1Result, ld1PurchasesList) -> {
                        int ld1ResponseCode = ld1Result.getResponseCode();
                        if (ld1ResponseCode == BillingResponseCode.OK) {
                            for (Purchase ld1Purchase : ld1PurchasesList) {
                                if (ld1Purchase.getPurchaseState() == PurchaseState.PURCHASED && !ld1Purchase.isAcknowledged()) {
                                    // The purchase is verified, cached and its state sent to
                                    // native code before the acknowledge call is made.
                                    Product_PurchaseState purchaseState = UpdateProductDatas(ld1Purchase);

                                    _billingClient.acknowledgePurchase(AcknowledgePurchaseParams
                                                    .newBuilder()
                                                    .setPurchaseToken(ld1Purchase.getPurchaseToken())
                                                    .build()
                                            , ld2Result -> {
                                                int ld2ResponseCode = ld2Result.getResponseCode();
                                                //TO-DO Error Handling
                                            });

                                    // One purchase can cover several product ids, and each of them
                                    // gets the same callback.
                                    for (String productId : ld1Purchase.getProducts()) {
                                        // Only PURCHASED purchases reach this point, so
                                        // UpdateProductDatas returns either VerifiedPurchase or
                                        // Purchased. Purchased means the signature check did not
                                        // pass.
                                        switch (purchaseState) {
                                            case Purchased:
                                                helper.OnUpdatePurchaseVerifyFailedNative(productId, GOOGLE_PLAY_STORE_MODULE_SOURCE, -1, "Wasn't able to verify purchase");
                                                break;
                                            case VerifiedPurchase:
                                                helper.OnUpdatePurchaseVerifiedNative(productId);
                                                break;
                                            case Revoked:
                                                helper.OnUpdatePurchaseRevokedNative(productId);
                                                break;
                                            case Expired:
                                                helper.OnUpdatePurchaseExpiredNative(productId);
                                                break;
                                            case RetryPeriod:
                                                helper.OnUpdatePurchaseRetryPeriodNative(productId);
                                                break;
                                            case GracePeriod:
                                                helper.OnUpdatePurchaseGracePeriodNative(productId);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    });
                    // This subscription query is issued right after the one-time query instead of
                    // inside its callback, so the two run in parallel.
                    _billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build(), (ld2Result, ld2PurchasesList) -> {
                        int ld2ResponseCode = ld2Result.getResponseCode();
                        if (ld2ResponseCode == BillingResponseCode.OK) {
                            for (Purchase ld2Purchase : ld2PurchasesList) {
                                if (ld2Purchase.getPurchaseState() == PurchaseState.PURCHASED && !ld2Purchase.isAcknowledged()) {
                                    Product_PurchaseState purchaseState = UpdateProductDatas(ld2Purchase);
                                    _billingClient.acknowledgePurchase(AcknowledgePurchaseParams
                                                    .newBuilder()
                                                    .setPurchaseToken(ld2Purchase.getPurchaseToken())
                                                    .build()
                                            , ld3Result -> {
                                                int ld3ResponseCode = ld3Result.getResponseCode();
                                                //TO-DO Error Handling
                                            });
                                    for (String productId : ld2Purchase.getProducts()) {
                                        switch (purchaseState) {
                                            case Purchased:
                                                helper.OnUpdatePurchaseVerifyFailedNative(productId, GOOGLE_PLAY_STORE_MODULE_SOURCE, -1, "Wasn't able to verify purchase");
                                                break;
                                            case VerifiedPurchase:
                                                helper.OnUpdatePurchaseVerifiedNative(productId);
                                                break;
                                            case Revoked:
                                                helper.OnUpdatePurchaseRevokedNative(productId);
                                                break;
                                            case Expired:
                                                helper.OnUpdatePurchaseExpiredNative(productId);
                                                break;
                                            case RetryPeriod:
                                                helper.OnUpdatePurchaseRetryPeriodNative(productId);
                                                break;
                                            case GracePeriod:
                                                helper.OnUpdatePurchaseGracePeriodNative(productId);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    });
                }

                @Override
                public void OnActivityPaused(@NonNull Activity bActivity) {
                }

                @Override
                public void OnActivityStopped(@NonNull Activity bActivity) {
                }

                @Override
                public void OnActivitySaveInstanceState(@NonNull Activity bActivity, @NonNull Bundle bBundle) {
                }

                @Override
                public void OnActivityDestroyed(@NonNull Activity bActivity) {
                }
            });
            OnStoreModuleBridgeInitializedNative();
        }
    }

    /**
     * Resolves ids in two phases. Every id is first queried as a one-time product, and those not
     * returned are queried again as subscriptions. For example, with ids a, b and c, a one-time
     * match for a leaves b and c; a subscription match for b leaves c, which gets
     * OnProductFetchFailedNative.
     */
    final void FetchProducts(){
        if (fetchingProductIds == null || fetchingProductIds.length == 0){
            return;
        }
        // A mutable copy of the ids, shared by both callbacks. Matched ids are removed from it, so
        // whatever remains is still unresolved.
        final List<String> remainingProductIds = new ArrayList<>(Arrays.asList(fetchingProductIds));
        final GooglePlayStoreModuleBridgeHelper helper = this;
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : remainingProductIds) {
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(ProductType.INAPP).build());
        }
        _billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(), (ld1Result, ld1ProductDetailsList) -> {
            int inappsResponseCode = ld1Result.getResponseCode();
            if (inappsResponseCode == BillingResponseCode.OK) {
                for (ProductDetails productDetails:ld1ProductDetailsList.getProductDetailsList()) {
                    UpdateProductDatas(productDetails);
                    String productId = productDetails.getProductId();
                    helper.OnProductFetchedNative(productId);
                    remainingProductIds.remove(productId);
                }
                // Every id matched as a one-time product, so the subscription query is skipped and
                // initialization completes.
                if(remainingProductIds.isEmpty()){
                    fetchingProductIds = null;
                    SetupActivityLifecycleListener();
                }else{
                    List<QueryProductDetailsParams.Product> subProductList = new ArrayList<>();
                    for (String productId : remainingProductIds) {
                        subProductList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(ProductType.SUBS).build());
                    }

                    _billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(subProductList).build(), (ld2Result, ld2ProductDetailsList) -> {
                        int subsResponseCode = ld2Result.getResponseCode();
                        if (subsResponseCode == BillingResponseCode.OK) {
                            for (ProductDetails productDetails:ld2ProductDetailsList.getProductDetailsList()) {
                                UpdateProductDatas(productDetails);
                                String productId = productDetails.getProductId();
                                helper.OnProductFetchedNative(productId);
                                remainingProductIds.remove(productId);
                            }
                            // Ids found under neither type are reported one by one. Initialization
                            // still succeeds afterwards.
                            for (String productId :remainingProductIds) {
                                helper.OnProductFetchFailedNative(productId);
                            }
                            fetchingProductIds = null;
                            SetupActivityLifecycleListener();
                        }else{
                            fetchingProductIds = null;
                            // Once initialization has succeeded, a failed re-fetch clears the
                            // pending ids without sending a failure callback.
                            if(!helper.isInitialized) {
                                helper.OnStoreModuleBridgeInitializeFailedNative(GOOGLE_PLAY_STORE_MODULE_SOURCE, ld2Result.getResponseCode(), ld2Result.getDebugMessage());
                            }
                        }
                    });
                }
            }else{
                fetchingProductIds = null;
                if(!helper.isInitialized) {
                    helper.OnStoreModuleBridgeInitializeFailedNative(GOOGLE_PLAY_STORE_MODULE_SOURCE, ld1Result.getResponseCode(), ld1Result.getDebugMessage());
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private void Purchase(@NonNull String bProductId, @NonNull String bParametersJson, long bCompletionNativePtr){
        ProductData productData = _productDatas.get(bProductId);
        if(productData == null || productData.productDetails == null){
            return;
        }
        @Nullable Activity activity = PlatformHelper.Instance.GetActivity();
        if (activity == null || activity.isFinishing()){
            return;
        }
        @Nullable JSONObject parameters = null;
        try {
            parameters = new JSONObject(bParametersJson);
        } catch (JSONException ignored) {
        }
        BillingFlowParams.Builder billingParamsBuilder = BillingFlowParams.newBuilder();
        List<BillingFlowParams.ProductDetailsParams> productDetailParamsList = new ArrayList<>();
        // The product type comes from the cached details, so the product must have been fetched
        // before this call.
        if(productData.productDetails.getProductType().equals(BillingClient.ProductType.SUBS)){
            if(parameters == null){
                PlatformHelper.Instance.LogErrorNative("Trying to purchase a subscription without parameters.");
                return;
            }
            // optString returns an empty string for a missing key, so this single check covers
            // both a missing and an empty offer token.
            String offerToken = parameters.optString("offerToken");
            if(offerToken.isEmpty()){
                PlatformHelper.Instance.LogErrorNative("Trying to purchase a subscription without an 'offerToken' in the parameters.");
                return;
            }
            String oldPurchaseToken = parameters.optString("oldPurchaseToken");
            // A non-empty oldPurchaseToken turns this into a subscription replacement. If no
            // subscriptionReplacementMode is given, optInt falls back to UNKNOWN_REPLACEMENT_MODE.
            if(!oldPurchaseToken.isEmpty()){
                BillingFlowParams.SubscriptionUpdateParams.Builder subsUpdateBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
                subsUpdateBuilder.setOldPurchaseToken(oldPurchaseToken);
                String oldOriginalTransactionId = parameters.optString("originalExternalTransactionId");
                if (!oldOriginalTransactionId.isEmpty()){
                    subsUpdateBuilder.setOriginalExternalTransactionId(oldOriginalTransactionId);
                }
                subsUpdateBuilder.setSubscriptionReplacementMode(parameters.optInt("subscriptionReplacementMode", BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.UNKNOWN_REPLACEMENT_MODE));
                billingParamsBuilder.setSubscriptionUpdateParams(subsUpdateBuilder.build());
            }
            productDetailParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productData.productDetails).setOfferToken(offerToken).build());
        }else {
            productDetailParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productData.productDetails).build());
        }
        billingParamsBuilder.setProductDetailsParamsList(productDetailParamsList);
        // These optional settings apply to both product types, whenever the JSON parsed.
        if(parameters != null){
            // The has check leaves the builder's default untouched when the key is absent, instead
            // of writing false.
            if(parameters.has("isOfferPersonalized")) {
                billingParamsBuilder.setIsOfferPersonalized(parameters.optBoolean("isOfferPersonalized"));
            }
            String obfuscatedAccountid = parameters.optString("obfuscatedAccountid");
            // The profile id is only read when an account id is present.
            if(!obfuscatedAccountid.isEmpty()) {
                billingParamsBuilder.setObfuscatedAccountId(obfuscatedAccountid);
                String obfuscatedProfileId = parameters.optString("obfuscatedProfileId");
                if(!obfuscatedProfileId.isEmpty()){
                    billingParamsBuilder.setObfuscatedProfileId(obfuscatedProfileId);
                }
            }
        }
        // Returns once the flow is launched. The purchase result itself arrives later in
        // onPurchasesUpdated.
        BillingResult billingResult = _billingClient.launchBillingFlow(activity, billingParamsBuilder.build());
        // Check if the billing flow launched successfully
        if (billingResult.getResponseCode()==BillingResponseCode.OK) {
            // Remembered so the listener can route this flow's result. A zero completion pointer
            // leaves any earlier pointer in place.
            _currentPurchaseProductId = bProductId;
            if (bCompletionNativePtr != 0L){
                _completionNativePtr = bCompletionNativePtr;
            }
            OnPurchaseStartedNative(bProductId);
        }
    }

    @SuppressWarnings("unused")
    private void ConsumePurchase(@NonNull String bProductId, long bCompletionNativePtr){
        ProductData productData = _productDatas.get(bProductId);
        if(productData == null || productData.purchase==null){
            OnCompletePurchaseFailedNative(bProductId, GOOGLE_PLAY_STORE_MODULE_SOURCE, -1, "Product purchase instance not found.");
            OnStoreModuleBridgeHelperCompletionNative(bCompletionNativePtr, GOOGLE_PLAY_STORE_MODULE_SOURCE, -1, "Product purchase instance not found.");
            return;
        }
        Purchase purchase = productData.purchase;
        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == PurchaseState.PURCHASED) {
            final GooglePlayStoreModuleBridgeHelper helper = this;
            // The consume result decides success or failure. The completion pointer receives 0 and
            // an empty message on success, and the billing code and message on failure.
            _billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(productData.purchase.getPurchaseToken()).build(),(bResponseCode, s) -> {
                if (bResponseCode.getResponseCode() == BillingResponseCode.OK) {
                    helper.OnCompletePurchaseSuccessfulNative(bProductId);
                    helper.OnStoreModuleBridgeHelperCompletionNative(bCompletionNativePtr, GOOGLE_PLAY_STORE_MODULE_SOURCE, 0, "");
                } else {
                    helper.OnCompletePurchaseFailedNative(bProductId, GOOGLE_PLAY_STORE_MODULE_SOURCE, bResponseCode.getResponseCode(), bResponseCode.getDebugMessage());
                    helper.OnStoreModuleBridgeHelperCompletionNative(bCompletionNativePtr, GOOGLE_PLAY_STORE_MODULE_SOURCE, bResponseCode.getResponseCode(), bResponseCode.getDebugMessage());
                }
            });
        }else {
            // Send purchase Instance not completed
            OnCompletePurchaseFailedNative(bProductId, GOOGLE_PLAY_STORE_MODULE_SOURCE, -1, "ProductState is not PURCHASED.");
            OnStoreModuleBridgeHelperCompletionNative(bCompletionNativePtr, GOOGLE_PLAY_STORE_MODULE_SOURCE, -1, "ProductState is not PURCHASED.");
        }
    }

    @SuppressWarnings("unused")
    private void AcknowledgePurchase(@NonNull String bProductId, long bCompletionNativePtr){
        ProductData productData = _productDatas.get(bProductId);
        if(productData == null || productData.purchase == null){
            OnCompletePurchaseFailedNative(bProductId, GOOGLE_PLAY_STORE_MODULE_SOURCE, -1, "Product purchase instance not found.");
            OnStoreModuleBridgeHelperCompletionNative(bCompletionNativePtr, GOOGLE_PLAY_STORE_MODULE_SOURCE, -1, "Product purchase instance not found.");
            return;
        }
        if (productData.purchase.isAcknowledged()) {
            OnCompletePurchaseSuccessfulNative(bProductId);
            OnStoreModuleBridgeHelperCompletionNative(bCompletionNativePtr, GOOGLE_PLAY_STORE_MODULE_SOURCE, 0, "");
        }else if (productData.purchase.getPurchaseState() == PurchaseState.PURCHASED){
            final GooglePlayStoreModuleBridgeHelper helper = this;
            _billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(productData.purchase.getPurchaseToken()).build(),bResponseCode -> {
                if (bResponseCode.getResponseCode() == BillingResponseCode.OK) {
                    helper.OnCompletePurchaseSuccessfulNative(bProductId);
                    helper.OnStoreModuleBridgeHelperCompletionNative(bCompletionNativePtr, GOOGLE_PLAY_STORE_MODULE_SOURCE, 0, "");
                } else {
                    helper.OnCompletePurchaseFailedNative(bProductId, GOOGLE_PLAY_STORE_MODULE_SOURCE, bResponseCode.getResponseCode(), bResponseCode.getDebugMessage());
                    helper.OnStoreModuleBridgeHelperCompletionNative(bCompletionNativePtr, GOOGLE_PLAY_STORE_MODULE_SOURCE, bResponseCode.getResponseCode(), bResponseCode.getDebugMessage());
                }
            });
        }else{
            // Send purchase Instance not completed
            OnCompletePurchaseFailedNative(bProductId, GOOGLE_PLAY_STORE_MODULE_SOURCE, -1, "ProductState is not PURCHASED.");
            OnStoreModuleBridgeHelperCompletionNative(bCompletionNativePtr, GOOGLE_PLAY_STORE_MODULE_SOURCE, -1, "ProductState is not PURCHASED.");
        }
    }

    @SuppressWarnings("unused")
    private void RestorePurchases(long bCompletionNativePtr){
        final GooglePlayStoreModuleBridgeHelper helper = this;
        _billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build(), (ld1Result, ld1PurchasesList) -> {
            int ld1ResponseCode = ld1Result.getResponseCode();
            if (ld1ResponseCode == BillingResponseCode.OK) {
                for (Purchase ld1Purchase : ld1PurchasesList) {
                    // Pending or unspecified purchases fall to the default case below, so they get
                    // no update callback. They still reach native code through
                    // OnPurchaseStateUpdatedNative inside UpdateProductDatas.
                    Product_PurchaseState purchaseState = UpdateProductDatas(ld1Purchase);
                    if(!ld1Purchase.isAcknowledged()) {
                        _billingClient.acknowledgePurchase(AcknowledgePurchaseParams
                                        .newBuilder()
                                        .setPurchaseToken(ld1Purchase.getPurchaseToken())
                                        .build()
                                , ld2Result -> {
                                    int ld2ResponseCode = ld2Result.getResponseCode();
                                    //TO-DO Error Handling
                                });
                    }
                    for (String productId : ld1Purchase.getProducts()) {
                        switch (purchaseState){
                            case Purchased:
                                helper.OnUpdatePurchaseVerifyFailedNative(productId, GOOGLE_PLAY_STORE_MODULE_SOURCE, -1, "Wasn't able to verify purchase");
                                break;
                            case VerifiedPurchase:
                                helper.OnUpdatePurchaseVerifiedNative(productId);
                                break;
                            case Revoked:
                                helper.OnUpdatePurchaseRevokedNative(productId);
                                break;
                            case Expired:
                                helper.OnUpdatePurchaseExpiredNative(productId);
                                break;
                            case RetryPeriod:
                                helper.OnUpdatePurchaseRetryPeriodNative(productId);
                                break;
                            case GracePeriod:
                                helper.OnUpdatePurchaseGracePeriodNative(productId);
                                break;
                            default:
                                break;
                        }
                    }
                }
                _billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build(), (ld2Result, ld2PurchasesList) -> {
                    int ld2ResponseCode = ld2Result.getResponseCode();
                    if (ld2ResponseCode == BillingResponseCode.OK) {
                        for (Purchase ld2Purchase : ld2PurchasesList) {
                            Product_PurchaseState purchaseState = UpdateProductDatas(ld2Purchase);
                            if(!ld2Purchase.isAcknowledged()){
                                _billingClient.acknowledgePurchase(AcknowledgePurchaseParams
                                                .newBuilder()
                                                .setPurchaseToken(ld2Purchase.getPurchaseToken())
                                                .build()
                                        , ld3Result -> {
                                            int ld3ResponseCode = ld3Result.getResponseCode();
                                            //TO-DO Error Handling
                                        });
                            }
                            for (String productId: ld2Purchase.getProducts()) {
                                switch (purchaseState){
                                    case Purchased:
                                        helper.OnUpdatePurchaseVerifyFailedNative(productId, GOOGLE_PLAY_STORE_MODULE_SOURCE, -1, "Wasn't able to verify purchase");
                                        break;
                                    case VerifiedPurchase:
                                        helper.OnUpdatePurchaseVerifiedNative(productId);
                                        break;
                                    case Revoked:
                                        helper.OnUpdatePurchaseRevokedNative(productId);
                                        break;
                                    case Expired:
                                        helper.OnUpdatePurchaseExpiredNative(productId);
                                        break;
                                    case RetryPeriod:
                                        helper.OnUpdatePurchaseRetryPeriodNative(productId);
                                        break;
                                    case GracePeriod:
                                        helper.OnUpdatePurchaseGracePeriodNative(productId);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        helper.OnRestorePurchasesSuccessfulNative();
                        helper.OnStoreModuleBridgeHelperCompletionNative(bCompletionNativePtr, GOOGLE_PLAY_STORE_MODULE_SOURCE, 0, "");
                    }else{
                        helper.OnRestorePurchasesFailedNative(GOOGLE_PLAY_STORE_MODULE_SOURCE, ld2Result.getResponseCode(), ld2Result.getDebugMessage());
                        helper.OnStoreModuleBridgeHelperCompletionNative(bCompletionNativePtr, GOOGLE_PLAY_STORE_MODULE_SOURCE, ld2Result.getResponseCode(), ld2Result.getDebugMessage());
                    }
                });
            }else{
                // If the one-time query fails, the subscription query is never made, and the
                // restore fails with this result.
                helper.OnRestorePurchasesFailedNative(GOOGLE_PLAY_STORE_MODULE_SOURCE, ld1Result.getResponseCode(), ld1Result.getDebugMessage());
                helper.OnStoreModuleBridgeHelperCompletionNative(bCompletionNativePtr, GOOGLE_PLAY_STORE_MODULE_SOURCE, ld1Result.getResponseCode(), ld1Result.getDebugMessage());
            }
        });
    }

    /**
     * Reports the product type as the CRC32 value of Product_Type: OneTime for INAPP and
     * Subscription for anything else. The third argument is always false here. The cached entry
     * keeps any purchase it already holds.
     */
    private void UpdateProductDatas(ProductDetails bProductDetails) {
        String productId = bProductDetails.getProductId();
        @Nullable String onlineIdentifier = null;
        // Internal library field read via reflection; stays empty if unavailable
        try {
            // Reads a private library field by reflection. Any exception, including a missing
            // field or a value that is not a String, leaves the identifier null, and an empty
            // string is sent instead.
            Field field = ProductDetails.class.getDeclaredField("zza");
            field.setAccessible(true);
            onlineIdentifier = (String) field.get(bProductDetails);
        } catch (Exception ignored) {
            //TODO Error handling
        }
        OnProductDataUpdatedNative(productId, bProductDetails.getProductType().equals(ProductType.INAPP)?Product_Type.OneTime.GetCRC32Value():Product_Type.Subscription.GetCRC32Value(), false, (onlineIdentifier == null)?"":onlineIdentifier);
        ProductData productData = _productDatas.get(productId);
        if (productData == null){
            productData = new ProductData();
        }
        productData.productDetails = bProductDetails;
        _productDatas.put(productId,productData);
    }

    /**
     * Maps a Purchase to Product_PurchaseState. PURCHASED becomes VerifiedPurchase when the
     * signature checks out and Purchased otherwise; PENDING becomes Pending; any other state stays
     * NotPurchased. Every product id in the purchase is reported and cached, and the state is
     * returned to the caller.
     */
    private Product_PurchaseState UpdateProductDatas(Purchase bPurchase) {
        Product_PurchaseState state = Product_PurchaseState.NotPurchased;

        int errorNo = 0;
        String errorMessage = "";

        if (bPurchase.getPurchaseState() == PurchaseState.PURCHASED){
            try {
                // The public key comes from the keystore entry with this name. A null or empty
                // value makes GeneratePublicKey throw RuntimeException, which the last catch turns
                // into an unverified Purchased state.
                PublicKey publicKey = GeneratePublicKey(Ivory_Java.Instance.Keystore.Get("gp_billing_license_key"));
                // An invalid Base64 signature throws IllegalArgumentException, which is also
                // handled by the final catch.
                byte[] signature = Base64.decode(bPurchase.getSignature(), Base64.DEFAULT);
                java.security.Signature signatureObj = java.security.Signature.getInstance(SIGNATURE_ALGORITHM);
                signatureObj.initVerify(publicKey);
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                signatureObj.update(bPurchase.getOriginalJson().getBytes());

                if(!signatureObj.verify(signature)){
                    errorNo = -1;
                    errorMessage = "Wasn't able to verify purchase";
                }
            } catch (NoSuchAlgorithmException e) {
                errorNo = -1;
                errorMessage = "RSA not available: " + e;
            } catch (InvalidKeySpecException e) {
                errorNo = -1;
                errorMessage = "Invalid key specification: " + e;
            } catch (InvalidKeyException e) {
                errorNo = -1;
                errorMessage = "Invalid key: " + e;
            } catch (java.security.SignatureException e) {
                errorNo = -1;
                errorMessage = "Signature exception: " + e;
            } catch (Exception e) {
                errorNo = -1;
                errorMessage = "Unknown exception: " + e.getMessage();
            }

            // errorNo stays 0 only when every step ran without error and verify returned true.
            if(errorNo == 0) {
                state = Product_PurchaseState.VerifiedPurchase;
            }else{
                state = Product_PurchaseState.Purchased;
            }
        } else if (bPurchase.getPurchaseState() == PurchaseState.PENDING) {
            state = Product_PurchaseState.Pending;
        }
        if (_originalTransactionId == null && bPurchase.getOrderId() != null){
            _originalTransactionId = bPurchase.getOrderId();
            OnOriginalTransactionIdUpdatedNative(_originalTransactionId);
        }
        // Every product in the purchase is cached with a reference to the same Purchase object, so
        // ConsumePurchase or AcknowledgePurchase called with any of those ids acts on that one
        // purchase.
        for(String productId:bPurchase.getProducts()) {
            OnPurchaseStateUpdatedNative(productId, state.GetCRC32Value(), bPurchase.getOriginalJson(), GOOGLE_PLAY_STORE_MODULE_SOURCE, errorNo, errorMessage);
            ProductData productData = _productDatas.get(productId);
            if (productData == null) {
                productData = new ProductData();
            }
            productData.purchase = bPurchase;
            _productDatas.put(productId, productData);
        }
        return state;
    }

    //<editor-fold desc="Static BillingHelper Stuff">
    private static PublicKey GeneratePublicKey(String encodedPublicKey) throws Exception {
        if (encodedPublicKey == null || encodedPublicKey.isEmpty()){
            throw new RuntimeException();
        }
        byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
        return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
    }
    //</editor-fold>

    //<editor-fold desc="JNI Functions">
    private native void OnStoreModuleBridgeInitializedNative();

    final native void OnStoreModuleBridgeInitializeFailedNative(@NonNull String bSource, int bErrorNo, @NonNull String bErrorMessage);

    private native void OnProductFetchedNative(@NonNull String bProductId);

    private native void OnOriginalTransactionIdUpdatedNative(@NonNull String bTransactionId);

    private native void OnProductFetchFailedNative(@NonNull String bProductId);

    private native void OnRestorePurchasesSuccessfulNative();

    private native void OnRestorePurchasesFailedNative(@NonNull String bSource, int bErrorNo, @NonNull String bErrorMessage);

    /**
     * Success is reported as error number 0 with an empty message. Callers pass the pointer they
     * were given, which may be 0.
     */
    private native void OnStoreModuleBridgeHelperCompletionNative(long bCompletionNativePtr, @NonNull String bSource, int bErrorNo, @NonNull String bErrorMessage);

    /**
     * The state argument is the CRC32 value of a Product_PurchaseState, and the JSON is the
     * purchase's original JSON string.
     */
    private native void OnPurchaseStateUpdatedNative(@NonNull String bProductId, long bProductStateCRC32Value, @NonNull String bPurchaseJson, @NonNull String bSource, int bErrorNo, @NonNull String bErrorMessage);

    private native void OnCompletePurchaseSuccessfulNative(@NonNull String bProductId);

    private native void OnCompletePurchaseFailedNative(@NonNull String bProductId, @NonNull String bSource, int bErrorNo, @NonNull String bErrorMessage);

    private native void OnPurchaseStartedNative(@NonNull String bProductId);

    private native void OnPurchasePendingNative(@NonNull String bProductId);

    private native void OnPurchaseVerifiedNative(@NonNull String bProductId);

    private native void OnPurchaseVerifyFailedNative(@NonNull String bProductId, @NonNull String bSource, int bErrorNo, @NonNull String bErrorMessage);

    private native void OnPurchaseCancelledNative(@NonNull String bProductId);

    private native void OnPurchaseFailedNative(@NonNull String bProductId, @NonNull String bSource, int bErrorNo, @NonNull String bErrorMessage);

    final native void OnUpdatePurchaseVerifiedNative(@NonNull String bProductId);

    final native void OnUpdatePurchaseRevokedNative(@NonNull String bProductId);

    final native void OnUpdatePurchaseVerifyFailedNative(@NonNull String bProductId, @NonNull String bSource, int bErrorNo, @NonNull String bErrorMessage);

    final native void OnUpdatePurchaseExpiredNative(@NonNull String bProductId);

    final native void OnUpdatePurchaseRetryPeriodNative(@NonNull String bProductId);

    final native void OnUpdatePurchaseGracePeriodNative(@NonNull String bProductId);

    private native void OnSubscriptionRenewalUpdatedNative(@NonNull String bProductId, long bSubscriptionRenewalStateCRC32, @NonNull String bPurchaseJson);

    /**
     * The variant identifier receives the reflected string, or an empty string when it could not
     * be read.
     */
    private native void OnProductDataUpdatedNative(@NonNull String bProductId, long bProductTypeCRC32, boolean bIsGold, @NonNull String bVariantIdentifier);
    //</editor-fold>

    private static final class ProductData{
        ProductDetails productDetails;
        Purchase purchase;
    }

    /**
     * A non-static inner class, so it can read and reset the outer class's current-purchase fields
     * and call its native methods.
     */
    private class GooglePlayStoreModuleBridgeHelperPurchasesUpdatedListener implements PurchasesUpdatedListener {
        /**
         * Null until the constructor sets it. The acknowledge call below depends on it being set.
         */
        BillingClient _billingClient;

        @Override
        public void onPurchasesUpdated(@NonNull BillingResult bResult, @Nullable List<Purchase> bPurchases) {
            // An OK result with a purchase list is processed purchase by purchase. Any other
            // result is treated as the end of the flow currently in progress.
            if (bResult.getResponseCode() == BillingResponseCode.OK && bPurchases != null){
                for(Purchase purchase:bPurchases){
                    Product_PurchaseState purchaseState = UpdateProductDatas(purchase);

                    // A failed acknowledgement is only logged; the purchase is still reported
                    // below.
                    if (!purchase.isAcknowledged()) {
                        _billingClient.acknowledgePurchase(AcknowledgePurchaseParams
                                        .newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build()
                                , ld1Result -> {
                                    int ld1ResponseCode = ld1Result.getResponseCode();
                                    if (ld1ResponseCode == BillingResponseCode.OK) {
                                    }else{
                                        PlatformHelper.Instance.LogErrorNative("Error Acknowledging purchase:\ndebugMessage:" + ld1Result.getDebugMessage() + ",responseCode:"+ld1Result.getResponseCode());
                                    }
                                });
                    }
                    List<String> productIdList = purchase.getProducts();
                    // This flag is computed once per purchase, before the loop. It separates the
                    // result of the flow launched by Purchase from unrelated updates, such as
                    // renewals. For example, buying x while an update for y arrives gives x the
                    // OnPurchase callbacks and y the OnUpdate callbacks.
                    boolean isCurrentPurchase = productIdList.contains(_currentPurchaseProductId);
                    for (String productId:productIdList) {
                        if (isCurrentPurchase) {
                            switch (purchaseState){
                                case Pending:
                                    //Pending
                                    OnPurchasePendingNative(productId);
                                    break;
                                case VerifiedPurchase:
                                    //VerifiedPurchase
                                    OnPurchaseVerifiedNative(productId);
                                    break;
                                case Purchased:
                                    //Verifying Failed.
                                    OnPurchaseVerifyFailedNative(productId, GOOGLE_PLAY_STORE_MODULE_SOURCE, -1, "Wasn't able to verify purchase");
                                    break;
                                default:
                                    //Handle unexpected purchase state
                                    //TODO:Error Handling
                                    break;
                            }
                        }else{
                            switch (purchaseState){
                                case VerifiedPurchase:
                                    //VerifiedPurchase
                                    OnUpdatePurchaseVerifiedNative(productId);
                                    break;
                                case Purchased:
                                    //Verifying Failed.
                                    OnUpdatePurchaseVerifyFailedNative(productId, GOOGLE_PLAY_STORE_MODULE_SOURCE, -1, "Wasn't able to verify purchase");
                                    break;
                                case Revoked:
                                    OnUpdatePurchaseRevokedNative(productId);
                                    break;
                                case Expired:
                                    OnUpdatePurchaseExpiredNative(productId);
                                    break;
                                case RetryPeriod:
                                    OnUpdatePurchaseRetryPeriodNative(productId);
                                    break;
                                case GracePeriod:
                                    OnUpdatePurchaseGracePeriodNative(productId);
                                    break;
                                default:
                                    //Handle unexpected purchase state
                                    //TODO:Error Handling
                                    break;
                            }
                        }
                        // Clearing the id here does not change isCurrentPurchase, so every product
                        // in the same purchase stays on the current-flow branch. The completion
                        // callback fires only once, because the pointer is zeroed after its first
                        // use.
                        if (isCurrentPurchase){
                            _currentPurchaseProductId = null;
                            if (_completionNativePtr != 0L){
                                OnStoreModuleBridgeHelperCompletionNative(_completionNativePtr, GOOGLE_PLAY_STORE_MODULE_SOURCE, 0, "");
                                _completionNativePtr = 0L;
                            }
                        }
                    }
                }
            }else{
                // A failure with no flow in progress is dropped without any callback.
                if (_currentPurchaseProductId != null) {
                    // A user cancellation gets its own callback; every other non-OK code is
                    // reported as a failure with its code and message.
                    if (bResult.getResponseCode() == BillingResponseCode.USER_CANCELED){
                        OnPurchaseCancelledNative(_currentPurchaseProductId);
                    }else{
                        OnPurchaseFailedNative(_currentPurchaseProductId, GOOGLE_PLAY_STORE_MODULE_SOURCE, bResult.getResponseCode(), bResult.getDebugMessage());
                    }
                    _currentPurchaseProductId = null;
                    if (_completionNativePtr != 0L){
                        OnStoreModuleBridgeHelperCompletionNative(_completionNativePtr, GOOGLE_PLAY_STORE_MODULE_SOURCE, bResult.getResponseCode(), bResult.getDebugMessage());
                        _completionNativePtr = 0L;
                    }
                }
            }
        }
    }
}
