/*
 * Listens to one AppLovin MAX banner view and forwards its events to the shared
 * MAXAdModuleBridgeHelper, passing itself so the bridge can tell which banner fired. The
 * constructor registers this object as the view's listener, so the callbacks below start only once
 * it is built. A successful load is flattened into a JSON string of the ad's metadata for the
 * bridge. Load failures reach the bridge with the error message, while display failures are only
 * logged, and each error path first records a diagnostic under its own key.
 */
package com.torverel.ivorysdk.max;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.torverel.ivorysdk.core.BannerReference;
import com.torverel.ivorysdk.core.PlatformHelper;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

class MAXBannerReference extends BannerReference implements 
MaxAdViewAdListener {

	private final MAXAdModuleBridgeHelper _maxAdModuleBridgeHelper;

	MAXBannerReference(final MaxAdView adView, final MAXAdModuleBridgeHelper maxAdModuleBridgeHelper) {
		super(adView);
		adView.setListener(this);
		_maxAdModuleBridgeHelper = maxAdModuleBridgeHelper;
	}
	

    @Override
    public void onAdClicked(@NonNull MaxAd ad) {
		// Clicks, displays and hides of the banner are all reported to the bridge as modal events.
		_maxAdModuleBridgeHelper.OnBannerModalClicked(this);
    }

    @Override
    public void onAdDisplayed(@NonNull MaxAd ad) {
		_maxAdModuleBridgeHelper.OnBannerModalShown(this);
    }

    @Override
    public void onAdHidden(@NonNull MaxAd ad) {
		_maxAdModuleBridgeHelper.OnBannerModalHidden(this);

    }

    @Override
    public void onAdLoadFailed(@NonNull final String s, @NonNull final MaxError maxError) {
		MAXAdModuleBridgeHelper.HandleErrorDiagnostic("max_errors.banner_onAdLoadFailed", maxError);
		_maxAdModuleBridgeHelper.OnBannerLoadFailed(this, maxError.getMessage());
    }

    @Override
    public void onAdDisplayFailed(@NonNull final MaxAd ad, @NonNull final MaxError maxError) {
		MAXAdModuleBridgeHelper.HandleErrorDiagnostic("max_errors.banner_onAdDisplayFailed", maxError);
     	// Unlike a load failure, a display failure never notifies the bridge; it only yields the
     	// diagnostic and a native error log.
     	PlatformHelper.Instance.LogErrorNative(maxError.getMessage());
    }

    @Override
    public void onAdLoaded(@NonNull final MaxAd ad) {
        // Optional values that are null are left out instead of written as JSON null, so a
        // consumer of this string must allow any of those keys to be absent.
        JSONObject json_object = new JSONObject();

        try {

            json_object.put("ad_unit_id", ad.getAdUnitId());

            if (ad.getFormat() != null) {
                json_object.put("ad_format", ad.getFormat().getDisplayName());
            }

            if (ad.getSize() != null) {
                JSONObject adSizeObject = new JSONObject();
                adSizeObject.put("width", ad.getSize().getWidth());
                adSizeObject.put("height", ad.getSize().getHeight());
                json_object.put("ad_size", adSizeObject);
            }

            if (ad.getNetworkName() != null) {
                json_object.put("ad_network_name", ad.getNetworkName());
            }

            if (ad.getNetworkPlacement() != null) {
                json_object.put("ad_network_placement", ad.getNetworkPlacement());

            }

            if (ad.getPlacement() != null) {
                json_object.put("ad_placement", ad.getPlacement());

            }

            if (ad.getWaterfall() != null) {
                JSONObject waterfallInfoObject = new JSONObject();

                MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();

                if (waterfallInfo.getName() != null) {
                    waterfallInfoObject.put("name", waterfallInfo.getName());
                }

                if (waterfallInfo.getTestName() != null) {
                    waterfallInfoObject.put("test_name", waterfallInfo.getTestName());
                }

                // Latency is written even when name and test name are missing, so any ad_waterfall
                // object present holds at least latency_millis.
                waterfallInfoObject.put("latency_millis", waterfallInfo.getLatencyMillis());

                json_object.put("ad_waterfall", waterfallInfoObject);

            }

            json_object.put("ad_request_latency_millis", ad.getRequestLatencyMillis());

            if (ad.getCreativeId() != null) {
                json_object.put("ad_creative_id", ad.getCreativeId());
            }

            double revenue = ad.getRevenue();
            // A revenue of exactly -1 is treated as no value and omitted; any other figure,
            // including 0, is written.
            if (revenue != -1) {

                json_object.put("ad_revenue", revenue);
            }

            if (ad.getRevenuePrecision() != null) {
                json_object.put("ad_revenue_precision", ad.getRevenuePrecision());
            }

            if (ad.getDspName() != null) {
                json_object.put("ad_dsp_name", ad.getDspName());

            }

            if (ad.getDspId() != null) {
                json_object.put("ad_dsp_id", ad.getDspId());
            }

            if (ad.getNativeAd() != null) {
                // Only the presence of a native ad is recorded, as true; the key is simply absent
                // for non-native ads.
                json_object.put("ad_is_native", true);
            }

        } catch (JSONException e) {
            // The exception is logged and swallowed: keys added before the failure stay in
            // json_object.
            PlatformHelper.Instance.LogErrorNative(e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }


		// Reached on every load, even after a JSONException, so the bridge always hears of the
		// load, possibly with a partial report.
		_maxAdModuleBridgeHelper.OnBannerLoaded(this, json_object.toString());
    }

    @Override
    public void onAdCollapsed(@NonNull MaxAd ad) {}

    @Override
    public void onAdExpanded(@NonNull MaxAd ad) {}
}
