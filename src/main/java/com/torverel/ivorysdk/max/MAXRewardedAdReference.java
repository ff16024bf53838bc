/*
 * Adapts the rewarded-ad listener callbacks of one MaxRewardedAd into calls on a
 * MAXAdModuleBridgeHelper, and every bridge callback receives this wrapper so the bridge can tell
 * which wrapper raised the event. The constructor takes over the ad's listener slot, so events
 * reach the wrapper only after it is constructed. The display event and the hide event each
 * produce two bridge calls in a fixed order. Both failure paths report a diagnostic before calling
 * the bridge.
 */
package com.torverel.ivorysdk.max;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

/**
 * Wraps one MaxRewardedAd, registers as its listener and forwards its events to the bridge.
 */
class MAXRewardedAdReference implements MaxRewardedAdListener {

	private final MAXAdModuleBridgeHelper _maxAdModuleBridgeHelper;
	private final MaxRewardedAd _rewardedAd;

	MAXRewardedAdReference(@NonNull MaxRewardedAd rewardedAd, MAXAdModuleBridgeHelper bridge) {
		_maxAdModuleBridgeHelper = bridge;
		_rewardedAd = rewardedAd;
		// Replaces any listener already set on the ad, so from here on only this wrapper hears its
		// events.
		rewardedAd.setListener(this);
	}

	@NonNull
	public MaxRewardedAd GetRewardedAd() {
		return _rewardedAd;
	}

	@Override
	public void onAdLoaded(@NonNull MaxAd ad) {
		_maxAdModuleBridgeHelper.OnRewardedVideoLoaded(this);
	}

	@Override
	public void onAdDisplayed(@NonNull MaxAd ad) {
		_maxAdModuleBridgeHelper.OnRewardedVideoWillShow(this);
		_maxAdModuleBridgeHelper.OnRewardedVideoShown(this);
	}

	@Override
	public void onAdClicked(@NonNull MaxAd ad) {
		_maxAdModuleBridgeHelper.OnRewardedVideoClicked(this);
	}

	@Override
	public void onAdHidden(@NonNull MaxAd ad) {
		_maxAdModuleBridgeHelper.OnRewardedVideoWillHide(this);
		_maxAdModuleBridgeHelper.OnRewardedVideoHidden(this);
	}

	@Override
	public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
		MAXAdModuleBridgeHelper.HandleErrorDiagnostic("max_errors.rv_onAdDisplayFailed", error);
		_maxAdModuleBridgeHelper.OnRewardedVideoPlayFailed(this, error.getMessage());
	}

	@Override
	public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError error) {
		MAXAdModuleBridgeHelper.HandleErrorDiagnostic("max_errors.rv_onAdLoadFailed", error);
		_maxAdModuleBridgeHelper.OnRewardedVideoLoadFailed(this, error.getMessage());
	}

	@Override
	public void onUserRewarded(@NonNull MaxAd ad, @NonNull MaxReward reward) {
		// Only the reward's label reaches the bridge; the reward amount is not passed on.
		_maxAdModuleBridgeHelper.OnRewardedVideoRewarded(this, reward.getLabel());
	}
}
