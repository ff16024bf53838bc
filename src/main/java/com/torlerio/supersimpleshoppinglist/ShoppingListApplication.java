/*
 * Handles process-wide setup and app-open detection. onCreate starts Firebase and Picasso, stores
 * the application context in the static appContext, and loads config. It then starts logging and
 * the review, remote-config, email-collection and Trumpet helpers, and finally registers activity
 * lifecycle callbacks. Those callbacks count started activities so that a move from none to one
 * started activity is treated as an app open, which can start the subscription flow.
 */
package com.torlerio.supersimpleshoppinglist;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import com.torlerio.supersimpleshoppinglist.ads.PurchaseCodeUtils;
import com.torlerio.supersimpleshoppinglist.ads.RemoteConfig;
import com.torlerio.supersimpleshoppinglist.billing.SubscriptionActivity;
import com.torlerio.supersimpleshoppinglist.billing.UpgradeHelper;
import com.torlerio.supersimpleshoppinglist.emailcollection.EmailCollectionHelper;
import com.torlerio.supersimpleshoppinglist.trumpet.TrumpetHelper;
import com.torlerio.supersimpleshoppinglist.utils.AppOpenFlowHelper;
import com.torlerio.supersimpleshoppinglist.utils.AppReviewsHelper;
import com.torlerio.supersimpleshoppinglist.utils.IvoryHelper;

import io.torverel.app.review.MM_AppReviewHelper;
import io.torverel.commons.android.logs.MM_LogsHelper;

public class ShoppingListApplication extends Application {
    /**
     * Assigned in onCreate and null before that, so code that runs earlier, such as
     * attachBaseContext, cannot use it.
     */
    public static Context appContext;

    /**
     * Counts activities that are between onStart and onStop. A value of 0 means no activity is
     * started.
     */
    private int startedActivities = 0;
    /**
     * Records whether the last stopped activity was stopping because of a configuration change
     * such as rotation.
     */
    private boolean changingConfigurations = false;

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // When an activity is recreated for rotation, the old one stops (the count goes
                // from 1 to 0 and the flag is true) and the new one starts (the count goes from 0
                // to 1). The flag keeps that restart from being recorded as a new app open.
                if (++startedActivities == 1 && !changingConfigurations) {
                    AppOpenFlowHelper helper = AppOpenFlowHelper.INSTANCE;
                    helper.recordAppOpen(activity);

                    // The subscription screen is not launched over itself, and it is skipped once
                    // a purchase code has been entered. recordResumeSubscription notes the prompt
                    // only after it has been started.
                    if (!(activity instanceof SubscriptionActivity) &&
                            helper.shouldShowResumeSubscription(activity) &&
                            !PurchaseCodeUtils.hasInputCode(appContext)) {
                        UpgradeHelper.startSubscription(activity);
                        helper.recordResumeSubscription(activity);
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The flag is read before the decrement, so the next onActivityStarted knows why
                // the count reached zero.
                changingConfigurations = activity.isChangingConfigurations();
                --startedActivities;
            }
        });
    }

    private void initLogging() {
        // Uses appContext, so this must run after appContext is assigned in onCreate.
        MM_LogsHelper.setCrashLoggingEnabled(this, true,
                MM_AppReviewHelper.installCrashHandler(appContext));
        MM_LogsHelper.logInfo(this, "ShoppingListApplication", "Starting new session");
        MM_LogsHelper.flushLogs(this);
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // MultiDex is installed here, before onCreate, so that classes in secondary dex files can
        // be loaded during startup.
        MultiDex.install(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase and Picasso start here, as their libraries' content providers would (library manifests are not merged).
        com.google.firebase.FirebaseApp.initializeApp(this);
        try {
            com.squareup.picasso.Picasso.setSingletonInstance(new com.squareup.picasso.Picasso.Builder(this).build());
        } catch (IllegalStateException alreadySet) {
            // a second Application in one process (a test host) keeps the first instance
        }
        // Assigned before the calls below, and initLogging reads it directly, so this line must
        // stay ahead of them.
        appContext = getApplicationContext();
        IvoryHelper.loadSecureConfig(this);
        initLogging();
        AppReviewsHelper.initAppReviews(this);
        RemoteConfig.initialize();
        EmailCollectionHelper.initialize(this);
        TrumpetHelper.INSTANCE.initialize(this);
        // Registered last, so app-open handling starts only after every helper above has been
        // initialized.
        registerLifecycleCallbacks();
    }
}
