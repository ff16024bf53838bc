/*
 * Runs an Amazon Publisher Services bid for one banner slot and hands the result to the AppLovin
 * MAX banner it was built for. LoadBidderAd first updates two global APS custom attributes from
 * the shared metrics. It then sends a DTBAdRequest sized from the constructor values, and APS
 * answers through onSuccess or onFailure on this object. Either callback attaches the APS result
 * to the MaxAdView as a local extra and then starts the MAX load, so the MAX request follows the
 * bid instead of running beside it.
 */
package com.torverel.ivorysdk.max;

import androidx.annotation.NonNull;

import com.amazon.aps.ads.model.ApsAdNetwork;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.ads.MaxAdView;
import com.torverel.ivorysdk.core.AdModuleBidderHelper;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;

class APSMAXBannerBidderHelper extends AdModuleBidderHelper implements DTBAdCallback {
	@NonNull
	protected final String GetDebugKeywordsName() {
		return "AmazonPublisherServices";
	}

	private final MAXBannerReference _maxBannerReference;
	private final int _width;
	private final int _height;
	private final String _slotUUID;
	/**
	 * Set only in the constructor and cleared by the first callback, so for one instance at most
	 * one APS answer ever starts a MAX load; later answers are ignored.
	 */
	private boolean _firstRequest;

	APSMAXBannerBidderHelper(final MAXBannerReference maxBannerReference, final int width, final int height, final String slotUUID) {
		_maxBannerReference = maxBannerReference;
		_width = width;
		_height = height;
		_slotUUID = slotUUID;
		_firstRequest = true;
	}

	@Override
	public final void LoadBidderAd() {
		final Ivory_Java Instance = Ivory_Java.Instance;
		
		// The impDepth attribute falls back to "0" when the impression-count metric has no value.
		String num_ads_shown = Instance.Metrics.GetValueString(Ivory_Java.SystemMetrics.ADS_AD_ImpressionCount);
		if(num_ads_shown != null) {
			AdRegistration.addCustomAttribute("impDepth", num_ads_shown);
		} else {
			AdRegistration.addCustomAttribute("impDepth", "0");
		}
		Long sess_sys_timestamp = Instance.Metrics.GetValueLong(Ivory_Java.SystemMetrics.SESSION_LaunchCTimestamp);
		if (sess_sys_timestamp != null) {
			long sess_sys_now;
			sess_sys_now = PlatformHelper.Instance.GetSystemTimestamp();
			// Integer division truncates, so a gap of 95500 between the two timestamps gives "95";
			// the attribute is not touched at all when no launch timestamp is recorded.
			AdRegistration.addCustomAttribute("SessDuration", Long.toString((sess_sys_now - sess_sys_timestamp) / 1000L));
		}

		final DTBAdNetworkInfo networkInfo = new DTBAdNetworkInfo(ApsAdNetwork.MAX);
		final DTBAdRequest adLoader = new DTBAdRequest(networkInfo);
		adLoader.setSizes(new DTBAdSize(_width, _height, _slotUUID));
		adLoader.loadAd(this);
	}

	@Override
	protected final void InternalOnMediatorAdLoaded() {}

	@Override
	protected final void InternalOnMediatorAdLoadFailed(@NonNull String reason) {
	}


	@Override
	protected void InternalSetKeywords(@NonNull String keywords) {

	}

	@Override
	public void onFailure(@NonNull AdError adError) {
		if (_firstRequest) {
			_firstRequest = false;
			final MaxAdView maxAdView = (MaxAdView) _maxBannerReference.GetBannerView();
			// The error goes under its own key, distinct from the success key, and is attached
			// before loadAd so it is in place when the MAX load begins.
			maxAdView.setLocalExtraParameter("amazon_ad_error", adError);
			maxAdView.loadAd();
		}
	}

	@Override
	public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
		if (_firstRequest) {
			_firstRequest = false;
			final MaxAdView maxAdView = (MaxAdView) _maxBannerReference.GetBannerView();
			maxAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
			maxAdView.loadAd();
		}
	}

}
