/*
 * The interstitial counterpart of the debug banner helper: non-empty debug keywords go onto the
 * interstitial when it is built, and no bid is ever requested.
 */
package com.torverel.ivorysdk.mopub;

import androidx.annotation.NonNull;

import com.torverel.ivorysdk.core.Ivory_Java;
import com.mopub.mobileads.MoPubInterstitial;

class DebugMoPubInterstitialBidderHelper extends MoPubInterstitialBidderHelper {

  DebugMoPubInterstitialBidderHelper(@NonNull MoPubInterstitial interstitial) {
    super(interstitial);

    String debugKeywords = Ivory_Java.Instance.Debug.GetDebugKeywords();
    if (!debugKeywords.isEmpty()) {
      interstitial.setKeywords(debugKeywords);
    }
  }

  @Override
  protected String GetDebugKeywordsName() {
    // CanOverwriteKeywords matches this name against the debug keywords, as in the banner helper.
    return "Debug";
  }

  @Override
  public void LoadBidderAd() {
    // The debug helper only uses the debug keywords and requests no bid.
  }
}
