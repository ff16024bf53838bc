/*
 * Declares an empty class whose only member is an empty companion object.
 */
package io.torverel.commons.android

class MM_HourlyInterstitialCap {
    companion object
}
