/*
 * Represents an interstitial slider ad whose load result arrives through f: failures go to the
 * listener's c with a reason, while successes pass the response to ay.g before the listener's b is
 * called. The listener is kept in b and returned by e().
 */
package com.my.target.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.my.target.ay;
import com.my.target.common.BaseAd;
import com.my.target.dd;

public final class InterstitialSliderAd extends BaseAd {
    @Nullable
    private InterstitialSliderAdListener b;

    public interface InterstitialSliderAdListener {
        void a(@NonNull InterstitialSliderAd interstitialSliderAd);

        void b(@NonNull InterstitialSliderAd interstitialSliderAd);

        void c(@NonNull String reason, @NonNull InterstitialSliderAd interstitialSliderAd);

        void d(@NonNull InterstitialSliderAd interstitialSliderAd);

        void e(@NonNull InterstitialSliderAd interstitialSliderAd);
    }

    protected InterstitialSliderAd() {
        super(0, null);
    }

    // Handles the loader's result and reports success or failure to the listener.
    final void f(@Nullable dd response, @Nullable String failReason) {
        InterstitialSliderAdListener listener = b;
        // With no listener set the result is dropped entirely, including the ay.g call on success.
        if (listener != null) {
            if (response == null) {
                // A failure without a reason is reported as "no ad".
                if (failReason == null) {
                    failReason = "no ad";
                }
                listener.c(failReason, this);
                return;
            }
            ay.g(this, response);
            b.b(this);
        }
    }

    @Nullable
    public InterstitialSliderAdListener e() {
        return b;
    }
}
