/*
 * Static front end for the Ivory SDK's ads and events. Ads apply only while no purchase code has
 * been entered. initialize sets the SDK up once and has the first interstitial load trigger the
 * one-time prestitial. Banner views are handed to listeners right away if the SDK already has
 * them, or else once the SDK reports that the matching placement has loaded. User actions go to
 * the SDK as named events, and completion callbacks are posted to the main thread through a
 * Handler that is created lazily and shared.
 */
package com.torlerio.supersimpleshoppinglist.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.torlerio.supersimpleshoppinglist.utils.AppOpenFlowHelper;
import com.torverel.ivorysdk.core.Ivory_Java;

@SuppressWarnings("unused")
public class AdsManager {
    /**
     * Set only on the path that really initialises the SDK. For a purchaser it stays false and the
     * SDK is never initialised from here.
     */
    private static boolean initialized = false;
    /**
     * Once true, tryShowPrestitial never emits again for the rest of the process.
     */
    private static boolean interstitialShown = false;
    private static Handler mainHandler = null;

    public interface ActionCompletionCallback {
        void onCompletion();
    }

    public interface BannerLoadedListener {
        void onBannerLoaded(View view);
    }

    public interface OnInterstitialLoadedListener {
    }

    public static boolean shouldShowAds(Context context) {
        return !isPurchased(context);
    }

    public static boolean isPurchased(Context context) {
        return PurchaseCodeUtils.hasInputCode(context);
    }

    private static View getBottomBannerView() {
        return Ivory_Java.Instance.Ads.GetBannerView("banner_bottom");
    }

    private static View getTopBannerView() {
        return Ivory_Java.Instance.Ads.GetBannerView("banner_top");
    }

    private static void invokeCallback(ActionCompletionCallback callback) {
        if (callback != null) {
            callback.onCompletion();
        }
    }

