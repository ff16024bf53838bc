/*
 * Exercises the Trumpet promo library against a local TrumpetPromoServer that serves files from a
 * temporary folder. Each test clears the process-wide promo and config caches, starts a server and
 * points the trumpet.promos.url property at it; tearDown closes the server and clears the
 * property. A test writes an inbox and a config with serveInbox and calls start to set Trumpet up
 * for a fixed app. It then drives filtering, the newsfeed list, the carousel, promo opening,
 * deeplinks or an unreachable server. Background downloads are awaited with waitFor, and
 * RecyclerViews are laid out by hand before their rows are read.
 */
package com.torverel.trumpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.torverel.mm_trumpet.R;
import com.torverel.trumpet.ads.AdsProvider;
import com.torverel.trumpet.analytics.AnalyticsProvider;
import com.torverel.trumpet.data.ConfigsStorage;
import com.torverel.trumpet.data.PromosStorage;
import com.torverel.trumpet.deeplinks.MM_TrumpetDeeplinksHelper;
import com.torverel.trumpet.model.App;
import com.torverel.trumpet.model.Environment;
import com.torverel.trumpet.model.Promo;
import com.torverel.trumpet.server.TrumpetPromoServer;
import com.torverel.trumpet.ui.carousel.TrumpetCarouselView;
import com.torverel.trumpet.ui.expanded.TrumpetExpandedScreenActivity;
import com.torverel.trumpet.ui.list.TrumpetListView;
import com.torverel.trumpet.ui.newsfeed.TrumpetNewsfeedActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrumpetTest {
    /**
     * The package the test app claims; includeInApps, excludeFromApps and own-app promotions are
     * matched against it.
     */
    private static final String APP_PACKAGE = "com.example.app";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Created anew for each test, so each test serves only its own files.
     */
    private TrumpetPromoServer server;

    @Before
    public void setUp() throws Exception {
        // The promo and config caches are process-wide: each test starts with none.
        PromosStorage.INSTANCE.setPromos(Collections.emptyList());
        ConfigsStorage.INSTANCE.setConfigs(null);
        server = new TrumpetPromoServer(folder.getRoot().toPath());
        System.setProperty("trumpet.promos.url", server.url());
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("trumpet.promos.url");
    }

    @Test
    public void promosAreDownloadedAndFilteredByTheirRules() throws Exception {
        // Only "shown" passes every rule: active, Android, this package, country us, and a window
        // from 2000 to 2999. Each of the next eight promos sets one rule that excludes it.
        serveInbox(promo("shown", "{\"active\": true, \"platform\": [\"android\"], \"includeInApps\": [\"" + APP_PACKAGE
                        + "\"], \"includeInCountries\": [\"us\"], \"startAt\": \"2000-01-01\", \"endAt\": \"2999-01-01\"}"),
                promo("inactive", "{\"active\": false}"),
                promo("ios", "{\"platform\": [\"ios\"]}"),
                promo("other_app", "{\"includeInApps\": [\"com.other\"]}"),
                promo("excluded_app", "{\"excludeFromApps\": [\"" + APP_PACKAGE + "\"]}"),
                promo("other_country", "{\"includeInCountries\": [\"de\"]}"),
                promo("excluded_country", "{\"excludeFromCountries\": [\"us\"]}"),
                promo("ended", "{\"endAt\": \"2000-01-02\"}"),
                promo("not_started", "{\"startAt\": \"2999-01-01\"}"),
                promo("own_promotion", null).replace("\"evergreen\"", "\"promotion\"")
                        .replace("\"title\"", "\"targetAppAndroid\": {\"name\": \"Own\", \"package\": \"" + APP_PACKAGE
                                + "\", \"tagline\": \"\"}, \"title\""));
        MM_Trumpet trumpet = start();

        // own_promotion has no filters, so a non-subscriber sees it; its type is switched to
        // promotion and its target is this package.
        assertEquals(List.of("shown", "own_promotion"), ids(trumpet.getPromos()));
        // A subscriber is not shown the promotions of the app itself.
        trumpet.setSubscriber(true);
        assertEquals(List.of("shown"), ids(trumpet.getPromos()));
    }

    @Test
    public void newsfeedOpensAndListsThePromos() throws Exception {
        serveInbox(promo("first", null), promo("second", null));
        MM_Trumpet trumpet = start();
        FragmentActivity activity = Robolectric.setupActivity(AppCompatActivity.class);

        // Opening the newsfeed adds a fragment to the activity, and the list inside fills once the
        // promos are fetched.
        trumpet.openNewsfeed(activity, "button_side_menu");
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = screen.requireView().findViewById(R.id.J);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Rows exist only after measuring and layout, so the list is laid out before getChildAt is
        // used.
        layout(list);
        assertEquals("Title of first", ((TextView) list.getChildAt(0).findViewById(R.id.O)).getText().toString());

        // A second init replaces the feed that the list holds.
        TrumpetListView.Adapter adapter = (TrumpetListView.Adapter) list.getAdapter();
        List<?> firstFeed = adapter.getItems();
        ((TrumpetListView) list.getParent()).init("button_side_menu");
        waitFor(() -> adapter.getItems() != firstFeed);
        layout(list);
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void carouselBindsAndShowsThePromos() throws Exception {
        // The second promo gets a call-to-action button that opens a URL; the other two have none.
        serveInbox(promo("first", null), promo("second", null).replace("\"expanded\"",
                "\"ctaButton\": {\"androidAction\": {\"type\": \"openUrl\", \"url\": \"https://example.com/offer\"}}, \"expanded\""),
                promo("third", null));
        MM_Trumpet trumpet = start();
        FragmentActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        TrumpetCarouselView carousel = inflateCarousel(activity);

        // Binding to a placement starts the fetch; the carousel is checked once all three promos
        // are in its adapter.
        carousel.bind("carousel_home", false, null);
        RecyclerView recycler = carousel.findViewById(R.id.recyclerView);
        waitFor(() -> recycler.getAdapter().getItemCount() == 3);
        layout(recycler);
        assertEquals(View.VISIBLE, carousel.getVisibility());
        assertEquals("Title of first", ((TextView) recycler.getChildAt(0).findViewById(R.id.O)).getText().toString());

        // A promo whose call to action opens a link opens it; one without opens the expanded screen.
        trumpet.openPromo(activity, "second", "carousel_home");
        // The URL action starts an activity whose data is the offer link.
        assertEquals("https://example.com/offer", shadowOf(activity).getNextStartedActivity().getDataString());
        trumpet.openPromo(activity, "first", "carousel_home");
        shadowOf(Looper.getMainLooper()).idle();
        // Without an action, the expanded screen is added as a fragment and no activity is
        // started.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("TrumpetExpandedScreen"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deeplinksOpenTheNewsfeedAndTheExpandedPromo() throws Exception {
        serveInbox(promo("first", null));
        start();

        // The deeplink helper starts an activity, and that started intent is used to build the
        // activity under test.
        Intent newsfeed = deeplink("trumpet://newsfeed");
        assertEquals(TrumpetNewsfeedActivity.class.getName(), newsfeed.getComponent().getClassName());
        TrumpetNewsfeedActivity feedActivity = Robolectric.buildActivity(TrumpetNewsfeedActivity.class, newsfeed).setup().get();
        assertNotNull(feedActivity.getSupportFragmentManager().findFragmentByTag("trumpet_newsfeed"));

        Intent expanded = deeplink("trumpet://expanded/first");
        assertEquals(TrumpetExpandedScreenActivity.class.getName(), expanded.getComponent().getClassName());
        TrumpetExpandedScreenActivity promoActivity =
                Robolectric.buildActivity(TrumpetExpandedScreenActivity.class, expanded).setup().get();
        Fragment screen = promoActivity.getSupportFragmentManager().findFragmentByTag("trumpet_expanded");
        // The promo is not in memory yet, so the screen downloads it.
        TextView title = screen.requireView().findViewById(R.id.title);
        waitFor(() -> "Title of first".contentEquals(title.getText()));
        assertEquals("Body of first", ((TextView) screen.requireView().findViewById(R.id.promoBodyText)).getText().toString());
    }

    @Test
    public void unreachableServerLeavesTheFeedEmpty() throws Exception {
        serveInbox(promo("first", null));
        // The server is closed before Trumpet starts, so every fetch fails.
        server.close();
        MM_Trumpet trumpet = start();

        // A failed fetch leaves no promos, and the carousel ends up hidden as GONE.
        assertTrue(trumpet.getPromos().isEmpty());
        TrumpetCarouselView carousel = inflateCarousel(Robolectric.setupActivity(AppCompatActivity.class));
        carousel.bind("carousel_home", false, null);
        waitFor(() -> carousel.getVisibility() == View.GONE);
    }

    /**
     * instantiate must come before requireInstance. init then ties Trumpet to the fixed test app,
     * the silent analytics, the never-ready ads and the production environment, which matches the
     * production folder that serveInbox writes.
     */
    private MM_Trumpet start() {
        MM_Trumpet.instantiate(application);
        MM_Trumpet trumpet = MM_Trumpet.requireInstance();
        trumpet.init(application, new App("Test", APP_PACKAGE, false, "en", "US", "CA"), new TestAnalytics(), new TestAds(),
                Environment.PRODUCTION);
        return trumpet;
    }

    /**
     * Builds one evergreen promo. filters is inserted raw, so passing null gives a JSON null,
     * meaning no filters. The background image points at the server, so image requests stay local.
     */
    private String promo(String id, String filters) {
        String image = server.url() + "/" + id + ".png";
        return "{\"id\": \"" + id + "\", \"filters\": " + filters + ", \"templateId\": \"template_1\", \"contentType\": \"evergreen\", "
                + "\"backgroundImage\": \"" + image + "\", \"title\": {\"text\": \"Title of " + id + "\"}, "
                + "\"expanded\": {\"message\": {\"text\": \"Body of " + id + "\"}}}";
    }

    /**
     * Writes the inbox and a carousel config under production/en, the folder the promo URL serves
     * for the production environment and English.
     */
    private void serveInbox(String... promos) throws Exception {
        Path dir = Files.createDirectories(folder.getRoot().toPath().resolve("production/en"));
        Files.writeString(dir.resolve("inbox_v3.json"), "{\"version\": 3, \"promos\": [" + String.join(",", promos) + "]}");
        Files.writeString(dir.resolve("config_v2.json"), "{\"default\": {\"android\": {\"carouselTitle\": {\"text\": \"News\"}}}}");
    }

    /**
     * The deeplink goes in the "deeplink" extra. handleDeeplink must report it handled, and the
     * activity it started is read back from the application.
     */
    private Intent deeplink(String url) {
        Intent intent = new Intent().putExtra("deeplink", url);
        assertTrue(MM_TrumpetDeeplinksHelper.handleDeeplink(application, intent));
        return shadowOf(application).getNextStartedActivity();
    }

    private static TrumpetCarouselView inflateCarousel(FragmentActivity activity) throws Exception {
        TrumpetCarouselView carousel = new TrumpetCarouselView(activity);
        // The view builds its content when inflated from a layout; the app's layout is not in this build yet.
        java.lang.reflect.Method onFinishInflate = View.class.getDeclaredMethod("onFinishInflate");
        onFinishInflate.setAccessible(true);
        onFinishInflate.invoke(carousel);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(carousel);
        return carousel;
    }

    private static void layout(View view) {
        // Measures at exactly 1080 wide and at most 1920 tall, then lays out at the measured
        // height.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /**
     * Polls up to 200 times, 25 ms apart, about 5 seconds in all. Each pass idles the main looper
     * so results posted from background work are applied. The final assert fails the test if the
     * condition never holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static List<String> ids(List<Promo> promos) {
        return promos.stream().map(Promo::getId).collect(Collectors.toList());
    }

    /**
     * Analytics that drops every event and error.
     */
    private static final class TestAnalytics implements AnalyticsProvider {
        @Override public void logEvent(String event, Bundle params) {}
        @Override public void logError(String errorMessage) {}
    }

    /** Ads never become ready, so no banner page is loaded. */
    private static final class TestAds implements AdsProvider {
        @Override public boolean isEnabled() { return false; }
        @Override public String getUnitId() { return ""; }
        @Override public long getTimeoutMillis() { return 0; }
        @Override public String getPlacementId() { return ""; }
        @Override public boolean isLoaded() { return false; }
        @Override public int getAdCount() { return 0; }
        /**
         * The consent callback is never called.
         */
        @Override public void requestConsent(Function0<Unit> onConsentProvided) {}
    }
}
