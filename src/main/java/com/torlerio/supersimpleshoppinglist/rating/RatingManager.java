/*
 * Decides when to ask the user to rate the app and routes the answer either to the store listing
 * or to a support email. Its state lives in a private "rating" SharedPreferences file holding the
 * open count, the first-open, last-prompt and last-crash timestamps, and a do-not-ask-again flag.
 * Callers report events through onAppOpened and setLastCrashTimestamp, then call
 * maybeShowRatePrompt, which shows the prompt only when every check in shouldShowRatePrompt
 * passes. Answering "no" leads to a second dialog offering support, and answering "yes" opens the
 * store.
 */
package com.torlerio.supersimpleshoppinglist.rating;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import com.torlerio.supersimpleshoppinglist.R;
import com.torlerio.supersimpleshoppinglist.ads.AdsManager;
import com.torlerio.supersimpleshoppinglist.billing.BillingActivity;
import com.torlerio.supersimpleshoppinglist.utils.BatteryUtils;
import com.torlerio.supersimpleshoppinglist.utils.TimeUtils;
import com.safedk.android.utils.Logger;

import io.torverel.commons.android.MM_SupportHelper;

import java.util.List;

public final class RatingManager {

    /**
     * Created lazily on the first getInstance call and shared for the rest of the process.
     */
    private static RatingManager instance;

    private final SharedPreferences preferences;

    private RatingManager(Context context) {
        preferences = context.getSharedPreferences("rating", Context.MODE_PRIVATE);
    }

    public static synchronized RatingManager getInstance(Context context) {

        if (instance == null) {
            // The application context is kept, so the singleton never holds on to the activity
            // passed in.
            instance = new RatingManager(context.getApplicationContext());
        }

        return instance;
    }

    public void maybeShowRatePrompt(Activity activity) {

        if (shouldShowRatePrompt(activity)) {
            showRatePrompt(activity);
            // The prompt time is recorded as soon as the dialog is shown, whatever the user
            // answers, so the next check measures from this showing.
            setLastPromptTimestamp(System.currentTimeMillis());
        }

    }

    public void openSupport(Activity activity) {
        // Remains null when the activity is not a BillingActivity, and is passed on as null in
        // that case.
        List skuPurchases = null;

        if (activity instanceof BillingActivity) {
            BillingActivity billingActivity = (BillingActivity) activity;
            skuPurchases = billingActivity.getOwnedPurchases();
        }
        String subject = activity.getString(R.string.rating_suggestion_subject);
        MM_SupportHelper.a(activity, activity.getString(R.string.rating_suggestion_support_email), subject, skuPurchases);

    }

    // opened count at least 3, plus timing and device state conditions
    private boolean shouldShowRatePrompt(Context context) {
        // Every condition must hold and && stops at the first failure; for example, a stored open
        // count of 2 refuses the prompt whatever the timestamps say.
        return !isDoNotAskAgain() &&
                !BatteryUtils.a(context) &&
                TimeUtils.a(getLastPromptTimestamp()) > 7 &&
                TimeUtils.a(getLastCrashTimestamp()) > 1 &&
                getAppOpenedCount() >= 3 &&
                TimeUtils.a(getFirstOpenTimestamp()) > 1 &&
                TimeUtils.b(AdsManager.i()) > 20;
    }

    public boolean isDoNotAskAgain() {
        // Defaults to false, so a user is asked until they tick the checkbox.
        return preferences.getBoolean("doNotAskAgain", false);
    }

    private void setDoNotAskAgain(boolean doNotAskAgain) {
        preferences.edit().putBoolean("doNotAskAgain", doNotAskAgain).apply();
    }

    private long getLastCrashTimestamp() {
        return preferences.getLong("lastCrashTimestamp", 0);
    }

    private int getAppOpenedCount() {
        // Reads 0 until onAppOpened has run at least once.
        return preferences.getInt("appOpenedCount",0);
    }

    private long getFirstOpenTimestamp() {
        return preferences.getLong("firstOpenTimestamp",0);
    }

    private long getLastPromptTimestamp() {
        return preferences.getLong("lastPromptTimestamp", 0);
    }

    private void setLastPromptTimestamp(long timestamp) {
        preferences.edit().putLong("lastPromptTimestamp", timestamp).apply();
    }

    public void openStore(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        // NO_HISTORY keeps the store screen out of the back stack, and the document/multiple-task
        // flags launch it as a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // A device with no handler for market links throws ActivityNotFoundException, which
        // switches to the web URL below.
        try {
            startActivityWithLog(activity, intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();

            // Fall back to the web store when no app handles market links
            Intent notFoundIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName()));
            startActivityWithLog(activity, notFoundIntent);
        }
    }

    public void onAppOpened() {
        // Read-then-write increment: a stored 2 becomes 3, which is the first value that passes
        // the open-count check.
        int appOpenedCount = getAppOpenedCount();
        preferences.edit().putInt("appOpenedCount", appOpenedCount + 1).apply();
        // Called on every open, but it only writes the timestamp the first time.
        initFirstOpenTimestamp();
    }

    public void setLastCrashTimestamp(long timestamp) {
        preferences.edit().putLong("lastCrashTimestamp", timestamp).apply();
    }

    private void initFirstOpenTimestamp() {
        // 0 is the preference default and therefore means "never recorded".
        if (getFirstOpenTimestamp() == 0) {
            preferences.edit().putLong("firstOpenTimestamp", System.currentTimeMillis()).apply();
        }
    }

    public void showRatePrompt(Activity activity) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.alert_dialog_rate_app,null,false);

        CheckBox checkBox = view.findViewById(R.id.checkbox_do_not_ask_again);
        // The checkbox starts from the stored flag because showRatePrompt is public and can be
        // called without the maybeShowRatePrompt checks.
        checkBox.setChecked(isDoNotAskAgain());
        // Each toggle is saved at once, so the choice persists even if the user then leaves the
        // dialog without pressing a button.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                onDoNotAskAgainChanged(buttonView, isChecked));


        new AlertDialog.Builder(activity)
                .setMessage(R.string.rating_message)
                .setNegativeButton(R.string.rating_button_no, (dialog, which) ->
                        onRateDeclined(activity, dialog, which))
                .setPositiveButton(R.string.rating_button_yes, (dialog, which) ->
                        onRateConfirmed(activity, dialog, which))
                .setView(view)
                .show();
    }

    private void onDoNotAskAgainChanged(CompoundButton compoundButton, boolean isChecked) {
        this.setDoNotAskAgain(isChecked);
    }

    /**
     * Declining does not end the flow; it chains into the support offer.
     */
    private void onRateDeclined(Activity activity, DialogInterface dialogInterface, int i) {
        showSupportPrompt(activity);
    }

    private void onRateConfirmed(Activity activity, DialogInterface dialogInterface, int i) {
        this.openStore(activity);
    }

    private void showSupportPrompt(Activity activity) {
        // The cancel button has no listener and only dismisses this second dialog.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.rating_support_message)
                .setNegativeButton(R.string.rating_button_cancel, null)
                .setPositiveButton(R.string.rating_button_ok, (dialog, which) ->
                        onSupportConfirmed(activity, dialog, which))
                .show();
    }

    private void onSupportConfirmed(Activity activity, DialogInterface dialogInterface, int i) {
        this.openSupport(activity);
    }

    // Logs the call and starts the activity if an intent is given
    public static void startActivityWithLog(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // The call is logged even when the intent is null, and only then is the null intent
        // ignored.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
