/*
 * Checks how IvoryHelper starts ads and how it handles add-to-list content. Before each test,
 * reflection resets two static flags, so each test starts as if ads were never set up and no
 * consent flow were running. The host also follows this test's application. The first test calls
 * initAds three times around a consent dialog: listeners queued while consent runs all run once it
 * is answered, and a later call runs its listener at once. The second test opens the main screen,
 * feeds it add-to-list content and reads the stored items back.
 */
package com.torlerio.supersimpleshoppinglist.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.torlerio.supersimpleshoppinglist.IvoryHost;
import com.torlerio.supersimpleshoppinglist.MainActivity;
import com.torlerio.supersimpleshoppinglist.TestDevice;
import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torlerio.supersimpleshoppinglist.data.SettingsRepository;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.veldarix.android.sdk.core.atl.AddToListContent;
import com.veldarix.android.sdk.core.atl.AddToListItem;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class IvoryHelperTest {

    /** A new process: ads not set up yet, and PlatformHelper follows this test's screens. */
    @Before
    public void newProcess() throws Exception {
        // The flags are private static booleans; setBoolean with a null target writes the static
        // field.
        for (String name : new String[] {"adsInitialized", "consentInProgress"}) {
            Field flag = IvoryHelper.class.getDeclaredField(name);
            flag.setAccessible(true);
            flag.setBoolean(null, false);
        }
        IvoryHost.follow(RuntimeEnvironment.getApplication());
    }

    @Test
    public void initAdsRunsEveryWaitingListenerOnceConsentCompletesAndConsentChangesAreFollowed() {
        Robolectric.buildActivity(FragmentActivity.class).setup();
        List<String> calls = new ArrayList<>();
        IvoryHelper.initAds(() -> calls.add("first"));
        shadowOf(Looper.getMainLooper()).idle();
        // The first call starts consent and shows its dialog; the listener has not run yet.
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        IvoryHelper.initAds(() -> calls.add("while consent runs"));
        assertTrue(calls.isEmpty());

        // Declining still completes consent, so both waiting listeners run in the order they were
        // queued, and performance consent stays off.
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("first", "while consent runs"), calls);
        assertFalse(IvoryHelper.hasPerformanceConsent());
        // Once ads are set up, a new listener runs at once with no further dialog.
        IvoryHelper.initAds(() -> calls.add("after"));
        assertEquals(3, calls.size());

        // Accepting in the detailed consent UI turns performance consent on, and IvoryHelper
        // reports the change.
        Ivory_Java.Instance.Consents.ShowDetailedConsentUI();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(IvoryHelper.hasPerformanceConsent());
    }

    @Test
    public void addToListContentAddsItsTitlesToTheListOnScreen() {
        Application app = RuntimeEnvironment.getApplication();
        TestDevice.setUp(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        IvoryHelper.onAddToListContent(app, new AddToListContent(Arrays.asList(new AddToListItem("milk"), new AddToListItem("eggs"))));
        // Moves the main looper clock on by a second, so delayed work from the add-to-list
        // handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        List<String> stored = new ArrayList<>();
        // Each stored entry begins with the item name before the first "|;|", so only that part is
        // compared.
        for (Object entry : new ListsRepository(activity, new SettingsRepository(activity)).getItemsMap().values()) stored.add(entry.toString().split("\\|;\\|")[0]);
        assertTrue(stored.containsAll(Arrays.asList("milk", "eggs")));
    }
}
