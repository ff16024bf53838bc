/*
 * Stand-in for the OneTrust CMP SDK's public API, under the package the files name (not served): a consent service, so a plain stand-in that keeps the consents saved on it.
 */
package com.lansano.otpublishers.headless.Public.Keys;

/**
 * The IAB TCF keys the consent is stored under on the device.
 */
public class OTIABTCFKeys {
    public static final String IABTCF_CMPSDKID = "IABTCF_CmpSdkID";
    public static final String IABTCF_GDPRAPPLIES = "IABTCF_gdprApplies";
    public static final String IABTCF_TCSTRING = "IABTCF_TCString";
}
