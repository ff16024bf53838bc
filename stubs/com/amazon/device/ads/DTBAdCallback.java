/*
 * Stand-in for Amazon Publisher Services (not served): an ad service, never bids.
 */
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);
    void onSuccess(DTBAdResponse response);
}
