/*
 * Wraps one MaxInterstitialAd, listens to its events and relays them to the
 * MAXAdModuleBridgeHelper, with this object as the key the bridge receives. A load produces a JSON
 * summary of the ad, and showing and hiding are reported as will and did pairs in that order. When
 * the bridge has auto-reload enabled, the ad reloads at once after it is hidden or fails to
 * display. A failed load is retried after an exponential delay tracked in retryAttempt, which a
 * successful load resets. GetInterstitialAd exposes the wrapped ad so the APS bidder can attach
 * its bid result and start a load.
 */
package com.torverel.ivorysdk.max;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.torverel.ivorysdk.core.PlatformHelper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class MAXInterstitialReference implements MaxAdListener {

	private final MAXAdModuleBridgeHelper _maxAdModuleBridgeHelper;
	private final MaxInterstitialAd _interstitialAd;

	MAXInterstitialReference(@NonNull MaxInterstitialAd interstitialAd, MAXAdModuleBridgeHelper bridge) {
		_maxAdModuleBridgeHelper = bridge;
		_interstitialAd = interstitialAd;
		// The listener is set here, so every callback below refers to the ad passed in and to this
		// reference.
		interstitialAd.setListener(this);
	}

	@NonNull
	public MaxInterstitialAd GetInterstitialAd() {
		return _interstitialAd;
	}

	@Override
	public void onAdLoaded(@NonNull MaxAd ad) {
		// Reset the reload backoff after a successful load
		retryAttempt = 0;

        // Same layout as the banner report: null optional fields are skipped and a revenue of -1
        // is omitted.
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

                waterfallInfoObject.put("latency_millis", waterfallInfo.getLatencyMillis());

                json_object.put("ad_waterfall", waterfallInfoObject);

            }

            json_object.put("ad_request_latency_millis", ad.getRequestLatencyMillis());

            if (ad.getCreativeId() != null) {
                json_object.put("ad_creative_id", ad.getCreativeId());
            }

            double revenue = ad.getRevenue();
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
                json_object.put("ad_is_native", true);
            }

        } catch (JSONException e) {
            // The error is logged and swallowed, so the partly built object is still sent below.
            PlatformHelper.Instance.LogErrorNative(e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }

		_maxAdModuleBridgeHelper.OnInterstitialLoaded(this, json_object.toString());
	}

	@Override
	public void onAdDisplayed(@NonNull MaxAd ad) {

		// The single display callback becomes both notifications, will-show first.
		_maxAdModuleBridgeHelper.OnInterstitialWillShow(this);
		_maxAdModuleBridgeHelper.OnInterstitialShown(this);
	}

	@Override
	public void onAdClicked(@NonNull MaxAd ad) {
		_maxAdModuleBridgeHelper.OnInterstitialClicked(this);
	}

	@Override
	public void onAdHidden(@NonNull MaxAd ad) {
		_maxAdModuleBridgeHelper.OnInterstitialWillHide(this);
		_maxAdModuleBridgeHelper.OnInterstitialHidden(this);
		
		// Reload the ad
		if (_maxAdModuleBridgeHelper.IsAutoReloadInterstitialsEnabled()) {
			// Reloads immediately, with no delay, unlike the load-failure path.
			_maxAdModuleBridgeHelper.ReloadInterstitial(this);
		}
	}

	@Override
	public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
		MAXAdModuleBridgeHelper.HandleErrorDiagnostic("max_errors.int_onAdDisplayFailed", error);
		PlatformHelper.Instance.LogErrorNative(error.getMessage());
		// A failed display is reported to the bridge the same way as a hide and then follows the
		// same reload rule.
		_maxAdModuleBridgeHelper.OnInterstitialWillHide(this);
		_maxAdModuleBridgeHelper.OnInterstitialHidden(this);


		// Reload the ad
		if (_maxAdModuleBridgeHelper.IsAutoReloadInterstitialsEnabled()) {
			_maxAdModuleBridgeHelper.ReloadInterstitial(this);
		}
	}

	@Override
	public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError error) {
		MAXAdModuleBridgeHelper.HandleErrorDiagnostic("max_errors.int_onAdLoadFailed", error);
		// The bridge hears of every failure; the delayed retry below happens only with auto-reload
		// on.
		_maxAdModuleBridgeHelper.OnInterstitialLoadFailed(this, error.getMessage());
		if (_maxAdModuleBridgeHelper.IsAutoReloadInterstitialsEnabled()) {
			// Interstitial ad failed to load
			// Retry with exponentially higher delays, up to a maximum delay of 64 seconds.

			retryAttempt++;
			// Delay is 2^min(6, attempt) seconds: attempts 1, 2 and 3 wait 2, 4 and 8 seconds, and
			// attempt 6 and every later one wait 64 seconds, since the counter grows past 6 but
			// the exponent is capped.
			long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

			// Posted to the main looper, so the retry runs on the main thread whichever thread
			// delivered this callback.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					_maxAdModuleBridgeHelper.ReloadInterstitial(MAXInterstitialReference.this);
				}
			}, delayMillis);
		}
	}

	/**
	 * Counts load failures since the last success while auto-reload is on; only onAdLoaded sets it
	 * back to 0.
	 */
	private int retryAttempt = 0;
}
