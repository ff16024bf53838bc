/*
 * Checks that the alarm intent built by InstalledEventReceiver logs its analytics event only once
 * the named package is installed. The same saved intent is delivered before and after the package
 * is added to Robolectric's package manager, and only the second delivery logs.
 */
package com.torlerio.supersimpleshoppinglist.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstalledEventReceiverTest {
    @Test
    public void alarmLogsTheEventOnlyOnceThePromotedAppIsInstalled() {
        Application context = RuntimeEnvironment.getApplication();
        PendingIntent alarm = InstalledEventReceiver.createEventPendingIntent(context, "game_installed", "com.example.game", true);
        // Takes the intent stored inside the PendingIntent, so it can be passed to onReceive
        // directly without an alarm firing.
        Intent fired = shadowOf(alarm).getSavedIntent();

        new InstalledEventReceiver().onReceive(context, fired);
        assertEquals(List.of(), events());

        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(context.getPackageManager()).installPackage(game);
        new InstalledEventReceiver().onReceive(context, fired);
        assertEquals(List.of("Analytics event: game_installed"), events());
    }

    /**
     * Collects messages logged under the Ivory tag that mention game_installed; this is how the
     * test sees the analytics event.
     */
    private static List<String> events() {
        return ShadowLog.getLogsForTag("Ivory").stream().map(log -> log.msg)
                .filter(msg -> msg.contains("game_installed")).collect(Collectors.toList());
    }
}
