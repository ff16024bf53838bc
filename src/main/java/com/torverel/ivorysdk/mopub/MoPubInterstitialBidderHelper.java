/*
 * Interstitial counterpart of the banner bidder helper: ForcedSetKeywords always writes keywords
 * to the wrapped MoPubInterstitial, SetKeywords writes them only when CanOverwriteKeywords agrees,
 * and LoadMoPubAdView lets subclasses start the interstitial's load.
 */
package com.torverel.ivorysdk.mopub;

import androidx.annotation.NonNull;

import com.mopub.mobileads.MoPubInterstitial;

abstract class MoPubInterstitialBidderHelper extends BidderHelper{
  private MoPubInterstitial _interstitialInstance;

  protected MoPubInterstitialBidderHelper(@NonNull MoPubInterstitial interstitialInstance) {
    _interstitialInstance = interstitialInstance;
  }

  @Override
  protected final void ForcedSetKeywords(@NonNull String keywords) {
    _interstitialInstance.setKeywords(keywords);
  }

  @Override
  protected final void SetKeywords(@NonNull String keywords) {
    if (CanOverwriteKeywords()) {
      _interstitialInstance.setKeywords(keywords);
    }
  }

  protected final void LoadMoPubAdView() {
    _interstitialInstance.load();
  }
}