    public static void initialize(Context context) {
        // The flag is set before Initialize runs, so a second call, even a nested one, cannot
        // register the load listener twice.
        if (shouldShowAds(context) && !initialized) {
            initialized = true;
            // The first interstitial load event triggers a prestitial attempt. If the remote
            // config is not yet applied at that point, showInterstitialIfReady is the other way to
            // try again.
            Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.ADS_INTERSTITIAL_Loaded, (name, data) -> {
                tryShowPrestitial();
            });
            Ivory_Java.Instance.Ads.Initialize();
        }
    }

    public static void loadBottomBanner(BannerLoadedListener listener) {
        View view = getBottomBannerView();
        // If the SDK already has the view, it is delivered right away, posted to the main thread.
        // Otherwise a listener waits for banner-load events and returns true only when the event
        // data names the bottom placement.
        if (view != null) {
            runOnMain(() -> listener.onBannerLoaded(view));
        } else {
            Ivory_Java.Instance.Events.SystemAddRemovableListener(Ivory_Java.SystemEvents.ADS_BANNER_Loaded, (name, data) -> {
                if (data.contains("banner_bottom")) {
                    // The view is looked up again at load time, because the earlier lookup
                    // returned null.
                    runOnMain(() -> listener.onBannerLoaded(getBottomBannerView()));
                    return true;
                }
                return false;
            });
        }
    }

    public static void loadTopBanner(BannerLoadedListener listener) {
        View view = getTopBannerView();
        if (view != null) {
            runOnMain(() -> listener.onBannerLoaded(view));
        } else {
            Ivory_Java.Instance.Events.SystemAddRemovableListener(Ivory_Java.SystemEvents.ADS_BANNER_Loaded, (name, data) -> {
                if (data.contains("banner_top")) {
                    runOnMain(() -> listener.onBannerLoaded(getTopBannerView()));
                    return true;
                }
                return false;
            });
        }
    }


    /**
     * The callback runs on the main thread once the SDK responds to the event, and a null callback
     * is skipped.
     */
    public static void emitDeleteItem(ActionCompletionCallback callback) {
        Ivory_Java.Instance.Events.Emit("delete_item", (name, data) -> {
            runOnMain(() -> {
                invokeCallback(callback);
            });
        });
    }

    public static void emitMenuAppearance(Context context, ActionCompletionCallback callback) {
        Ivory_Java.Instance.Events.Emit("menu_appearance_clicked", (name, data) -> {
            runOnMain(() -> {
                invokeCallback(callback);
            });
        });
    }

    public static void emitMenuDeleteAll(Context context, ActionCompletionCallback callback) {
        Ivory_Java.Instance.Events.Emit("menu_delete_all_clicked", (name, data) -> {
            runOnMain(() -> {
                invokeCallback(callback);
            });
        });
    }

    public static void emitMenuDeleteChecked(Context context, ActionCompletionCallback callback) {
        Ivory_Java.Instance.Events.Emit("menu_delete_checked_clicked", (name, data) -> {
            runOnMain(() -> {
                invokeCallback(callback);
            });
        });
    }

    public static void emitMenuEdit(Context context, ActionCompletionCallback callback) {
        Ivory_Java.Instance.Events.Emit("menu_edit_clicked", (name, data) -> {
            runOnMain(() -> {
                invokeCallback(callback);
            });
        });
    }

    public static void emitMenuSync(Context context, ActionCompletionCallback callback) {
        Ivory_Java.Instance.Events.Emit("menu_sync_clicked", (name, data) -> {
            runOnMain(() -> {
                invokeCallback(callback);
            });
        });
    }

    private static void runOnMain(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }

    public static void handleAppOpen(Context context) {
        AppOpenFlowHelper helper = AppOpenFlowHelper.INSTANCE;
        // The event is emitted and the open is recorded only when the helper allows it, so the
        // helper's next decision takes this open into account.
        if (helper.shouldShowAppOpenInterstitial(context)) {
            Ivory_Java.Instance.Events.Emit("on_app_open_subscription_dismissed");
            helper.recordAppOpen(context);
        }
    }

    public static void handleAppResume(Context context) {
        AppOpenFlowHelper helper = AppOpenFlowHelper.INSTANCE;
        if (helper.shouldShowResumeInterstitial(context)) {
            Ivory_Java.Instance.Events.Emit("on_app_resume_subscription_dismissed");
            // After a resume interstitial event, the helper is asked to schedule the next one,
            // which governs when shouldShowResumeInterstitial allows another.
            helper.scheduleNextResumeInterstitial(context);
        }
    }

    public static void notifyEditItemDialogClicked() {
        Ivory_Java.Instance.Events.Emit("edit_item_dialog_button_clicked");
    }

    public static void notifyItemAdded() {
        Ivory_Java.Instance.Events.Emit("on_item_added");
    }

    public static void notifyRearrangeDialogClicked() {
        Ivory_Java.Instance.Events.Emit("rearrange_items_dialog_button_clicked");
    }

    public static void notifyToggleItemChecked() {
        Ivory_Java.Instance.Events.Emit("toggle_item_checked");
    }

    public static void showInterstitialIfReady() {
        tryShowPrestitial();
    }

    private static void tryShowPrestitial() {
        // A prestitial needs an applied remote config with prestitials enabled, no earlier
        // prestitial, and a loaded "interstitial" placement. If any check fails, nothing happens
        // and a later call can try again.
        if (RemoteConfig.isConfigApplied() && RemoteConfig.isPrestitialEnabled() && !interstitialShown) {
            if (Ivory_Java.Instance.Ads.IsInterstitialLoaded("interstitial")) {
                // The flag is set before the event is emitted, so a second trigger arriving from
                // the load listener cannot emit a duplicate.
                interstitialShown = true;
                Ivory_Java.Instance.Events.Emit("show_prestitial");
            }
        }
    }

    public static void disableAds() {
        // Any exception from Disable is logged at debug level and swallowed, so callers carry on
        // either way.
        try {
            Ivory_Java.Instance.Ads.Disable();
        } catch (Exception e) {
            Log.d(AdsManager.class.getSimpleName(), e.getMessage(), e);
        }
    }

    public static void showBottomBanner() {
        Ivory_Java.Instance.Ads.ShowBanner("banner_bottom");
    }

    public static void showTopBanner() {
        Ivory_Java.Instance.Ads.ShowBanner("banner_top");
    }
}
