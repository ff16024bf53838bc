/*
 * Converts a Throwable from the NextGen ad layer into an InterstitialError for interstitial
 * callers. Null input, a NextGenError lacking a code, unlisted codes and non-NextGen throwables
 * all become INTERNAL_ERROR.
 */
package com.smaato.sdk.interstitial;

import com.smaato.sdk.ng.NextGenError;

final class ErrorMapper {

    static InterstitialError toInterstitialError(Throwable error) {
        if (error == null) {
            return InterstitialError.INTERNAL_ERROR;
        }
        if (error instanceof NextGenError) {
            final NextGenError nextGenError = (NextGenError) error;
            // This guard is needed because a switch on a null enum value throws
            // NullPointerException.
            if (nextGenError.getErrorCode() == null) {
                return InterstitialError.INTERNAL_ERROR;
            }
            switch (nextGenError.getErrorCode()) {
                case NOT_INITIALISED:
                    return InterstitialError.SDK_INITIALISATION_ERROR;
                case NO_FILL:
                case AUCTION_NO_AD:
                    return InterstitialError.NO_AD_AVAILABLE;
                // Three request-side codes collapse into one INVALID_REQUEST, so callers cannot
                // tell zone, signal and URL problems apart.
                case INVALID_ZONE_ID:
                case INVALID_SIGNAL_DATA:
                case INVALID_URL:
                    return InterstitialError.INVALID_REQUEST;
                case OUT_OF_MEMORY:
                    return InterstitialError.CACHE_LIMIT_REACHED;
                case EXPIRED_AD:
                    return InterstitialError.CREATIVE_RESOURCE_EXPIRED;
                default:
                    return InterstitialError.INTERNAL_ERROR;
            }
        }
        return InterstitialError.INTERNAL_ERROR;
    }
}
