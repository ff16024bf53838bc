/*
 * Checks when the review pre-prompt shows and what the crash hook of the app-review helper does.
 * Before each test the host is set to its third launch and review tracking is set up for the
 * application. Core actions reported through AppReviewsHelper count toward the prompt, which shows
 * as a BasicFiveStarsRatingPrompt fragment. Once it has shown, add_items is no longer eligible.
 * The installed crash handler passes each crash on to the handler that was the default before it,
 * and a crash makes add_items ineligible.
 */
package com.torlerio.supersimpleshoppinglist.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torlerio.supersimpleshoppinglist.IvoryHost;

import io.torverel.app.review.MM_AppReviewHelper;
import io.torverel.app.review.ui.BasicFiveStarsRatingPrompt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppReviewsHelperTest {
    /**
     * The application for this test, taken in the setup so both tests can query eligibility
     * against it.
     */
    private Application app;

    /** The pre-prompt needs a session after the second: the host counts this as the third launch. */
    @Before
    public void thirdLaunch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IvoryHost.launch(3);
        AppReviewsHelper.initAppReviews(app);
    }

    @Test
    public void thePrePromptShowsAfterEnoughCoreActionsAndOncePerSession() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppReviewsHelper.onItemsAdded(activity);
        AppReviewsHelper.onColorsSorted(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prompt(activity)); // still within the core-action cooldown

        // A third, different core action brings the prompt up.
        AppReviewsHelper.onCategoryItemsDeleted(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = prompt(activity);
        assertNotNull(shown);
        // Showing the prompt uses up the session, so even add_items is no longer eligible.
        assertFalse(MM_AppReviewHelper.isActionEligible(activity, "add_items"));
    }

    @Test
    public void aCrashMarksTheSessionForTheReviewAndReachesThePreviousHandler() {
        // Each call builds its own activity. Two add-items reports make add_items eligible before
        // the crash.
        AppReviewsHelper.onItemsAdded(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        AppReviewsHelper.onItemsAdded(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        assertTrue(MM_AppReviewHelper.isActionEligible(app, "add_items"));

        Throwable[] received = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A recording handler is set as the default first, so the crash handler installed next has
        // it as its previous handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> received[0] = e);
        try {
            MM_AppReviewHelper.installCrashHandler(app);
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, received[0]);
            assertFalse(MM_AppReviewHelper.isActionEligible(app, "add_items"));
        } finally {
            // Puts back the handler from before the test, so the chained one does not carry into
            // other tests.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /**
     * Returns the first rating prompt fragment attached to the activity, or null when there is
     * none.
     */
    private static Fragment prompt(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BasicFiveStarsRatingPrompt) return fragment;
        }
        return null;
    }
}
