/*
 * Stand-in for Amazon Publisher Services (not served): an ad service, never bids.
 */
package com.amazon.device.ads;

public class DTBAdResponse {
}
