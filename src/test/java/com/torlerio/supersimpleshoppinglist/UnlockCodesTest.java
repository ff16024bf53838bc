/*
 * Starts MainActivity on a device given a fixed ANDROID_ID and an accelerometer, and checks that a
 * wrong colour code stored in settings, or a wrong remove-ads code typed into the dialog that
 * tapping a remove-ads item opens, unlocks nothing.
 */
package com.torlerio.supersimpleshoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.torlerio.supersimpleshoppinglist.ads.PurchaseCodeUtils;
import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torlerio.supersimpleshoppinglist.data.SettingsRepository;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Codes typed or stored are checked against the device's own; a wrong one unlocks nothing. */
@RunWith(RobolectricTestRunner.class)
public class UnlockCodesTest {
    private Application app;

    /**
     * Runs before each test so every MainActivity built below sees the ANDROID_ID and sensor that
     * TestDevice sets.
     */
    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        TestDevice.setUp(app);
    }

    @Test
    public void aWrongColourCodeKeepsTheColourPackLocked() {
        // The code is stored before the activity is built, so the check at startup is what reads
        // and refuses it.
        new SettingsRepository(app).setPlacalBarve1("123456");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(activity.colorsUnlocked1);
    }

    @Test
    public void aWrongRemoveAdsCodeIsRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The remove-ads item goes into list 1 through a separate ListsRepository, and a second
        // activity is built so its panel shows the stored item.
        new ListsRepository(activity, activity.settingsRepository).addItems(new String[]{"remove-ads"}, 1, "1000");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String key = activity.listsRepository.getItemsMap().keySet().iterator().next();
        View item = activity.getListLayout().findViewWithTag(key);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same instant tap the item, which brings up the code dialog
        // during the 3000 ms idle.
        item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        AlertDialog codeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(codeDialog.getWindow().getDecorView()).setText("123456");
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The stored input code stays 00 and hasInputCode reports none, so the wrong code was not
        // kept.
        assertEquals("00", new SettingsRepository(app).getInputCode());
        assertFalse(PurchaseCodeUtils.hasInputCode(app));
    }

    /**
     * Depth-first search of the view tree for the first EditText, or null if there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
