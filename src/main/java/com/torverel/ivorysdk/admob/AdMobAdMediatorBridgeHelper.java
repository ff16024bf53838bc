/*
 * Connects the shared ad-mediation core to Google Mobile Ads. It starts the SDK, then, once at
 * least one adapter is ready and the GDPR status is known, starts the other mediated networks or
 * passes consent to them and reports success to the core. Banners, interstitials and rewarded
 * videos are created here and handed to the core as opaque objects. The check, show, reload and
 * unload methods cast those objects back, so each object passed in must be one this class
 * returned. SDK listener events are forwarded to the core's On... callbacks, with numeric error
 * codes turned into text, and rewarded ads sit in a mutable wrapper so a reload can swap the SDK
 * ad while the core keeps one handle.
 */
package com.torverel.ivorysdk.admob;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.ads.mediationtestsuite.MediationTestSuite;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;
import com.torverel.ivorysdk.core.AdMediatorBridgeHelper;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.privacy.PersonalInfoManager;
import com.my.target.common.MyTargetPrivacy;
import com.smaato.sdk.core.Config;
import com.smaato.sdk.core.SmaatoSdk;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdMobAdMediatorBridgeHelper extends AdMediatorBridgeHelper
{
    /**
     * Tag for the errors logged when a manifest meta-data lookup fails during network setup.
     */
    private static final String LOG_TAG = "ivorysdk_admob";
    
    /**
     * Runs after AdMob has a ready adapter and the GDPR status is settled, sets up each other
     * network, and then signals success to the core. Without a live, non-finishing activity it
     * does nothing at all, so OnSDKInitializedNative is not called on that path.
     */
    private void FinishSDKInitialization()
    {
        final PlatformHelper Platform = PlatformHelper.Instance;
        Activity activity = Platform.GetActivity();
        if (activity != null && !activity.isFinishing())
        {
            // Resume and pause of every activity in the application are passed to IronSource.f and
            // IronSource.e. The other lifecycle callbacks are left empty.
            activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
            {
                @Override
                public void onActivityCreated(@NonNull Activity activity,  @Nullable Bundle state) {}
    
                @Override
                public void onActivityStarted(@NonNull Activity activity) {}
    
                @Override
                public void onActivityResumed(@NonNull Activity activity)
                {
                    IronSource.f(activity);
                }
    
                @Override
                public void onActivityPaused(@NonNull Activity activity)
                {
                    IronSource.e(activity);
                }
    
                @Override
                public void onActivityStopped(@NonNull Activity activity) {}
    
                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {}
    
                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {}
            });
    
            // Consent goes to a network only when both flags hold. A user who is not subject to
            // GDPR, or who has not consented, leaves each network's own setting untouched. For
            // example, being subject to GDPR without consent makes every gate below false, so no
            // consent setter runs.
            boolean isSubjectToGDPR = (Platform.GetSubjectToGDPRStatus() == PlatformHelper.SubjectToGDPRStatus.SubjectToGDPR);
            boolean gdprConsentStatus = Platform.HasGDPRConsent();
    
            // AppLovin
            AppLovinSdk.initializeSdk(activity);
            // AppLovin is started whatever the consent state; only its consent flag depends on the
            // GDPR gate.
            if (isSubjectToGDPR && gdprConsentStatus)
                AppLovinPrivacySettings.setHasUserConsent(true, activity);
    
            // Fyber
            if (isSubjectToGDPR && gdprConsentStatus)
                InneractiveAdManager.setGdprConsent(true);
    
            // InMobi
            if (isSubjectToGDPR && gdprConsentStatus)
            {
                // InMobi takes consent as a JSON object. If a put throws, the error is printed and
                // the partly filled object is still sent.
                JSONObject consentObject = new JSONObject();
                try
                {
                    consentObject.put("gdpr_consent_available", true);
                    consentObject.put("gdpr", "1");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                InMobiConsent.updateGDPRConsent(consentObject);
            }
            
            // IronSource
            if (isSubjectToGDPR && gdprConsentStatus)
                IronSource.g(true);
    
            // MoPub
            if (!MoPub.isSdkInitialized())
            {
                // MoPub is started only when it is not already initialized and the manifest has a
                // non-empty MoPubAdUnitId meta-data entry. A package lookup failure is logged and
                // skips the start.
                String manifestUnitId = null;
                try
                {
                    ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                    // The value is read as an Object and converted with toString, so a numeric
                    // meta-data entry also works; for example 12345 becomes "12345".
                    Object value = info.metaData.get("MoPubAdUnitId");
                    if (value != null)
                        manifestUnitId = value.toString();
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    Log.e(LOG_TAG, e.getMessage());
                }
                if (manifestUnitId != null && !manifestUnitId.isEmpty())
                {
                    SdkConfiguration.Builder builder = new SdkConfiguration.Builder(manifestUnitId);
                    MoPub.initializeSdk(activity, builder.build(), null);
        
                    // Consent is granted only after initializeSdk has been called, and only if the
                    // personal info manager is available at that point.
                    if (isSubjectToGDPR && gdprConsentStatus)
                    {
                        PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
                        if (personalInfoManager != null)
                            personalInfoManager.grantConsent();
                    }
                }
            }
    
            // MyTarget
            if (isSubjectToGDPR && gdprConsentStatus)
                MyTargetPrivacy.d(true);
    
            // Smaato
            String smaatoPublisherId = null;
            // Smaato follows the same manifest pattern with the SmaatoPublisherId key, but has no
            // already-initialized check and uses a default config.
            try
            {
                ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                Object value = info.metaData.get("SmaatoPublisherId");
                if (value != null)
                    smaatoPublisherId = value.toString();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.e(LOG_TAG, e.getMessage());
            }
            if (smaatoPublisherId != null && !smaatoPublisherId.isEmpty())
            {
                Config.ConfigBuilder configBuilder = Config.builder();
                SmaatoSdk.init(activity.getApplication(), configBuilder.build(), smaatoPublisherId);
            }
    
            // Unity
            if (isSubjectToGDPR && gdprConsentStatus)
            {
                // Unity reads consent from MetaData, and the value is only stored once commit is
                // called.
                final MetaData consentData = new MetaData(activity);
                consentData.set("gdpr.consent", true);
                consentData.commit();
            }
    
            // Vungle
            if (isSubjectToGDPR && gdprConsentStatus)
                VungleConsent.c(Vungle.Consent.OPTED_IN, "1.0.0");
    
            // And finish the initialization
            OnSDKInitializedNative();
        }
    }
    
    /**
     * AdMob counts as started when at least one adapter in the status map is READY; an empty map,
     * or one with no ready adapter, reports failure to the core. While the GDPR status is still
     * Initializing, setup waits for a one-time PLATFORM_GDPR_StatusInitialized event so that
     * networks get consent only after it is known. Any other status finishes setup at once.
     */
    private void handleInitializationStatus(InitializationStatus status)
    {
        boolean isAnyInitialized = false;
        Map<String, AdapterStatus> map = status.getAdapterStatusMap();
        // The loop does not stop at the first READY entry, but the result is the same either way.
        for (final Map.Entry<String, AdapterStatus> entry : map.entrySet())
        {
            if (entry.getValue().getInitializationState() == AdapterStatus.State.READY)
                isAnyInitialized = true;
        }
        
        if (isAnyInitialized)
        {
            final PlatformHelper Platform = PlatformHelper.Instance;
            if (Platform.GetSubjectToGDPRStatus() == PlatformHelper.SubjectToGDPRStatus.Initializing)
            {
                Ivory_Java.Instance.Events.AddOneTimeListener(
                    Ivory_Java.SystemEvents.PLATFORM_GDPR_StatusInitialized,
                    (name, data) -> onGdprStatusInitialized(name, data));
            }
            else
            {
                FinishSDKInitialization();
            }
        }
        else
        {
            OnSDKInitializeFailedNative("AdMob failed to initialize. This should never happen.");
        }
    }
    
    /**
     * Event handler that ignores its arguments and runs the deferred network setup once the GDPR
     * status is known.
     */
    private void onGdprStatusInitialized(String eventName, String data)
    {
        FinishSDKInitialization();
    }
    
    @Override
    protected boolean Initialize(@NonNull Activity activity, @NonNull String appId)
    {
        // Returns true at once; the real outcome comes later through handleInitializationStatus,
        // so a true result does not mean setup has finished.
        MobileAds.initialize(activity, (InitializationStatus status) -> handleInitializationStatus(status));
        return true;
    }
    
    @Override
    public boolean IsInterstitialLoaded(@NonNull Object interstitial)
    {
        // The cast expects the object that LoadInterstitial returned; any other type throws
        // ClassCastException.
        final InterstitialAd ad = (InterstitialAd) interstitial;
        return ad.isLoaded();
    }
    
    @Override
    public boolean IsRewardedVideoLoaded(@NonNull Object rewardedVideo) 
    {
        // Reads the wrapper's current RewardedAd, which ReloadRewardedVideo may have replaced, so
        // the answer reflects the latest load.
        final RewardedVideoAdInstance instance = (RewardedVideoAdInstance) rewardedVideo;
        return instance.rewardedAd.isLoaded();
    }
    
    /**
     * Creates the banner, wires its listener to the core and starts the first load before
     * returning the view. Load success or failure arrives later through the listener.
     */
    @Override
    protected View LoadBanner(@NonNull Activity activity, @NonNull String adUnitId, float offsetXRatio, float offsetYRatio, @Nullable String bannerSize, @Nullable JSONObject extras)
    {
        final AdView adView = new AdView(activity);
        // The two float arguments are truncated to int and used as the AdSize width and height;
        // for example, 320.7 and 50.0 give a 320 by 50 size.
        adView.setAdSize(new AdSize((int) offsetXRatio, (int) offsetYRatio));
        adView.setAdUnitId(adUnitId);
        // Listener events map one to one onto the core's banner callbacks, with
        // onAdLeftApplication ignored.
        adView.setAdListener(new com.google.android.gms.ads.AdListener()
        {
            @Override
            public void onAdClicked()
            {
                OnBannerModalClicked(adView);
            }
    
            @Override
            public void onAdClosed()
            {
                OnBannerModalHidden(adView);
            }
    
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                String error;
                // Turns the SDK's numeric error code into text for the core. For example, code 2
                // gives the network connectivity message, and any code outside 0 to 3 gives the
                // unknown error text.
                switch(errorCode)
                {
                    case 1:
                        error = "The ad request was invalid; for instance, the ad unit ID was incorrect.";
                        break;
                    case 2:
                        error = "The ad request was unsuccessful due to network connectivity.";
                        break;
                    case 3:
                        error = "The ad request was successful, but no ad was returned due to lack of ad inventory.";
                        break;
                    case 0:
                        error = "Something happened internally; for instance, an invalid response was received from the ad server.";
                        break;
                    default:
                        error = "There was an unknown error.";
                }
                OnBannerLoadFailed(adView, error);
            }
    
            @Override
            public void onAdLeftApplication() {}
    
            @Override
            public void onAdLoaded()
            {
                OnBannerLoaded(adView);
            }
    
            @Override
            public void onAdOpened()
            {
                OnBannerModalShown(adView);
            }
        });
    
        AdRequest.Builder builder = new AdRequest.Builder();
    
        // Debug keywords from the core are added as a single keyword string and skipped when
        // empty. The same step is repeated in every load and reload below.
        String keywords = Ivory_Java.Instance.Debug.GetDebugKeywords();
        if (!keywords.isEmpty())
            builder.addKeyword(keywords);
    
        adView.loadAd(builder.build());
        return adView;
    }
    
    @Override
    public Object LoadInterstitial(@NonNull Activity activity, @NonNull String adUnitId, @Nullable String interstitialSize, @Nullable JSONObject extras)
    {
        // The returned InterstitialAd is the handle the core later passes to IsInterstitialLoaded,
        // ShowInterstitial, ReloadInterstitial and UnloadInterstitial.
        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener()
        {
            @Override
            public void onAdClicked()
            {
                OnInterstitialClicked(interstitialAd);
            }
        
            @Override
            public void onAdClosed()
            {
                // The SDK reports only one close event, so the core gets its will-hide and hidden
                // callbacks back to back. onAdOpened below does the same for will-show and shown.
                OnInterstitialWillHide(interstitialAd);
                OnInterstitialHidden(interstitialAd);
            }
        
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                String error;
                // Same code-to-text mapping as the banner listener, ending in the unknown error
                // text for other codes.
                switch(errorCode)
                {
                    case 1:
                        error = "The ad request was invalid; for instance, the ad unit ID was incorrect.";
                        break;
                    case 2:
                        error = "The ad request was unsuccessful due to network connectivity.";
                        break;
                    case 3:
                        error = "The ad request was successful, but no ad was returned due to lack of ad inventory.";
                        break;
                    case 0:
                        error = "Something happened internally; for instance, an invalid response was received from the ad server.";
                        break;
                    default:
                        error = "There was an unknown error.";
                }
                OnInterstitialLoadFailed(interstitialAd, error);
            }
        
            @Override
            public void onAdLeftApplication() {}
        
            @Override
            public void onAdLoaded()
            {
                OnInterstitialLoaded(interstitialAd);
            }
        
            @Override
            public void onAdOpened()
            {
                OnInterstitialWillShow(interstitialAd);
                OnInterstitialShown(interstitialAd);
            }
        });
    
        AdRequest.Builder builder = new AdRequest.Builder();
    
        final String keywords = Ivory_Java.Instance.Debug.GetDebugKeywords();
        if (!keywords.isEmpty())
            builder.addKeyword(keywords);
    
        interstitialAd.loadAd(builder.build());
        return interstitialAd;
    }
    
    @Override
    public Object LoadRewardedVideo(@NonNull String adUnitId)
    {
        // The activity comes from the platform helper, since this method takes none.
        final Activity activity = PlatformHelper.Instance.GetActivity();
        final RewardedAd rewardedAd = new RewardedAd(activity, adUnitId);
        // The wrapper, not the RewardedAd, is returned and passed to every native callback. This
        // keeps the core's handle the same across reloads that replace the inner ad.
        final RewardedVideoAdInstance rewardedVideoAdInstance = new RewardedVideoAdInstance(adUnitId, rewardedAd);
        RewardedAdLoadCallback callback = new RewardedAdLoadCallback()
        {
            @Override
            public void onRewardedAdLoaded()
            {
                OnRewardedVideoLoadedNative(rewardedVideoAdInstance);
            }
    
            @Override
            public void onRewardedAdFailedToLoad(int errorCode)
            {
                String error;
                // Maps load failure codes 0 to 3 to the same texts the show path below uses, and
                // any other code to the unknown error text; for example, code 3 gives the
                // foreground message.
                switch(errorCode)
                {
                    case 1:
                        error = "The rewarded ad has already been shown.";
                        break;
                    case 2:
                        error = "The ad has not been successfully loaded.";
                        break;
                    case 3:
                        error = "The ad can not be shown when the app is not in foreground.";
                        break;
                    case 0:
                        error = "Something happened internally.";
                        break;
                    default:
                        error = "There was an unknown error.";
                }
        
                OnRewardedVideoLoadFailedNative(rewardedVideoAdInstance, error);
            }
        };
    
        AdRequest.Builder builder = new AdRequest.Builder();
    
        String keywords = Ivory_Java.Instance.Debug.GetDebugKeywords();
        if (!keywords.isEmpty())
            builder.addKeyword(keywords);
    
        rewardedAd.loadAd(builder.build(), callback);
        return rewardedVideoAdInstance;
    }
    
    @Override
    protected boolean ReloadBanner(@NonNull View banner)
    {
        // Reloads into the same AdView, so the listener set in LoadBanner reports the new result.
        // It returns true because the outcome arrives through that listener.
        final AdView adView = (AdView) banner;
        
        AdRequest.Builder builder = new AdRequest.Builder();
    
        String keywords = Ivory_Java.Instance.Debug.GetDebugKeywords();
        if (!keywords.isEmpty())
            builder.addKeyword(keywords);
        
        adView.loadAd(builder.build());
        return true;
    }
    
    @Override
    public boolean ReloadInterstitial(@NonNull Object interstitial)
    {
        // Reuses the existing InterstitialAd and its listener, so the result comes back through
        // OnInterstitialLoaded or OnInterstitialLoadFailed.
        final InterstitialAd interstitialAd = (InterstitialAd) interstitial;
    
        AdRequest.Builder builder = new AdRequest.Builder();
    
        String keywords = Ivory_Java.Instance.Debug.GetDebugKeywords();
        if (!keywords.isEmpty())
            builder.addKeyword(keywords);
        
        interstitialAd.loadAd(builder.build());
        return true;
    }
    
    @Override
    public boolean ReloadRewardedVideo(@NonNull Object rewardedVideo)
    {
        final RewardedVideoAdInstance prevRewardedVideoAdInstance = (RewardedVideoAdInstance) rewardedVideo;
        final Activity activity = PlatformHelper.Instance.GetActivity();
        // Each reload builds a fresh RewardedAd for the same ad unit id and stores it in the
        // wrapper passed in, so the handle the core holds and the load callbacks stay the same.
        final RewardedAd rewardedAd = new RewardedAd(activity, prevRewardedVideoAdInstance.adUnitId);
        final RewardedVideoAdInstance rewardedVideoAdInstance = prevRewardedVideoAdInstance;
        // After this assignment, IsRewardedVideoLoaded and ShowRewardedVideo act on the new ad
        // instead of the previous one.
        rewardedVideoAdInstance.rewardedAd = rewardedAd;
        RewardedAdLoadCallback callback = new RewardedAdLoadCallback()
        {
            @Override
            public void onRewardedAdLoaded()
            {
                OnRewardedVideoLoadedNative(rewardedVideoAdInstance);
            }
        
            @Override
            public void onRewardedAdFailedToLoad(int errorCode)
            {
                String error;
                switch(errorCode)
                {
                    case 1:
                        error = "The rewarded ad has already been shown.";
                        break;
                    case 2:
                        error = "The ad has not been successfully loaded.";
                        break;
                    case 3:
                        error = "The ad can not be shown when the app is not in foreground.";
                        break;
                    case 0:
                        error = "Something happened internally.";
                        break;
                    default:
                        error = "There was an unknown error.";
                }
            
                OnRewardedVideoLoadFailedNative(rewardedVideoAdInstance, error);
            }
        };
    
        AdRequest.Builder builder = new AdRequest.Builder();
    
        String keywords = Ivory_Java.Instance.Debug.GetDebugKeywords();
        if (!keywords.isEmpty())
            builder.addKeyword(keywords);
    
        rewardedAd.loadAd(builder.build(), callback);
        // Returns true once the load has started; success or failure is reported through the
        // callback above.
        return true;
    }
    
    @Override
    public boolean ShowInterstitial(@NonNull Object interstitial)
    {
        final InterstitialAd interstitialAd = (InterstitialAd) interstitial;
        // Only a loaded ad is shown; otherwise the method returns false without calling show.
        if (interstitialAd.isLoaded())
        {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    /**
     * Opens the mediation test suite on the UI thread. It does nothing when there is no activity
     * or the activity is finishing.
     */
    public void ShowMediationTestSuite()
    {
        final Activity activity = PlatformHelper.Instance.GetActivity();
        if (activity != null && !activity.isFinishing())
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    MediationTestSuite.launch(activity);
                }
            });
        }
    }
    
    @Override
    public boolean ShowRewardedVideo(@NonNull Object rewardedVideo)
    {
        final RewardedVideoAdInstance rewardedVideoAdInstance = (RewardedVideoAdInstance) rewardedVideo;
        // Checks the wrapper's current ad, so after a reload a show goes ahead only once the new
        // ad reports loaded.
        if (rewardedVideoAdInstance.rewardedAd.isLoaded())
        {
            final Activity activity = PlatformHelper.Instance.GetActivity();
            rewardedVideoAdInstance.rewardedAd.show(activity, new RewardedAdCallback()
            {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem)
                {
                    try
                    {
                        // The reward is sent as a JSON string; for example, type coins with amount
                        // 10 becomes {"type":"coins","amount":10}. If building it throws, the
                        // error is printed and no reward is reported.
                        JSONObject obj = new JSONObject();
                        obj.put("type", rewardItem.getType());
                        obj.put("amount", rewardItem.getAmount());
                        OnRewardedVideoRewardedNative(rewardedVideoAdInstance, obj.toString());
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
        
                @Override
                public void onRewardedAdClosed()
                {
                    // As with interstitials, the single close event and the single open event each
                    // produce a will-callback and a done-callback to the core.
                    OnRewardedVideoWillHideNative(rewardedVideoAdInstance);
                    OnRewardedVideoHiddenNative(rewardedVideoAdInstance);
                }
        
                @Override
                public void onRewardedAdFailedToShow(int errorCode)
                {
                    String error;
                    // Same code-to-text mapping as the load failure path, now reported as a play
                    // failure.
                    switch(errorCode)
                    {
                        case 1:
                            error = "The rewarded ad has already been shown.";
                            break;
                        case 2:
                            error = "The ad has not been successfully loaded.";
                            break;
                        case 3:
                            error = "The ad can not be shown when the app is not in foreground.";
                            break;
                        case 0:
                            error = "Something happened internally.";
                            break;
                        default:
                            error = "There was an unknown error.";
                    }
            
                    OnRewardedVideoPlayFailedNative(rewardedVideoAdInstance, error);
                }
        
                @Override
                public void onRewardedAdOpened()
                {
                    OnRewardedVideoWillShowNative(rewardedVideoAdInstance);
                    OnRewardedVideoShownNative(rewardedVideoAdInstance);
                }
            });
            // True only means show was called; a failure to show arrives later through
            // OnRewardedVideoPlayFailedNative.
            return true;
        }
        return false;
    }
    
    @Override
    protected void UnloadBanner(@NonNull View banner)
    {
        // Casts back the view created in LoadBanner and releases it with the SDK's destroy call.
        final AdView adView = (AdView) banner;
        adView.destroy();
    }
    
    @Override
    public void UnloadInterstitial(@NonNull Object interstitial)
    {
        final InterstitialAd interstitialAd = (InterstitialAd) interstitial;
        // Only the listener is detached, so later SDK events for this ad no longer reach the core.
        interstitialAd.setAdListener(null);
    }
    
    /**
     * Nothing is released here; the wrapper and its current ad are left as they are.
     */
    @Override
    public void UnloadRewardedVideo(@NonNull Object rewardedVideo) {}
    
    /**
     * Mutable holder the core keeps as the rewarded-video handle. adUnitId is kept so a reload can
     * build a new RewardedAd for the same unit, and rewardedAd points at the latest ad built for
     * it.
     */
    private static final class RewardedVideoAdInstance
    {
        String        adUnitId;
        RewardedAd    rewardedAd;
        
        RewardedVideoAdInstance(String adUnitId, RewardedAd rewardedAd) { this.adUnitId = adUnitId; this.rewardedAd = rewardedAd; }
    }
}
