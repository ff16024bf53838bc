/*
 * Bridges a host activity, found by reflection, and the MM_Trumpet library through broadcasts
 * carrying a JSON string in the "arguments" extra. onReceive parses that JSON and dispatches on
 * its "action" field. Initialize builds the App description and providers, creates and initializes
 * the MM_Trumpet instance, registers this receiver as its listener and starts a promo download;
 * the other actions open the newsfeed, open a promo or handle a deeplink through that instance.
 * Listener callbacks and the analytics provider report back by sending
 * "com.torverel.ivorysdk.SEND" broadcasts, and initialize may replace the class and field names
 * that findUnityActivity reads.
 */
package com.torverel.trumpet.broadcasts;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.torverel.trumpet.MM_Trumpet;
import com.torverel.trumpet.ads.AdsProvider;
import com.torverel.trumpet.analytics.AnalyticsProvider;
import com.torverel.trumpet.deeplinks.MM_TrumpetDeeplinksHelper;
import com.torverel.trumpet.model.App;
import com.torverel.trumpet.model.Environment;
import com.torverel.trumpet.model.Promo;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MM_BroadcastReceiver extends BroadcastReceiver implements MM_Trumpet.EventsListener
{
    /**
     * Default class and static field read by findUnityActivity; an initialize message carrying
     * activityClass or activityField replaces them for this instance.
     */
    private String unityActivityClass = "com.unity3d.player.UnityPlayer";
    private String unityActivityField = "currentActivity";

    /**
     * Reads the configured field through reflection, and f.get(null) works only when that field is
     * static. Any failure, such as a missing class or field or a value that is not an Activity, is
     * printed and yields null.
     */
    private Activity findUnityActivity()
    {
        try {
            Class<?> clazz = Class.forName(unityActivityClass);
            Field f = clazz.getDeclaredField(unityActivityField); //NoSuchFieldException
            f.setAccessible(true);
            Activity activity = (Activity) f.get(null); //IllegalAccessException

            return activity;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onNoPromos() {

    }

    @Override
    public void onPromoFeedRefreshed() {
        // Reports the newsfeed view as closed to the host; nothing is sent when no activity is
        // found.
        Activity activity = findUnityActivity();
        if (activity != null) {
            try {
                Intent intent = new Intent("com.torverel.ivorysdk.SEND");
                JSONObject arguments = new JSONObject();
                arguments.put("action", "mm_commons_trumpet_view-closed");
                arguments.put("name", "newsfeed");
                intent.putExtra("arguments", arguments.toString());
                activity.sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNewsfeedOpened() {

    }

    @Override
    public void onPromoUpdatesFound() {

    }

    @Override
    public void onPromoUpdatesNotFound() {

    }

    @Override
    public void onPromoOpened() {

    }

    @Override
    public void onPromoClosed() {

    }

    @Override
    public void onPromoClicked() {

    }

    @Override
    public void onConfigUpdated() {
    }

    @Override
    public void onPromosDownloaded() {
        // The promo list is read and broadcast on a separate thread named promos.broadcast, so
        // this callback returns before that work finishes.
        Thread pt = new Thread() {
            public void run() {
                Activity activity = findUnityActivity();
                if (activity != null) {
                    JSONObject json = new JSONObject();

                    try {
                        Intent intent = new Intent("com.torverel.ivorysdk.SEND");

                        json.put("action", "mm_commons_trumpet_promos-updated");

                        List<Promo> promos = MM_Trumpet.requireInstance().getPromos();
                        JSONArray idsArray = new JSONArray();
                        for (Promo p : promos) {
                            JSONObject pj = new JSONObject();
                            pj.put("id", p.getId());
                            idsArray.put(pj);
                        }

                        // The id array is stored as a string nested inside the outer JSON; for
                        // example, two promos give a text value of the form [{"id":…},{"id":…}],
                        // which the host must parse a second time.
                        json.put("promos", idsArray.toString());
                        intent.putExtra("arguments", json.toString());

                        activity.sendBroadcast(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        pt.setName("promos.broadcast");
        pt.start();
    }

    @Override
    public void onPromoDismissed() {
        // Sends the same view-closed action as onPromoFeedRefreshed, but with name expanded, so
        // the host can tell which view closed.
        Activity activity = findUnityActivity();
        if (activity != null) {
            try {
                Intent intent = new Intent("com.torverel.ivorysdk.SEND");
                JSONObject arguments = new JSONObject();
                arguments.put("action", "mm_commons_trumpet_view-closed");
                arguments.put("name", "expanded");
                intent.putExtra("arguments", arguments.toString());
                activity.sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            String action = intent.getAction();
            String arguments = intent.getStringExtra("arguments");

            // Only the JSON's own action field selects a branch; the intent action merely has to
            // be non-null, and a message without arguments is ignored.
            if (action != null && arguments != null) {
                JSONObject json = new JSONObject(arguments);
                // Each if below tests the same action independently. getString throws
                // JSONException for a missing key, and the outer catch prints it, which drops the
                // rest of the message.
                if (json.getString("action").equals("mm_commons_trumpet-initialize")) {
                    String environment = json.getString("environment");
                    String appName = json.getString("name");
                    String appBundleId =  json.getString("bundleId");
                    boolean isSubscriber = json.getBoolean("isSubscriber");

                    if (json.has("activityClass")) {
                        unityActivityClass = json.getString("activityClass");
                    }

                    if (json.has("activityField")) {
                        unityActivityField = json.getString("activityField");
                    }

                    // defaults
                    Locale locale = ctx.getResources().getConfiguration().locale;
                    // Country and language fall back to the device locale, and region falls back
                    // to an empty string; for example, with no country key on a device set to
                    // fr_CA, country is CA and language is fr.
                    String country = json.has("country") ? json.getString("country") : locale.getCountry();
                    String language = json.has("language") ? json.getString("language") : locale.getLanguage();
                    String region = json.has("region") ? json.getString("region") : "";

                    Environment env = Environment.Companion.getByValue(environment);
                    App app = new App(appName, appBundleId, isSubscriber, language, country, region);
                    AnalyticsProvider analyticsProvider = new MM_BroadcastAnalyticsProvider(ctx);
                    AdsProvider adsProvider = new MM_BroadcastAdsProvider();

                    // The instance is created before addListener and init use it, and this
                    // receiver is registered before downloadPromos starts.
                    MM_Trumpet.instantiate(ctx);
                    MM_Trumpet.requireInstance().addListener(this);
                    MM_Trumpet.requireInstance().init((Application)ctx.getApplicationContext(), app, analyticsProvider, adsProvider, env);
                    MM_Trumpet.requireInstance().downloadPromos();
                }

                // The host activity must be a FragmentActivity, otherwise the cast throws and the
                // catch below handles it.
                if (json.getString("action").equals("mm_commons_trumpet-show-news-feed") && findUnityActivity() != null) {
                    MM_Trumpet.requireInstance().openNewsfeed((FragmentActivity)findUnityActivity(), json.getString("placementId"));
                }

                if (json.getString("action").equals("mm_commons_trumpet-cta-clicked")) {
                    Activity activity = findUnityActivity();
                    // The consent status is stored on the ads provider before the activity check,
                    // so it changes even when no activity is found; the cast assumes the provider
                    // is the MM_BroadcastAdsProvider set up by initialize.
                    String consentStatus = json.getString("consentStatus");
                    ((MM_BroadcastAdsProvider)MM_Trumpet.requireInstance().adsProvider).consentStatus = consentStatus;
                    MM_Trumpet.requireInstance().adsProvider.getUnitId();

                    if (activity != null) {
                        MM_Trumpet.requireInstance().openPromo((FragmentActivity)activity, json.getString("promoId"), json.getString("placement"));
                    }
                }

                if (json.getString("action").equals("mm_commons_trumpet-handle-deeplink")) {
                    Activity activity = findUnityActivity();
                    String deeplink = json.getString("deeplink");

                    // The activity only gates the call; the deeplink intent is built and handled
                    // with the receiver's context.
                    if (activity != null) {
                        Intent deeplinkIntent = MM_TrumpetDeeplinksHelper.buildDeeplinkIntent(ctx, deeplink);
                        MM_TrumpetDeeplinksHelper.handleDeeplink(ctx, deeplinkIntent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Analytics sink that forwards each event as a broadcast through the context passed in at
     * initialize.
     */
    static class MM_BroadcastAnalyticsProvider implements AnalyticsProvider {
        private Context context;

        MM_BroadcastAnalyticsProvider(Context c) {
            context = c;
        }

        @Override
        public void logEvent(@NonNull String name, @NonNull Bundle params) {
            Intent intent = new Intent("com.torverel.ivorysdk.SEND");
            JSONObject json = new JSONObject();

            try {
                json.put("action", "analytics_log-event");
                json.put("name", name);

                JSONObject parameters = new JSONObject();
                // JSONObject.wrap converts bundle values into JSON types; values it cannot convert
                // come back null, and put with a null value leaves that key out.
                for (String key : params.keySet()) {
                    parameters.put(key, JSONObject.wrap(params.get(key)));
                }

                json.put("parameters", parameters);
                intent.putExtra("arguments", json.toString());
                context.sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void logError(@NonNull String message) {
            // Errors go out as an analytics_log-event named trumpet_api_error, with the message at
            // the top level instead of under parameters.
            Intent intent = new Intent("com.torverel.ivorysdk.SEND");
            JSONObject json = new JSONObject();

            try {
                json.put("action", "analytics_log-event");
                json.put("name", "trumpet_api_error");
                json.put("message", message);

                intent.putExtra("arguments", json.toString());
                context.sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ads provider that reports ads disabled and already loaded, with zero ads and no timeout; its
     * only state is consentStatus, which getUnitId returns.
     */
    static class MM_BroadcastAdsProvider implements AdsProvider {
        /**
         * Written by the cta-clicked action; it stays empty until such a message arrives.
         */
        public String consentStatus = "";

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Nullable
        @Override
        public String getUnitId() {
            return consentStatus;
        }

        @Override
        public long getTimeoutMillis() {
            return 0;
        }

        @Nullable
        @Override
        public String getPlacementId() {
            return null;
        }

        @Override
        public void requestConsent(@NonNull Function0<Unit> result) {
            // The callback runs at once on the caller's thread, with no consent prompt shown.
            result.invoke();
        }

        @Override
        public boolean isLoaded() {
            return true;
        }

        @Override
        public int getAdCount() {
            return 0;
        }
    }
}
