/*
 * Stand-in for the OneTrust CMP SDK's public API, under the package the files name (not served): a consent service, so a plain stand-in that keeps the consents saved on it.
 */
package com.lansano.otpublishers.headless.Public.DataModel;

public class OTSdkParams {
    private final String countryCode;
    private final String regionCode;

    private OTSdkParams(String countryCode, String regionCode) {
        this.countryCode = countryCode;
        this.regionCode = regionCode;
    }

    public static class SdkParamsBuilder {
        private String countryCode;
        private String regionCode;

        public static SdkParamsBuilder newInstance() {
            return new SdkParamsBuilder();
        }

        public SdkParamsBuilder setOTCountryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public SdkParamsBuilder setOTRegionCode(String regionCode) {
            this.regionCode = regionCode;
            return this;
        }

        public OTSdkParams build() {
            return new OTSdkParams(countryCode, regionCode);
        }
    }
}
