/*
 * Runs an Amazon Publisher Services bid for a plain or video interstitial slot and passes the
 * outcome to the MAX interstitial held by a MAXInterstitialReference. The constructor fixes the
 * slot kind and, for video, a player size chosen by device type. LoadBidderAd sets the impDepth
 * and SessDuration custom attributes and sends the matching DTBAdRequest with this object as
 * callback. The first onSuccess or onFailure stores the response or error as a local extra on the
 * MaxInterstitialAd and then calls its loadAd; the mediator hooks and keyword setter do nothing
 * here.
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
import com.torverel.ivorysdk.core.AdModuleBidderHelper;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;

class APSMAXInterstitialBidderHelper extends AdModuleBidderHelper implements DTBAdCallback {
	@NonNull
	protected final String GetDebugKeywordsName() {
		return "AmazonPublisherServices";
	}

	private final MAXInterstitialReference _maxInterstitialReference;
	/**
	 * Assigned only for video slots; otherwise they stay 0, which is harmless because LoadBidderAd
	 * reads them only when _isVideo is true.
	 */
	private int _videoWidth;
	private int _videoHeight;
	private boolean _firstRequest = true;
	private final boolean _isVideo;
	private final String _slotUUID;

	APSMAXInterstitialBidderHelper(final MAXInterstitialReference maxInterstitialReference, final boolean isVideo, final String slotUUID) {
		_maxInterstitialReference = maxInterstitialReference;

		if (isVideo) {
			// The device type comes back as an int and is compared with the enum ordinal: tablets
			// get 768x1024, every other type 320x480.
			if (PlatformHelper.Instance.GetDeviceType() == PlatformHelper.DeviceType.Tablet.ordinal()) {
				_videoWidth = 768;
				_videoHeight = 1024;
			} else {
				_videoWidth = 320;
				_videoHeight = 480;
			}
		}

		_isVideo = isVideo;
		_slotUUID = slotUUID;
	}

	@Override
	public final void LoadBidderAd() {
		final Ivory_Java Instance = Ivory_Java.Instance;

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
			// Integer seconds since launch, e.g. a timestamp difference of 3000 gives "3"; skipped
			// when the launch metric is null.
			AdRegistration.addCustomAttribute("SessDuration", Long.toString((sess_sys_now - sess_sys_timestamp) / 1000L));
		}

		final DTBAdNetworkInfo networkInfo = new DTBAdNetworkInfo(ApsAdNetwork.MAX);
		final DTBAdRequest adLoader = new DTBAdRequest(networkInfo);

		if (_isVideo) {
			adLoader.setSizes(new DTBAdSize.DTBVideo(_videoWidth, _videoHeight, _slotUUID));
		} else {
			// A non-video interstitial request carries only the slot id, with no explicit size.
			adLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize(_slotUUID));
		}

		adLoader.loadAd(this);
	}


	@Override
	protected void InternalOnMediatorAdLoaded() {}

	@Override
	protected void InternalOnMediatorAdLoadFailed(@NonNull String reason) {}

	@Override
	protected void InternalSetKeywords(@NonNull String keywords) {}

	@Override
	public final void onFailure(@NonNull AdError adError) {
		if (_firstRequest) {
			_firstRequest = false;
			// The extra is attached before loadAd so it is present when MAX starts the request;
			// _firstRequest, never reset, limits this to one load per instance.
			_maxInterstitialReference.GetInterstitialAd().setLocalExtraParameter("amazon_ad_error", adError);
			_maxInterstitialReference.GetInterstitialAd().loadAd();
		}
	}

	@Override
	public final void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
		if (_firstRequest) {
			_firstRequest = false;
			_maxInterstitialReference.GetInterstitialAd().setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
			_maxInterstitialReference.GetInterstitialAd().loadAd();
		}
	}
}
