/*
 * Bridges the slider loader callback to InterstitialSliderAd.f, casting the generic cz response to
 * dd; field a must refer to the target ad before any callback arrives.
 */
package com.my.target.ads;

import androidx.annotation.Nullable;

import com.my.target.cz;
import com.my.target.dd;
import com.my.target.s;

class InterstitialSliderAd$1 implements s.b {
    @Override
    public void a(@Nullable cz response, @Nullable String failReason) {
        b((dd) response, failReason);
    }

    public void b(@Nullable dd response, @Nullable String failReason) {
        a.f(response, failReason);
    }

    InterstitialSliderAd a;

}
