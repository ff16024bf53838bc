/*
 * Holds an instream research ad that, once the loader delivers a response, keeps its section in d,
 * builds c from the section's t() value, and tells the listener through a on success or b with the
 * reason on failure. registerPlayerView hands the view to c, so it only takes effect after a
 * successful load.
 */
package com.my.target;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.my.target.common.BaseAd;

public class InstreamResearch extends BaseAd {
    @Nullable
    private InstreamResearchListener b;
    @Nullable
    private ad c;
    @Nullable
    private ce d;

    protected InstreamResearch() {
        super(0, null);
    }

    // Handles the loader's result and reports success or failure to the listener.
    final void e(@Nullable cf response, @Nullable String failReason) {
        ce section = null;
        if (response != null) {
            section = response.i();
            d = section;
        }
        // A non-null response whose section is null is still reported as a failure, and d is then
        // left null.
        if (section != null) {
            ac.a(section.t());
            c = ad.a(section.t());

            if (b != null) {
                b.a(this);
            }
        } else {
            if (b != null) {
                b.b(this, failReason);
            }
        }
    }

    public void registerPlayerView(@NonNull View playerView) {
        ad playerAd = c;
        if (playerAd != null) {
            playerAd.setView(playerView);
        }
    }

    public interface InstreamResearchListener {
        void a(@NonNull InstreamResearch instreamResearch);

        void b(@NonNull InstreamResearch instreamResearch, @Nullable String reason);
    }
}
