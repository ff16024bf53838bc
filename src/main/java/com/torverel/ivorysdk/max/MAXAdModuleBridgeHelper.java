/*
 * Connects the shared ad-module base class to the AppLovin MAX SDK. It configures and starts the
 * SDK, builds and drives banner, interstitial and rewarded ads, reports paid impressions, and
 * passes consent choices to the mediated networks. LoadConfig fills the private fields from JSON,
 * so it must run before Initialize and the Load methods for mute, location and extra parameters to
 * take effect. Each Load method wraps a new MAX ad object in a reference object; the base class
 * hands that reference back to the Show, Reload, IsLoaded and Unload methods, which cast it back
 * to reach the MAX object. The helper registers itself as revenue listener on every ad it creates,
 * so onAdRevenuePaid sees every paid impression.
 */
package com.torverel.ivorysdk.max;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;
import com.chartboost.sdk.privacy.model.GDPR;
import com.facebook.ads.AdSettings;
import com.torverel.ivorysdk.core.AdModuleBridgeHelper;
import com.torverel.ivorysdk.core.BannerReference;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;
import com.renlarix.sdk.RenlaRix;
import com.renlarix.sdk.privacy.RenlaRixPrivacyPreferences;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.mediation.LevelPlay;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MAXAdModuleBridgeHelper extends AdModuleBridgeHelper implements MaxAdRevenueListener {
    /**
     * Applied to the SDK settings in Initialize; it defaults to muted unless the config sets
     * mute_audio.
     */
    private boolean _muteAudio = true;
    /**
     * Read only in FinishSDKInitialization, and only when the Amazon bidding SDK is set up with an
     * app id.
     */
    private boolean _locationCollection = false;
    /**
     * ARGB colour int built by ARGBtoColorInt. The initial value is opaque white, and LoadBanner
     * treats it as "leave the background unchanged", so a configured colour equal to it is not
     * applied either.
     */
    private int _backgroundColor = 0xffffffff;
    /**
     * Set from the auto_reload_interstitials config key and exposed through
     * IsAutoReloadInterstitialsEnabled.
     */
    private boolean _autoReloadInterstitials = true;
    /**
     * String key/value pairs passed to the SDK settings in Initialize; null when the config has no
     * extra_parameters object.
     */
    private JSONObject _extraParameters;
    /**
     * Per-ad-view extra parameters copied onto every banner that either LoadBanner overload
     * creates.
     */
    private JSONObject _bannerExtraParameters;
    /**
     * Per-ad extra parameters copied onto every interstitial that either LoadInterstitial overload
     * creates.
     */
    private JSONObject _interstitialExtraParameters;

    // Called once the AppLovin SDK has finished initializing.
    private void FinishSDKInitialization() {
        // If there is no live activity, the method returns before OnInitializedNative, so the base
        // class is never told that initialization finished.
        final Activity activity = PlatformHelper.Instance.GetActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Every callback is empty, so registering this listener changes nothing in the activity
        // lifecycle.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) { }
            @Override public void onActivityStarted(@NonNull Activity activity) { }
            @Override public void onActivityResumed(@NonNull Activity activity) { }
            @Override public void onActivityPaused(@NonNull Activity activity) { }
            @Override public void onActivityStopped(@NonNull Activity activity) { }
            @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) { }
            @Override public void onActivityDestroyed(@NonNull Activity activity) { }
        });

        // Initialize Amazon bidding SDK
        if (TrySettingAdNetworkInitialized("AmazonPublisherServices")) {
            // The app id comes from the manifest meta-data key APSApplicationId. It stays null if
            // that key is absent or the package lookup fails.
            String apsAppId = null;
            try {
                ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                Object value = ai.metaData.get("APSApplicationId");

                if (value != null) {
                    apsAppId = value.toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                PlatformHelper.Instance.LogErrorNative(e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            }

            // A missing or empty id skips Amazon setup, but the AppLovin network is still marked
            // initialized and the base class is still notified.
            if (apsAppId != null && !apsAppId.isEmpty()) {
                AdRegistration.getInstance(apsAppId, activity.getApplicationContext());
                AdRegistration.setMRAIDSupportedVersions(new String[] { "1.0", "2.0", "3.0" });
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);

                // Geolocation is only switched on here. When location_collection is false, the
                // Amazon SDK is left at its own setting.
                if (_locationCollection) {
                    AdRegistration.useGeoLocation(true);
                }
            }
        }

        TrySettingAdNetworkInitialized("AppLovin");

        // This runs last, after the networks have been marked, so the base class sees them as
        // initialized when it is notified.
        OnInitializedNative();
    }

    /**
     * Records a MAX load or show error as a JSON diagnostic under the given key, but only while
     * debug reporting is active. Waterfall entries are keyed by mediated network name, so two
     * responses from the same network keep only the later one. If a put throws, the JSON built so
     * far is still recorded.
     */
    public static void HandleErrorDiagnostic(@NonNull String key, @NonNull MaxError error) {
        if (Ivory_Java.Instance.UserProfile.IsDebugReportActive()) {
            JSONObject errorJson = new JSONObject();
            try {
                errorJson.put("code", error.getCode());
                errorJson.put("message", error.getMessage());
                errorJson.put("mediated_network_error_code", error.getMediatedNetworkErrorCode());
                errorJson.put("mediated_network_error_message", error.getMediatedNetworkErrorMessage());
                if (error.getWaterfall() != null) {
                    MaxAdWaterfallInfo waterfall = error.getWaterfall();
                    JSONObject waterfallJson = new JSONObject();
                    waterfallJson.put("name", waterfall.getName());
                    waterfallJson.put("test_name", waterfall.getTestName());
                    List<MaxNetworkResponseInfo> networkResponses = waterfall.getNetworkResponses();
                    for (MaxNetworkResponseInfo response : networkResponses) {
                        JSONObject respJson = new JSONObject();
                        respJson.put("ad_load_state", response.getAdLoadState());
                        respJson.put("latency", response.getLatencyMillis());
                        if (response.getCredentials() != null) {
                            respJson.put("credentials", response.getCredentials().toString());
                        }
                        if (response.getError() != null) {
                            respJson.put("error_code", response.getError().getCode());
                            respJson.put("error_message", response.getError().getMessage());
                        }
                        waterfallJson.put(response.getMediatedNetwork().getName(), respJson);
                    }
                    errorJson.put("waterfall", waterfallJson);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            Ivory_Java.Instance.Debug.AddDiagnostics(key, errorJson.toString());
        }
    }

    /**
     * Converts 0..1 float components into a packed ARGB int by scaling each one to 0..255 with
     * rounding. For example, a=1, r=0.5, g=0, b=0 gives 255<<24 | 128<<16, which is 0xFF800000.
     * The casts bind before the shifts, so each channel is rounded on its own.
     */
    public static int ARGBtoColorInt(float a, float r, float g, float b) {
        return (int) (a * 255.0f + 0.5f) << 24 | (int) (r * 255.0f + 0.5f) << 16 | (int) (g * 255.0f + 0.5f) << 8 | (int) (b * 255.0f + 0.5f);
    }

    @Override
    protected boolean Initialize(@NonNull final Activity activity, @NonNull final String sdkKey) {
        // Initialization goes ahead even when consents are not ready. UpdateUserConsent below then
        // reads whatever status the consents module reports at this moment.
        if (!Ivory_Java.Instance.Consents.IsReady()) {
            Ivory_Java.Instance.Debug.AddWarning("MAX Initialize is called but Consents modules is not initialized.", false);
        }

        // The SDK key must come only from the sdkKey argument. A manifest key is reported as an
        // error, but initialization still continues.
        String manifestValue = PlatformHelper.Instance.GetManifestValue("applovin.sdk.key");
        if (!manifestValue.isEmpty()) {
            Ivory_Java.Instance.Debug.AddError("applovin.sdk.key found in AndroidManifest.xml! It must be removed.", true);
        }

        // Consent is pushed to every network before the SDK starts, so the first requests already
        // carry it.
        UpdateUserConsent(activity);

        // Consent changes may arrive on any thread. They are posted to the main looper and re-read
        // through the no-argument overload, which uses the current activity.
        Ivory_Java.Instance.Events.AddSystemEventListener(Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged,
                (eventName, eventArgs) -> new Handler(Looper.getMainLooper()).post(this::UpdateUserConsent)
        );

        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(sdkKey, activity)
                .setMediationProvider("max")
                .build();

        AppLovinSdk sdk = AppLovinSdk.getInstance(activity);

        // The debug flag persists in the user profile, and LoadConfig's verbose_logging key or the
        // debug menu can change it. It is read again on each start.
        boolean verboseLogging = Ivory_Java.Instance.UserProfile.IsDebugFlagActive("max_verbose_logging", false);
        sdk.getSettings().setVerboseLogging(verboseLogging);
        sdk.getSettings().setMuted(_muteAudio);

        // Populate extra parameters
        if (_extraParameters != null) {
            // Each value is read with getString. A key whose value fails that read is logged and
            // skipped, and the remaining keys are still applied.
            Iterator<?> it = _extraParameters.keys();
            while(it.hasNext()) {
                String key = (String) it.next();
                try {
                    String value = _extraParameters.getString(key);
                    sdk.getSettings().setExtraParameter(key, value);
                } catch (JSONException e) {
                    PlatformHelper.Instance.LogErrorNative(e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
                }
            }
        }

        // Initialization completes asynchronously. The method returns true right away, and
        // FinishSDKInitialization runs later from this callback.
        AppLovinSdk.getInstance(activity).initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                FinishSDKInitialization();
            }
        });
        return true;
    }

    @Override
    protected BannerAdInstance CreateBannerAdInstance(@NonNull String adUnitId, float width, float height, String[] captions, float[] weights, float[] retentions, String[] sdks, String[] adunits) {
        return new SingleBannerAdInstance(this, adUnitId, width, height, captions, weights, retentions, sdks, adunits);
    }

    @Override
    protected BannerAdInstance CreateBannerAdInstanceWithFloor(@NonNull String adUnitId, float width, float height, String[] captions, float[] weights, float[] retentions, String[] sdks, String[] adunits, float floor) {
        return new SingleBannerAdInstance(this, adUnitId, width, height, captions, weights, retentions, sdks, adunits, floor);
    }

    /**
     * Reports the auto_reload_interstitials setting. It is true unless the config sets it to
     * false.
     */
    boolean IsAutoReloadInterstitialsEnabled() {
        return _autoReloadInterstitials;
    }

    @Override
    protected boolean HideBanner(@NonNull BannerReference bannerReference) {
        MaxAdView adView = (MaxAdView)bannerReference.GetBannerView();
        adView.setVisibility(View.GONE);
        adView.stopAutoRefresh();
        OnBannerHidden(bannerReference);
        return true;
    }

    @Override
    protected boolean IsBannerShown(@NonNull BannerReference bannerReference) {
        MaxAdView adView = (MaxAdView)bannerReference.GetBannerView();
        return adView.getVisibility() == View.VISIBLE;
    }

    @Override
    protected boolean IsInterstitialLoaded(@NonNull Object reference) {
        MAXInterstitialReference interstitialReference = (MAXInterstitialReference)reference;
        MaxInterstitialAd interstitialAd = interstitialReference.GetInterstitialAd();
        return interstitialAd.isReady();
    }

    @Override
    protected boolean IsRewardedVideoLoaded(@NonNull Object reference) {
        MAXRewardedAdReference rewardedReference = (MAXRewardedAdReference)reference;
        MaxRewardedAd rewardedAd = rewardedReference.GetRewardedAd();
        return rewardedAd.isReady();
    }

    @Override
    protected BannerReference LoadBanner(@NonNull Activity activity, @NonNull String adUnitId, float width, float height, @Nullable String adNetworkName, @Nullable JSONObject bannerBid) {
        MaxAdView adView;
        // Sizes of at least 300x250 use the medium rectangle format. For example, 320x50 falls
        // through to the default banner format.
        if (width >= 300 && height >= 250) {
            adView = new MaxAdView(adUnitId, MaxAdFormat.MREC);
        } else {
            adView = new MaxAdView(adUnitId);
        }

        // A non-empty ad_refresh_seconds remote config value is passed to the view as an extra
        // parameter, as text.
        String adRefreshS = Ivory_Java.Instance.RemoteConfigs.GetStringValue("ad_refresh_seconds");
        if (!adRefreshS.isEmpty()) {
            adView.setExtraParameter("ad_refresh_seconds", adRefreshS);
        }

        // Set the banner extra parameters
        if (_bannerExtraParameters != null) {
            Iterator<?> it = _bannerExtraParameters.keys();
            while(it.hasNext()) {
                String key = (String) it.next();
                try {
                    String value = _bannerExtraParameters.getString(key);
                    adView.setExtraParameter(key, value);
                } catch (JSONException e) {
                    PlatformHelper.Instance.LogErrorNative(e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
                }
            }
        }

        // The view starts GONE with refresh stopped, so it stays invisible until ShowBanner makes
        // it visible and restarts refresh.
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        adView.setVisibility(View.GONE);
        adView.stopAutoRefresh();

        MAXBannerReference bannerReference = new MAXBannerReference(adView, this);

        // Width and height are multiplied by the inherited _displayDensity to get pixels. For
        // example, 320x50 at density 2.0 gives 640x100, centred in its parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int)(width * _displayDensity),
                (int)(height * _displayDensity)
        );
        params.gravity = Gravity.CENTER;
        adView.setLayoutParams(params);

        if (_backgroundColor != 0xffffffff) {
            adView.setBackgroundColor(_backgroundColor);
        }

        adView.setRevenueListener(this);

        // If the ad is from Amazon (sourced as third party bidder network)
        if (adNetworkName != null && adNetworkName.equals("AmazonPublisherServices") && bannerBid != null) {
            APSMAXBannerBidderHelper bidderHelper;
            try {
                // The bid must carry width, height and slotUUID. If any is missing, the
                // JSONException path falls back to a plain MAX load.
                bidderHelper = new APSMAXBannerBidderHelper(bannerReference, bannerBid.getInt("width"), bannerBid.getInt("height"), bannerBid.getString("slotUUID"));
            } catch (JSONException e) {
                e.printStackTrace();
                adView.loadAd();
                return bannerReference;
            }

            // load amazon's ad
            bidderHelper.LoadBidderAd();

            return bannerReference;
        } else {
            adView.loadAd();
            return bannerReference;
        }
    }

    @Override
    protected boolean LoadConfig(@NonNull String jsonValue) {
        if (super.LoadConfig(jsonValue)) {
            try {
                JSONObject configMAX = new JSONObject(jsonValue);
                if (configMAX.has("mute_audio")) {
                    _muteAudio = configMAX.getBoolean("mute_audio");
                }
                // Replaces any earlier map rather than merging into it. A non-object value throws
                // and ends parsing.
                if (configMAX.has("extra_parameters")) {
                    _extraParameters = configMAX.getJSONObject("extra_parameters");
                }
                if (configMAX.has("banner_extra_parameters")) {
                    _bannerExtraParameters = configMAX.getJSONObject("banner_extra_parameters");
                }
                if (configMAX.has("interstitial_extra_parameters")) {
                    _interstitialExtraParameters = configMAX.getJSONObject("interstitial_extra_parameters");
                }
                // Stored in the user profile rather than in a field, so Initialize and the debug
                // menu read the same flag.
                if (configMAX.has("verbose_logging")) {
                    Ivory_Java.Instance.UserProfile.SetDebugFlagActive("max_verbose_logging", configMAX.getBoolean("verbose_logging"));
                }
                if (configMAX.has("location_collection")) {
                    _locationCollection = configMAX.getBoolean("location_collection");
                }
                if (configMAX.has("auto_reload_interstitials")) {
                    _autoReloadInterstitials = configMAX.getBoolean("auto_reload_interstitials");
                }
                // Only an object with numeric a, r, g and b members is used. Any other value type
                // is ignored silently, and a missing member throws.
                if (configMAX.has("banner_background_color")) {
                    Object dd = configMAX.get("banner_background_color");
                    if (dd instanceof JSONObject) {
                        JSONObject bannerBackgroundColor = configMAX.getJSONObject("banner_background_color");
                        float alpha = (float) bannerBackgroundColor.getDouble("a");
                        float red = (float) bannerBackgroundColor.getDouble("r");
                        float green = (float) bannerBackgroundColor.getDouble("g");
                        float blue = (float) bannerBackgroundColor.getDouble("b");
                        _backgroundColor = ARGBtoColorInt(alpha, red, green, blue);
                    }
                }
            }
            catch (JSONException e) {
                PlatformHelper.Instance.LogErrorNative(e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            }
            return true;
        }
        return false;
    }

    @Override
    protected Object LoadInterstitial(@NonNull Activity activity, @NonNull String adUnitId, @Nullable String adNetworkName, @Nullable JSONObject bannerBid) {
        Activity currentActivity = PlatformHelper.Instance.GetActivity();
        if (activity != currentActivity) {
            return null;
        }
        MaxInterstitialAd interstitialAd = new MaxInterstitialAd(adUnitId);
        MAXInterstitialReference interstitialReference = new MAXInterstitialReference(interstitialAd, this);

        // Set the interstitial ad extra parameters
        if (_interstitialExtraParameters != null) {
            Iterator<?> it = _interstitialExtraParameters.keys();
            while(it.hasNext()) {
                String key = (String) it.next();
                try {
                    String value = _interstitialExtraParameters.getString(key);
                    interstitialAd.setExtraParameter(key, value);
                } catch (JSONException e) {
                    PlatformHelper.Instance.LogErrorNative(e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
                }
            }
        }

        interstitialAd.setRevenueListener(this);

        // If the ad is from Amazon (sourced as third party bidder network)
        if (adNetworkName != null && adNetworkName.equals("AmazonPublisherServices") && bannerBid != null) {
            APSMAXInterstitialBidderHelper bidderHelper;
            try {
                bidderHelper = new APSMAXInterstitialBidderHelper(interstitialReference, bannerBid.optBoolean("isVideo", false), bannerBid.getString("slotUUID"));
            } catch (JSONException e) {
                e.printStackTrace();
                interstitialAd.loadAd();
                return interstitialReference;
            }

            // load amazon's ad
            bidderHelper.LoadBidderAd();

            return interstitialReference;
        } else {
            interstitialAd.loadAd();
            return interstitialReference;
        }
    }

    @Override
    protected Object LoadRewardedVideo(@NonNull String adUnitId) {
        Activity activity = PlatformHelper.Instance.GetActivity();
        if (activity == null) {
            return null;
        }
        // The rewarded ad is obtained through getInstance rather than a constructor.
        MaxRewardedAd maxRewardedAd = MaxRewardedAd.getInstance(adUnitId);
        MAXRewardedAdReference rewardedReference = new MAXRewardedAdReference(maxRewardedAd, this);

        maxRewardedAd.setRevenueListener(this);
        maxRewardedAd.loadAd();

        return rewardedReference;
    }

    /**
     * The On* methods below are final and accept only MAX reference types. Each forwards an ad
     * event unchanged to the base class; the rewarded ones map to the base class's *Native
     * methods.
     */
    protected final void OnBannerLoadFailed(@NonNull MAXBannerReference bannerReference, String errorMessage) {
        super.OnBannerLoadFailed(bannerReference, errorMessage);
    }

    protected final void OnBannerLoaded(@NonNull MAXBannerReference bannerReference, @NonNull String adNetworkName) {
        super.OnBannerLoaded(bannerReference, adNetworkName);
    }

    protected final void OnBannerModalClicked(@NonNull MAXBannerReference bannerReference) {
        super.OnBannerModalClicked(bannerReference);
    }

    protected final void OnBannerModalHidden(@NonNull MAXBannerReference bannerReference) {
        super.OnBannerModalHidden(bannerReference);
    }

    protected final void OnBannerModalShown(@NonNull MAXBannerReference bannerReference) {
        super.OnBannerModalShown(bannerReference);
    }

    protected final void OnInterstitialClicked(@NonNull MAXInterstitialReference interstitialReference) {
        super.OnInterstitialClicked(interstitialReference);
    }

    protected final void OnInterstitialExpired(@NonNull MAXInterstitialReference interstitialReference) {
        super.OnInterstitialExpired(interstitialReference);
    }

    protected final void OnInterstitialHidden(@NonNull MAXInterstitialReference interstitialReference) {
        super.OnInterstitialHidden(interstitialReference);
    }

    protected final void OnInterstitialLoadFailed(@NonNull MAXInterstitialReference interstitialReference, String errorMessage) {
        super.OnInterstitialLoadFailed(interstitialReference, errorMessage);
    }

    protected final void OnInterstitialLoaded(@NonNull MAXInterstitialReference interstitialReference, @NonNull String adNetworkName) {
        super.OnInterstitialLoaded(interstitialReference, adNetworkName);
    }

    protected final void OnInterstitialShown(@NonNull MAXInterstitialReference interstitialReference) {
        super.OnInterstitialShown(interstitialReference);
    }

    protected final void OnInterstitialWillHide(@NonNull MAXInterstitialReference interstitialReference) {
        super.OnInterstitialWillHide(interstitialReference);
    }

    protected final void OnInterstitialWillShow(@NonNull MAXInterstitialReference interstitialReference) {
        super.OnInterstitialWillShow(interstitialReference);
    }

    /**
     * The rewarded forwarders differ from the banner and interstitial ones only in calling the
     * *Native variants of the base methods.
     */
    protected final void OnRewardedVideoClicked(@NonNull MAXRewardedAdReference rewardedAdReference) {
        super.OnRewardedVideoClickedNative(rewardedAdReference);
    }

    protected final void OnRewardedVideoExpired(@NonNull MAXRewardedAdReference rewardedAdReference) {
        super.OnRewardedVideoExpiredNative(rewardedAdReference);
    }

    protected final void OnRewardedVideoHidden(@NonNull MAXRewardedAdReference rewardedAdReference) {
        super.OnRewardedVideoHiddenNative(rewardedAdReference);
    }

    protected final void OnRewardedVideoLoadFailed(@NonNull MAXRewardedAdReference rewardedReference, @NonNull String errorMessage) {
        super.OnRewardedVideoLoadFailedNative(rewardedReference, errorMessage);
    }

    protected final void OnRewardedVideoLoaded(@NonNull MAXRewardedAdReference rewardedAdReference) {
        super.OnRewardedVideoLoadedNative(rewardedAdReference);
    }

    protected final void OnRewardedVideoLoading(@NonNull MAXRewardedAdReference rewardedAdReference) {
        super.OnRewardedVideoLoadingNative(rewardedAdReference);
    }

    protected final void OnRewardedVideoPlayFailed(@NonNull MAXRewardedAdReference rewardedAdReference, @NonNull String errorMessage) {
        super.OnRewardedVideoPlayFailedNative(rewardedAdReference, errorMessage);
    }

    protected final void OnRewardedVideoRewarded(@NonNull MAXRewardedAdReference rewardedAdReference, @NonNull String rewardLabel) {
        super.OnRewardedVideoRewardedNative(rewardedAdReference, rewardLabel);
    }

    protected final void OnRewardedVideoShown(@NonNull MAXRewardedAdReference rewardedAdReference) {
        super.OnRewardedVideoShownNative(rewardedAdReference);
    }

    protected final void OnRewardedVideoWillHide(@NonNull MAXRewardedAdReference rewardedAdReference) {
        super.OnRewardedVideoWillHideNative(rewardedAdReference);
    }

    protected final void OnRewardedVideoWillShow(@NonNull MAXRewardedAdReference rewardedAdReference) {
        super.OnRewardedVideoWillShowNative(rewardedAdReference);
    }

    @Override
    protected boolean ReloadBanner(@NonNull BannerReference bannerReference) {
        MaxAdView adView = (MaxAdView)bannerReference.GetBannerView();
        adView.loadAd();
        return true;
    }

    @Override
    protected boolean ReloadInterstitial(@NonNull Object reference) {
        MAXInterstitialReference interstitialReference = (MAXInterstitialReference) reference;
        MaxInterstitialAd interstitialAd = interstitialReference.GetInterstitialAd();
        interstitialAd.loadAd();
        super.OnInterstitialLoading(interstitialReference);
        return true;
    }

    @Override
    protected boolean ReloadRewardedVideo(@NonNull Object reference) {
        MAXRewardedAdReference rewardedReference = (MAXRewardedAdReference)reference;
        MaxRewardedAd rewardedAd = rewardedReference.GetRewardedAd();
        rewardedAd.loadAd();
        return true;
    }

    @Override
    protected void RenderDebug() {
        super.RenderDebug();

        Ivory_Java imGui = Ivory_Java.Instance;
        if (imGui.Debug.ImGuiButton("Show Mediation Debugger")) {
            AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).showMediationDebugger();
        }
        if (imGui.Debug.ImGuiButton("Show Creative Debugger")) {
            AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).showCreativeDebugger();
        }
        if (imGui.Debug.ImGuiButton("Enable Creative Debugger")) {
            AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).getSettings().setCreativeDebuggerEnabled(true);
        }

        boolean isVerboseLoggingActive = imGui.UserProfile.IsDebugFlagActive("max_verbose_logging", false);
        // The checkbox returns the new state after a click. Only a change updates the stored flag
        // and the live SDK setting, so it survives the next Initialize.
        if (imGui.Debug.ImGuiCheckbox("Verbose Logging", isVerboseLoggingActive) != isVerboseLoggingActive) {
            imGui.UserProfile.SetDebugFlagActive("max_verbose_logging", !isVerboseLoggingActive);
            AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).getSettings().setVerboseLogging(!isVerboseLoggingActive);
        }

        // This button only mutes; nothing here turns sound back on, apart from the mute_audio
        // config on the next Initialize.
        if (imGui.Debug.ImGuiButton("Mute Audio")) {
            AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).getSettings().setMuted(true);
        }

        // Shows the AppLovin privacy flags as UpdateUserConsent last set them.
        if (imGui.Debug.ImGuiCollapsingHeader("AppLovinPrivacySettings")) {
            imGui.Debug.ImGuiTextWrapped("hasUserConsent:" + AppLovinPrivacySettings.hasUserConsent(PlatformHelper.Instance.GetApplication()));
            imGui.Debug.ImGuiTextWrapped("isUserConsentSet:" + AppLovinPrivacySettings.isUserConsentSet(PlatformHelper.Instance.GetApplication()));
            imGui.Debug.ImGuiTextWrapped("isDoNotSell:" + AppLovinPrivacySettings.isDoNotSell(PlatformHelper.Instance.GetApplication()));
            imGui.Debug.ImGuiTextWrapped("isDoNotSellSet:" + AppLovinPrivacySettings.isDoNotSellSet(PlatformHelper.Instance.GetApplication()));
        }
    }

    @Override
    protected void SetBannerAutoRefreshEnabled(@NonNull BannerReference bannerReference, boolean enabled) {
        MaxAdView adView = (MaxAdView)bannerReference.GetBannerView();
        if (enabled) {
            adView.startAutoRefresh();
        } else {
            adView.stopAutoRefresh();
        }
    }

    @Override
    protected boolean ShowBanner(@NonNull BannerReference bannerReference) {
        MaxAdView maxAdView = (MaxAdView)bannerReference.GetBannerView();
        maxAdView.setVisibility(View.VISIBLE);
        maxAdView.startAutoRefresh();
        OnBannerShown(bannerReference);
        return true;
    }

    @Override
    protected boolean ShowInterstitial(@NonNull Object reference) {
        MAXInterstitialReference interstitialReference = (MAXInterstitialReference) reference;
        MaxInterstitialAd interstitialAd = interstitialReference.GetInterstitialAd();
        if (interstitialAd.isReady()) {
            interstitialAd.showAd();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean ShowRewardedVideo(@NonNull Object reference) {
        MAXRewardedAdReference rewardedReference = (MAXRewardedAdReference)reference;
        MaxRewardedAd rewardedAd = rewardedReference.GetRewardedAd();
        if (rewardedAd.isReady()) {
            rewardedAd.showAd();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void UnloadBanner(@NonNull BannerReference bannerReference) {
        MaxAdView adView = (MaxAdView)bannerReference.GetBannerView();
        adView.destroy();
    }

    @Override
    protected void UnloadInterstitial(@NonNull Object reference) {
        MAXInterstitialReference interstitialReference = (MAXInterstitialReference) reference;
        interstitialReference.GetInterstitialAd().destroy();
    }

    @Override
    protected void UnloadRewardedVideo(@NonNull Object reference) {
        MAXRewardedAdReference rewardedReference = (MAXRewardedAdReference)reference;
        rewardedReference.GetRewardedAd().destroy();
    }

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {
        final JSONObject eventParams = new JSONObject();
        try {
            double revenue = ad.getRevenue();
            // A revenue of -1 is left out, and so is the currency. Any other value is reported in
            // USD.
            if (revenue != -1) {
                eventParams.put("ad_value", revenue);
                eventParams.put("ad_currency", "USD");
            }

            eventParams.put("ad_mediator", "MAX");
            eventParams.put("adunit_id", ad.getAdUnitId());
            // The country code is available only once the SDK has a configuration, so early
            // impressions may lack ad_country.
            if (AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).getConfiguration() != null) {
                eventParams.put("ad_country", AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).getConfiguration().getCountryCode());
            }
            if (ad.getNetworkName() != null) {
                eventParams.put("ad_source", ad.getNetworkName());
            }
            if (ad.getNetworkPlacement() != null) {
                eventParams.put("ad_source_network_id", ad.getNetworkPlacement());
            }
            if (ad.getPlacement() != null) {
                eventParams.put("ad_source_id", ad.getPlacement());
            }
            if (ad.getFormat() != null) {
                eventParams.put("ad_format", ad.getFormat().getDisplayName());
            }
            if (ad.getSize() != null) {
                JSONObject size = new JSONObject();
                size.put("width", ad.getSize().getWidth());
                size.put("height", ad.getSize().getHeight());
                eventParams.put("ad_size", size);
            }
            if (ad.getRevenuePrecision() != null) {
                eventParams.put("ad_revenue_precision", ad.getRevenuePrecision());
            }
            eventParams.put("ad_request_latency_millis", ad.getRequestLatencyMillis());

            if (ad.getCreativeId() != null) {
                eventParams.put("ad_creative_id", ad.getCreativeId());
            }
            if (ad.getDspName() != null) {
                eventParams.put("ad_dsp_name", ad.getDspName());
            }
            if (ad.getDspId() != null) {
                eventParams.put("ad_dsp_id", ad.getDspId());
            }
            if (ad.getWaterfall() != null) {
                JSONObject waterfallInfo = new JSONObject();
                MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                if (waterfall.getName() != null) {
                    waterfallInfo.put("name", waterfall.getName());
                }
                if (waterfall.getTestName() != null) {
                    waterfallInfo.put("test_name", waterfall.getTestName());
                }
                // Latency is always written for the waterfall, while name and test name are added
                // only when present.
                waterfallInfo.put("latency_millis", waterfall.getLatencyMillis());

                eventParams.put("ad_waterfall", waterfallInfo);
            }

            // The flag is written only as true. Non-native ads have no ad_is_native key at all.
            if (ad.getNativeAd() != null) {
                eventParams.put("ad_is_native", true);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        OnAdImpressionTracked(eventParams);
    }

    /**
     * Used by the consent-change listener, which has no activity at hand; it reads the current
     * activity, which may be null.
     */
    private void UpdateUserConsent() {
        UpdateUserConsent(PlatformHelper.Instance.GetActivity());
    }
    /**
     * Maps the Targeting consent status onto every mediated network. A null activity, or a status
     * other than given or not given, leaves all settings untouched. Network calls depend on the
     * consent UI type; any other type updates only AppLovin and the Meta data options.
     */
    private void UpdateUserConsent(Activity activity) {
        if (activity != null) {
            Ivory_Java imGui = Ivory_Java.Instance;
            switch (imGui.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Targeting)) {
                case ConsentGiven:
                    AppLovinPrivacySettings.setHasUserConsent(true);
                    // An empty options array clears any limited-data-use setting left from an
                    // earlier refusal.
                    AdSettings.setDataProcessingOptions(new String[] {});
                    switch (imGui.Consents.GetConsentUIType()) {
                        case GDPR:
                            Chartboost.addDataUseConsent(activity, new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL));
                            LevelPlay.setConsent(true);

                            MetaData metaDateGDPR = new MetaData(activity);
                            metaDateGDPR.set("gdpr.consent", true);
                            metaDateGDPR.commit();
                            break;
                        case CPRA:
                            AppLovinPrivacySettings.setDoNotSell(false);
                            Chartboost.addDataUseConsent(activity, new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE));
                            LevelPlay.setMetaData("do_not_sell", "false");

                            MetaData metaDataCCPA = new MetaData(activity);
                            metaDataCCPA.set("privacy.consent", true);
                            metaDataCCPA.commit();

                            // The privacy string is read from persistent data and falls back to
                            // the empty string when unset.
                            RenlaRix.setPrivacyPreferences(new RenlaRixPrivacyPreferences.Builder()
                                // Inform the SDK if COPPA applies
                                .setSubjectToCoppa(false)

                                // Inform the SDK if "Do Not Track" is enabled by the user
                                .setDoNotTrack(false)

                                // Inform the SDK of the latest IAB US Privacy consent string
                                .setUsPrivacyConsentString(PlatformHelper.Instance.GetPersistentData("IABUSPrivacy_String", ""))
                                .build());
                            break;
                        default:
                            break;
                    }
                    break;
                case ConsentNotGiven:
                    AppLovinPrivacySettings.setHasUserConsent(false);
                    // The two zero arguments are passed exactly as given to the Meta audience
                    // network call.
                    AdSettings.setDataProcessingOptions(new String[] { "LDU" }, 0, 0);
                    switch (imGui.Consents.GetConsentUIType()) {
                        case GDPR:
                            Chartboost.addDataUseConsent(activity, new GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL));
                            LevelPlay.setConsent(false);

                            MetaData metaDateGDPR = new MetaData(activity);
                            metaDateGDPR.set("gdpr.consent", false);
                            metaDateGDPR.commit();
                            break;
                        case CPRA:
                            AppLovinPrivacySettings.setDoNotSell(true);
                            Chartboost.addDataUseConsent(activity, new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE));
                            LevelPlay.setMetaData("do_not_sell", "true");
                            // This refusal branch sets RenlaRix before the Unity metadata, the
                            // reverse of the consent branch; the two calls do not depend on each
                            // other.
                            RenlaRix.setPrivacyPreferences(new RenlaRixPrivacyPreferences.Builder()
                                // Inform the SDK if COPPA applies
                                .setSubjectToCoppa(false)

                                // Inform the SDK if "Do Not Track" is enabled by the user
                                .setDoNotTrack(true)

                                // Inform the SDK of the latest IAB US Privacy consent string
                                .setUsPrivacyConsentString(PlatformHelper.Instance.GetPersistentData("IABUSPrivacy_String", ""))
                                .build());

                            MetaData metaDataCCPA = new MetaData(activity);
                            metaDataCCPA.set("privacy.consent", false);
                            metaDataCCPA.commit();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected boolean ReloadBannerWithFloor(@NonNull BannerReference bannerReference, float floorPrice) {
        MaxAdView adView = (MaxAdView)bannerReference.GetBannerView();

        if (floorPrice > 0) {
            float roundedFloor = (float) (Math.round(floorPrice * 100.0) / 100.0);
            PlatformHelper.Instance.LogInfoNative("MAX:: Setting banner floor to " + roundedFloor + " for ad unit " + adView.getAdUnitId());
            // Locale.US keeps a dot as the decimal separator whatever the device locale is.
            adView.setExtraParameter("jC7Fp", String.format(Locale.US, "%.2f", roundedFloor));
        } else {
            adView.setExtraParameter("jC7Fp", "");
        }
        adView.loadAd();
        return true;
    }

    @Override
    protected boolean ReloadInterstitial(@NonNull Object reference, float floorPrice) {
        MAXInterstitialReference interstitialReference = (MAXInterstitialReference) reference;
        MaxInterstitialAd interstitialAd = interstitialReference.GetInterstitialAd();
        // Set extra floor parameter
        if (floorPrice > 0) {
            interstitialAd.setExtraParameter("jC7Fp", String.format(Locale.US, "%.2f", (float) (Math.round(floorPrice * 100.0) / 100.0)));
        } else {
            interstitialAd.setExtraParameter("jC7Fp", "");
        }

        interstitialAd.loadAd();
        super.OnInterstitialLoading(reference);
        return true;
    }

    @Override
    protected Object LoadInterstitial(@NonNull Activity activity, @NonNull String adUnitId, @Nullable String adNetworkName, @Nullable JSONObject bannerBid, float bannerFloor) {
        Activity currentActivity = PlatformHelper.Instance.GetActivity();
        if (activity != currentActivity) {
            return null;
        }
        MaxInterstitialAd interstitialAd = new MaxInterstitialAd(adUnitId);
        MAXInterstitialReference interstitialReference = new MAXInterstitialReference(interstitialAd, this);

        // Set the interstitial ad extra parameters
        if (_interstitialExtraParameters != null) {
            Iterator<?> it = _interstitialExtraParameters.keys();
            while(it.hasNext()) {
                String key = (String) it.next();
                try {
                    String value = _interstitialExtraParameters.getString(key);
                    interstitialAd.setExtraParameter(key, value);
                } catch (JSONException e) {
                    PlatformHelper.Instance.LogErrorNative(e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
                }
            }
        }
        // Set extra floor parameter
        if (bannerFloor > 0) {
            float roundedFloor = (float) (Math.round(bannerFloor * 100.0) / 100.0);
            PlatformHelper.Instance.LogInfoNative("MAX:: Setting interstitial floor to " + roundedFloor + " for ad unit " + adUnitId);
            interstitialAd.setExtraParameter("jC7Fp", String.format(Locale.US, "%.2f", roundedFloor));
        }

        interstitialAd.setRevenueListener(this);

        // If the ad is from Amazon (sourced as third party bidder network)
        if (adNetworkName != null && adNetworkName.equals("AmazonPublisherServices") && bannerBid != null) {
            APSMAXInterstitialBidderHelper bidderHelper;
            try {
                bidderHelper = new APSMAXInterstitialBidderHelper(interstitialReference, bannerBid.optBoolean("isVideo", false), bannerBid.getString("slotUUID"));
            } catch (JSONException e) {
                e.printStackTrace();
                interstitialAd.loadAd();
                return interstitialReference;
            }
            // load amazon's ad
            bidderHelper.LoadBidderAd();
            return interstitialReference;
        } else {
            interstitialAd.loadAd();
            return interstitialReference;
        }
    }

    @Override
    protected BannerReference LoadBanner(@NonNull Activity activity, @NonNull String adUnitId, float width, float height, @Nullable String adNetworkName, @Nullable JSONObject bannerBid, float bannerFloor) {
        MaxAdView adView;
        if (width >= 300 && height >= 250) {
            adView = new MaxAdView(adUnitId, MaxAdFormat.MREC);
        } else {
            adView = new MaxAdView(adUnitId);
        }

        String adRefreshS = Ivory_Java.Instance.RemoteConfigs.GetStringValue("ad_refresh_seconds");
        if (!adRefreshS.isEmpty()) {
            adView.setExtraParameter("ad_refresh_seconds", adRefreshS);
        }

        // Set the banner extra parameters
        if (_bannerExtraParameters != null) {
            Iterator<?> it = _bannerExtraParameters.keys();
            while(it.hasNext()) {
                String key = (String) it.next();
                try {
                    String value = _bannerExtraParameters.getString(key);
                    adView.setExtraParameter(key, value);
                } catch (JSONException e) {
                    PlatformHelper.Instance.LogErrorNative(e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
                }
            }
        }

        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        adView.setVisibility(View.GONE);
        adView.stopAutoRefresh();

        // Set extra floor parameter
        if (bannerFloor > 0) {
            float roundedFloor = (float) (Math.round(bannerFloor * 100.0) / 100.0);
            PlatformHelper.Instance.LogInfoNative("MAX:: Setting banner floor to " + roundedFloor + " for ad unit " + adView.getAdUnitId());
            adView.setExtraParameter("jC7Fp", String.format(Locale.US, "%.2f", roundedFloor));
        }

        MAXBannerReference bannerReference = new MAXBannerReference(adView, this);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int)(width * _displayDensity),
                (int)(height * _displayDensity)
        );
        params.gravity = Gravity.CENTER;
        adView.setLayoutParams(params);

        if (_backgroundColor != 0xffffffff) {
            adView.setBackgroundColor(_backgroundColor);
        }

        adView.setRevenueListener(this);

        // If the ad is from Amazon (sourced as third party bidder network)
        if (adNetworkName != null && adNetworkName.equals("AmazonPublisherServices") && bannerBid != null) {
            // Same Amazon path as the other overload. The floor has already been set on the view
            // before the bidder helper takes the reference.
            APSMAXBannerBidderHelper bidderHelper;
            try {
                bidderHelper = new APSMAXBannerBidderHelper(bannerReference, bannerBid.getInt("width"), bannerBid.getInt("height"), bannerBid.getString("slotUUID"));
            } catch (JSONException e) {
                e.printStackTrace();
                adView.loadAd();
                return bannerReference;
            }

            // load amazon's ad
            bidderHelper.LoadBidderAd();

            return bannerReference;
        } else {
            adView.loadAd();
            return bannerReference;
        }
    }
}
