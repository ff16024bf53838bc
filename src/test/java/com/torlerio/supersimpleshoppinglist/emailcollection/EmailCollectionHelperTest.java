/*
 * Checks that the first-launch email prompt shows only once. The host is set to its first launch
 * and the onboarding flag is on in the remote config. The first call adds one fragment without
 * running the callback, and the second adds none and runs the callback at once.
 */
package com.torlerio.supersimpleshoppinglist.emailcollection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.torlerio.supersimpleshoppinglist.IvoryHost;
import com.torverel.ivorysdk.core.Ivory_Java;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailCollectionHelperTest {

    @Test
    public void theOnboardingPromptShowsOnceOnTheFirstLaunch() throws Exception {
        IvoryHost.launch(1);
        Ivory_Java.Instance.LoadSecureConfig("{\"remote_configs\":{\"email_collection_onboarding_enabled\":true}}");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A one-element array lets the lambdas count calls, since they can only capture
        // effectively final locals.
        int[] finished = {0};

        EmailCollectionHelper.showOnFirstLaunch(activity, () -> { finished[0]++; return Unit.INSTANCE; });
        shadowOf(Looper.getMainLooper()).idle();
        // The prompt is on screen, and the callback waits until it is done.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(0, finished[0]);

        EmailCollectionHelper.showOnFirstLaunch(activity, () -> { finished[0]++; return Unit.INSTANCE; });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(1, finished[0]);
    }
}
