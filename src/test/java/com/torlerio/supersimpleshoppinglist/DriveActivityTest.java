/*
 * Round-trips the shopping lists through DriveActivity against a local DriveServer. The test
 * stores a label and two items, checks one and backs them up from the main screen's sync dialog.
 * It then wipes everything, restores, and compares what is stored. A shadow replaces token
 * fetching and a delivered result replaces sign-in, so no Play services code runs. A system
 * property points the Drive client's root URL at the local server and is cleared afterwards.
 */
package com.torlerio.supersimpleshoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.services.drive.server.DriveServer;
import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torlerio.supersimpleshoppinglist.data.SettingsRepository;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gms.auth",
        shadows = DriveActivityTest.ShadowGoogleAuthUtil.class)
public class DriveActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** Play services are the host's: they hand the signed-in account's token to the Drive client. */
    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleAuthUtil {
        @Implementation
        public static String getToken(Context context, String accountName, String scope) {
            // Returns a token made from the account name, with no network call.
            return "token of " + accountName;
        }
    }

    @Test
    public void backupThenRestoreFromTheSyncDialogBringsTheListsBack() throws Exception {
        ListsRepository lists = new ListsRepository(context, new SettingsRepository(context));
        lists.setLabels(new String[]{"Food"});
        // addItems returns the new keys joined by |;|; the separator is escaped because split
        // takes a regex.
        String[] keys = lists.addItems(new String[]{"milk", "bread^"}, 1, "1000").split("\\|;\\|");
        // Checks milk through an item built from its key, so milk is checked and bread is not.
        lists.toggleBought(new com.torlerio.supersimpleshoppinglist.model.ShoppingListItem(keys[0], "milk", null, false, 1));
        TestDevice.setUp(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // try-with-resources closes the server after the restore, and finally clears the property
        // even if an assertion fails.
        try (DriveServer server = new DriveServer()) {
            System.setProperty("drive.root.url", server.url());
            // The replace button starts DriveActivity for a backup; run drives that activity to
            // its finish.
            run(syncDialogButton(main, R.id.replace));
            // Wiping the items and blanking the label leaves the restore as the only source of
            // what is asserted afterwards.
            lists.deleteAll();
            lists.setLabels(new String[]{""});

            Intent restore = syncDialogButton(main, R.id.import_drive);
            Intent result = run(restore);
            assertEquals("done", result.getStringExtra("result"));
            // Hands the restore result back to MainActivity as its activity result, as the system
            // would.
            shadowOf(main).receiveResult(restore, Activity.RESULT_OK, result);
        } finally {
            System.clearProperty("drive.root.url");
        }
        // The ^ of bread is gone from its stored name, and only milk comes back checked.
        assertEquals(Arrays.asList("milk|;|1|;|true", "bread|;|1|;|false"), new ArrayList<>(lists.getItemsMap().values()));
        assertEquals("Food", lists.getLabels().get(0));
        assertTrue(lists.getAllItemStrings().get(1).endsWith("|;|true"));
    }

    /** The intent that a button of the main screen's sync dialog starts. */
    private static Intent syncDialogButton(MainActivity main, int button) {
        shadowOf(main).clickMenuItem(R.id.menu_sync_btn);
        // Idles so the dialog is shown before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Returns the started intent without running it; run does that.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Runs DriveActivity; the sign-in result is the account, as the host delivers it. */
    private Intent run(Intent intent) throws InterruptedException {
        DriveActivity activity = Robolectric.buildActivity(DriveActivity.class, intent).setup().get();
        // DriveActivity asks for sign-in first, and the test answers that request with an account.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent account = new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.fromAccount(new Account("user@example.com", "com.google")));
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, account);
        // Each round sleeps 25 ms so work on other threads can progress, then runs the looper's
        // posts. After at most 400 rounds, about 10 s, the assertion below fails if the activity
        // has not finished.
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // The result intent set before finishing carries the outcome in its result extra.
        return shadowOf(activity).getResultIntent();
    }
}
