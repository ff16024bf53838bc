package com.torverel.ivorysdk.mopub;

import androidx.annotation.NonNull;

import com.torverel.ivorysdk.core.Ivory_Java;

abstract class BidderHelper {

  protected abstract @NonNull String GetDebugKeywordsName();

  public abstract void LoadBidderAd();

  protected abstract void SetKeywords(@NonNull String keywords);

  protected abstract void ForcedSetKeywords(@NonNull String keywords);

  // Bidder keywords may only be applied when no debug keywords are set or they target this bidder.
  protected final Boolean CanOverwriteKeywords() {
    String debugKeywords = Ivory_Java.Instance.Debug.GetDebugKeywords();
    return debugKeywords.isEmpty() || debugKeywords.contains(GetDebugKeywordsName());
  }

  public final void OnMediatorAdLoaded() {
    // Debug keywords are forced first, so they stay on the ad even when this bidder may not
    // overwrite them and no bid is requested.
    ForcedSetKeywords(Ivory_Java.Instance.Debug.GetDebugKeywords());
    if (CanOverwriteKeywords()) {
      LoadBidderAd();
    }
  }

  /**
   * The steps are the same as after a load, and the error message is not used.
   */
  public final void OnMediatorAdLoadFailed(@NonNull String errorMessage) {
    ForcedSetKeywords(Ivory_Java.Instance.Debug.GetDebugKeywords());
    if (CanOverwriteKeywords()) {
      LoadBidderAd();
    }
  }
}
