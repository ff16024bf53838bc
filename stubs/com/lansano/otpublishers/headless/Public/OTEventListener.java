/*
 * Stand-in for the OneTrust CMP SDK's public API, under the package the files name (not served): a consent service, so a plain stand-in that keeps the consents saved on it.
 */
package com.lansano.otpublishers.headless.Public;

import com.lansano.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason;

public abstract class OTEventListener {
    public abstract void onShowBanner(OTUIDisplayReason reason);
    public abstract void onHideBanner();
    public abstract void onBannerClickedAcceptAll();
    public abstract void onBannerClickedRejectAll();
    public abstract void onShowPreferenceCenter(OTUIDisplayReason reason);
    public abstract void onHidePreferenceCenter();
    public abstract void onPreferenceCenterAcceptAll();
    public abstract void onPreferenceCenterRejectAll();
    public abstract void onPreferenceCenterConfirmChoices();
    public abstract void onPreferenceCenterPurposeConsentChanged(String purposeId, int status);
    public abstract void onPreferenceCenterPurposeLegitimateInterestChanged(String purposeId, int status);
    public abstract void onShowSdkList();
    public abstract void onHideSdkList();
    public abstract void onSdkListSdkConsentChanged(String sdkId, int status);
    public abstract void onShowVendorList();
    public abstract void onHideVendorList();
    public abstract void onVendorListVendorConsentChanged(String vendorId, int status);
    public abstract void onVendorListVendorConsentChanged(String vendorListMode, String vendorId, int status);
    public abstract void onVendorListVendorLegitimateInterestChanged(String vendorId, int status);
    public abstract void onVendorListAcceptAll();
    public abstract void onVendorListRejectAll();
    public abstract void onVendorConfirmChoices();
    public abstract void onSDKNoAction(String action);
    public abstract void allSDKViewsDismissed(String dismissedAction);
}
