/*
 * Checks that call-to-action ids from the review config map to string resources, and that such a
 * resource takes the app name as a format argument.
 */
package io.torverel.app.review.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RateCTAOptionTest {

    @Test
    public void ctaTextComesFromTheLinkedResources() {
        Context context = RuntimeEnvironment.getApplication();
        RateCTAOption option = RateCTAOption.Companion.fromId("rate_app");
        assertEquals("Rate Shopping", context.getString(option.getStringRes(), "Shopping"));
        assertEquals("Write a review", context.getString(RateCTAOption.WRITE_A_REVIEW.getStringRes()));
        // Lookup by id is case-sensitive: the uppercase form of rate_app gives null.
        assertNull(RateCTAOption.Companion.fromId("RATE_APP"));
    }
}
