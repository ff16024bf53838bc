/*
 * Starts the manifest's ShoppingListApplication under Robolectric. It checks that startup set the
 * app context, logging, the crash handler, the review helper's app name, the remote config, e-mail
 * collection and Trumpet. It then brings a plain screen to the foreground up to twice and expects
 * one of those returns to start SubscriptionActivity.
 */
package com.torlerio.supersimpleshoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.torlerio.supersimpleshoppinglist.ads.RemoteConfig;
import com.torlerio.supersimpleshoppinglist.billing.SubscriptionActivity;
import com.torverel.trumpet.MM_Trumpet;

import io.torverel.app.review.MM_AppReviewHelper;
import io.torverel.commons.android.logs.LogPreferences;
import io.torverel.commons.android.logs.MM_CrashHandler;
import io.torverel.email.collection.MM_EmailCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShoppingListApplicationTest {

    @Test
    public void startSetsUpServicesAndTheForegroundHookOpensThePaywall() {
        // The cast holds because no @Config overrides the application, so Robolectric creates the
        // manifest's class.
        ShoppingListApplication app = (ShoppingListApplication) RuntimeEnvironment.getApplication();
        assertSame(app, ShoppingListApplication.appContext);
        assertTrue(LogPreferences.INSTANCE.isEnabled(app));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MM_CrashHandler);
        assertEquals("Super Simple Shopping List", MM_AppReviewHelper.INSTANCE.getApp().getAppName());
        assertTrue(RemoteConfig.isConfigApplied());
        // Called only for effect: the test relies on both returning without error once startup has
        // run.
        MM_EmailCollection.Companion.requireInstance();
        MM_Trumpet.Companion.requireInstance();

        // Each return to the foreground goes through the app-open flow; the store answered
        // nothing, so the paywall is offered again on a later return.
        Intent paywall = null;
        // Stops at the first cycle that starts the paywall. It allows two because the first return
        // may not offer it.
        for (int i = 0; i < 2 && paywall == null; i++) {
            ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
            // Reads at most one started intent per cycle, and it may be null.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && SubscriptionActivity.class.getName().equals(started.getComponent().getClassName())) {
                paywall = started;
            }
            // Pausing and stopping takes the screen out of the foreground, so the next setup is a
            // fresh return.
            screen.pause().stop();
        }
        assertTrue(paywall != null);
    }
}
