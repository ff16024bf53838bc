package io.torverel.app.review.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import io.torverel.app.review.MM_AppReviewHelper;
import io.torverel.app.review.config.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MM_AppReviewsCrashHandlerTest {

    @Test
    public void aCrashMarksTheSessionForTheReviewAndReachesThePreviousHandler() {
        Application app = RuntimeEnvironment.getApplication();
        String user = "\"core_action_triggers\":[\"add_items\"],\"show_pre_prompt\":true,\"use_in_app_reviews_library\":false,"
                + "\"pre_prompt_style\":\"1\",\"pre_prompt_sessions_cooldown\":2,\"pre_prompt_core_actions_cooldown\":2,"
                + "\"pre_prompt_show_cap\":2,\"pre_prompt_rate_cta\":\"rate\"";
        String config = "{\"power_user_config\":{" + user + ",\"core_actions_counter\":25},"
                + "\"casual_user_config\":{" + user + ",\"core_actions_counter\":1}}";
        MM_AppReviewHelper.initialize(app, new App("Lists", "com.example.lists"), config, 3, (event, data) -> { });
        MM_AppReviewHelper.recordActionEvent(app, "add_items");
        assertTrue(MM_AppReviewHelper.isActionEligible(app, "add_items"));

        Throwable[] received = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> received[0] = e);
        try {
            MM_AppReviewHelper.installCrashHandler(app);
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, received[0]);
            assertFalse(MM_AppReviewHelper.isActionEligible(app, "add_items"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
