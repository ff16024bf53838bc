/*
 * Checks the Ivory SDK's event listeners, consent flow and privacy center through PlatformHelper
 * under Robolectric. Removable listeners stay registered until their callback returns true. In the
 * consent test a dialog shows, and the process completes with the user's choice as a string and
 * raises one consent-changed event. A second request then completes at once. The privacy center
 * test opens the center, checks its link buttons and follows the policy link into a web view
 * fragment. Both screen tests build their activity with startTrackedActivity and destroy it at the
 * end.
 */
package com.torverel.ivorysdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlatformHelperIvoryTest {

    @Test
    public void anEmittedEventReachesARemovableListenerUntilItAsksToBeRemoved() {
        List<String> received = new ArrayList<>();
        // The callback returns true on its second call, which removes it, so the third URL opened
        // is not received.
        Ivory_Java.Instance.Events.SystemAddRemovableListener(Ivory_Java.SystemEvents.PLATFORM_URL_Opened, (name, data) -> {
            received.add(name);
            return received.size() == 2;
        });

        PlatformHelper.Instance.OpenURL("https://publisher.example/one");
        PlatformHelper.Instance.OpenURL("https://publisher.example/two");
        PlatformHelper.Instance.OpenURL("https://publisher.example/three");

        assertEquals(2, received.size());
    }

    @Test
    public void theConsentProcessCompletesWithTheUsersChoiceAndReportsTheChange() {
        // Before any consent process runs, performance consent reads as NotSet.
        assertEquals(Ivory_Java.ConsentStatus.NotSet, Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Performance));
        ActivityController<FragmentActivity> controller = startTrackedActivity();

        List<String> changes = new ArrayList<>();
        Ivory_Java.Instance.Events.AddSystemEventListener(Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged, (name, data) -> changes.add(name));
        List<String> completions = new ArrayList<>();
        // Completion reports the answer as a string, and it is not called until the dialog is
        // answered.
        PlatformHelper.Instance.StartConsentProcess(completions::add);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog consentUI = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(consentUI);
        assertEquals(0, completions.size());
        // The positive button gives consent: completion gets "true", one change event fires and
        // performance becomes ConsentGiven.
        consentUI.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("true"), completions);
        assertEquals(1, changes.size());
        assertEquals(Ivory_Java.ConsentStatus.ConsentGiven, Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Performance));

        // Answered once, the process completes at once next time.
        PlatformHelper.Instance.StartConsentProcess(completions::add);
        assertEquals(2, completions.size());
        controller.pause().stop().destroy();
    }

    @Test
    public void thePrivacyCenterListsThePrivacyLinksAndOpensThePolicy() {
        ActivityController<FragmentActivity> controller = startTrackedActivity();
        FragmentManager fragments = controller.get().getSupportFragmentManager();

        Ivory_Java.ConsentHelper.ShowPrivacyCenter();
        shadowOf(Looper.getMainLooper()).idle();
        // The center shows four buttons in layoutButtons; the second is the privacy policy.
        LinearLayout buttons = fragments.findFragmentByTag("IvoryPrivacyCenterFragment").requireView().findViewById(R.id.layoutButtons);
        assertEquals(4, buttons.getChildCount());
        assertEquals("Privacy Policy", ((TextView) buttons.getChildAt(1).findViewById(R.id.text)).getText().toString());

        buttons.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = fragments.findFragmentByTag("IvoryWebViewFragment").requireView().findViewById(R.id.webView);
        // The policy link loads the publisher's policy page in the web view fragment.
        assertEquals("https://publisher.example/privacy-policy/", shadowOf(webView).getLastLoadedUrl());
        controller.pause().stop().destroy();
    }

    /**
     * The first use of Ivory_Java starts PlatformHelper; the activity is whitelisted here, and
     * PlatformHelper follows this test's application (Robolectric makes one per test).
     */
    private static ActivityController<FragmentActivity> startTrackedActivity() {
        Application application = RuntimeEnvironment.getApplication();
        assertNotNull(Ivory_Java.Instance);
        PlatformHelper.Instance.Initialize(application, Collections.singletonList(FragmentActivity.class.getName()));
        // When PlatformHelper still reports another application, its lifecycle callbacks are
        // registered on this one directly, so the activity built next is seen.
        if (PlatformHelper.Instance.GetApplication() != application) {
            application.registerActivityLifecycleCallbacks(PlatformHelper.Instance);
        }
        return Robolectric.buildActivity(FragmentActivity.class).setup();
    }
}
