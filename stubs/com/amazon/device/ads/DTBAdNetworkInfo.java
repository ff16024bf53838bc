/*
 * Stand-in for Amazon Publisher Services (not served): an ad service, never bids.
 */
package com.amazon.device.ads;

import com.amazon.aps.ads.model.ApsAdNetwork;

public class DTBAdNetworkInfo {
    private final ApsAdNetwork network;

    public DTBAdNetworkInfo(ApsAdNetwork network) {
        this.network = network;
    }
}
