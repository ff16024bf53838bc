/*
 * Tests the crash log from three sides: an uncaught exception passed to the installed default
 * handler, a log message arriving by broadcast, and trimming of an oversized log file. The logs
 * handler singleton is reset first. The previous default handler is restored in finally, so later
 * tests do not inherit the crash handler. Writes happen off the test thread, so each file check
 * polls.
 */
package io.torverel.commons.android.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogsTest {

    @Test
    public void aCrashAndABroadcastMessageLandInTheLogAndTrimmingKeepsTheNewestLines() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // an application started by an earlier test in this JVM may hold the logs handler
        Field handler = LogsHandler.class.getDeclaredField("instance");
        handler.setAccessible(true);
        handler.set(null, null);
        File log = new File(app.getFilesDir(), "CrashLogs.txt");
        File exported = new File(app.getExternalFilesDir(null), "CrashLogs.txt");
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        try {
            // The chained handler records the exception only if the exported copy already exists,
            // and records null otherwise. The instanceof check therefore proves the export
            // finished before the exception was handed on.
            MM_LogsHelper.setCrashLoggingEnabled(app, true, (thread, e) -> handedOn.add(exported.exists() ? e : null));
            // Calls the installed handler directly rather than letting a real thread die.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("lists lost"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The crash is written and exported before the previous handler, which ends the process, gets it.
        assertEquals(1, handedOn.size());
        assertTrue(handedOn.get(0) instanceof IllegalStateException);
        assertTrue(read(exported).contains("IllegalStateException: lists lost"));
        // The JSON names the log-message action; the test expects level 2 with tag Ivory to be
        // written as ERROR/Ivory.
        app.sendBroadcast(new Intent("com.torverel.ivorysdk.SEND").putExtra("arguments",
                "{\"action\":\"mm_commons_log-message\",\"log_level\":2,\"tag\":\"Ivory\",\"message\":\"ad failed\"}"));
        // Idling the main looper delivers the broadcast to its receiver before the flush.
        shadowOf(Looper.getMainLooper()).idle();
        MM_LogsHelper.flushLogs(app);
        waitFor(() -> log.exists() && read(log).contains("ad failed"));
        assertTrue(read(log).contains("ERROR/MM_CrashHandler"));
        assertTrue(read(log).contains("IllegalStateException: lists lost"));
        assertTrue(read(log).contains("ERROR/Ivory"));

        // A log past its largest size loses its oldest lines before the next ones are written.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(log))) {
            writer.write("oldest line\n");
            // Overwrites the log with about 20 MB: 800,000 lines of 25 bytes each, plus the
            // 12-byte first line.
            for (int i = 0; i < 800_000; i++) writer.write("an older line of the log\n");
        }
        long before = log.length();
        MM_LogsHelper.logInfo(app, "Lists", "newest line");
        MM_LogsHelper.flushLogs(app);
        waitFor(() -> read(log).contains("newest line"));
        String trimmed = read(log);
        assertFalse(trimmed.startsWith("oldest line"));
        // The trimmed log must be more than 990,000 characters shorter, so trimming removed far
        // more than the one line it added. All the text is ASCII, so characters equal bytes.
        assertTrue(trimmed.length() < before - 990_000);
        assertTrue(trimmed.endsWith("newest line\n"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private interface Check { boolean done() throws Exception; }

    /**
     * Polls up to 100 times, 50 ms apart, and returns without failing on timeout.
     */
    private static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                if (check.done()) return;
            } catch (NoSuchFileException e) {
                // the worker is swapping the trimmed copy in for the log
            }
            Thread.sleep(50);
        }
    }
}
