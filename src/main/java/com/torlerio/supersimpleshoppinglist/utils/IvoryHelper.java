/*
 * Wires the app to the Ivory SDK and the VeldaRix add-to-list SDK. initAds starts the consent
 * process once and queues every caller's CompletionListener in pendingListeners. When consent
 * finishes, it runs analytics, notification, ad and VeldaRix setup on the main thread, then fires
 * and clears the queue. The shared static flags adsInitialized and consentInProgress decide
 * whether a call completes at once, only queues, or starts consent. loadSecureConfig feeds a raw
 * resource to Ivory and installs debug-overlay controls, while items arriving from VeldaRix are
 * passed to MainActivity as plain titles.
 */
package com.torlerio.supersimpleshoppinglist.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.veldarix.android.sdk.VeldaRix;
import com.veldarix.android.sdk.core.atl.AddToListContent;
import com.veldarix.android.sdk.core.atl.AddToListItem;
import com.torlerio.supersimpleshoppinglist.MainActivity;
import com.torlerio.supersimpleshoppinglist.ads.AdsManager;
import com.torlerio.supersimpleshoppinglist.R;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;
import com.torverel.trumpet.MM_Trumpet;
import com.torverel.trumpet.deeplinks.MM_TrumpetDeeplinksHelper;

import io.torverel.commons.android.MM_IvoryNotificationsHelper;
import io.torverel.commons.android.logs.MM_LogsHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public abstract class IvoryHelper {

    /**
     * Listeners waiting for initAds to finish; entries may be null, and the list is emptied after
     * each notification round.
     */
    private static final List<CompletionListener> pendingListeners = new ArrayList<>();
    /**
     * Set to true only inside the main-thread consent callback; once true, initAds completes
     * callers immediately instead of queuing them.
     */
    private static boolean adsInitialized = false;
    /**
     * Keeps StartConsentProcess from being started again while an earlier call is still waiting
     * for consent.
     */
    private static boolean consentInProgress = false;

    /**
     * Logs the received content and collects each item's title. The titles go to MainActivity only
     * if it is the current activity; otherwise they are dropped.
     */
    public static void onAddToListContent(Context context, AddToListContent content) {
        MM_LogsHelper.logInfo(context, "VeldaRix", "VeldaRix add-to-list content: " + content);
        MM_LogsHelper.flushLogs(context);

        List<AddToListItem> items = content.getItems();
        final String[] itemTitles = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            itemTitles[i] = items.get(i).getTitle();
            // Every item is acknowledged while it is read, whether or not a MainActivity is there
            // to receive the titles.
            content.itemAcknowledge(items.get(i));
        }

        Activity activity = PlatformHelper.Instance.GetActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).addItemsFromVoice(itemTitles);
        }
    }

    public static void initAds(CompletionListener listener) {
        // With setup already done, the listener runs synchronously on the caller's thread and
        // nothing is queued.
        if (adsInitialized) {
            if (listener != null) {
                listener.onCompleted();
            }
            return;
        }

        // The listener is queued before the in-progress check, so a caller arriving mid-consent is
        // still notified when setup ends.
        pendingListeners.add(listener);
        if (consentInProgress)
            return;

        consentInProgress = true;

        final PlatformHelper api = PlatformHelper.Instance;
        Context context = api.GetApplication();

        // Setup/Start the Consent Process now.
        api.StartConsentProcess(consentProcessDone -> {
            // The consent result value is not inspected, and the rest of setup is posted to the
            // main looper so it runs on the UI thread whatever thread delivered the callback.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Flags flip before setup runs, so an initAds call made from within these steps
                // completes immediately rather than queuing.
                consentInProgress = false;
                adsInitialized = true;

                Ivory_Java.Instance.Analytics.Initialize();

                initNotifications();

                AdsManager.initialize(context);

                // Applies the current Targeting consent once now; the listener below re-applies it
                // whenever consents change.
                updateAdTracking(context);

                Ivory_Java.Instance.Events.SystemAddRemovableListener(Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged,
                        (eventName, obj) -> {
                            updateAdTracking(context);
                            return false;
                        });

                // Start Ad Adapted
                VeldaRix.Env env = VeldaRixUtils.getEnv(context);
                // VeldaRix starts with the app id from resources and the stored environment, and
                // its add-to-list content is routed to onAddToListContent.
                VeldaRix.INSTANCE
                        .withAppId(context.getString(R.string.veldarix_app_id))
                        .inEnv(env)
                        .setSdkEventListener((id, extras) -> {

                            MM_LogsHelper.logInfo(context, "VeldaRix", "VeldaRix event: " + id + " / " + extras);
                            MM_LogsHelper.flushLogs(context);
                        })
                        .setSdkAdditContentListener(content -> onAddToListContent(context, content))
                        .start(context);

                // Runs last, so every queued listener sees analytics, notifications, ads and
                // VeldaRix already started.
                notifyCompletionListeners();
            });
        });
    }

    public static void emitEvent(String eventName)
    {
        Ivory_Java.Instance.Events.Emit(eventName);
    }

    /**
     * True only for an exact ConsentGiven status on Performance; every other status yields false.
     */
    public static boolean hasPerformanceConsent() {
        return Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Performance) == Ivory_Java.ConsentStatus.ConsentGiven;
    }

    /**
     * Sizes a buffer from available() and reads the raw resource in one read call, decoding it as
     * UTF-8 before handing it to Ivory.
     */
    public static void loadSecureConfig(Context context) {
        try {
            //Load secure config
            InputStream secureConfig = context.getResources().openRawResource(R.raw.secure_config);
            byte[] length = new byte[secureConfig.available()];
            secureConfig.read(length);
            secureConfig.close();
            //Setup secure config
            Ivory_Java.Instance.LoadSecureConfig(new String(length, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure while reading or loading is only logged, so startup continues without
            // the secure config.
            Log.e("IvoryHelper-IvoryError", e.getMessage());
        }

        // The debug menu is registered even when loading the config failed.
        registerDebugMenu();
    }

    /**
     * Fires each queued non-null listener once and then clears the list, so a later round does not
     * call them again.
     */
    private static void notifyCompletionListeners() {
        for (CompletionListener listener : pendingListeners) {
            if (listener != null) {
                listener.onCompleted();
            }
        }
        pendingListeners.clear();
    }

    public interface CompletionListener {
        void onCompleted();
    }

    /**
     * Adds debug-overlay controls: open the Trumpet menu, flip the VeldaRix environment and
     * toggle Ivory ads, each stored through VeldaRixUtils.
     */
    private static void registerDebugMenu()
    {
        // Runs on every DEBUG_RenderDebug event and redraws the controls each time; a button's
        // action runs only when ImGuiButton reports true.
        Ivory_Java.Instance.Events.SystemAddRemovableListener(Ivory_Java.SystemEvents.DEBUG_RenderDebug, (eventName, eventData) -> {
            Activity activity = PlatformHelper.Instance.GetActivity();
            if (activity != null) {
                if (Ivory_Java.Instance.Debug.ImGuiButton("Show Trumpet Debug Menu")) {
                    // The Trumpet tools are opened through runOnUiThread so they appear on the
                    // activity's UI thread.
                    activity.runOnUiThread(() -> MM_Trumpet.getOrCreate(activity).showDebugTools(activity));
                }

                {
                    VeldaRix.Env env = VeldaRixUtils.getEnv(activity);
                    // The environment is read only when VeldaRix starts in initAds, so a switch
                    // applies after restart.
                    Ivory_Java.Instance.Debug.ImGuiText("VeldaRix Environment:" + (env == VeldaRix.Env.DEV ? "DEV" : "PROD") + "\n(restart to take effect)");
                    if (Ivory_Java.Instance.Debug.ImGuiButton(env == VeldaRix.Env.DEV ? "Use PROD" : "Use DEV")) {
                        // Writes the opposite environment, for example DEV becomes PROD.
                        VeldaRixUtils.setEnv(activity, env == VeldaRix.Env.DEV ? VeldaRix.Env.PROD : VeldaRix.Env.DEV);
                    }
                }

                {
                    boolean disabled = VeldaRixUtils.isIvoryAdsDisabled(activity);
                    Ivory_Java.Instance.Debug.ImGuiText("Disable Ivory Ads? " + (disabled ? "DISABLED" : "ENABLED"));
                    if (Ivory_Java.Instance.Debug.ImGuiButton(disabled ? "ENABLE" : "DISABLE")) {
                        // Stores the inverted flag, so each press toggles between ENABLED and
                        // DISABLED.
                        VeldaRixUtils.setIvoryAdsDisabled(activity, !disabled);
                    }
                }
            }

            return false;
        });
    }

    private static void initNotifications() {
        Ivory_Java.Instance.Notifications.Initialize();

        // Listen for notifications in foreground
        Ivory_Java.Instance.Events.AddSystemEventListener(Ivory_Java.SystemEvents.NOTIFICATIONS_MESSAGE_Received, (eventName, eventData) -> {
            // Messages are ignored when there is no current activity or when the payload does not
            // parse.
            Activity activity = PlatformHelper.Instance.GetActivity();
            if (activity != null) {
                MM_IvoryNotificationsHelper.MM_IvoryNotificationData data = MM_IvoryNotificationsHelper.parseNotificationData(eventData);
                if (data != null) {
                    String deeplink = data.getDeeplink();
                    // A deeplink is resolved first through the Trumpet helper and then through the
                    // notifications helper, falling back to MainActivity if both return null; with
                    // no deeplink, MainActivity is opened.
                    Intent intent = new Intent(activity, MainActivity.class);
                    if (!TextUtils.isEmpty(deeplink)) {
                        intent = MM_TrumpetDeeplinksHelper.buildDeeplinkIntent(activity, deeplink);
                        if (intent == null) {
                            intent = MM_IvoryNotificationsHelper.buildDeeplinkIntent(activity, deeplink);
                        }
                        if (intent == null) {
                            intent = new Intent(activity, MainActivity.class);
                        }
                    }
                    int notificationIcon = R.drawable.ic_stat_notification;

                    MM_IvoryNotificationsHelper
                            .showNotification(activity, data, notificationIcon, ContextCompat.getColor(activity, R.color.colorAccent), intent);
                }
            }
        });
    }

    /**
     * Tracking is enabled only when Targeting consent is exactly ConsentGiven; any other status
     * disables it.
     */
    private static void updateAdTracking(Context context) {
        if (Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Targeting) == Ivory_Java.ConsentStatus.ConsentGiven) {
            VeldaRix.INSTANCE.enableAdTracking(context);
        } else {
            VeldaRix.INSTANCE.disableAdTracking(context);
        }
    }
}
