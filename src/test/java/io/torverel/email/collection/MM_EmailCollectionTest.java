/*
 * Checks the email collection session cadence and its dialog. It instantiates the singleton from
 * an activity, attaches an analytics listener and probes shouldShowAtSession with fixed arguments.
 * It then shows the dialog with a full style and content config and idles the main looper so the
 * fragment is committed. Last, it checks the prefilled text, the single appearance event and the
 * error shown for an invalid address.
 */
package io.torverel.email.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import io.torverel.email.collection.model.MM_EmailCollectionConfig;
import io.torverel.email.collection.ui.EmailCollectionDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MM_EmailCollectionTest {

    @Test
    public void dialogShowsAtTheSessionCadence() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // instantiate must come first; requireInstance reads the instance it created.
        MM_EmailCollection.Companion.instantiate(activity);
        MM_EmailCollection collection = MM_EmailCollection.Companion.requireInstance();
        List<String> events = new ArrayList<>();
        collection.initAnalytics((event, params) -> events.add(event));

        // With 3 as the first argument, 4 gives false and 6 gives true. True as the third argument
        // gives false even at 6, and a second call at 6 gives false.
        assertFalse(collection.shouldShowAtSession(3, 4, false));
        assertFalse(collection.shouldShowAtSession(3, 6, true));
        assertTrue(collection.shouldShowAtSession(3, 6, false));
        assertFalse(collection.shouldShowAtSession(3, 6, false)); // once a session
        assertTrue(collection.canShowOnboarding(false));

        MM_EmailCollectionConfig config = new MM_EmailCollectionConfig(
                new MM_EmailCollectionConfig.EmailCollectionStyle(Color.WHITE, Color.BLACK, Color.GRAY, Color.RED,
                        Color.RED, null, Color.RED, Color.RED, null, Color.WHITE, Color.LTGRAY, null, Color.WHITE,
                        Color.GRAY, R.drawable.ic_email_collection_main, Gravity.END, null, null, false, true),
                new MM_EmailCollectionConfig.EmailCollectionContent("https://example.com/terms",
                        "https://example.com/privacy", false, "me@example.com"));
        collection.showDialog(activity, config, true);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(EmailCollectionDialogFragment.class.getSimpleName())).getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("me@example.com", ((TextView) dialog.findViewById(R.id.e)).getText().toString());
        assertEquals(List.of("ec_session_appear"), events);

        // an invalid address, submitted by the shown button, is refused with a worded error
        ((TextView) dialog.findViewById(R.id.e)).setText("milk@@shop");
        // The test does not fix which of the two views is visible, so it takes whichever is shown
        // and requires it to have text.
        TextView submit = dialog.findViewById(dialog.findViewById(R.id.u).isShown() ? R.id.u : R.id.v);
        assertFalse(submit.getText().toString().isEmpty());
        // No looper idle follows, so the error is expected to be visible right after the click.
        submit.performClick();
        TextView error = dialog.findViewById(R.id.f);
        assertTrue(error.isShown());
        assertFalse(error.getText().toString().isEmpty());
    }
}
