/*
 * Requests an Amazon Publisher Services interstitial bid for one slot and loads the MoPub
 * interstitial after every answer. On success it applies the bid's MoPub keywords. On failure it
 * passes an empty string to SetKeywords instead.
 */
package com.torverel.ivorysdk.mopub;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.mopub.mobileads.MoPubInterstitial;

class APSMoPubInterstitialBidderHelper extends MoPubInterstitialBidderHelper implements DTBAdCallback {

  private String _slotUUID;


  APSMoPubInterstitialBidderHelper(MoPubInterstitial interstitial, String slotUUID) {
    super(interstitial);

    _slotUUID = slotUUID;

    String debugKeywords = Ivory_Java.Instance.Debug.GetDebugKeywords();
    if (!debugKeywords.isEmpty()) {
      interstitial.setKeywords(debugKeywords);
    }
  }

  @Override
  public void LoadBidderAd() {
    DTBAdRequest loader = new DTBAdRequest();
    // The interstitial size carries only the slot, with no width or height.
    loader.setSizes(new DTBAdSize.DTBInterstitialAdSize(_slotUUID));
    loader.loadAd(this);
  }

  @Override
  protected String GetDebugKeywordsName() {
    return "AmazonPublisherServices";
  }

  @Override
  public void onFailure(@NonNull AdError adError) {
    // Unlike the banner helper, every failure loads the ad, with no first-request check.
    SetKeywords("");
    LoadMoPubAdView();
  }

  @Override
  public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
    SetKeywords(dtbAdResponse.getMoPubKeywords());
    LoadMoPubAdView();
  }
}
