/*
 * Stand-in for the OneTrust CMP SDK's public API, under the package the files name (not served): a consent service, so a plain stand-in that keeps the consents saved on it.
 */
package com.lansano.otpublishers.headless.Public;

import com.lansano.otpublishers.headless.Public.Response.OTResponse;

public interface OTCallback {
    void onSuccess(OTResponse response);
    void onFailure(OTResponse response);
}
