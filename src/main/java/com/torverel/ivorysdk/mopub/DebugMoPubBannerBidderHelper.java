/*
 * A banner helper that applies any non-empty debug keywords to the view when it is built and never
 * requests a bid.
 */
package com.torverel.ivorysdk.mopub;

import androidx.annotation.NonNull;

import com.torverel.ivorysdk.core.Ivory_Java;
import com.mopub.mobileads.MoPubView;

class DebugMoPubBannerBidderHelper extends MoPubBannerBidderHelper {

  DebugMoPubBannerBidderHelper(@NonNull MoPubView adView) {
    super(adView);

    String debugKeywords = Ivory_Java.Instance.Debug.GetDebugKeywords();
    if (!debugKeywords.isEmpty()) {
      adView.setKeywords(debugKeywords);
    }
  }

  @Override
  protected String GetDebugKeywordsName() {
    // CanOverwriteKeywords passes only if a non-empty debug keywords string contains this name.
    return "Debug";
  }

  @Override
  public void LoadBidderAd() {
    // The debug helper only uses the debug keywords and requests no bid.
  }
}
