/*
 * Stand-in for the AppLovin MAX SDK (13.2+ API not served; 13.1.0 lacks the context-free calls): an ad service, never fills.
 */
package com.applovin.mediation;

public interface MaxReward {
    String getLabel();
}
