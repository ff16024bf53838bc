/*
 * Base for bidder helpers bound to one MoPub banner view: ForcedSetKeywords always applies
 * keywords to that view, SetKeywords does so only when the inherited CanOverwriteKeywords allows,
 * and LoadMoPubAdView lets subclasses load the view.
 */
package com.torverel.ivorysdk.mopub;

import androidx.annotation.NonNull;

import com.mopub.mobileads.MoPubView;

abstract class MoPubBannerBidderHelper extends BidderHelper {
  private MoPubView _bannerView;

  protected MoPubBannerBidderHelper(@NonNull MoPubView bannerView) {
    _bannerView = bannerView;
  }

  @Override
  protected final void ForcedSetKeywords(@NonNull String keywords) {
    _bannerView.setKeywords(keywords);
  }

  @Override
  protected final void SetKeywords(@NonNull String keywords) {
    if (CanOverwriteKeywords()) {
      _bannerView.setKeywords(keywords);
    }
  }

  protected final void LoadMoPubAdView() {
    _bannerView.loadAd();
  }

}
