/*
 * Turns any Throwable into a RewardedError. Only a NextGenError with a listed, non-null code gets
 * a specific value; null input, other throwable types, a null code and every unlisted code yield
 * INTERNAL_ERROR.
 */
package com.smaato.sdk.rewarded;

import com.smaato.sdk.ng.NextGenError;

 final class ErrorMapper {

     static RewardedError toRewardedError(Throwable error) {
        if (error == null) {
            return RewardedError.INTERNAL_ERROR;
        }

        if (error instanceof NextGenError) {
            final NextGenError nextGenError = (NextGenError) error;

            // Checked before the switch because switching on a null enum reference throws
            // NullPointerException.
            if (nextGenError.getErrorCode() == null) {
                return RewardedError.INTERNAL_ERROR;
            }

            switch (nextGenError.getErrorCode()) {
                // Several codes share one result; for example, both codes here map to
                // NO_AD_AVAILABLE.
                case NO_FILL:
                case AUCTION_NO_AD:
                    return RewardedError.NO_AD_AVAILABLE;
                case INVALID_ZONE_ID:
                case INVALID_SIGNAL_DATA:
                case INVALID_URL:
                    return RewardedError.INVALID_REQUEST;
                case OUT_OF_MEMORY:
                    return RewardedError.CACHE_LIMIT_REACHED;
                case NOT_INITIALISED:
                    return RewardedError.SDK_INITIALISATION_ERROR;
                case EXPIRED_AD:
                    return RewardedError.CREATIVE_RESOURCE_EXPIRED;
                default:
                    return RewardedError.INTERNAL_ERROR;
            }
        }

        return RewardedError.INTERNAL_ERROR;
    }
}
