/*
 * Turns a failure from the NextGen ad layer into a NativeAdError. It falls back to INTERNAL_ERROR
 * for null input, non-NextGen throwables, a missing code or any code not listed.
 */
package com.smaato.sdk.nativead;

import com.smaato.sdk.ng.NextGenError;

final class ErrorMapper {

    public static NativeAdError toNativeAdError(Throwable error) {
        if (error == null) {
            return NativeAdError.INTERNAL_ERROR;
        }
        if (error instanceof NextGenError) {
            final NextGenError nextGenError = (NextGenError) error;
            // This is checked first because switching on a null enum value throws
            // NullPointerException.
            if (nextGenError.getErrorCode() == null) {
                return NativeAdError.INTERNAL_ERROR;
            }
            switch (nextGenError.getErrorCode()) {
                case NOT_INITIALISED:
                    return NativeAdError.SDK_INITIALISATION_ERROR;
                case NO_FILL:
                case AUCTION_NO_AD:
                    return NativeAdError.NO_AD_AVAILABLE;
                case INVALID_ZONE_ID:
                case INVALID_SIGNAL_DATA:
                case INVALID_URL:
                    return NativeAdError.INVALID_REQUEST;
                case OUT_OF_MEMORY:
                    return NativeAdError.CACHE_LIMIT_REACHED;
                // EXPIRED_AD has no case here, so an expired native ad is reported as
                // INTERNAL_ERROR.
                default:
                    return NativeAdError.INTERNAL_ERROR;
            }
        }
        return NativeAdError.INTERNAL_ERROR;
    }


}
