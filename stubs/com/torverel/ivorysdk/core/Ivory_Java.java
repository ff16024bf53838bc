/*
 * Stand-in for the Ivory SDK's native core, which is not in the tree and not served: the Java face
 * that the app and the ivorysdk bridges call, doing in Java what they need. Events: an in-process
 * bus. Consents: statuses per category kept on the device; the consent UI is a plain dialog.
 * Remote configs and keystore: the JSON the app loads from raw/secure_config, or the defaults it
 * passes. Analytics: handed to the log. Ads: an ad service, never fills. Debug overlay: a renderer,
 * draws nothing. Its first use starts PlatformHelper.
 */
package com.torverel.ivorysdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class Ivory_Java
{
    private static final String LOG_TAG = "Ivory";

    public static final Ivory_Java Instance = new Ivory_Java();

    static
    {
        Instance.Start();
    }

    public final Events Events = new Events();
    public final Consents Consents = new Consents();
    public final RemoteConfigs RemoteConfigs = new RemoteConfigs();
    public final Analytics Analytics = new Analytics();
    public final Metrics Metrics = new Metrics();
    public final UserProfile UserProfile = new UserProfile();
    public final Debug Debug = new Debug();
    public final Ads Ads = new Ads();
    public final Stores Stores = new Stores();
    public final Localizations Localizations = new Localizations();
    public final Console Console = new Console();
    public final Keystore Keystore = new Keystore();
    public final Notifications Notifications = new Notifications();
    public final SURUS SURUS = new SURUS();
    public final InAppMessages InAppMessages = new InAppMessages();

    private JSONObject _secureConfig = new JSONObject();

    private Ivory_Java() {}

    /**
     * Counts the launch and starts PlatformHelper with the app's activities as its whitelist.
     */
    private void Start()
    {
        Application application = CurrentApplication();
        if (application == null)
        {
            return;
        }
        long launchCount = Preferences().getLong(SystemMetrics.APPLICATION_LaunchCount, 0) + 1;
        Preferences().edit().putLong(SystemMetrics.APPLICATION_LaunchCount, launchCount).apply();
        Metrics._values.put(SystemMetrics.APPLICATION_LaunchCount, launchCount);
        Metrics._values.put(SystemMetrics.SESSION_LaunchCTimestamp, System.currentTimeMillis());

        List<String> activityWhitelist = new ArrayList<>();
        String packageName = application.getPackageName();
        try
        {
            PackageInfo info = application.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            for (ActivityInfo activity : info.activities != null ? info.activities : new ActivityInfo[0])
            {
                // In the form Activity.getLocalClassName() gives, which the whitelist is matched on.
                activityWhitelist.add(activity.name.startsWith(packageName + ".") ? activity.name.substring(packageName.length() + 1) : activity.name);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            AnalyticsHelper.LogException(e);
        }
        PlatformHelper.Instance.Initialize(application, activityWhitelist);
    }

    static Application CurrentApplication()
    {
        try
        {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        }
        catch (ReflectiveOperationException e)
        {
            return null;
        }
    }

    private static SharedPreferences Preferences()
    {
        return CurrentApplication().getSharedPreferences("ivory_sdk", 0);
    }

    /**
     * The JSON of raw/secure_config: "remote_configs" (the remote config values), "keystore" and
     * "consent_ui_type".
     */
    public void LoadSecureConfig(String json)
    {
        try
        {
            _secureConfig = new JSONObject(json);
        }
        catch (JSONException e)
        {
            AnalyticsHelper.LogException(e);
        }
    }

    //============================================================================================
    // Events

    public interface OneTimeListener
    {
        void invoke(String eventName, String eventData);
    }

    public interface SystemEventListener
    {
        void invoke(String eventName, String dataJson);
    }

    /**
     * Returning true removes the listener.
     */
    public interface RemovableListener
    {
        boolean invoke(String eventName, String eventData);
    }

    public interface PurchaseCompletion
    {
        void invoke(Product_PurchaseState purchaseState, JSONArray errors);
    }

    public static final class Events
    {
        private final Map<String, List<RemovableListener>> _listeners = new HashMap<>();

        public void AddSystemEventListener(String eventName, SystemEventListener listener)
        {
            SystemAddRemovableListener(eventName, (name, data) -> {
                listener.invoke(name, data);
                return false;
            });
        }

        public void AddOneTimeListener(String eventName, OneTimeListener listener)
        {
            SystemAddRemovableListener(eventName, new RemovableListener()
            {
                private boolean _called = false;

                @Override
                public boolean invoke(String name, String data)
                {
                    // An emit from inside the listener may reach it again before it is removed.
                    if (!_called)
                    {
                        _called = true;
                        listener.invoke(name, data);
                    }
                    return true;
                }
            });
        }

        public void SystemAddRemovableListener(String eventName, RemovableListener listener)
        {
            synchronized (_listeners)
            {
                List<RemovableListener> listeners = _listeners.get(eventName);
                if (listeners == null)
                {
                    listeners = new ArrayList<>();
                    _listeners.put(eventName, listeners);
                }
                listeners.add(listener);
            }
        }

        public void Emit(String eventName)
        {
            SystemEmit(eventName, "");
        }

        /**
         * The completion runs once the listeners have handled the event.
         */
        public void Emit(String eventName, OneTimeListener completion)
        {
            SystemEmit(eventName, "");
            completion.invoke(eventName, "");
        }

        public void SystemEmit(String eventName)
        {
            SystemEmit(eventName, "");
        }

        /**
         * Listeners run on the calling thread, in the order they were added; a listener added
         * while the event is delivered waits for the next one.
         */
        public void SystemEmit(String eventName, String data)
        {
            List<RemovableListener> listeners;
            synchronized (_listeners)
            {
                if (!_listeners.containsKey(eventName))
                {
                    return;
                }
                listeners = new ArrayList<>(_listeners.get(eventName));
            }
            for (RemovableListener listener : listeners)
            {
                if (listener.invoke(eventName, data))
                {
                    synchronized (_listeners)
                    {
                        _listeners.get(eventName).remove(listener);
                    }
                }
            }
        }
    }

    public static final class SystemEvents
    {
        public static final String ADS_AD_ImpressionTracked = "ADS_AD_ImpressionTracked";
        public static final String ADS_BANNER_Loaded = "ADS_BANNER_Loaded";
        public static final String ADS_INTERSTITIAL_Loaded = "ADS_INTERSTITIAL_Loaded";
        public static final String CONSENTS_SdkConsentChanged = "CONSENTS_SdkConsentChanged";
        public static final String DEBUG_RenderDebug = "DEBUG_RenderDebug";
        public static final String IN_APP_MESSAGES_ShowCustomMessage = "IN_APP_MESSAGES_ShowCustomMessage";
        public static final String NOTIFICATIONS_MESSAGE_Clicked = "NOTIFICATIONS_MESSAGE_Clicked";
        public static final String NOTIFICATIONS_MESSAGE_Received = "NOTIFICATIONS_MESSAGE_Received";
        public static final String PLATFORM_APPLICATION_GainedFocus = "PLATFORM_APPLICATION_GainedFocus";
        public static final String PLATFORM_APPLICATION_LostFocus = "PLATFORM_APPLICATION_LostFocus";
        public static final String PLATFORM_APPLICATION_StartedFromBackground = "PLATFORM_APPLICATION_StartedFromBackground";
        public static final String PLATFORM_APPLICATION_StartedFromLaunch = "PLATFORM_APPLICATION_StartedFromLaunch";
        public static final String PLATFORM_APPLICATION_WillGainFocus = "PLATFORM_APPLICATION_WillGainFocus";
        public static final String PLATFORM_APPLICATION_WillLoseFocus = "PLATFORM_APPLICATION_WillLoseFocus";
        public static final String PLATFORM_DEVICE_OrientationChanged = "PLATFORM_DEVICE_OrientationChanged";
        public static final String PLATFORM_DEVICE_OrientationWillChange = "PLATFORM_DEVICE_OrientationWillChange";
        public static final String PLATFORM_FILE_MoveDialogCancelled = "PLATFORM_FILE_MoveDialogCancelled";
        public static final String PLATFORM_FILE_MoveDialogFailed = "PLATFORM_FILE_MoveDialogFailed";
        public static final String PLATFORM_FILE_MoveDialogSuccessful = "PLATFORM_FILE_MoveDialogSuccessful";
        public static final String PLATFORM_INPUT_DIALOG_Hidden = "PLATFORM_INPUT_DIALOG_Hidden";
        public static final String PLATFORM_INPUT_DIALOG_NegativeAction = "PLATFORM_INPUT_DIALOG_NegativeAction";
        public static final String PLATFORM_INPUT_DIALOG_PositiveAction = "PLATFORM_INPUT_DIALOG_PositiveAction";
        public static final String PLATFORM_INPUT_DIALOG_Shown = "PLATFORM_INPUT_DIALOG_Shown";
        public static final String PLATFORM_MESSAGE_DIALOG_Hidden = "PLATFORM_MESSAGE_DIALOG_Hidden";
        public static final String PLATFORM_MESSAGE_DIALOG_Shown = "PLATFORM_MESSAGE_DIALOG_Shown";
        public static final String PLATFORM_URL_Opened = "PLATFORM_URL_Opened";
        public static final String PLATFORM_WEBVIEW_Closed = "PLATFORM_WEBVIEW_Closed";
        public static final String PLATFORM_WEBVIEW_Opened = "PLATFORM_WEBVIEW_Opened";
        public static final String PLATFORM_WINDOW_Created = "PLATFORM_WINDOW_Created";
        public static final String PLATFORM_WINDOW_Destroyed = "PLATFORM_WINDOW_Destroyed";
        public static final String PLATFORM_WINDOW_Hidden = "PLATFORM_WINDOW_Hidden";
        public static final String PLATFORM_WINDOW_Shown = "PLATFORM_WINDOW_Shown";
        public static final String PLATFORM_WINDOW_WillHide = "PLATFORM_WINDOW_WillHide";
        public static final String PLATFORM_WINDOW_WillShow = "PLATFORM_WINDOW_WillShow";
        public static final String REMOTE_CONFIGS_Applied = "REMOTE_CONFIGS_Applied";
        public static final String REMOTE_CONFIGS_Initialized = "REMOTE_CONFIGS_Initialized";
    }

    public static final class SystemAnalytics
    {
        public static final String CONSENTS_SdkConsentChanged = "CONSENTS_SdkConsentChanged";
        public static final String CONSENTS_VendorConsentChanged = "CONSENTS_VendorConsentChanged";
        public static final String CONSENTS_UI_Shown = "CONSENTS_UI_Shown";
        public static final String CONSENTS_UI_Hidden = "CONSENTS_UI_Hidden";
        public static final String CONSENTS_UI_AcceptAll = "CONSENTS_UI_AcceptAll";
        public static final String CONSENTS_UI_RejectAll = "CONSENTS_UI_RejectAll";
        public static final String CONSENTS_DETAILED_UI_Shown = "CONSENTS_DETAILED_UI_Shown";
        public static final String CONSENTS_DETAILED_UI_Hidden = "CONSENTS_DETAILED_UI_Hidden";
        public static final String CONSENTS_DETAILED_UI_AcceptAll = "CONSENTS_DETAILED_UI_AcceptAll";
        public static final String CONSENTS_DETAILED_UI_RejectAll = "CONSENTS_DETAILED_UI_RejectAll";
        public static final String CONSENTS_DETAILED_UI_ConfirmChoices = "CONSENTS_DETAILED_UI_ConfirmChoices";
    }

    public static final class SystemMetrics
    {
        public static final String APPLICATION_LaunchCount = "APPLICATION_LaunchCount";
        public static final String SESSION_LaunchCTimestamp = "SESSION_LaunchCTimestamp";
        public static final String ADS_AD_ImpressionCount = "ADS_AD_ImpressionCount";
    }

    //============================================================================================
    // Consents

    /**
     * OneTrustModuleBridgeHelper maps these, in this order, onto the groups C0001 to C0005.
     */
    public enum ConsentCategory
    {
        StrictlyNecessary,
        Performance,
        Functional,
        Targeting,
        SocialMedia
    }

    public enum ConsentStatus
    {
        ConsentNotGiven,
        ConsentGiven,
        NotSet,
        ValueUnavailable
    }

    /**
     * Its ordinal is stored as last_consent_ui_type.
     */
    public enum ConsentUIType
    {
        Global,
        GDPR,
        CPRA,
        ValueUnavailable
    }

    public static final class Consents
    {
        private boolean _ready = false;
        private final Map<String, String> _consentIds = new HashMap<>();

        public void Initialize()
        {
            _ready = true;
        }

        public boolean IsReady()
        {
            return _ready;
        }

        public ConsentStatus GetUserConsentStatus(ConsentCategory category)
        {
            return ConsentStatus.valueOf(Preferences().getString("consent_" + category.name(), ConsentStatus.NotSet.name()));
        }

        public ConsentUIType GetConsentUIType()
        {
            String type = Instance._secureConfig.optString("consent_ui_type");
            for (ConsentUIType value : ConsentUIType.values())
            {
                if (value.name().equals(type))
                {
                    return value;
                }
            }
            return ConsentUIType.ValueUnavailable;
        }

        public void SetConsentId(String key, String value)
        {
            synchronized (_consentIds)
            {
                _consentIds.put(key, value);
            }
        }

        /**
         * Asks with the consent UI while any category has no status yet; completes once it is
         * answered or closed, at once when nothing needs asking or no activity can show it.
         */
        void StartConsentProcess(PlatformHelper.CompletionListener callback)
        {
            Initialize();
            for (ConsentCategory category : ConsentCategory.values())
            {
                if (GetUserConsentStatus(category) == ConsentStatus.NotSet)
                {
                    if (!ShowConsentUI(() -> callback.invoke("true")))
                    {
                        callback.invoke("false");
                    }
                    return;
                }
            }
            callback.invoke("true");
        }

        public void ShowDetailedConsentUI()
        {
            ShowConsentUI(() -> {});
        }

        /**
         * The consent UI: accept all or reject all; strictly necessary is always given.
         */
        private boolean ShowConsentUI(Runnable onClosed)
        {
            Activity activity = PlatformHelper.Instance.GetActivity();
            if (activity == null || activity.isFinishing())
            {
                return false;
            }
            activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                    .setTitle(Instance.Localizations.GetLocalizedText("consent_title"))
                    .setMessage(Instance.Localizations.GetLocalizedText("consent_message"))
                    .setPositiveButton(Instance.Localizations.GetLocalizedText("consent_accept_all"), (dialog, which) -> SetAllConsents(true))
                    .setNegativeButton(Instance.Localizations.GetLocalizedText("consent_reject_all"), (dialog, which) -> SetAllConsents(false))
                    .setOnDismissListener(dialog -> onClosed.run())
                    .show());
            return true;
        }

        private void SetAllConsents(boolean given)
        {
            boolean changed = false;
            for (ConsentCategory category : ConsentCategory.values())
            {
                ConsentStatus status = given || category == ConsentCategory.StrictlyNecessary ? ConsentStatus.ConsentGiven : ConsentStatus.ConsentNotGiven;
                if (GetUserConsentStatus(category) != status)
                {
                    Preferences().edit().putString("consent_" + category.name(), status.name()).apply();
                    changed = true;
                }
            }
            Instance.Analytics.LogEvent(given ? SystemAnalytics.CONSENTS_UI_AcceptAll : SystemAnalytics.CONSENTS_UI_RejectAll);
            if (changed)
            {
                Instance.Events.SystemEmit(SystemEvents.CONSENTS_SdkConsentChanged);
            }
        }

        /**
         * JS that hands the statuses to a web page as window.IvoryConsents, one entry per category.
         */
        public String GetConsentJSForWebView()
        {
            JSONObject consents = new JSONObject();
            try
            {
                for (ConsentCategory category : ConsentCategory.values())
                {
                    consents.put(category.name(), GetUserConsentStatus(category).name());
                }
            }
            catch (JSONException e)
            {
                AnalyticsHelper.LogException(e);
            }
            return "window.IvoryConsents = " + consents + ";";
        }
    }

    public static final class ConsentHelper
    {
        public static String GetPrivacyPolicyURL()
        {
            return Instance.Localizations.GetLocalizedText("pp_url");
        }

        public static String GetPrivacyCenterText()
        {
            return Instance.Localizations.GetLocalizedText("privacy_center_subtitle");
        }

        public static void ShowPrivacyCenter()
        {
            Activity activity = PlatformHelper.Instance.GetActivity();
            if (activity instanceof FragmentActivity)
            {
                PrivacyCenterFragment.show((FragmentActivity) activity);
            }
        }

        public static void ShowPrivacyPolicyWebView()
        {
            PlatformHelper.Instance.OpenWebView(GetPrivacyPolicyURL());
        }

        public static void ShowDSARWebView()
        {
            PlatformHelper.Instance.OpenWebView(Instance.Localizations.GetLocalizedText("dsar_url"));
        }
    }

    //============================================================================================
    // Remote configs, keystore, localizations

    public final class RemoteConfigs
    {
        public void Initialize()
        {
            Events.SystemEmit(SystemEvents.REMOTE_CONFIGS_Initialized);
        }

        /**
         * No server: the values applied are the secure config's.
         */
        public void DownloadAndApplyRemoteConfig()
        {
            Events.SystemEmit(SystemEvents.REMOTE_CONFIGS_Applied);
        }

        private JSONObject Values()
        {
            JSONObject values = _secureConfig.optJSONObject("remote_configs");
            return values != null ? values : new JSONObject();
        }

        public String GetStringValue(String key)
        {
            return Values().optString(key, "");
        }

        public boolean GetBooleanValue(String key, boolean defaultValue)
        {
            return Values().optBoolean(key, defaultValue);
        }

        public long GetLongValue(String key, long defaultValue)
        {
            return Values().optLong(key, defaultValue);
        }
    }

    public final class Keystore
    {
        public String Get(String key)
        {
            JSONObject values = _secureConfig.optJSONObject("keystore");
            return values != null ? values.optString(key, "") : "";
        }
    }

    /**
     * Texts are the app's string resources of the same name.
     */
    public static final class Localizations
    {
        public String GetLocalizedText(String key)
        {
            Application application = CurrentApplication();
            int id = application.getResources().getIdentifier(key, "string", application.getPackageName());
            return id != 0 ? application.getString(id) : "";
        }
    }

    //============================================================================================
    // Analytics, metrics, user profile

    public enum PurchaseStatus
    {
        Subscriber,
        IAP,
        Free
    }

    public enum SubscriptionStatus
    {
        Subscriber,
        NonSubscriber
    }

    public static final class Analytics
    {
        public void Initialize()
        {
            Log.i(LOG_TAG, "Analytics initialized");
        }

        public void LogEvent(String eventName)
        {
            Log.i(LOG_TAG, "Analytics event: " + eventName);
        }

        public void LogEvent(String eventName, String json)
        {
            Log.i(LOG_TAG, "Analytics event: " + eventName + " " + json);
        }
    }

    public static final class AnalyticsHelper
    {
        public static void LogException(Throwable throwable)
        {
            Log.e(LOG_TAG, "Exception", throwable);
        }

        public static void LogEvent(String eventName)
        {
            Instance.Analytics.LogEvent(eventName);
        }

        public static void LogEvent(String eventName, Bundle parameters)
        {
            JSONObject json = new JSONObject();
            for (String key : parameters.keySet())
            {
                try
                {
                    json.put(key, JSONObject.wrap(parameters.get(key)));
                }
                catch (JSONException e)
                {
                    LogException(e);
                }
            }
            Instance.Analytics.LogEvent(eventName, json.toString());
        }

        public static void SetPurchaseStatusUserProperty(PurchaseStatus status)
        {
            Instance.UserProfile.SetString("purchase_status", status.name());
        }
    }

    public static final class Metrics
    {
        private final Map<String, Object> _values = new HashMap<>();

        public Long GetValueLong(String name)
        {
            Object value = _values.get(name);
            return value instanceof Long ? (Long) value : null;
        }

        public String GetValueString(String name)
        {
            Object value = _values.get(name);
            return value != null ? value.toString() : null;
        }
    }

    /**
     * Kept on the device.
     */
    public static final class UserProfile
    {
        public String GetString(String key)
        {
            return Preferences().getString("profile_" + key, "");
        }

        public void SetString(String key, String value)
        {
            Preferences().edit().putString("profile_" + key, value).apply();
        }

        public String GetUserId()
        {
            if (GetString("user_id").isEmpty())
            {
                SetString("user_id", UUID.randomUUID().toString());
            }
            return GetString("user_id");
        }

        /**
         * The device's country until the consent service sets one.
         */
        public String GetCountryCode()
        {
            String countryCode = GetString("country_code");
            return countryCode.isEmpty() ? Locale.getDefault().getCountry() : countryCode;
        }

        public String GetRegionCode()
        {
            return GetString("region_code");
        }

        public String GetNotificationsToken()
        {
            return GetString("notifications_token");
        }

        public void SetNotificationsToken(String token)
        {
            SetString("notifications_token", token);
        }

        public void SetUserEmail(String email)
        {
            SetString("user_email", email);
        }

        public void SetUserEmailConsent(boolean consent)
        {
            SetDebugFlagActive("user_email_consent", consent);
        }

        public void SetUserEmailSendConsent(boolean consent)
        {
            SetDebugFlagActive("user_email_send_consent", consent);
        }

        public void SetAppSubscriptionStatus(SubscriptionStatus status)
        {
            SetString("app_subscription_status", status.name());
        }

        public boolean IsDebugFlagActive(String flag, boolean defaultValue)
        {
            return Preferences().getBoolean("profile_" + flag, defaultValue);
        }

        public void SetDebugFlagActive(String flag, boolean active)
        {
            Preferences().edit().putBoolean("profile_" + flag, active).apply();
        }

        public boolean IsDebugReportActive()
        {
            return IsDebugFlagActive("debug_report", false);
        }
    }

    //============================================================================================
    // Debug overlay: a renderer, draws nothing

    public static final class Debug
    {
        public void ImGuiText(String text) {}

        public void ImGuiTextWrapped(String text) {}

        public void ImGuiRenderJSON(String json) {}

        public boolean ImGuiButton(String label)
        {
            return false;
        }

        public boolean ImGuiCollapsingHeader(String label)
        {
            return false;
        }

        public boolean ImGuiCheckbox(String label, boolean value)
        {
            return value;
        }

        public void AddWarning(String message, boolean show)
        {
            Log.w(LOG_TAG, message);
        }

        public void AddError(String message, boolean show)
        {
            Log.e(LOG_TAG, message);
        }

        public void AddDiagnostics(String key, String json)
        {
            Log.d(LOG_TAG, key + ": " + json);
        }

        public String GetDebugKeywords()
        {
            return "";
        }
    }

    //============================================================================================
    // Ads: an ad service, never fills

    public static final class Ads
    {
        public void Initialize()
        {
            Log.i(LOG_TAG, "Ads: no ad service here, nothing is loaded");
        }

        public void Disable() {}

        public View GetBannerView(String name)
        {
            return null;
        }

        public void ShowBanner(String name) {}

        public boolean IsInterstitialLoaded(String name)
        {
            return false;
        }
    }

    //============================================================================================
    // Stores: no store module runs here, so no product is fetched and nothing is purchased

    public enum Product_Type
    {
        OneTime,
        Subscription;

        /**
         * The CRC32 of the name, as the store module hands the value on.
         */
        public long GetCRC32Value()
        {
            return CRC32(name());
        }
    }

    public enum Product_PurchaseState
    {
        NotPurchased,
        Pending,
        Purchased,
        VerifiedPurchase,
        Revoked,
        Expired,
        RetryPeriod,
        GracePeriod;

        public long GetCRC32Value()
        {
            return CRC32(name());
        }
    }

    private static long CRC32(String text)
    {
        java.util.zip.CRC32 crc32 = new java.util.zip.CRC32();
        crc32.update(text.getBytes());
        return crc32.getValue();
    }

    public enum Product_Period_Unit
    {
        Day,
        Week,
        Month,
        Year
    }

    public static final class ProductData
    {
        public String productId;
        public List<OfferData> offerDatas = new ArrayList<>();

        public static final class OfferData
        {
            public PriceData priceData;
            public List<DiscountData> discountDatas;

            public static final class PriceData
            {
                public double price;
                public String currencyCode;
                public String formattedPrice;
                public PeriodData periodData;
            }

            public static final class DiscountData
            {
                public List<PriceData> priceDatas;
            }

            public static final class PeriodData
            {
                public Product_Period_Unit periodUnit;
                public long periodUnitCount;
            }
        }
    }

    public static final class PurchaseData
    {
    }

    public static final class Stores
    {
        public ProductData[] GetProductDatasFromModule(String module)
        {
            return new ProductData[0];
        }

        public PurchaseData GetProductLatestPurchaseData(String productId)
        {
            return null;
        }
    }

    //============================================================================================
    // Console, notifications, user information, in-app messages

    public static final class Console
    {
        /**
         * No console commands here: nothing is handled.
         */
        public boolean HandleDeepLinkFromURL(String url)
        {
            return false;
        }

        public boolean HandleNotification(String notificationJson)
        {
            return false;
        }
    }

    public static final class Notifications
    {
        public void Initialize()
        {
            Log.i(LOG_TAG, "Notifications initialized");
        }
    }

    public static final class SURUS
    {
        public void RefreshUserInformation()
        {
            Log.i(LOG_TAG, "User information refreshed");
        }
    }

    public static final class InAppMessages
    {
        /**
         * No message server here: the queue is empty, so it completes at once.
         */
        public void StartModuleProcess(SubscriptionStatus status, String customAttributes, PlatformHelper.CompletionListener completion, SystemEventListener messageHandler, String placement)
        {
            Instance.UserProfile.SetAppSubscriptionStatus(status);
            completion.invoke("");
        }
    }
}
