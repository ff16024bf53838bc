/*
 * Bridges the SDK core (Ivory_Java) with Firebase Analytics, Crashlytics, Messaging and Remote
 * Config. Consent statuses read from Ivory_Java.Instance.Consents drive Firebase consent mode,
 * collection switches and messaging auto-init, and they are applied again each time the
 * CONSENTS_SdkConsentChanged system event fires. Asynchronous Firebase tasks complete on one
 * shared thread pool and report back through native callback methods, as JSON strings or plain
 * signals. Analytics_Initialize must run before any method that uses _firebaseAnalytics, because
 * that field is assigned only there. Remote config getters return the caller's default when a key
 * has no fetched or default value.
 */
package com.torverel.ivorysdk.firebase;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.JSONHelper;
import com.torverel.ivorysdk.core.PlatformHelper;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FirebaseModuleBridgeHelper {
    /**
     * Every task completion listener below runs on this cached pool, so the native callbacks they
     * invoke also run off the thread that started the task.
     */
    private static final Executor BACKGROUND_EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Ivory event names that LogTrackedEvent renames before logging; only these events also get
     * their parameter keys renamed. Here the ad impression system event becomes "ad_impression".
     */
    private static final Map<String, String> _IvoryToFirebaseEventMap = new HashMap<>();
    static  { _IvoryToFirebaseEventMap.put(Ivory_Java.SystemEvents.ADS_AD_ImpressionTracked, "ad_impression"); }
    /**
     * Renames applied to parameter keys of mapped events; keys not listed pass through unchanged,
     * and entries such as ad_format map to the same name.
     */
    private static final Map<String, String> _IvoryToFirebaseParametersMap;
    static  {
        _IvoryToFirebaseParametersMap = new HashMap<>();
        _IvoryToFirebaseParametersMap.put("ad_mediator", "ad_platform");
        _IvoryToFirebaseParametersMap.put("adunit_id", "ad_unit_name");
        _IvoryToFirebaseParametersMap.put("ad_format", "ad_format");
        _IvoryToFirebaseParametersMap.put("ad_value", "value");
        _IvoryToFirebaseParametersMap.put("ad_currency", "currency");
        _IvoryToFirebaseParametersMap.put("ad_source", "ad_source");
    }


    // Fields
    private FirebaseAnalytics _firebaseAnalytics;


    // Methods (private)
    private void AnalyticsRenderDebug() {
        // Draws the analytics debug panel; each ImGuiButton check runs its action when it returns
        // true.
        Ivory_Java _g = Ivory_Java.Instance;

        // FirebaseApp.getInstance() throws IllegalStateException if the default Firebase app is
        // not initialized.
        _g.Debug.ImGuiText("projectId:" + FirebaseApp.getInstance().getOptions().getProjectId());
        _g.Debug.ImGuiText("applicationId:" + FirebaseApp.getInstance().getOptions().getApplicationId());

        if (_g.Debug.ImGuiCollapsingHeader("Crashlytics")) {
            // The exception leaves the render call uncaught, so the app crashes and Crashlytics
            // can report it as fatal when collection is enabled.
            if (_g.Debug.ImGuiButton("Test Crash")) throw new RuntimeException("Test Crash");

            if (_g.Debug.ImGuiButton("Test Custom Keys")) {
                CustomKeysAndValues customKeysAndValues =
                    new CustomKeysAndValues.Builder()
                        .putString("string key", "string value")
                        .putString("string key 2", "string  value 2")
                        .putBoolean("boolean key", true)
                        .putBoolean("boolean key 2", false)
                        .putFloat("float key", 1.01f)
                        .putFloat("float key 2", 2.02f)
                        .build();

                // These keys are attached to crash reports recorded after this call.
                FirebaseCrashlytics.getInstance().setCustomKeys(customKeysAndValues);
            }

            if (_g.Debug.ImGuiButton("Test Custom Log Message")) {
                FirebaseCrashlytics.getInstance().log("Horton Custom Log Message");
            }

            if (_g.Debug.ImGuiButton("Report non-fatal exception")) {
                // recordException reports the exception as non-fatal; the app keeps running.
                FirebaseCrashlytics.getInstance().recordException(new Exception("non-fatal exception"));
            }
        }
    }

    private boolean Analytics_Initialize() {
        // Assigned before Analytics_UpdateCMPFlags runs, which dereferences this field.
        _firebaseAnalytics = FirebaseAnalytics.getInstance(PlatformHelper.Instance.GetApplication());

        Ivory_Java _g = Ivory_Java.Instance;
        // Only warns and carries on, so the flags below use whatever status Consents returns
        // before it is ready.
        if (!_g.Consents.IsReady()) {
            _g.Debug.AddWarning("Firebase Analytics_Initialize is called but Consents modules is not initialized.", false);
        }
        Analytics_UpdateCMPFlags();

        // Each consent change re-applies the flags; calling Analytics_Initialize twice registers a
        // second listener, so flags would be applied twice per change.
        _g.Events.SystemAddRemovableListener(Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged, (key, value) -> {
            Analytics_UpdateCMPFlags();
            return false;
        });

        return true;
    }
    private void Analytics_Disable() {
    }
    /**
     * With ignoreConsent true, analytics storage is granted and collection enabled whatever the
     * Performance consent is; otherwise this happens only when Performance consent is given. It
     * never disables anything, works on a fresh instance rather than _firebaseAnalytics, and
     * returns true in both cases.
     */
    private boolean Analytics_LoadConfig(boolean ignoreConsent) {
        if (ignoreConsent || Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Performance) == Ivory_Java.ConsentStatus.ConsentGiven) {
            var g = FirebaseAnalytics.getInstance(PlatformHelper.Instance.GetApplication());
            var consent = new EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus>(FirebaseAnalytics.ConsentType.class);
            consent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            g.setConsent(consent);
            g.setAnalyticsCollectionEnabled(true);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }

        return true;
    }
    /**
     * Performance consent controls ANALYTICS_STORAGE and the Analytics and Crashlytics collection
     * switches; Targeting consent controls the three ad consent types and the
     * allow_personalized_ads property. Any status other than ConsentGiven counts as denied.
     */
    private void Analytics_UpdateCMPFlags()
    {
        var consent = new EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus>(FirebaseAnalytics.ConsentType.class);

        //  Consent mode
        consent.put(
            FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,
            (Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Performance) == Ivory_Java.ConsentStatus.ConsentGiven) ?
                FirebaseAnalytics.ConsentStatus.GRANTED :
                FirebaseAnalytics.ConsentStatus.DENIED
        );
        // AD_STORAGE, AD_USER_DATA and AD_PERSONALIZATION all follow the Targeting category alone.
        consent.put(
            FirebaseAnalytics.ConsentType.AD_STORAGE,
            (Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Targeting) == Ivory_Java.ConsentStatus.ConsentGiven) ?
                FirebaseAnalytics.ConsentStatus.GRANTED :
                FirebaseAnalytics.ConsentStatus.DENIED
        );
        consent.put(
            FirebaseAnalytics.ConsentType.AD_USER_DATA,
            (Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Targeting) == Ivory_Java.ConsentStatus.ConsentGiven) ?
                FirebaseAnalytics.ConsentStatus.GRANTED :
                FirebaseAnalytics.ConsentStatus.DENIED
        );
        consent.put(
            FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,
            (Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Targeting) == Ivory_Java.ConsentStatus.ConsentGiven) ?
                FirebaseAnalytics.ConsentStatus.GRANTED :
                FirebaseAnalytics.ConsentStatus.DENIED
        );
        _firebaseAnalytics.setConsent(consent);
        // Mirrors Targeting consent as the strings "true" or "false".
        _firebaseAnalytics.setUserProperty(
            "allow_personalized_ads",
            (Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Targeting) == Ivory_Java.ConsentStatus.ConsentGiven) ? "true" : "false"
        );

        //  Analytics and Crashlytics
        _firebaseAnalytics.setAnalyticsCollectionEnabled(
            Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Performance) == Ivory_Java.ConsentStatus.ConsentGiven
        );
        // Crashlytics follows the same Performance consent as Analytics, which matches the check
        // in LogException.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(
            Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Performance) == Ivory_Java.ConsentStatus.ConsentGiven
        );

        //  Set Consent Id
        _firebaseAnalytics.getAppInstanceId().addOnCompleteListener(BACKGROUND_EXECUTOR, new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // The app instance id arrives asynchronously and is stored as the
                // "firebase_app_instance_id" consent id: a null result is stored as "null" and a
                // failed task as "error", so each flag update leaves some value there.
                if (task.isSuccessful()) {
                    String result = task.getResult();
                    Ivory_Java.Instance.Consents.SetConsentId("firebase_app_instance_id", result == null ? "null" : result);
                } else {
                    Ivory_Java.Instance.Consents.SetConsentId("firebase_app_instance_id", "error");
                }
            }
        });
    }

    /**
     * Promotes the last fetched config to active and passes activate's Boolean result to
     * OnRemoteConfigApplied; a failed task calls OnRemoteConfigApplyFailed instead, so one
     * callback fires per call.
     */
    private void ApplyCachedRemoteConfig() {
        FirebaseRemoteConfig
            .getInstance()
            .activate()
            .addOnCompleteListener(BACKGROUND_EXECUTOR, task -> {
                if (task.isSuccessful()) {
                    OnRemoteConfigApplied(task.getResult());
                } else {
                    OnRemoteConfigApplyFailed();
                }
            });
    }
    /**
     * fetch() only downloads into the cache and leaves active values unchanged; it reports through
     * the download callbacks alone.
     */
    private void DownloadAndCacheRemoteConfig() {
        FirebaseRemoteConfig
            .getInstance()
            .fetch()
            .addOnCompleteListener(BACKGROUND_EXECUTOR, task -> {
                if (task.isSuccessful()) {
                    OnRemoteConfigDownloaded();
                } else {
                    OnRemoteConfigDownloadFailed();
                }
            });
    }
    /**
     * On success fires the download callback and then the applied callback; on failure fires both
     * failure callbacks, in the same order as DownloadAndCacheRemoteConfig followed by
     * ApplyCachedRemoteConfig.
     */
    private void DownloadAndApplyRemoteConfig() {
        FirebaseRemoteConfig
            .getInstance()
            .fetchAndActivate()
            .addOnCompleteListener(BACKGROUND_EXECUTOR, task -> {
                if (task.isSuccessful()) {
                    OnRemoteConfigDownloaded();
                    OnRemoteConfigApplied(task.getResult());
                } else {
                    OnRemoteConfigDownloadFailed();
                    OnRemoteConfigApplyFailed();
                }
            });
    }
    /**
     * VALUE_SOURCE_STATIC means the key is neither fetched nor set in defaults, so the caller's
     * default is returned instead of Firebase's static value; a value that cannot be converted
     * throws IllegalArgumentException and also yields the default.
     */
    private boolean GetBooleanValue(@NonNull String key, boolean defaultValue) {
        FirebaseRemoteConfigValue config = FirebaseRemoteConfig.getInstance().getValue(key);
        if (config.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return defaultValue;
        try {
            return config.asBoolean();
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
    /**
     * Example: a remote value "2.5" returns 2.5; "abc" fails conversion and returns defaultValue.
     */
    private double GetDoubleValue(@NonNull String key, double defaultValue) {
        FirebaseRemoteConfigValue config = FirebaseRemoteConfig.getInstance().getValue(key);
        if (config.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return defaultValue;
        try {
            return config.asDouble();
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
    /**
     * A value that does not parse as a long, such as "3.7", fails conversion and returns
     * defaultValue.
     */
    private long GetLongValue(@NonNull String key, long defaultValue) {
        FirebaseRemoteConfigValue config = FirebaseRemoteConfig.getInstance().getValue(key);
        if (config.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return defaultValue;
        try {
            return config.asLong();
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
    /**
     * Takes no default, unlike the typed getters: for a missing key Firebase's own static string
     * is returned.
     */
    @NonNull
    private String GetStringValue(@NonNull String key) {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    /**
     * Trace functions only log a warning; this getter always returns null and the other trace
     * methods change nothing.
     */
    @Nullable
    private String GetTraceAttribute(@NonNull String trace, @NonNull String attribute) {
        PlatformHelper.Instance.LogWarningNative("Firebase performance has been removed in 4.10.3");
        return null;
    }
    private void IncrementTraceMetric(@NonNull String trace, @NonNull String name, long value) {
        PlatformHelper.Instance.LogWarningNative("Firebase performance has been removed in 4.10.3");
    }
    /**
     * Logs the name as given, with no parameters, truncation or renaming.
     */
    private void LogEvent(@NonNull String event) {
        _firebaseAnalytics.logEvent(event, null);
    }
    /**
     * Mapped events get a new name and renamed parameter keys; other events keep their name and
     * parameters. Both then have '-' replaced by '_'. Example: ADS_AD_ImpressionTracked with
     * {"ad_value":0.01,"ad_currency":"USD"} logs "ad_impression" with value=0.01 and currency=USD;
     * "level-up" with "{}" logs "level_up".
     */
    private void LogTrackedEvent(@NonNull String event, @NonNull String parameters) {

        Bundle b;
        String outName;
        try {
            if (_IvoryToFirebaseEventMap.containsKey(event)) {
                //  Event
                outName = _IvoryToFirebaseEventMap.get(event);

                //  Params
                JSONObject params = JSONHelper.JsonStringToJson(parameters, true);
                // Copies every key into a new object so keys can be renamed without changing
                // params while iterating it.
                JSONObject payload = new JSONObject();
                Iterator<String> keys = params.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    // If an incoming key already equals a target name (for example both "value"
                    // and "ad_value" are present), they collide and whichever the iterator yields
                    // last wins.
                    if (_IvoryToFirebaseParametersMap.containsKey(key)) {
                        payload.put(_IvoryToFirebaseParametersMap.get(key), params.get(key));
                    } else {
                        payload.put(key, params.get(key));
                    }
                }
                b = JSONHelper.JsonToBundle(payload, true);
            } else {
                outName = event;
                b = JSONHelper.JsonStringToBundle(parameters, true);
            }
        } catch (JSONException e) {
            // Malformed JSON is reported through LogException, which needs Performance consent,
            // and no event is logged.
            LogException(e);
            return;
        }

        // Applied after both branches, so mapped and unmapped names are treated alike.
        outName = outName.replace('-', '_');
        _firebaseAnalytics.logEvent(outName, b);
    }
    /**
     * Without Performance consent the throwable is dropped without any report.
     */
    private void LogException(@NonNull Throwable throwable) {
        if (Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Performance) != Ivory_Java.ConsentStatus.ConsentGiven) return;
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }
    /**
     * Same pattern as Analytics_Initialize, but the Functional consent controls messaging;
     * repeated calls add repeated listeners.
     */
    private boolean Notifications_Initialize() {
        Ivory_Java _g = Ivory_Java.Instance;
        if (!_g.Consents.IsReady()) {
            _g.Debug.AddWarning("Firebase Notifications_Initialize is called but Consents modules is not initialized.", false);
        }
        Notifications_UpdateCMPFlags();

        _g.Events.SystemAddRemovableListener(Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged, (key, value) -> {
            Notifications_UpdateCMPFlags();
            return false;
        });
        return true;
    }
    private void Notifications_Disable() {
    }
    /**
     * Requests the FCM registration token and sends the JSON described above OnSettingsChanged to
     * the native side: the token result through OnSettingsChanged, errors through
     * OnSettingsChangedFailed.
     */
    public void Notifications_GetToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(BACKGROUND_EXECUTOR, new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                try {
                    JSONObject toSend = new JSONObject();
                    toSend.put("name", "Firebase");
                    if (!task.isSuccessful()) {
                        JSONArray errors = new JSONArray();
                        if (task.getException() != null) {
                            // The exception message follows a fixed first line, separated by a
                            // newline.
                            errors.put("Getting FCM registration token failed\n" + task.getException().getMessage());
                        } else {
                            errors.put("Getting FCM registration token failed with null exception.");
                        }
                        toSend.put("errors", errors);
                        OnSettingsChangedFailed(toSend.toString());
                    } else {
                        //  get new FCM registration token
                        String token = task.getResult();
                        toSend.put("fcm_token", token);
                        // Compared before the new token is stored; storing first would make this
                        // always false. Example: a second call that returns the same token reports
                        // false.
                        toSend.put("fcm_token_changed", !token.equals(Ivory_Java.Instance.UserProfile.GetNotificationsToken()));
                        Ivory_Java.Instance.UserProfile.SetNotificationsToken(token);

                        OnSettingsChanged(toSend.toString());
                    }
                } catch (JSONException e) {
                    // On a JSON error neither native callback fires; only the exception is
                    // reported.
                    LogException(e);
                }
            }
        });
    }
    private void Notifications_SetTag(@NonNull String tag) {
        // The Task returned by subscribeToTopic is not observed, so a failed subscription is not
        // reported.
        FirebaseMessaging.getInstance().subscribeToTopic(tag);
    }
    private void Notifications_UpdateCMPFlags() {
        // Controls whether FCM generates a registration token automatically, following Functional
        // consent.
        FirebaseMessaging.getInstance().setAutoInitEnabled(Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Functional) == Ivory_Java.ConsentStatus.ConsentGiven);
    }
    /**
     * Registers a consent listener like the other modules, but Profilers_UpdateCMPFlags has an
     * empty body, so consent changes have no effect here.
     */
    private boolean Profilers_Initialize() {
        Profilers_UpdateCMPFlags();

        //  Listener
        Ivory_Java _g = Ivory_Java.Instance;
        _g.Events.SystemAddRemovableListener(Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged, (key, value) -> {
            Profilers_UpdateCMPFlags();
            return false;
        });
        return true;
    }
    private void Profilers_Disable() {

    }
    private void Profilers_UpdateCMPFlags() {
    }
    /**
     * Reads the debug cache flag only here, so the "Do not cache" checkbox takes effect at the
     * next initialization. The defaults resource is looked up by name among the app's xml
     * resources. Returns true even when nothing was found.
     */
    private boolean RemoteConfigs_Initialize(String resXmlDefaultsFileName) {
        Context c = PlatformHelper.Instance.GetApplication();

        //  Instance
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        //  Disable cache if debug flag is set
        if (Ivory_Java.Instance.UserProfile.IsDebugFlagActive("firebase_rc_debug_disable_cache", false)) {
            // A minimum fetch interval of 0 lets each fetch go to the network instead of serving
            // cached values; the async settings task is not awaited.
            firebaseRemoteConfig.setConfigSettingsAsync(
                new FirebaseRemoteConfigSettings
                    .Builder()
                    .setMinimumFetchIntervalInSeconds(0)
                    .build()
            );
        }

        //  Defaults
        int resId = c.getResources().getIdentifier(resXmlDefaultsFileName, "xml", c.getPackageName());
        // getIdentifier returns 0 when no resource has that name, so defaults are then skipped.
        if (resId > 0) {
            firebaseRemoteConfig.setDefaultsAsync(resId);
        }

        return true;
    }
    private void RemoteConfigs_Disable() {

    }
    /**
     * Draws the remote config debug panel.
     */
    private void RemoteConfigs_RenderDebug() {
        Ivory_Java _g = Ivory_Java.Instance;
        if (_g.Debug.ImGuiButton("Force fetch and activate")) {
            // fetch(0) ignores the minimum fetch interval; only a successful fetch is then
            // activated, and a failed one calls no native callback.
            FirebaseRemoteConfig.getInstance().fetch(0).addOnCompleteListener(BACKGROUND_EXECUTOR, task -> {
                if (task.isSuccessful()) {
                    ApplyCachedRemoteConfig();
                }
            });
        }

        if (_g.Debug.ImGuiCollapsingHeader("Key-Value Pairs")) {
            // Lists every key the instance returns, with each value shown as a string.
            Map<String, FirebaseRemoteConfigValue> all = FirebaseRemoteConfig.getInstance().getAll();
            for (Map.Entry<String, FirebaseRemoteConfigValue> entry : all.entrySet()) {
                Ivory_Java _g2 = Ivory_Java.Instance;
                _g2.Debug.ImGuiText("Key:" + entry.getKey());
                _g2.Debug.ImGuiText("Value:" + entry.getValue().asString());
            }
        }

        _g = Ivory_Java.Instance;
        boolean disableCache = _g.UserProfile.IsDebugFlagActive("firebase_rc_debug_disable_cache", false);
        boolean newDisableCache = _g.Debug.ImGuiCheckbox("Do not cache", disableCache);
        // Writes !disableCache, which equals newDisableCache because the two booleans differ here.
        if (newDisableCache != disableCache) _g.UserProfile.SetDebugFlagActive("firebase_rc_debug_disable_cache", !disableCache);
    }

    private void SetTraceAttribute(@NonNull String trace, @NonNull String name, @NonNull String value) {
        PlatformHelper.Instance.LogWarningNative("Firebase performance has been removed in 4.10.3");
    }
    /**
     * The id is also recorded as the "firebase_user_id" consent id.
     */
    private void SetUserId(@NonNull String id) {
        _firebaseAnalytics.setUserId(id);
        Ivory_Java.Instance.Consents.SetConsentId("firebase_user_id", id);
    }
    private void SetUserProperty(@NonNull String name, @NonNull String value) {
        _firebaseAnalytics.setUserProperty(name, value);
    }
    private void StartTrace(@NonNull String trace) {
        PlatformHelper.Instance.LogWarningNative("Firebase performance has been removed in 4.10.3");
    }
    private void StopTrace(@NonNull String trace) {
        PlatformHelper.Instance.LogWarningNative("Firebase performance has been removed in 4.10.3");
    }

    /**
     * SendMessage JSON:
     * {
     *  "name" : "Firebase",
     *  "fcm_token" : "token",
     *  "fcm_token_changed": false
     * }
     * OR
     * {
     *  "name" : "Firebase",
     *  "errors" : [
     *      "error 1 message",
     *      ...
     *  ]
     * }
     */
    private native void OnSettingsChanged(@NonNull String out);
    /**
     * Receives the error JSON shape described above; these declarations need a registered native
     * implementation, otherwise calling them throws UnsatisfiedLinkError.
     */
    private native void OnSettingsChangedFailed(@NonNull String out);

    /**
     * Remote config callbacks, called from BACKGROUND_EXECUTOR threads by the task listeners
     * above.
     */
    private native void OnRemoteConfigDownloaded();
    private native void OnRemoteConfigDownloadFailed();
    /**
     * success carries the Boolean result of the activate or fetchAndActivate task.
     */
    private native void OnRemoteConfigApplied(boolean success);
    private native void OnRemoteConfigApplyFailed();





    // Methods
    public void LogException(@NonNull String message, @NonNull String stackTrace) {
        // The original stack trace survives only as text in the message; the new exception's own
        // trace points to this call site.
        LogException(new Exception(message + "\n" + stackTrace));
    }
    /**
     * Names longer than 40 characters keep only their first 40; for example a 45-character name
     * loses its last 5. Unlike LogTrackedEvent, no mapping or hyphen replacement is applied, and
     * malformed JSON drops the event after LogException.
     */
    private void LogEvent(@NonNull String name, @NonNull String parameters) {
        try {
            if (name.length() > 40) {
                _firebaseAnalytics.logEvent(name.substring(0, 40), JSONHelper.JsonStringToBundle(parameters, true));
            } else {
                _firebaseAnalytics.logEvent(name, JSONHelper.JsonStringToBundle(parameters, true));
            }
        } catch (JSONException e) {
            LogException(e);
        }
    }
}
