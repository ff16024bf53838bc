/*
 * Stand-in for the OneTrust CMP SDK's public API, under the package the files name (not served): a consent service, so a plain stand-in that keeps the consents saved on it.
 */
package com.lansano.otpublishers.headless.Public.Response;

public class OTResponse {
    private final String responseType;
    private final int responseCode;
    private final String responseMessage;
    private final String responseData;

    public OTResponse(String responseType, int responseCode, String responseMessage, String responseData) {
        this.responseType = responseType;
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseData = responseData;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getResponseData() {
        return responseData;
    }
}
