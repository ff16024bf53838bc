/*
 * Runs one logged line through to a support email. It resets the logs handler singleton, enables
 * crash logging, logs and flushes, then waits for the line to reach CrashLogs.txt in the files
 * directory. It then asks for a support email with purchase metadata and checks the chooser
 * intent, the send intent inside it, the two attachments and the exported copy of the log.
 */
package io.torverel.commons.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.torverel.commons.android.logs.LogsHandler;
import io.torverel.commons.android.logs.MM_LogsHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MM_SupportHelperTest {

    @Test
    public void loggedLineReachesTheCrashLogAndTheSupportEmail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // an application started by an earlier test in this JVM may hold the logs handler
        Field handler = LogsHandler.class.getDeclaredField("instance");
        handler.setAccessible(true);
        // Clearing the static field by reflection makes the next call build a handler for this
        // test's application.
        handler.set(null, null);
        MM_LogsHelper.setCrashLoggingEnabled(app, true, null);
        MM_LogsHelper.logInfo(app, "Lists", "item added: milk");
        MM_LogsHelper.flushLogs(app);
        File crashLog = new File(app.getFilesDir(), "CrashLogs.txt");
        // The write happens off the test thread, so the test polls; the line is expected to carry
        // the level letter and tag as i/Lists.
        waitFor(() -> crashLog.exists() && read(crashLog).contains("i/Lists"));
        assertTrue(read(crashLog).contains("item added: milk"));

        MM_SupportHelper.sendSupportEmail(app, "support@example.com",
                new MM_SupportHelper.MM_SupportMetadata("Shopping", Collections.singletonList("remove_ads"), null, null));
        // Each poll idles the main looper so tasks posted there, such as starting the email
        // activity, get to run.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The started intent is a chooser; the email itself is its EXTRA_INTENT extra.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("IAP: remove_ads"));
        ArrayList<Uri> attachments = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, attachments.size());
        // The second attachment is a file provider content URI for the log copied to the external
        // files directory, which the last assertion reads directly.
        assertEquals("content://" + MM_FileProvider.Companion.authority(app) + "/external_files/CrashLogs.txt",
                attachments.get(1).toString());
        assertTrue(read(new File(app.getExternalFilesDir(null), "CrashLogs.txt")).contains("item added: milk"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private interface Check { boolean done() throws Exception; }

    /**
     * Polls up to 100 times, 50 ms apart, about five seconds in all. On timeout it returns
     * quietly, and the assertion that follows reports the failure.
     */
    private static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 100 && !check.done(); i++) Thread.sleep(50);
    }
}
