/*
 * Stand-in for Amazon Publisher Services (not served): an ad service, never bids.
 */
package com.amazon.aps.ads.model;

public enum ApsAdNetwork {
    MAX
}
