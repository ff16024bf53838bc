/*
 * Bridges a headless consent SDK to the native layer. LoadConfig fills the storage, domain,
 * language, offline-asset and debug fields, and it must run before Initialize, which reads them.
 * Initialize creates the SDK, sets its log level and builds simulated geo parameters from stored
 * debug keys. It can also hand over offline asset data from a background thread, then starts the
 * SDK. The start callback reads the template type and country and region from the response, stores
 * the UI type, copies legacy GDPR consent over once, and reports the result through native
 * methods. As the SDK's event listener, the class turns UI and consent events into analytics
 * events and native notifications.
 */
package com.torverel.ivorysdk.onetrust;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;
import com.lansano.otpublishers.headless.Public.DataModel.OTSdkParams;
import com.lansano.otpublishers.headless.Public.Keys.OTIABTCFKeys;
import com.lansano.otpublishers.headless.Public.OTCallback;
import com.lansano.otpublishers.headless.Public.OTEventListener;
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.lansano.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason;
import com.lansano.otpublishers.headless.Public.Response.OTResponse;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OneTrustModuleBridgeHelper extends OTEventListener {
    /**
     * Maps the appConfig.templateType string from the start response to a ConsentUIType, filled in
     * the static block below; several strings share one value, so both "GDPR" and "IAB2V2" yield
     * GDPR.
     */
    static final Map<String, Ivory_Java.ConsentUIType> _IvoryToOneTrustConsentUITypeMap
            = new HashMap<String, Ivory_Java.ConsentUIType>();

    /**
     * Maps each ConsentCategory to the group ID string that GetUserConsentStatus passes to
     * getConsentStatusForGroupId; a category without an entry reports ValueUnavailable.
     */
    private static final Map<Ivory_Java.ConsentCategory, String>
            _IvoryToOneTrustConsentCategoryMap = new HashMap<Ivory_Java.ConsentCategory, String>();

    /**
     * Storage location, both domain identifiers and the language code are set by LoadConfig and
     * passed to startSDK in InitializeOneTrust.
     */
    private String _storageLocation;
    private String _prodDomainIdentifier;
    private String _devDomainIdentifier;
    private String _languageCode;
    /**
     * Array of objects each holding name, country_code and region_code, drawn as buttons in the
     * Geo Simulation section of RenderDebug.
     */
    private JSONArray _debugLocations;

    /**
     * Created in Initialize and null before it; GetUserConsentStatus and RenderDebug check for
     * null, while the show methods, SetOfflineData and GetConsentJSForWebView dereference it
     * directly and so need Initialize to have run.
     */
    OTPublishersHeadlessSDK _sdk = null;

    /**
     * Stays null unless a simulated country code is stored, and is passed to startSDK as it is.
     */
    private OTSdkParams _sdkParams = null;

    /**
     * Holds the response data after a successful start, or the message plus response code after a
     * failure; RenderDebug shows it and can copy it.
     */
    String _initResponse = "";

    /**
     * Set from the template type after a successful start; until then GetConsentUIType falls back
     * to the persisted value.
     */
    Ivory_Java.ConsentUIType _consentUIType = Ivory_Java.ConsentUIType.ValueUnavailable;

    // Asset paths of the offline data
    private String _offlineDomainDataPath;
    /**
     * These paths are read by SetOfflineData; offline data is only attempted when the domain data
     * path is non-empty, and then all three assets are required.
     */
    private String _offlineIABVendorsPath;
    private String _offlineGoogleVendorsPath;

    /**
     * SetOfflineData invokes this on the UI thread; the result is true only when all three assets
     * were read, parsed and handed to the SDK.
     */
    private interface OfflineDataListener {
        void onCompleted(boolean result);
    }

    public OneTrustModuleBridgeHelper() {
    }

    private void Disable() {
    }

    /**
     * Returns true as soon as the start is set off; the real outcome reaches native later through
     * OnInitializedNative or OnInitializeFailedNative. With log level None, -1 is passed to the
     * SDK log switch.
     */
    private boolean Initialize() {
        _sdk = new OTPublishersHeadlessSDK(PlatformHelper.Instance.GetApplication());

        switch (PlatformHelper.Instance.GetLogLevel()) {
            case Error:
                OTPublishersHeadlessSDK.enableOTSDKLog(Log.ERROR);
                break;

            case Warning:
                OTPublishersHeadlessSDK.enableOTSDKLog(Log.WARN);
                break;

            case All:
                OTPublishersHeadlessSDK.enableOTSDKLog(Log.VERBOSE);
                break;

            case None:
                OTPublishersHeadlessSDK.enableOTSDKLog(-1);
                break;
        }

        Ivory_Java.Instance.UserProfile.GetUserId();

        // Simulate country code and region code
        final String countryCode = PlatformHelper.Instance.GetPersistentData("debug_ot_country_code", "");
        // Geo simulation applies only when a country code was stored from the debug panel, and the
        // region code may then be empty. The values are read only here, which is why the debug
        // buttons ask for an app restart.
        if (!countryCode.isEmpty()) {
            final String regionCode = PlatformHelper.Instance.GetPersistentData("debug_ot_region_code", "");
            final OTSdkParams.SdkParamsBuilder sdkParamsBuilder = OTSdkParams.SdkParamsBuilder.newInstance();
            sdkParamsBuilder.setOTCountryCode(countryCode);
            sdkParamsBuilder.setOTRegionCode(regionCode);
            _sdkParams = sdkParamsBuilder.build();
        }

        // With an offline domain data path, the SDK start waits until the offline data has been
        // handed over. A failure only adds a warning and still starts the SDK, so offline data
        // never blocks initialization.
        if (!TextUtils.isEmpty(_offlineDomainDataPath)) {
            SetOfflineData(PlatformHelper.Instance.GetApplication(), result -> {
                if (!result) {
                    Ivory_Java.Instance.Debug.AddWarning("OneTrust : Error setting offline data", false);
                }
                InitializeOneTrust();
            });
        } else {
            InitializeOneTrust();
        }

        return true;
    }

    /**
     * The listener is registered before startSDK, so the UI and consent callbacks below can
     * receive events raised once the SDK runs.
     */
    private void InitializeOneTrust() {
        _sdk.addEventListener(this);

        // The debug flag defaults to false, so the production domain identifier is used unless the
        // dev environment flag is active.
        final String domainIdentifier = Ivory_Java.Instance.UserProfile.IsDebugFlagActive("user_consent_dev_environment", false)
                ? _devDomainIdentifier : _prodDomainIdentifier;
        _sdk.startSDK(_storageLocation, domainIdentifier, _languageCode, _sdkParams, new OTCallback() {
            @Override
            public void onSuccess(@NonNull OTResponse response) {
                _initResponse = response.getResponseData();

                /**
                 * {
                 *     "appConfig":
                 *     {
                 *         "attributes":{},
                 *         "communityEnabled":true,
                 *         "publisherId":"<publisher-id>",
                 *         "domainId":"<domain-id>",
                 *         "templateType":"<value>",
                 *         "countryCode":"US",
                 *         "regionCode":"CA"
                 *     }
                 * }
                 */
                String consentUIType = "ValueUnavailable";
                // A missing appConfig, templateType or countryCode throws JSONException, which
                // skips the rest of the try block. If only countryCode is missing, consentUIType
                // already holds the template type, but SetUserProfileCountryCode is not called.
                // regionCode is optional.
                try {
                    final JSONObject root = new JSONObject(_initResponse);
                    final JSONObject jsonObject = root.getJSONObject("appConfig");
                    consentUIType = jsonObject.getString("templateType");
                    SetUserProfileCountryCode(jsonObject.getString("countryCode"));
                    if (jsonObject.has("regionCode")) {
                        SetUserProfileRegionCode(jsonObject.getString("regionCode"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A string not in the map leaves _consentUIType and the stored value unchanged.
                // Because "ValueUnavailable" is itself a key, a failed parse still overwrites
                // last_consent_ui_type with the ValueUnavailable ordinal. For example, "CPRA" sets
                // CPRA and persists its ordinal.
                if (_IvoryToOneTrustConsentUITypeMap.containsKey(consentUIType)) {
                    _consentUIType = _IvoryToOneTrustConsentUITypeMap.get(consentUIType);
                    PlatformHelper.Instance.SetPersistentData("last_consent_ui_type", _consentUIType.ordinal());
                }

                // If no consent transfer once -> transfer
                final PlatformHelper platform = PlatformHelper.Instance;
                // The one-time transfer runs only while the flag is unset and legacy GDPR consent
                // was both set and given; it saves allow-all on the banner and on the preference
                // center. The flag is written only inside this branch, so without legacy consent
                // the check repeats on every start.
                if (!platform.GetPersistentData("ivory_ot_check_consent_transfer", false)) {
                    if (platform.Legacy_IsGDPRConsentSet() && platform.Legacy_HasGDPRConsent()) {
                        // Banner UI
                        _sdk.saveConsent("Banner - Allow All");
                        // Preference UI
                        _sdk.saveConsent("Preference Center - Allow All");
                        // The flag write and OnInitializedNative are posted to the main looper
                        // with zero delay, so they run after this callback returns. The return
                        // keeps OnInitializedNative from also being called at the end of
                        // onSuccess.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            PlatformHelper.Instance.SetPersistentData("ivory_ot_check_consent_transfer", true);
                            OnInitializedNative();
                        }, 0);
                        return;
                    }
                }

                OnInitializedNative();
            }

            @Override
            public void onFailure(@NonNull OTResponse response) {
                // Builds the failure text in the form message, newline, then "responseCode:" plus
                // the code; a message "Timeout" with code 3 gives "Timeout\nresponseCode:3". The
                // same text goes to the debug error and to native.
                _initResponse = response.getResponseMessage() + "\nresponseCode:" + response.getResponseCode();
                Ivory_Java.Instance.Debug.AddError("OneTrust Error:\n" + _initResponse, false);
                OnInitializeFailedNative(_initResponse);
            }
        });
    }

    /**
     * Casts the current activity to AppCompatActivity. It returns false without notifying native
     * when there is no activity, and otherwise reports OnConsentUIShown right after requesting the
     * banner.
     */
    private boolean ShowConsentUI() {
        final AppCompatActivity activity = (AppCompatActivity) PlatformHelper.Instance.GetActivity();
        if (activity != null) {
            _sdk.showBannerUI(activity);
            OnConsentUIShown();
            return true;
        }
        return false;
    }

    /**
     * Works like ShowConsentUI but opens the preference center instead of the banner.
     */
    private boolean ShowDetailedConsentUI() {
        final AppCompatActivity activity = (AppCompatActivity) PlatformHelper.Instance.GetActivity();
        if (activity != null) {
            _sdk.showPreferenceCenterUI(activity);
            OnConsentUIShown();
            return true;
        }
        return false;
    }

    /**
     * Unlike ShowConsentUI, it first asks shouldShowBanner and shows through setupUI with 0 as its
     * second argument. It returns false when the SDK reports no banner is needed or there is no
     * activity.
     */
    private boolean TryShowConsentUI() throws JSONException {
        // Only shows the banner if the SDK reports that it should be shown
        if (_sdk.shouldShowBanner()) {
            final AppCompatActivity activity = (AppCompatActivity) PlatformHelper.Instance.GetActivity();
            if (activity != null) {
                _sdk.setupUI(activity, 0);
                OnConsentUIShown();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an ordinal, preferring the value from this session's start. Otherwise it uses the
     * one persisted by an earlier successful start, or the ValueUnavailable ordinal if none was
     * stored.
     */
    private int GetConsentUIType() {
        if (_consentUIType != Ivory_Java.ConsentUIType.ValueUnavailable) {
            return _consentUIType.ordinal();
        }

        return PlatformHelper.Instance.GetPersistentData("last_consent_ui_type", Ivory_Java.ConsentUIType.ValueUnavailable.ordinal());
    }

    /**
     * consentCategory is an index into ConsentCategory.values(), so an out-of-range value throws
     * ArrayIndexOutOfBoundsException. SDK status 0 maps to ConsentNotGiven, 1 to ConsentGiven and
     * any other value to NotSet. For example, Performance is queried as "C0002", and a result of 1
     * returns ConsentGiven's ordinal.
     */
    private int GetUserConsentStatus(int consentCategory) throws JSONException {
        final Ivory_Java.ConsentCategory ivoryConsentCategory
                = Ivory_Java.ConsentCategory.values()[consentCategory];
        if (_sdk != null) {
            if (_IvoryToOneTrustConsentCategoryMap.containsKey(ivoryConsentCategory)) {
                final String oneTrustConsentCategory = _IvoryToOneTrustConsentCategoryMap.get(ivoryConsentCategory);
                switch (_sdk.getConsentStatusForGroupId(oneTrustConsentCategory)) {
                    case 0: return Ivory_Java.ConsentStatus.ConsentNotGiven.ordinal();
                    case 1: return Ivory_Java.ConsentStatus.ConsentGiven.ordinal();
                    default: return Ivory_Java.ConsentStatus.NotSet.ordinal();
                }
            }
        }
        return Ivory_Java.ConsentStatus.ValueUnavailable.ordinal();
    }

    /**
     * Reads the three assets on a new single-thread executor and builds {"otData": domain,
     * "vendorListData": {"iabData": iab, "googleData": google}}. Any empty or unreadable asset
     * ends with onCompleted(false) and nothing passed to the SDK. Calling shutdown right after
     * execute lets the queued task finish and then ends the thread.
     */
    private void SetOfflineData(@NonNull Context context, @NonNull OfflineDataListener listener) {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                final JSONObject offlineDataJson = new JSONObject();
                final String domainDataStr = ReadAssetFile(context, _offlineDomainDataPath);
                if (TextUtils.isEmpty(domainDataStr)) {
                    PlatformHelper.Instance.RunOnUiThread(() -> {
                        listener.onCompleted(false);
                    });
                    return;
                }
                offlineDataJson.put("otData", new JSONObject(domainDataStr));

                final JSONObject vendorListDataJson = new JSONObject();
                final String iabVendorListDataStr = ReadAssetFile(context, _offlineIABVendorsPath);
                if (TextUtils.isEmpty(iabVendorListDataStr)) {
                    PlatformHelper.Instance.RunOnUiThread(() -> {
                        listener.onCompleted(false);
                    });
                    return;
                }
                vendorListDataJson.put("iabData", new JSONObject(iabVendorListDataStr));

                final String googleVendorListDataStr = ReadAssetFile(context, _offlineGoogleVendorsPath);
                if (TextUtils.isEmpty(googleVendorListDataStr)) {
                    PlatformHelper.Instance.RunOnUiThread(() -> {
                        listener.onCompleted(false);
                    });
                    return;
                }
                vendorListDataJson.put("googleData", new JSONObject(googleVendorListDataStr));

                if (vendorListDataJson.length() > 0) {
                    offlineDataJson.put("vendorListData", vendorListDataJson);
                }
                // setOTOfflineData runs on the UI thread before the listener, so the SDK already
                // holds the data when the listener goes on to start it.
                PlatformHelper.Instance.RunOnUiThread(() -> {
                    _sdk.setOTOfflineData(offlineDataJson);
                    listener.onCompleted(true);
                });
            } catch (JSONException ex) {
                // Malformed JSON in any asset is logged through the native logger and then
                // reported as failure in the same way as a missing asset.
                PlatformHelper.Instance.LogErrorNative("Error setting offline data: " + ex.getMessage());
                PlatformHelper.Instance.RunOnUiThread(() -> {
                    listener.onCompleted(false);
                });
            }
        });
        executor.shutdown();
    }

    /**
     * Every key except language_code is required, and a missing one makes this return false.
     * Fields assigned before the failing key keep their new values. Without language_code, the
     * device language code is used.
     */
    private boolean LoadConfig(@NonNull String configStr) {
        try {
            final JSONObject config = new JSONObject(configStr);

            _storageLocation = config.getString("storage_location");
            _prodDomainIdentifier = config.getString("prod_domain_identifier");
            _devDomainIdentifier = config.getString("dev_domain_identifier");

            _offlineDomainDataPath = config.getString("offline_domain_data_path");
            _offlineIABVendorsPath = config.getString("offline_iab_vendors_path");
            _offlineGoogleVendorsPath = config.getString("offline_google_vendors_path");

            if (config.has("language_code")) {
                _languageCode = config.getString("language_code");
            } else {
                _languageCode = PlatformHelper.Instance.GetDeviceLanguageCode();
            }

            _debugLocations = config.getJSONArray("debug_locations");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns null on IOException, for example when the asset does not exist, and SetOfflineData
     * treats that like an empty file. The buffer is sized from available() and decoded with the
     * platform default charset, which is UTF-8 on Android.
     */
    @Nullable
    private String ReadAssetFile(@NonNull Context context, @NonNull String fullFileName) {
        String json = null;
        InputStream is = null;

        try {
            is = context.getAssets().open(fullFileName);
            final int size = is.available();
            final byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer);
        } catch (IOException ex) {
            PlatformHelper.Instance.LogErrorNative("Error reading file: " + fullFileName + ", " + ex.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
        return json;
    }

    /**
     * Uses immediate-mode calls in which each header or button call returns whether it is open or
     * was clicked, so each section's body runs only in that case. The Geo Simulation section needs
     * LoadConfig to have set _debugLocations; the SDK sections also need _sdk and, after the init
     * response, an activity.
     */
    private void RenderDebug() {
        // Indexes ConsentUIType.values() with the persisted ordinal, defaulting to
        // ValueUnavailable when nothing is stored.
        Ivory_Java.Instance.Debug.ImGuiText("last_consent_ui_type:"
                + Ivory_Java.ConsentUIType.values()[PlatformHelper.Instance.GetPersistentData("last_consent_ui_type", Ivory_Java.ConsentUIType.ValueUnavailable.ordinal())].toString());

        final boolean isOpened1 = Ivory_Java.Instance.Debug.ImGuiCollapsingHeader("Geo Simulation");
        if (isOpened1) {
            final String countryCode = PlatformHelper.Instance.GetPersistentData("debug_ot_country_code", "");
            final String regionCode = PlatformHelper.Instance.GetPersistentData("debug_ot_region_code", "");
            Ivory_Java.Instance.Debug.ImGuiText("Country Code:" + countryCode);
            Ivory_Java.Instance.Debug.ImGuiText("Region Code:" + regionCode);

            // Each location button stores the country and region codes that Initialize reads on
            // the next launch. An entry missing a key shows the exception message instead of a
            // button.
            for (int i = 0; i < _debugLocations.length(); i++) {
                try {
                    final JSONObject location = _debugLocations.getJSONObject(i);
                    if (Ivory_Java.Instance.Debug.ImGuiButton(location.getString("name"))) {
                        PlatformHelper.Instance.SetPersistentData("debug_ot_country_code", location.getString("country_code"));
                        PlatformHelper.Instance.SetPersistentData("debug_ot_region_code", location.getString("region_code"));
                        Ivory_Java.Instance.Debug.AddWarning("Please restart app.", true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (e.getMessage() != null) {
                        Ivory_Java.Instance.Debug.ImGuiText(e.getMessage());
                    }
                }
            }

            if (Ivory_Java.Instance.Debug.ImGuiButton("Clear")) {
                PlatformHelper.Instance.SetPersistentData("debug_ot_country_code", "");
                PlatformHelper.Instance.SetPersistentData("debug_ot_region_code", "");
                Ivory_Java.Instance.Debug.AddWarning("Please restart app.", true);
            }
        }

        if (_sdk != null) {
            final boolean isOpened2 = Ivory_Java.Instance.Debug.ImGuiCollapsingHeader("Init Response");
            if (isOpened2) {
                final boolean isClicked = Ivory_Java.Instance.Debug.ImGuiButton("Copy");
                if (isClicked) {
                    // The clipboard copy is posted to the UI thread and captures _initResponse as
                    // it stands when the lambda runs.
                    PlatformHelper.Instance.RunOnUiThread(() -> {
                        PlatformHelper.Instance.CopyToClipboard(_initResponse);
                    });
                }
                Ivory_Java.Instance.Debug.ImGuiRenderJSON(_initResponse);
            }

            final AppCompatActivity activity = (AppCompatActivity) PlatformHelper.Instance.GetActivity();
            if (activity != null) {
                final boolean isOpened4 = Ivory_Java.Instance.Debug.ImGuiCollapsingHeader("IABUSPrivacy_String");
                if (isOpened4) {
                    Ivory_Java.Instance.Debug.ImGuiTextWrapped(
                            PlatformHelper.Instance.GetPersistentData("IABUSPrivacy_String", "MISSING"));
                }

                // Lists every IAB TCF key declared by the SDK with its stored value
                final boolean isOpened5 = Ivory_Java.Instance.Debug.ImGuiCollapsingHeader("IAB TCF 2.2 Keys");
                if (isOpened5) {
                    // Reads every declared field of the SDK keys class through reflection as a
                    // static String. Each field value is a preference key, and its stored value is
                    // shown, or "MISSING" when absent.
                    final Field[] fields = OTIABTCFKeys.class.getDeclaredFields();
                    for (Field field : fields) {
                        if (Ivory_Java.Instance.Debug.ImGuiCollapsingHeader(field.getName())) {
                            try {
                                field.setAccessible(true);
                                final String fieldKey = (String) field.get(null);
                                Ivory_Java.Instance.Debug.ImGuiTextWrapped(fieldKey + ":\n" +
                                        PlatformHelper.Instance.GetPersistentData(fieldKey, "MISSING"));
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                                Ivory_Java.Instance.Debug.ImGuiTextWrapped("Error accessing field: " + e.getMessage());
                            }
                        }
                    }
                }

                // The GPP version is read with an int default of 0, and the other three keys as
                // strings defaulting to "MISSING".
                final boolean isOpened = Ivory_Java.Instance.Debug.ImGuiCollapsingHeader("IAB Global Privacy Protocol (GPP)");
                if (isOpened) {
                    Ivory_Java.Instance.Debug.ImGuiTextWrapped("IABGPP_HDR_Version:\n" +
                            PlatformHelper.Instance.GetPersistentData("IABGPP_HDR_Version", 0));
                    Ivory_Java.Instance.Debug.ImGuiTextWrapped("IABGPP_HDR_Sections:\n" +
                            PlatformHelper.Instance.GetPersistentData("IABGPP_HDR_Sections", "MISSING"));
                    Ivory_Java.Instance.Debug.ImGuiTextWrapped("IABGPP_HDR_GppString:\n" +
                            PlatformHelper.Instance.GetPersistentData("IABGPP_HDR_GppString", "MISSING"));
                    Ivory_Java.Instance.Debug.ImGuiTextWrapped("IABGPP_GppSID:\n" +
                            PlatformHelper.Instance.GetPersistentData("IABGPP_GppSID", "MISSING"));
                }

                final boolean isOpened3 = Ivory_Java.Instance.Debug.ImGuiCollapsingHeader("Consent UI Info");
                if (isOpened3) {
                    Ivory_Java.Instance.Debug.ImGuiText("Is Consent UI Shown:" + _sdk.isBannerShown(activity));
                    Ivory_Java.Instance.Debug.ImGuiText("Should Show Consent UI:" + _sdk.shouldShowBanner());
                    Ivory_Java.Instance.Debug.ImGuiText("Show Consent UI Reason:" + _sdk.showBannerReason());
                }

                // These debug buttons call the SDK directly, so unlike ShowConsentUI and
                // ShowDetailedConsentUI they do not call OnConsentUIShown.
                if (Ivory_Java.Instance.Debug.ImGuiButton("Show Consent UI")) {
                    PlatformHelper.Instance.RunOnUiThread(() -> {
                        _sdk.showBannerUI(activity);
                    });
                }

                if (Ivory_Java.Instance.Debug.ImGuiButton("Show Detailed Consent UI")) {
                    PlatformHelper.Instance.RunOnUiThread(() -> {
                        _sdk.showPreferenceCenterUI(activity);
                    });
                }

                if (Ivory_Java.Instance.Debug.ImGuiButton("Show Consent Purposes UI")) {
                    PlatformHelper.Instance.RunOnUiThread(() -> {
                        _sdk.showConsentPurposesUI(activity);
                    });
                }

                if (Ivory_Java.Instance.Debug.ImGuiButton("Write SDK Logs to File")) {
                    PlatformHelper.Instance.RunOnUiThread(() -> {
                        // Creates a separate SDK instance bound to the activity only to write
                        // logs, passing true for both arguments.
                        final OTPublishersHeadlessSDK sdk = new OTPublishersHeadlessSDK(activity);
                        sdk.writeLogsToFile(true, true);
                    });
                }
            }
        }
    }

    /**
     * Logs purpose consent changes under the same analytics event as SDK-list changes, keyed by
     * purposeId, but does not call OnSdkConsentChanged.
     */
    @Override
    public void onPreferenceCenterPurposeConsentChanged(String id, int status) {
        JSONObject json = new JSONObject();
        try {
            json.put("purposeId", id);
            json.put("consentStatus", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_SdkConsentChanged, json.toString());
    }

    @Override
    public void onPreferenceCenterPurposeLegitimateInterestChanged(String id, int status) {}

    /**
     * Only logs analytics with the display reason's response code; native is told about showing by
     * the Show methods themselves.
     */
    @Override
    public void onShowBanner(OTUIDisplayReason otuiDisplayReason) {
        JSONObject json = new JSONObject();
        try {
            json.put("responseCode", otuiDisplayReason.getResponseCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_UI_Shown, json.toString());
    }

    @Override
    public void onHideBanner() {
        Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_UI_Hidden);
    }

    /**
     * Banner accept-all and reject-all, and the preference center's accept-all, reject-all and
     * confirm-choices, each log their own event and then notify native through
     * OnSdkConsentChanged.
     */
    @Override
    public void onBannerClickedAcceptAll() {
        Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_UI_AcceptAll);
        OnSdkConsentChanged();
    }

    @Override
    public void onBannerClickedRejectAll() {
        Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_UI_RejectAll);
        OnSdkConsentChanged();
    }

    @Override
    public void onShowPreferenceCenter(OTUIDisplayReason otuiDisplayReason) {
        JSONObject json = new JSONObject();
        try {
            json.put("responseCode", otuiDisplayReason.getResponseCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_DETAILED_UI_Shown, json.toString());
    }

    @Override
    public void onHidePreferenceCenter() {
        Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_DETAILED_UI_Hidden);
    }

    @Override
    public void onPreferenceCenterAcceptAll() {
        Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_DETAILED_UI_AcceptAll);
        OnSdkConsentChanged();
    }

    @Override
    public void onPreferenceCenterRejectAll() {
        Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_DETAILED_UI_RejectAll);
        OnSdkConsentChanged();
    }

    @Override
    public void onPreferenceCenterConfirmChoices() {
        Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_DETAILED_UI_ConfirmChoices);
        OnSdkConsentChanged();
    }

    @Override
    public void onShowSdkList() {
    }

    @Override
    public void onHideSdkList() {
    }

    /**
     * Unlike the purpose and vendor changes, an SDK-list consent change both logs analytics and
     * notifies native.
     */
    @Override
    public void onSdkListSdkConsentChanged(String id, int status) {
        JSONObject json = new JSONObject();
        try {
            json.put("sdkId", id);
            json.put("consentStatus", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_SdkConsentChanged, json.toString());
        OnSdkConsentChanged();
    }

    // Indicates that the Vendor List UI is being displayed to the user.
    @Override
    public void onShowVendorList() {
    }

    // Indicates that the Vendor List UI is no longer being displayed to the user.
    @Override
    public void onHideVendorList() {
    }

    // Vendor list events

    /**
     * Called once the user changes the consent for a vendor.
     *
     * @param  id       The ID of the vendor the consent was changed for.
     * @param  status   The new consent status of the vendor.
     */
    @Override
    public void onVendorListVendorConsentChanged(String id, int status) {
        // Uses the key "vendorID", while the three-argument overload below uses "vendorId"
        // together with vendorListMode; both log the same analytics event.
        JSONObject json = new JSONObject();
        try {
            json.put("vendorID", id);
            json.put("consentStatus", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_VendorConsentChanged, json.toString());
    }

    @Override
    public void onSDKNoAction(String s) {

    }

    @Override
    public void onVendorListVendorConsentChanged(String vendorListMode, String vendorId, int status) {
        JSONObject json = new JSONObject();
        try {
            json.put("vendorListMode", vendorListMode);
            json.put("vendorId", vendorId);
            json.put("consentStatus", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_VendorConsentChanged, json.toString());
    }

    @Override
    public void onVendorListVendorLegitimateInterestChanged(String id, int status) {
    }

    /**
     * Called once the user interacts with the Accept All button on the Vendor List UI.
     */

    @Override
    public void onVendorListAcceptAll() {
    }

    /**
     * Called once the user interacts with the Reject All button on the Vendor List UI.
     */

    @Override
    public void onVendorListRejectAll() {
    }

    /**
     * Called once the user interacts with the Confirm Choices button on the Vendor List UI.
     */

    @Override
    public void onVendorConfirmChoices() {
    }

    /**
     * Native is told the consent UI is hidden only here, once all SDK views are dismissed, not on
     * the individual banner or preference center hide events.
     */
    @Override
    public void allSDKViewsDismissed(String dismissedAction) {
        OnConsentUIHidden();
    }

    // Native side
    final native void OnInitializedNative();

    /**
     * Receives the same text that InitializeOneTrust stored in _initResponse on failure.
     */
    final native void OnInitializeFailedNative(@NonNull String error);

    // C++ side
    private native void OnSdkConsentChanged();

    /**
     * Called from ShowConsentUI, ShowDetailedConsentUI and TryShowConsentUI only after an activity
     * was found and the show call was made.
     */
    private native void OnConsentUIShown();

    private native void OnConsentUIHidden();

    /**
     * Called inside the start callback before OnInitializedNative, so native receives the country
     * code, and the region code when present, before initialization completes.
     */
    final native void SetUserProfileCountryCode(@NonNull String countryCode);

    final native void SetUserProfileRegionCode(@NonNull String regionCode);

    static {
        // Gives each of the five ConsentCategory values listed here a group ID string, which is
        // passed unchanged to the SDK.
        _IvoryToOneTrustConsentCategoryMap.put(Ivory_Java.ConsentCategory.StrictlyNecessary, "C0001");
        _IvoryToOneTrustConsentCategoryMap.put(Ivory_Java.ConsentCategory.Performance, "C0002");
        _IvoryToOneTrustConsentCategoryMap.put(Ivory_Java.ConsentCategory.Functional, "C0003");
        _IvoryToOneTrustConsentCategoryMap.put(Ivory_Java.ConsentCategory.Targeting, "C0004");
        _IvoryToOneTrustConsentCategoryMap.put(Ivory_Java.ConsentCategory.SocialMedia, "C0005");
    }

    static {
        // HashMap lookups are case-sensitive, so only these exact spellings match; for example,
        // "generic" would leave the UI type unchanged.
        _IvoryToOneTrustConsentUITypeMap.put("Global", Ivory_Java.ConsentUIType.Global);
        _IvoryToOneTrustConsentUITypeMap.put("GENERIC", Ivory_Java.ConsentUIType.Global);
        _IvoryToOneTrustConsentUITypeMap.put("GDPR", Ivory_Java.ConsentUIType.GDPR);
        _IvoryToOneTrustConsentUITypeMap.put("IAB2V2", Ivory_Java.ConsentUIType.GDPR);
        _IvoryToOneTrustConsentUITypeMap.put("CPRA", Ivory_Java.ConsentUIType.CPRA);
        _IvoryToOneTrustConsentUITypeMap.put("ValueUnavailable", Ivory_Java.ConsentUIType.ValueUnavailable);
    }

    /**
     * Returns the SDK's consent JavaScript for a WebView and requires Initialize to have created
     * _sdk.
     */
    private String GetConsentJSForWebView() {
        return _sdk.getOTConsentJSForWebView();
    }
}
