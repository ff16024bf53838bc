/*
 * Drives the started MainActivity under Robolectric to check the About dialog and push
 * notifications. start() runs these steps in order: clear FileProvider's cache, set up the test
 * device, point the Ivory core at this test's application, launch the activity, accept a consent
 * dialog if one shows, and drain the activity starts of the open flow. That way each test begins
 * with an empty queue of started intents. The About test then checks each entry's intent, fragment
 * or toast in turn. The notification test emits messages through the Ivory event bus and follows
 * the intent of the posted notification. idle() advances main-looper time after each step, so work
 * the app posts has run before anything is asserted.
 */
package com.torlerio.supersimpleshoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.torlerio.supersimpleshoppinglist.billing.BillingActivity;
import com.torlerio.supersimpleshoppinglist.billing.SubscriptionActivity;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.trumpet.ui.newsfeed.TrumpetNewsfeedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The About dialog and push notifications with their deep links, from the started app. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndNotificationsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        forgetTheFileProviderRoots();
        Application app = RuntimeEnvironment.getApplication();
        // Set up before the activity is built, so the activity sees this state from its first
        // onCreate.
        TestDevice.setUp(app);
        // Points the JVM-wide PlatformHelper at this application before the activity starts, so
        // its lifecycle callbacks see MainActivity being created.
        IvoryHost.follow(app);
        // setup() takes the activity through create, start, postCreate, resume and visible, in
        // that order.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets startup work posted to the main looper, such as the consent UI, run for 100 ms of
        // looper time.
        idle(100);
        // The consent UI, when this JVM has not answered it yet
        Dialog consent = ShadowDialog.getLatestDialog();
        // Checked by type and showing state, because the latest dialog may be missing or may
        // belong to an earlier test in the same JVM.
        if (consent instanceof android.app.AlertDialog && consent.isShowing()) {
            ((android.app.AlertDialog) consent).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);
        }
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the paywall of the app's open flow
    }

    @Test
    public void eachAboutEntryFiresItsIntentOrScreen() throws Exception {
        // What the store reported as owned: one product, one subscription
        Field owned = BillingActivity.class.getDeclaredField("ownedProducts");
        // The field is declared on BillingActivity and read from this activity, which works
        // because MainActivity is a BillingActivity.
        owned.setAccessible(true);
        ((List) owned.get(activity)).addAll(Arrays.asList("sssl_adsfree", "sssl_adsfree_year_subs"));
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        idle(100);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        // Expects the exact versionName(versionCode) text, so a version bump in the build must
        // update this string.
        assertEquals("4.1.1(25064)", ((TextView) about.findViewById(R.id.about_dialog_tv_version)).getText().toString());

        // Each plain link is checked through the data of the next started intent;
        // getNextStartedActivity also removes that intent from the queue.
        about.findViewById(R.id.about_dialog_tos).performClick();
        assertEquals("https://publisher.example/terms-of-service/", shadowOf(activity).getNextStartedActivity().getDataString());
        about.findViewById(R.id.about_dialog_help).performClick();
        assertEquals("https://support.example/hc/en-us", shadowOf(activity).getNextStartedActivity().getDataString());
        about.findViewById(R.id.about_dialog_third_party_licenses).performClick();
        // The licenses entry starts an explicit activity instead of a URL, so its component class
        // is compared.
        assertEquals(OssLicensesMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The privacy policy opens as a WebView fragment inside this activity instead of as a new
        // intent.
        about.findViewById(R.id.about_dialog_privacyPolicy).performClick();
        idle(100);
        WebView policy = activity.getSupportFragmentManager().findFragmentByTag("IvoryWebViewFragment").requireView().findViewById(com.torverel.ivorysdk.core.R.id.webView);
        // The fragment is found by its tag, and the loaded URL is read from the WebView's shadow.
        assertEquals("https://publisher.example/privacy-policy/", shadowOf(policy).getLastLoadedUrl());
        // The description under privacy settings must be the consent helper's own text.
        assertEquals(Ivory_Java.ConsentHelper.GetPrivacyCenterText(), ((TextView) about.findViewById(R.id.about_dialog_privacy_settings_description)).getText().toString());
        about.findViewById(R.id.about_dialog_privacy_settings).performClick();
        idle(100);
        // Privacy settings open a fragment, so only its presence under the tag is checked.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("IvoryPrivacyCenterFragment"));

        about.findViewById(R.id.about_dialog_email_support).performClick();
        // Work outside the main looper needs wall-clock time, so each round sleeps 50 ms and then
        // idles 10 ms, for up to 100 rounds. peekNextStartedActivity leaves the intent queued for
        // the line below.
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            idle(10);
        }
        // The started intent wraps the send intent in EXTRA_INTENT, so the e-mail itself is read
        // from that extra.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The body lists the owned products set above: one-time purchases and subscriptions on
        // separate lines.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("IAP: sssl_adsfree\nSubscriptions: sssl_adsfree_year_subs"));

        about.findViewById(R.id.about_dialog_restore_purchases).performClick();
        // The test answers in the store's place with an empty owned list, which must produce the
        // no-products toast.
        activity.onOwnedPurchasesLoaded(Collections.emptyList(), false); // the store's answer: nothing owned
        assertEquals(activity.getString(R.string.restore_purchases_no_products), ShadowToast.getTextOfLatestToast());

        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // The positive button leads to the app's store listing through a market: URI.
        assertEquals("market://details?id=com.torlerio.supersimpleshoppinglist", shadowOf(activity).getNextStartedActivity().getDataString());
        // The positive click dismissed the dialog, so the menu opens it again to reach the neutral
        // button.
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(10);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String appName = activity.getString(R.string.app_name);
        // The share text must end with the app name followed by the store link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + appName + ": https://play.google.com/store/apps/details?id=com.torlerio.supersimpleshoppinglist\n\n"));
        // An index of -1 shows the app name never appears twice in a row.
        assertEquals(-1, share.getStringExtra(Intent.EXTRA_TEXT).indexOf(appName + " " + appName));
    }

    @Test
    public void aPushMessagePostsANotificationWhoseDeepLinkOpensItsScreen() {
        // Grants the notification permission, so posting is not refused for lack of it.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The message travels as a JSON string inside the info field of the event JSON, so its
        // quotes are escaped twice.
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.NOTIFICATIONS_MESSAGE_Received,
                "{\"info\":\"{\\\"notification\\\":{\\\"title\\\":\\\"News\\\",\\\"body\\\":\\\"See what is new\\\"},\\\"data\\\":{\\\"deeplink\\\":\\\"trumpet://newsfeed\\\"}}\"}");

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // One message must give exactly one posted notification.
        assertEquals(1, posted.size());
        assertEquals("News", shadowOf(posted.get(0)).getContentTitle().toString());
        // The saved intent of the content PendingIntent is what a tap starts; for this link it
        // names the newsfeed screen directly.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(TrumpetNewsfeedActivity.class.getName(), tap.getComponent().getClassName());

        // The same message shown by the system while the app was away opens the app with the link in its extras.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("deeplink", "trumpet://newsfeed");
        // newIntent delivers the launch intent to the running activity, as a tap on a notification
        // shown by the system would.
        controller.newIntent(launch);
        assertEquals(TrumpetNewsfeedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A link of the app's own opens the app, which hands it on to the screen it names.
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.NOTIFICATIONS_MESSAGE_Received,
                "{\"info\":\"{\\\"notification\\\":{\\\"title\\\":\\\"Sale\\\"},\\\"data\\\":{\\\"deeplink\\\":\\\"sssl://subscribe\\\"}}\"}");
        // The second message's notification is read by id 1.
        tap = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
        // A link in the app's own scheme resolves to MainActivity instead of to the screen it
        // names.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        // The first newIntent hands the link to MainActivity, which starts an intent of its own.
        // Feeding that intent back in lets MainActivity route it to the subscription screen.
        controller.newIntent(tap);
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        // 600 ms of looper time lets the delayed routing run before the started screen is read.
        idle(600);
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @After
    public void forgetTheFileProviderRoots() throws Exception {
        // FileProvider keeps the roots of the first files folder it saw; each test has its own
        // (cleared before, for the e-mail here, and after, for the tests that follow).
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map) cache.get(null)).clear();
    }

    /**
     * Moves the main looper's clock forward by ms, running every task that falls due within that
     * time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
