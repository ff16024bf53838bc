/*
 * Connects the MoPub ad SDK to the shared ad-mediator base class. Initialize builds an SDK
 * configuration from the app's manifest meta-data and starts MoPub on the main thread. Once MoPub
 * is up and the GDPR status is known, FinishSDKInitialization forwards activity lifecycle events,
 * starts the other ad SDKs, passes consent and reports success. Banner and interstitial loads
 * create MoPub objects that call back into this instance, and some loads also store a bidder
 * helper in _moPubBidderHelpers keyed by the ad object. Each callback looks that helper up to tell
 * it the load result, then forwards the event to the base class. Rewarded videos are handled
 * through MoPub's static API by ad unit string, and MoPub log output is routed into the platform
 * log.
 */
package com.torverel.ivorysdk.mopub;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.sdk.AppLovinSdk;
import com.fyber.mediation.mopub.FyberAdapterConfiguration;
import com.torverel.ivorysdk.core.AdMediatorBridgeHelper;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.logging.MoPubLogger;
import com.mopub.mobileads.InMobiAdapterConfiguration;
import com.mopub.mobileads.InMobiGDPR;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.SmaatoAdapterConfiguration;
import com.mopub.network.Networking;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class MoPubAdMediatorBridgeHelper extends AdMediatorBridgeHelper
    implements MoPubView.BannerAdListener,
        MoPubInterstitial.InterstitialAdListener,
        MoPubRewardedVideoListener,
        MoPubLogger {

  private static final String LOG_TAG = "ivorysdk_mopub";

  /**
   * Maps a banner MoPubView or a MoPubInterstitial to the helper made for it at load time; entries
   * are removed on unload, and ads loaded with no helper have no entry, so callback lookups can
   * return null.
   */
  private HashMap<Object, BidderHelper> _moPubBidderHelpers = new HashMap<>();

  /**
   * Only starts asynchronous work and always returns true; the real outcome arrives later through
   * OnSDKInitializedNative or OnSDKInitializeFailedNative from the initialization listener.
   */
  @Override
  protected boolean Initialize(@NonNull final Activity activity, @NonNull String adUnitList) {
    SdkConfiguration.Builder sdkBuilder = new SdkConfiguration.Builder(adUnitList);

    // Debug-level MoPub logging is turned on only when the platform log level is All; adding this
    // object as a logger sends MoPub output through log() at the end of the class.
    if (PlatformHelper.Instance.GetLogLevel() == PlatformHelper.LogLevel.All) {
      MoPubLog.LogLevel level = MoPubLog.LogLevel.DEBUG;
      MoPubLog.setLogLevel(level);
      MoPubLog.addLogger(this);
      sdkBuilder.withLogLevel(level);
    }

    // Each optional mediated network follows the same pattern: read one manifest meta-data key,
    // and add the adapter with its config map only when the value is present and non-empty, so a
    // missing key just leaves that network out.
    String fyberAppId = null;
    try {
      Bundle metaData = activity.getPackageManager()
              .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
      // get(...).toString() is used instead of getString so that a value the manifest parses as a
      // number is still accepted as an id string.
      if (metaData.get("FyberAppId") != null) {
        fyberAppId = metaData.get("FyberAppId").toString();
      }
    } catch (PackageManager.NameNotFoundException e) {
      // A lookup failure is only logged; fyberAppId stays null, so the Fyber adapter is not added
      // and initialization goes on.
      Log.e(LOG_TAG, e.getMessage());
    }
    if (fyberAppId != null && !fyberAppId.isEmpty()) {
      final Map<String, String> fyberConfig = new HashMap<>();
      fyberConfig.put("appID", fyberAppId);

      // Both builder calls take the same adapter class name, which ties the config map to the
      // adapter being enabled.
      sdkBuilder.withAdditionalNetwork(
              FyberAdapterConfiguration.class.getName())
                      .withMediatedNetworkConfiguration(FyberAdapterConfiguration.class.getName(), fyberConfig);
    }

    String inMobiAccountId = null;
    try {
      Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
      if (metaData.get("InMobiAccountId") != null) {
        inMobiAccountId = metaData.get("InMobiAccountId").toString();
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(LOG_TAG, e.getMessage());
    }
    // The map key accountId is the setting name that the InMobi adapter configuration reads.
    if (inMobiAccountId != null && !inMobiAccountId.isEmpty()) {
      final Map<String, String> inMobiConfig = new HashMap<>();
      inMobiConfig.put("accountId", inMobiAccountId);
      sdkBuilder.withAdditionalNetwork(InMobiAdapterConfiguration.class.getName())
          .withMediatedNetworkConfiguration(InMobiAdapterConfiguration.class.getName(), inMobiConfig);
    }

    String smaatoPublisherId = null;
    try {
      Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
      if (metaData.get("SmaatoPublisherId") != null) {
        smaatoPublisherId = metaData.get("SmaatoPublisherId").toString();
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(LOG_TAG, e.getMessage());
    }
    // Same pattern as above, keyed publisherId for the Smaato adapter.
    if (smaatoPublisherId != null && !smaatoPublisherId.isEmpty()) {
      final Map<String, String> smaatoConfig = new HashMap<>();
      smaatoConfig.put("publisherId", smaatoPublisherId);
      sdkBuilder.withAdditionalNetwork(SmaatoAdapterConfiguration.class.getName())
          .withMediatedNetworkConfiguration(SmaatoAdapterConfiguration.class.getName(), smaatoConfig);
    }

    String snapAppId = null;
    try {
      Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
      if (metaData.get("SnapAdKitAppId") != null) {
        snapAppId = metaData.get("SnapAdKitAppId").toString();
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(LOG_TAG, e.getMessage());
    }
    if (snapAppId != null && !snapAppId.isEmpty()) {
      final Map<String, String> snapConfig = new HashMap<>();
      snapConfig.put("appId", snapAppId);
      // The Snap adapter is named by a string rather than a class literal, so this class has no
      // compile-time reference to it; the string must still match that adapter's full class name.
      sdkBuilder.withAdditionalNetwork("com.mopub.mobileads.SnapAdapterConfiguration")
          .withMediatedNetworkConfiguration("com.mopub.mobileads.SnapAdapterConfiguration", snapConfig);
    }

    // MoPub.initializeSdk runs directly when the current thread is the main looper's thread;
    // otherwise the built configuration is posted to the UI thread below.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()){
      MoPub.initializeSdk(activity, sdkBuilder.build(), new SdkInitializationListener() {
        @Override
        public void onInitializationFinished() {
          // The listener re-checks isSdkInitialized, and a false result is reported to the base
          // class as an initialization failure.
          if (MoPub.isSdkInitialized()) {
            // While the platform GDPR status is still Initializing, finishing waits for a one-time
            // listener on the GDPR-status-initialized event, so FinishSDKInitialization reads
            // settled consent values; any other status finishes at once.
            if (PlatformHelper.Instance.GetSubjectToGDPRStatus() == PlatformHelper.SubjectToGDPRStatus.Initializing) {
              Ivory_Java.Instance.Events.AddOneTimeListener(
                      Ivory_Java.SystemEvents.PLATFORM_GDPR_StatusInitialized,
                      new Ivory_Java.OneTimeListener() {
                        @Override
                        public void invoke(@NonNull String eventName, @NonNull String eventData) {
                          MoPubAdMediatorBridgeHelper.this.FinishSDKInitialization();
                        }
                      });
            }
            else {
              MoPubAdMediatorBridgeHelper.this.FinishSDKInitialization();
            }
          } else {
            MoPubAdMediatorBridgeHelper.this.OnSDKInitializeFailedNative("Mopub failed to initialize. This should never happen.");
          }
        }
      });
    }
    else {
      // Called off the main thread: initialize Mopub from the UI thread instead
      final SdkConfiguration sdkConfiguration = sdkBuilder.build();
      // The configuration was built on the calling thread, but the runnable uses the activity the
      // platform reports when it runs, not the one passed in.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Activity currentActivity = PlatformHelper.Instance.GetActivity();
          // If there is then no current activity or it is finishing, the runnable does nothing,
          // and neither success nor failure is reported.
          if (currentActivity != null && !currentActivity.isFinishing()) {
            // Set up the networking request queue before initializing the sdk
            Networking.getRequestQueue(currentActivity);
            // Initialize Mopub
            MoPub.initializeSdk(currentActivity, sdkConfiguration, new SdkInitializationListener() {
              @Override
              public void onInitializationFinished() {
                // Same completion logic as the main-thread branch above, so a change to one branch
                // must also be made in the other.
                if (MoPub.isSdkInitialized()) {
                  if (PlatformHelper.Instance.GetSubjectToGDPRStatus() == PlatformHelper.SubjectToGDPRStatus.Initializing) {
                    Ivory_Java.Instance.Events.AddOneTimeListener(
                            Ivory_Java.SystemEvents.PLATFORM_GDPR_StatusInitialized,
                            new Ivory_Java.OneTimeListener() {
                              @Override
                              public void invoke(@NonNull String eventName, @NonNull String eventData) {
                                MoPubAdMediatorBridgeHelper.this.FinishSDKInitialization();
                              }
                            });
                  } else {
                    MoPubAdMediatorBridgeHelper.this.FinishSDKInitialization();
                  }
                } else {
                  MoPubAdMediatorBridgeHelper.this.OnSDKInitializeFailedNative("Mopub failed to initialize. This should never happen.");
                }
              }
            });
          }
        }
      });
    }

    // True means only that initialization was started, not that it succeeded.
    return true;
  }

  /**
   * Runs after MoPub is initialized and the GDPR status is known; it does its work and calls
   * OnSDKInitializedNative only when a live activity exists, and otherwise returns without
   * reporting.
   */
  private void FinishSDKInitialization() {
    Activity activity = PlatformHelper.Instance.GetActivity();
    if (activity != null && !activity.isFinishing()) {
      // From here on, each lifecycle event of every activity in the application is forwarded to
      // MoPub; save-instance-state has no MoPub call and is ignored.
      activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
          MoPub.onCreate(activity);
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
          MoPub.onStart(activity);
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
          MoPub.onResume(activity);
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
          MoPub.onPause(activity);
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
          MoPub.onStop(activity);
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) { }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
          MoPub.onDestroy(activity);
        }
      });
      PlatformHelper.SubjectToGDPRStatus subjectToGDPRStatus = PlatformHelper.Instance.GetSubjectToGDPRStatus();
      // Only the SubjectToGDPR status counts as subject; any other status gives false, which skips
      // the APS and InMobi consent steps below.
      boolean subjectToGDPR = subjectToGDPRStatus == PlatformHelper.SubjectToGDPRStatus.SubjectToGDPR;
      boolean hasGDPRConsent = PlatformHelper.Instance.HasGDPRConsent();

      // APS Init
      String apsAppID = null;
      try {
        Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        if (metaData.get("APSApplicationId") != null) {
          apsAppID = metaData.get("APSApplicationId").toString();
        }
      } catch (PackageManager.NameNotFoundException e) {
        Log.e(LOG_TAG, e.getMessage());
      }

      // APS starts only when APSApplicationId meta-data is set; for users subject to GDPR, consent
      // is EXPLICIT_YES when given and UNKNOWN otherwise, never an explicit no.
      if (apsAppID != null && !apsAppID.isEmpty()) {
        AdRegistration.getInstance(apsAppID, activity.getApplicationContext());
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB);

        if (subjectToGDPR) {
          AdRegistration.setCMPFlavor(AdRegistration.CMPFlavor.MOPUB_CMP);
          AdRegistration.setConsentStatus(hasGDPRConsent ? AdRegistration.ConsentStatus.EXPLICIT_YES : AdRegistration.ConsentStatus.UNKNOWN);
        }
      }

      // AppLovin is started whatever the consent state or meta-data.
      AppLovinSdk.initializeSdk(activity);

      // Pass the gdpr consent to InMobi
      if (subjectToGDPR && hasGDPRConsent) {
        // InMobi gets a consent dictionary only when the user is subject to GDPR and has
        // consented; in every other case nothing is passed.
        JSONObject gdprDictionary = new JSONObject();
        try {
          gdprDictionary.put("gdpr_consent_available", true);
          gdprDictionary.put("gdpr", "1");
        } catch (JSONException e) {
          e.printStackTrace();
        }
        InMobiGDPR.setGDPRConsentDictionary(gdprDictionary);
      }
      // Rewarded callbacks reach this object only after this registration, which comes just before
      // success is reported.
      MoPubRewardedVideos.setRewardedVideoListener(this);
      OnSDKInitializedNative();
    }
  }

  @Override
  protected View LoadBanner(@NonNull Activity activity, @NonNull String adUnit, float width, float height, String bidderName, final JSONObject bidderParams) {
    MoPubView moPubView = new MoPubView(activity);
    moPubView.setAdUnitId(adUnit);
    // Sizes are scaled by display density and truncated: for example width 320 and height 50 at
    // density 2.625 give 840 and (int)131.25 = 131 pixels.
    int widthInPixels = (int)(width * _displayDensity);
    int heightInPixels = (int)(height * _displayDensity);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthInPixels, heightInPixels);
    moPubView.setLayoutParams(layoutParams);
    moPubView.setBannerAdListener(this);
    // The APS path runs only for bidder AmazonPublisherServices with non-null params and does not
    // call loadAd itself; if width, height or slotUUID is missing, the JSONException path falls
    // back to a plain loadAd with no helper stored.
    if (bidderName != null && bidderName.equals("AmazonPublisherServices") && bidderParams != null) {
      try {
        APSMoPubBannerBidderHelper apsMoPubBannerBidderHelper = new APSMoPubBannerBidderHelper(moPubView, bidderParams.getInt("width"), bidderParams.getInt("height"), bidderParams.getString("slotUUID"));
        apsMoPubBannerBidderHelper.LoadBidderAd();
        _moPubBidderHelpers.put(moPubView, apsMoPubBannerBidderHelper);
      } catch (JSONException e) {
        e.printStackTrace();
        moPubView.loadAd();
      }
    }
    else {
      // In debug mode a debug helper is stored so RefreshDebugKeywords can reach this view; the ad
      // is loaded directly either way.
      if (Ivory_Java.Instance.Debug.IsEnabled()) {
        DebugMoPubBannerBidderHelper debugMoPubBannerBidderHelper = new DebugMoPubBannerBidderHelper(moPubView);
        _moPubBidderHelpers.put(moPubView, debugMoPubBannerBidderHelper);
      }
      moPubView.loadAd();
    }
    return moPubView;
  }

  @Override
  protected boolean ReloadBanner(@NonNull View bannerInstance) {
    MoPubView moPubView = (MoPubView)bannerInstance;
    moPubView.loadAd();
    return true;
  }

  @Override
  protected void UnloadBanner(@NonNull View bannerInstance) {
    MoPubView moPubView = (MoPubView)bannerInstance;
    // The helper is removed before destroy, so later keyword refreshes no longer reach this view.
    _moPubBidderHelpers.remove(moPubView);
    moPubView.destroy();
  }

  @Override
  public Object LoadInterstitial(@NonNull Activity activity, @NonNull String adUnit,  String bidderName, JSONObject bidderParams) {
    MoPubInterstitial moPubInterstitial = new MoPubInterstitial(activity, adUnit);
    moPubInterstitial.setInterstitialAdListener(this);
    if (bidderName != null && bidderName.equals("AmazonPublisherServices") && bidderParams != null) {
        try {
          APSMoPubInterstitialBidderHelper apsMoPubInterstitialBidderHelper = new APSMoPubInterstitialBidderHelper(moPubInterstitial, bidderParams.getString("slotUUID"));
          apsMoPubInterstitialBidderHelper.LoadBidderAd();
          _moPubBidderHelpers.put(moPubInterstitial, apsMoPubInterstitialBidderHelper);
        } catch (JSONException e) {
          e.printStackTrace();
          moPubInterstitial.load();
          // Load regular request
        }
    } else {
      if (Ivory_Java.Instance.Debug.IsEnabled()) {
        DebugMoPubInterstitialBidderHelper debugMoPubInterstitialBidderHelper = new DebugMoPubInterstitialBidderHelper(moPubInterstitial);
        _moPubBidderHelpers.put(moPubInterstitial, debugMoPubInterstitialBidderHelper);
      }
      moPubInterstitial.load();
    }
    return moPubInterstitial;
  }

  @Override
  public boolean ReloadInterstitial(@NonNull Object interstitialInstance) {
    MoPubInterstitial moPubInterstitial = (MoPubInterstitial)interstitialInstance;
    moPubInterstitial.load();
    return true;
  }

  @Override
  public boolean IsInterstitialLoaded(@NonNull Object interstitialInstance) {
    MoPubInterstitial moPubInterstitial = (MoPubInterstitial)interstitialInstance;
    // isReady is the only readiness check, and ShowInterstitial relies on it too.
    return moPubInterstitial.isReady();
  }

  @Override
  public boolean ShowInterstitial(@NonNull Object interstitialInstance) {
    MoPubInterstitial moPubInterstitial = (MoPubInterstitial)interstitialInstance;
    // Returns false without showing when the ad is not ready, so a caller can tell an unloaded ad
    // from a shown one.
    if (IsInterstitialLoaded(interstitialInstance)) {
      moPubInterstitial.show();
      return true;
    }
    return false;
  }

  @Override
  public void UnloadInterstitial(@NonNull Object interstitialInstance) {
    MoPubInterstitial moPubInterstitial = (MoPubInterstitial)interstitialInstance;
    // Same order as UnloadBanner: drop the helper, then destroy the MoPub object.
    _moPubBidderHelpers.remove(moPubInterstitial);
    moPubInterstitial.destroy();
  }

  @Override
  public Object LoadRewardedVideo(@NonNull String appId) {
    MoPubRewardedVideos.loadRewardedVideo(appId);
    OnRewardedVideoLoadingNative(appId);
    return appId;
  }

  @Override
  public boolean ReloadRewardedVideo(@NonNull Object rewardedVideoInstance) {
    String appId = (String)rewardedVideoInstance;
    MoPubRewardedVideos.loadRewardedVideo(appId);
    OnRewardedVideoLoadingNative(appId);
    return true;
  }

  @Override
  public boolean IsRewardedVideoLoaded(@NonNull Object rewardedVideoInstance) {
    String appId = (String)rewardedVideoInstance;
    return MoPubRewardedVideos.hasRewardedVideo(appId);
  }

  @Override
  public boolean ShowRewardedVideo(@NonNull Object rewardedVideoInstance) {
    String appId = (String)rewardedVideoInstance;
    if (IsRewardedVideoLoaded(rewardedVideoInstance)) {
      MoPubRewardedVideos.showRewardedVideo(appId);
      return true;
    }
    return false;
  }

  @Override
  public void UnloadRewardedVideo(@NonNull Object rewardedVideoInstance) {
    String appId = (String)rewardedVideoInstance;
  }

  public void RefreshDebugKeywords() {
    String keywords = Ivory_Java.Instance.Debug.GetDebugKeywords();
    // Pushes the current debug keywords to each stored helper; through SetKeywords each helper
    // applies them only if CanOverwriteKeywords allows, and ads with no helper are not updated.
    for (BidderHelper helper : _moPubBidderHelpers.values()) {
      helper.SetKeywords(keywords);
    }
  }


  // MoPubViewBanner listeners
  @Override
  public void onBannerLoaded(MoPubView bannerAd) {
    // A stored helper hears about the load before the base class is notified.
    BidderHelper bidderHelper = _moPubBidderHelpers.get(bannerAd);
    if (bidderHelper != null) {
      bidderHelper.OnMediatorAdLoaded();
    }
    OnBannerLoaded(bannerAd);
  }

  @Override
  public void onBannerFailed(MoPubView bannerAd, MoPubErrorCode errorCode) {
    // The MoPub error code's string form is the error text passed both to the helper and to the
    // base class.
    String error = errorCode.toString();
    BidderHelper bidderHelper = _moPubBidderHelpers.get(bannerAd);
    if (bidderHelper != null) {
      bidderHelper.OnMediatorAdLoadFailed(error);
    }
    OnBannerLoadFailed(bannerAd, error);
  }

  @Override
  public void onBannerClicked(MoPubView bannerAd) {
    OnBannerModalClicked(bannerAd);
  }

  @Override
  public void onBannerExpanded(MoPubView bannerAd) {
    // MoPub's expand and collapse callbacks are reported as the banner's modal shown and hidden
    // events.
    OnBannerModalShown(bannerAd);
  }

  @Override
  public void onBannerCollapsed(MoPubView bannerAd) {
    OnBannerModalHidden(bannerAd);
  }

  // MoPubInterstitial listeners

  @Override
  public void onInterstitialLoaded(MoPubInterstitial interstitialAd) {
    BidderHelper bidderHelper = _moPubBidderHelpers.get(interstitialAd);
    if (bidderHelper != null) {
      bidderHelper.OnMediatorAdLoaded();
    }
    OnInterstitialLoaded(interstitialAd);
  }

  @Override
  public void onInterstitialFailed(MoPubInterstitial interstitialAd, MoPubErrorCode error) {
    String errorString = error.toString();
    BidderHelper bidderHelper = _moPubBidderHelpers.get(interstitialAd);
    if (bidderHelper != null) {
      bidderHelper.OnMediatorAdLoadFailed(errorString);
    }
    OnInterstitialLoadFailed(interstitialAd, errorString);
  }

  @Override
  public void onInterstitialShown(MoPubInterstitial interstitialAd) {
    // MoPub gives a single shown callback, so the will-show and shown events are both sent here,
    // in that order.
    OnInterstitialWillShow(interstitialAd);
    OnInterstitialShown(interstitialAd);
  }

  @Override
  public void onInterstitialClicked(MoPubInterstitial interstitialAd) {
    OnInterstitialClicked(interstitialAd);
  }

  @Override
  public void onInterstitialDismissed(MoPubInterstitial interstitialAd) {
    // Likewise a single dismiss callback produces will-hide then hidden.
    OnInterstitialWillHide(interstitialAd);
    OnInterstitialHidden(interstitialAd);
  }

  // MoPubRewardedVideoListener

  @Override
  public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
    OnRewardedVideoLoadedNative(adUnitId);
  }

  @Override
  public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
    OnRewardedVideoLoadFailedNative(adUnitId, errorCode.toString());
  }

  @Override
  public void onRewardedVideoStarted(@NonNull String adUnitId) {
    // Same paired will-show and shown reporting as for interstitials, keyed by ad unit id.
    OnRewardedVideoWillShowNative(adUnitId);
    OnRewardedVideoShownNative(adUnitId);
  }

  @Override
  public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
    OnRewardedVideoPlayFailedNative(adUnitId, errorCode.toString());
  }

  @Override
  public void onRewardedVideoClicked(@NonNull String adUnitId) {
    OnRewardedVideoClickedNative(adUnitId);
  }

  @Override
  public void onRewardedVideoClosed(@NonNull String adUnitId) {
    OnRewardedVideoWillHideNative(adUnitId);
    // Closing sends will-hide then hidden for the ad unit.
    OnRewardedVideoHiddenNative(adUnitId);
  }

  @Override
  public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
    // MoPub can report one reward for several ad units; the same JSON, for example label coins and
    // amount 10, is sent once per id, and if building it fails no reward is reported.
    try {
      JSONObject rewardJson = new JSONObject();
      rewardJson.put("label", reward.getLabel());
      rewardJson.put("amount", reward.getAmount());
      for (String adUnitId : adUnitIds) {
        OnRewardedVideoRewardedNative(adUnitId, rewardJson.toString());
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void log(@Nullable String tag, @Nullable String methodName, @Nullable String lineNumber,@Nullable String msg) {
    // Builds [tag][method] msg [lineNumber], skipping null parts: tag A, method B, msg hi and
    // lineNumber 7 give "[A][B] hi [7]"; if all are null, an empty string is still logged.
    String logString = "";
    if (tag != null) {
      logString += "[" + tag + "]";
    }
    if (methodName != null) {
      logString += "[" + methodName + "]";
    }
    if (msg != null) {
      logString += " " + msg;
    }
    if (lineNumber != null) {
      logString += " [" + lineNumber + "]";
    }
    PlatformHelper.Instance.LogNative(logString);
  }
}
