package com.torverel.ivorysdk.core;

import androidx.annotation.NonNull;

import com.torverel.ivorysdk.core.Ivory_Java;

public abstract class AdModuleBidderHelper {

  protected abstract @NonNull String GetDebugKeywordsName();

  public abstract void LoadBidderAd();

  protected abstract void InternalSetKeywords(@NonNull String keywords);

  protected abstract void InternalOnMediatorAdLoaded();

  protected abstract void InternalOnMediatorAdLoadFailed(@NonNull String reason);

  // Bidder keywords may only be applied when no debug keywords are set or they target this bidder.
  protected final Boolean CanOverwriteKeywords() {
    String debugKeywords = Ivory_Java.Instance.Debug.GetDebugKeywords();
    return debugKeywords.isEmpty() || debugKeywords.contains(GetDebugKeywordsName());
  }

  public final void OnMediatorAdLoaded() {
    InternalOnMediatorAdLoaded();
    if (CanOverwriteKeywords()) {
      LoadBidderAd();
    }
  }

  /**
   * The steps are the same as after a load, and the error message is only handed to the hook.
   */
  public final void OnMediatorAdLoadFailed(@NonNull String errorMessage) {
    InternalOnMediatorAdLoadFailed(errorMessage);
    if (CanOverwriteKeywords()) {
      LoadBidderAd();
    }
  }
}
