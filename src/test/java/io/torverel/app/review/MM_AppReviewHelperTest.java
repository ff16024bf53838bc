/*
 * Drives the review helper end to end in Robolectric. It builds an activity, gives the
 * connectivity manager a Wi-Fi network, and initializes the helper with the JSON config and a
 * listener that collects event names. It then records trigger actions and checks eligibility
 * before and after each one. Once the action is eligible, it asks for the prompt, runs the main
 * looper so the dialog fragment is committed, and reads the dialog texts and the collected events.
 */
package io.torverel.app.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import io.torverel.app.review.config.App;
import io.torverel.app.review.ui.RatingPromptStyle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MM_AppReviewHelperTest {

    /**
     * Two user profiles share the trigger item_checked. The casual one needs 2 core actions and
     * shows a pre-prompt with the rate_app call to action, while the power one needs 25.
     * Eligibility after two recorded actions lines up with the casual block.
     */
    private static final String CONFIG = "{\"casual_user_config\":{\"core_action_triggers\":[\"item_checked\"],"
            + "\"core_actions_counter\":2,\"show_pre_prompt\":true,\"use_in_app_reviews_library\":false,"
            + "\"pre_prompt_sessions_cooldown\":2,\"pre_prompt_core_actions_cooldown\":1,\"pre_prompt_show_cap\":3,"
            + "\"pre_prompt_rate_cta\":\"rate_app\",\"pre_prompt_style\":\"basic\",\"reprompt_interval_days\":30,"
            + "\"reprompt_if_user_rated\":false},"
            + "\"power_user_config\":{\"core_action_triggers\":[\"item_checked\"],\"core_actions_counter\":25,"
            + "\"show_pre_prompt\":false,\"use_in_app_reviews_library\":true,\"pre_prompt_sessions_cooldown\":2,"
            + "\"pre_prompt_core_actions_cooldown\":3,\"pre_prompt_show_cap\":3,\"pre_prompt_rate_cta\":\"rate\","
            + "\"pre_prompt_style\":\"basic\",\"reprompt_interval_days\":30,\"reprompt_if_user_rated\":false}}";

    @Test
    public void promptIsShownOnceTheTriggerActionIsEligible() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Registers Wi-Fi transport capabilities for the active network, so the helper runs with a
        // connected network in this test.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        List<String> events = new ArrayList<>();
        // Shopping is the app name the dialog text is expected to show; the listener keeps only
        // event names, in the order they arrive.
        MM_AppReviewHelper.initialize(activity, new App("Shopping", "com.example.shopping"), CONFIG, 5,
                (event, params) -> events.add(event));

        MM_AppReviewHelper.recordActionEvent(activity, "item_checked");
        assertFalse(MM_AppReviewHelper.isActionEligible(activity, "item_checked")); // below 2 actions: no config
        MM_AppReviewHelper.recordActionEvent(activity, "item_checked");
        // A trigger that is not listed in core_action_triggers stays ineligible even after the
        // counter is reached.
        assertFalse(MM_AppReviewHelper.isActionEligible(activity, "list_shared"));
        assertTrue(MM_AppReviewHelper.isActionEligible(activity, "item_checked"));

        MM_AppReviewHelper.showRatingPromptIfEligible(activity, new RatingPromptStyle(), null);
        // The prompt is shown through a fragment transaction; idling the main looper runs it, so
        // the dialog exists before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ratingPrompt")).getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Do you love Shopping?", ((TextView) dialog.findViewById(io.torverel.app.review.R.id.o)).getText().toString());
        // The button text is the rate_app call to action formatted with the app name, the same
        // string RateCTAOptionTest checks.
        assertEquals("Rate Shopping", ((TextView) dialog.findViewById(io.torverel.app.review.R.id.d)).getText().toString());
        assertTrue(events.contains("pre_prompt_displayed"));
        // shown in this session: not eligible again
        assertFalse(MM_AppReviewHelper.isActionEligible(activity, "item_checked"));
    }
}
