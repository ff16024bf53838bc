/*
 * Reads named settings from the Ivory SDK's RemoteConfigs, with a default for each key, and wires
 * a two-step startup. initialize registers two one-time listeners and then starts the SDK's config
 * initialization. When configs report initialized, a download-and-apply is requested. When they
 * report applied, configApplied is set and AdsManager, AppReviewsHelper and AppOpenFlowHelper are
 * asked to reread their settings. JSON-valued settings fall back to embedded JSON text when empty,
 * and the placements JSON is parsed again on every placement check.
 */
package com.torlerio.supersimpleshoppinglist.ads;

import android.text.TextUtils;

import com.torlerio.supersimpleshoppinglist.utils.AppOpenFlowHelper;
import com.torlerio.supersimpleshoppinglist.utils.AppReviewsHelper;
import com.torverel.ivorysdk.core.Ivory_Java;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {
    /**
     * Stays false until the REMOTE_CONFIGS_Applied listener runs and is never set back to false in
     * this class.
     */
    private static boolean configApplied = false;

    public static boolean isSessionEmailEnabled() {
        return getBooleanConfig("session_email_enabled", true);
    }

    public static long getEmailCollectionAppSessions() {
        return getLongConfig("email_collection_app_sessions", 5L);
    }

    public static boolean isSessionPopupUi() {
        return getBooleanConfig("session_popup_ui", false);
    }

    public static boolean isSessionEmailKeyboardOpen() {
        return getBooleanConfig("session_email_keyboard_open", false);
    }

    public static boolean isPrestitialEnabled(){
        return getBooleanConfig("prestitial_enabled", false);
    }

    public static boolean isConfigApplied(){
        return configApplied;
    }
    public static boolean isEmailCollectionOnboardingEnabled() {
        return getBooleanConfig("email_collection_onboarding_enabled", false);
    }

    /**
     * The given default is handed to the SDK call, so every caller chooses its own fallback per
     * key.
     */
    public static boolean getBooleanConfig(String configName, boolean defaultValue) {
        Ivory_Java ivory = Ivory_Java.Instance;
        return ivory.RemoteConfigs.GetBooleanValue(configName, defaultValue);
    }

    public static long getLongConfig(String configName, long defaultValue) {
        Ivory_Java ivory = Ivory_Java.Instance;
        return ivory.RemoteConfigs.GetLongValue(configName, defaultValue);
    }

    /**
     * Takes no default; the JSON getters below replace an empty or null result with their own
     * embedded text.
     */
    public static String getStringConfig(String configName) {
        Ivory_Java ivory = Ivory_Java.Instance;
        return ivory.RemoteConfigs.GetStringValue(configName);
    }

    public static void initialize(){
        // Both listeners are registered before the Initialize call at the end, so an event raised
        // during that call still reaches them.
        Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.REMOTE_CONFIGS_Initialized, (eventName, data) -> {
            Ivory_Java ivory = Ivory_Java.Instance;
            ivory.RemoteConfigs.DownloadAndApplyRemoteConfig();
        });

        Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.REMOTE_CONFIGS_Applied, (eventName, data) -> {
            // Set before the refresh calls, so code they run already sees the config as applied.
            configApplied = true;

            AdsManager.showInterstitialIfReady();
            AppReviewsHelper.refreshReviewConfig();

            // Passes the applied JSON, or the embedded default when the key is empty.
            AppOpenFlowHelper.INSTANCE.updateConfig(getAppOpenFlowConfig());
        });

        Ivory_Java.Instance.RemoteConfigs.Initialize();
    }

    public static long getTrumpetNativeAdRefreshInterval() {
        return getLongConfig("trumpet_native_ad_refresh_interval",
                60L);
    }
    public static int getTrumpetNativeAdsFrequency() {
        // The long value is narrowed to int.
        return (int) getLongConfig("trumpet_native_ads_frequency",
                5L);
    }

    /**
     * Any JSONException, including an unparsable value or a missing key, is printed and treated as
     * the placement being off.
     */
    private static boolean isTrumpetPlacementEnabled(String placementKey) {
        String json = Ivory_Java.Instance.RemoteConfigs.GetStringValue("trumpet_placements");
        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.getBoolean(placementKey);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isButtonSideMenuEnabled() {
        return isTrumpetPlacementEnabled("button_side_menu");
    }

    public static boolean isCarouselHomeEnabled() {
        return isTrumpetPlacementEnabled("carousel_home");
    }

    /**
     * When empty, falls back to a default whose core_actions_counter is 25 for power users and 2
     * for casual users.
     */
    public static String getAppReviewsConfig() {
        String config = Ivory_Java.Instance.RemoteConfigs.GetStringValue("app_reviews_config");

        if (TextUtils.isEmpty(config)) {
            config = "{\n    \"power_user_config\": {\n        \"core_action_triggers\": [\"delete_all_in_category\", \"sort_colors\", \"add_items\"],\n        \"core_actions_counter\": 25,\n        \"show_pre_prompt\": false,\n        \"use_in_app_reviews_library\": true\n    },\n    \"casual_user_config\": {\n        \"core_action_triggers\": [\"delete_all_in_category\", \"sort_colors\", \"add_items\"],\n        \"core_actions_counter\": 2,\n        \"show_pre_prompt\": true,\n        \"use_in_app_reviews_library\": false,\n        \"pre_prompt_style\": \"1\",\n        \"pre_prompt_sessions_cooldown\": 2,\n        \"pre_prompt_core_actions_cooldown\": 2,\n        \"pre_prompt_show_cap\": 2,\n        \"pre_prompt_rate_cta\": \"rate\"\n    }\n}";
        }

        return config;
    }

    public static String getSubscriptionConfig() {
        // Goes through getStringConfig instead of calling the SDK directly, with the same
        // empty-value fallback pattern.
        String config = RemoteConfig.getStringConfig("subscription_config");

        if (TextUtils.isEmpty(config)) {
            config = "{\n  \"firstProductId\": \"sssl_adsfree_year_subs\",\n  \"secondProductId\": \"sssl_weekly\",\n  \"showSecondButton\": false,\n  \"closeButtonType\": \"not_now\",\n  \"closeButtonSecondsToAppear\": 0,\n  \"showPriceBelowCta\": true,\n  \"priceBreakdown\": \"annual\",\n  \"showCrossedOutPrice\": true\n}";
        }

        return config;
    }

    /**
     * The embedded default caps app displays at 10 and uses a frequency of 1 on app open and 2 on
     * resume.
     */
    public static String getAppOpenFlowConfig() {
        String config = Ivory_Java.Instance.RemoteConfigs.GetStringValue("app_open_flow_config");

        if (TextUtils.isEmpty(config)) {
            config = "{\n    \"app_open_show_subscription_frequency\": 1,\n    \"app_open_interstitial_after_subscription_frequency\": 1,\n    \"app_resume_show_subscription_frequency\": 2,\n    \"app_resume_interstitial_after_subscription_frequency\": 2,\n    \"app_displays_cap\": 10\n    }";
        }

        return config;
    }
}
