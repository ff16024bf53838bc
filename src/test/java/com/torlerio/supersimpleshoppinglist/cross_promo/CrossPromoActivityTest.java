/*
 * Checks the cross-promotion screen against a local promo server. The test writes an inbox file
 * under production/en, points the trumpet.promos.url system property at the server and clears the
 * cached promos. It then opens the activity and waits for its list to fill. Of the two promos
 * served, the one aimed at this app's own package must not appear. The remaining row's button must
 * start an intent for the other app's store page. The finally block closes the server and clears
 * the property, so later tests don't reach it.
 */
package com.torlerio.supersimpleshoppinglist.cross_promo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.torlerio.supersimpleshoppinglist.R;
import com.torverel.trumpet.data.PromosStorage;
import com.torverel.trumpet.server.TrumpetPromoServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsTheOtherAppsThatTrumpetPromotesAndOpensTheirStorePage() throws Exception {
        Path dir = Files.createDirectories(folder.getRoot().toPath().resolve("production/en"));
        // One promo targets another package and one targets this app's package, so the expected
        // count of 1 shows the own-app promo is dropped.
        Files.writeString(dir.resolve("inbox_v3.json"), "{\"version\": 1, \"promos\": ["
                + promo("other", "com.example.other") + "," + promo("own", "com.torlerio.supersimpleshoppinglist") + "]}");
        TrumpetPromoServer server = new TrumpetPromoServer(folder.getRoot().toPath());
        System.setProperty("trumpet.promos.url", server.url());
        try {
            // The app started Trumpet; promos kept from before are dropped, so the screen reads this server's.
            PromosStorage.INSTANCE.setPromos(Collections.emptyList());

            CrossPromoActivity activity = Robolectric.setupActivity(CrossPromoActivity.class);
            ListView list = activity.findViewById(R.id.list);
            // Polls up to 200 times at 25 ms apart, about 5 seconds, because the promos arrive
            // from the server. Each pass idles the main looper so posted list updates run.
            for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertEquals(1, list.getAdapter().getCount());
            assertEquals("App other", ((RootAppInfo) list.getAdapter().getItem(0)).getName());
            list.getAdapter().getView(0, null, list).findViewById(R.id.imageButton).performClick();
            assertEquals("https://play.google.com/store/apps/details?id=com.example.other",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            server.close();
            System.clearProperty("trumpet.promos.url");
        }
    }

    /**
     * Builds one promo JSON object with a fixed template and evergreen type. The display name is
     * "App " plus the id, which the name assertion relies on; the background image is left empty.
     */
    private static String promo(String id, String packageName) {
        return "{\"id\": \"" + id + "\", \"templateId\": \"template_1\", \"contentType\": \"evergreen\", "
                + "\"backgroundImage\": \"\", \"title\": {\"text\": \"Title of " + id + "\"}, "
                + "\"targetAppAndroid\": {\"name\": \"App " + id + "\", \"package\": \"" + packageName + "\", \"tagline\": \"Try " + id + "\"}, "
                + "\"expanded\": {\"message\": {\"text\": \"Body of " + id + "\"}}}";
    }
}
