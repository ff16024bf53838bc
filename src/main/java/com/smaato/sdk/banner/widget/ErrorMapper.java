/*
 * Translates a failure from the shared NextGen layer into the banner-facing BannerError, folding
 * anything it cannot classify into INTERNAL_ERROR.
 */
package com.smaato.sdk.banner.widget;

import com.smaato.sdk.ng.NextGenError;

final class ErrorMapper {

    static BannerError toBannerError(Throwable error) {
        if (error == null) {
            return BannerError.INTERNAL_ERROR;
        }
        if (error instanceof NextGenError) {
            final NextGenError nextGenError = (NextGenError) error;
            // The null code is checked before the switch because switching on a null enum value
            // throws NullPointerException.
            if (nextGenError.getErrorCode() == null) {
                return BannerError.INTERNAL_ERROR;
            }
            switch (nextGenError.getErrorCode()) {
                case NO_FILL:
                case AUCTION_NO_AD:
                    return BannerError.NO_AD_AVAILABLE;
                case INVALID_ZONE_ID:
                case INVALID_SIGNAL_DATA:
                case INVALID_URL:
                    return BannerError.INVALID_REQUEST;
                case OUT_OF_MEMORY:
                    return BannerError.CACHE_LIMIT_REACHED;
                case EXPIRED_AD:
                    return BannerError.CREATIVE_RESOURCE_EXPIRED;
                // Codes without a case here, such as NOT_INITIALISED, land in this default and
                // yield INTERNAL_ERROR.
                default:
                    return BannerError.INTERNAL_ERROR;
            }
        }
        // Any Throwable that is not a NextGenError also gets the generic result.
        return BannerError.INTERNAL_ERROR;
    }
}
