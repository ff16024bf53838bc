/*
 * Requests Amazon Publisher Services banner bids for one size and slot and passes the returned
 * keywords to the MoPub view. The first bid answer, whether success or failure, starts the MoPub
 * load. Later answers only update keywords on success and never load again.
 */
package com.torverel.ivorysdk.mopub;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.mopub.mobileads.MoPubView;

class APSMoPubBannerBidderHelper extends MoPubBannerBidderHelper implements DTBAdCallback {

  private int _width;
  private int _height;
  private String _slotUUID;
  /**
   * The first callback clears this, so only that callback calls LoadMoPubAdView.
   */
  private boolean _firstRequest;


  APSMoPubBannerBidderHelper(MoPubView adView, int width, int height, String slotUUID) {
    super(adView);

    _width = width;
    _height = height;
    _slotUUID = slotUUID;
    _firstRequest = true;

    String debugKeywords = Ivory_Java.Instance.Debug.GetDebugKeywords();
    if (!debugKeywords.isEmpty()) {
      // The debug keywords are set before any bid answer arrives.
      adView.setKeywords(debugKeywords);
    }
  }

  @Override
  public void LoadBidderAd() {
    DTBAdRequest loader = new DTBAdRequest();
    loader.setSizes(new DTBAdSize(_width, _height, _slotUUID));
    loader.loadAd(this);
  }

  @Override
  protected String GetDebugKeywordsName() {
    return "AmazonPublisherServices";
  }

  @Override
  public void onFailure(@NonNull AdError adError) {
    // A later failed bid leaves the current keywords in place.
    if (_firstRequest) {
      _firstRequest = false;
      LoadMoPubAdView();
    }
  }

  @Override
  public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
    SetKeywords(dtbAdResponse.getMoPubKeywords());

    if (_firstRequest) {
      _firstRequest = false;
      LoadMoPubAdView();
    }
  }
}
