/*
 * Builds and shows an About dialog from an inflated layout, with the share and rate buttons set on
 * the builder and the other rows wired to the same view after it is shown. Each row opens
 * something on tap: the terms page, the privacy policy, a support email carrying the purchase
 * lists and user id, a help page, the privacy center or the open-source licences screen. The
 * caller passes in the purchase lists and a listener for the restore row, and that row is hidden
 * once AdsManager reports a purchase.
 */
package com.torlerio.supersimpleshoppinglist.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torlerio.supersimpleshoppinglist.R;
import com.torlerio.supersimpleshoppinglist.ads.AdsManager;
import com.torlerio.supersimpleshoppinglist.utils.Intents;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.torverel.ivorysdk.core.Ivory_Java;

import io.torverel.commons.android.MM_StoreHelper;
import io.torverel.commons.android.MM_SupportHelper;
import io.torverel.commons.android.logs.MM_LogsHelper;

import java.util.List;

/**
 * Dialog that shows the version number and useful links
 */
public class AboutDialog {
    /**
     * Callback the caller supplies; it runs when the restore purchases row is tapped, and this
     * class does nothing else on that tap.
     */
    public interface RestorePurchasesClickListener {
        void onRestorePurchasesClick();
    }

    /**
     * The two lists are used only as support email metadata, and the listener is called only from
     * the restore row.
     */
    public static void showAboutDialog(Context context,
                                       List subscriptions,
                                       List inAppPurchases,
                                       RestorePurchasesClickListener listener) {

        AlertDialog.Builder aboutDlgBuilder = new AlertDialog.Builder(context, R.style.DialogTheme);
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // Inflated with no parent because the dialog, not a container, becomes its host through
        // setView.
        View aboutView = layoutInflater.inflate(R.layout.about_body, null);
        TextView versionText = aboutView.findViewById(R.id.about_dialog_tv_version);

        aboutDlgBuilder.setView(aboutView)
                .setCancelable(true)
                .setNeutralButton(R.string.about_dialog_app_share, (dialog, which) -> {
                    final String text = context.getResources().getString(R.string.about_dialog_app_share_subject)
                            + " " + context.getResources().getString(R.string.app_name);
                    // For example, a subject string "Check out" with app name "Shop" gives the
                    // body "Check out Shop: " followed by the store link and two newlines.
                    String shareBody = text + ": https://play.google.com/store/apps/details?id=com.torlerio.supersimpleshoppinglist\n\n";
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, text);
                    shareIntent.putExtra(Intent.EXTRA_TITLE, text);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    // If no app can take the chooser intent, the exception is swallowed and the
                    // tap simply does nothing.
                    try {
                        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.about_dialog_app_share)));
                    } catch (ActivityNotFoundException ignored) {
                    }
                })
                .setPositiveButton(R.string.about_dialog_app_rate, (dialog, which) -> {
                    MM_StoreHelper.launchAppStorePage(context, "com.torlerio.supersimpleshoppinglist");
                });
        // The rows below are filled in after show; this still takes effect because aboutView is
        // the very object the dialog displays.
        aboutDlgBuilder.show();

        // The version label is a fixed string rather than a value read from the package at
        // runtime.
        versionText.setText("4.1.1(25064)");

        // Forced visible in code, so it appears whatever visibility the layout gives it.
        LinearLayout tos = aboutView.findViewById(R.id.about_dialog_tos);
        tos.setVisibility(View.VISIBLE);
        tos.setOnClickListener(v -> openTermsOfService(context));

        // Setup privacy policy
        LinearLayout privacyPolicy = aboutView.findViewById(R.id.about_dialog_privacyPolicy);
        privacyPolicy.setOnClickListener(v -> showPrivacyPolicy());

        // Setup email support
        LinearLayout emailSupport = aboutView.findViewById(R.id.about_dialog_email_support);
        emailSupport.setOnClickListener(v -> {
            // Logs are flushed on each tap before the support email is started. The metadata takes
            // in-app purchases before subscriptions, the reverse of this method's parameter order.
            MM_LogsHelper.flushLogs(context);
            MM_SupportHelper.sendSupportEmail(context, context.getString(R.string.support_issue), new MM_SupportHelper.MM_SupportMetadata(context.getString(R.string.app_name),
                    inAppPurchases,
                    subscriptions,
                    Ivory_Java.Instance.UserProfile.GetUserId()));
        });

        LinearLayout help = aboutView.findViewById(R.id.about_dialog_help);
        help.setOnClickListener(v -> context.startActivity(Intents.viewUrl("https://support.example/hc/en-us")));

        // Restore purchases; hidden when already purchased
        LinearLayout restorePurchases = aboutView.findViewById(R.id.about_dialog_restore_purchases);
        restorePurchases.setOnClickListener(v -> listener.onRestorePurchasesClick());
        // The click listener is attached either way; hiding the row only keeps it from being
        // tapped once a purchase is recorded.
        if (AdsManager.isPurchased(context)) {
            restorePurchases.setVisibility(View.GONE);
        }

        // Privacy and settings
        TextView privacyCenterSummary = aboutView.findViewById(R.id.about_dialog_privacy_settings_description);
        // The summary text comes from the consent helper each time the dialog opens, not from app
        // resources.
        privacyCenterSummary.setText(Ivory_Java.ConsentHelper.GetPrivacyCenterText());

        LinearLayout navPrivacyCenterButton = aboutView.findViewById(R.id.about_dialog_privacy_settings);
        navPrivacyCenterButton.setOnClickListener(v -> Ivory_Java.ConsentHelper.ShowPrivacyCenter());

        // Third Party Licences
        View thirdPartyLicences = aboutView.findViewById(R.id.about_dialog_third_party_licenses);
        // Opens the licences screen through an explicit intent for that activity class.
        thirdPartyLicences.setOnClickListener(v -> {
            Intent intent = new Intent(context, OssLicensesMenuActivity.class);
            context.startActivity(intent);
        });
    }


    /**
     * Delegates to the consent helper, which shows the privacy policy in a web view; no context is
     * needed here.
     */
    private static void showPrivacyPolicy() {
        Ivory_Java.ConsentHelper.ShowPrivacyPolicyWebView();
    }


    /**
     * Opens the terms page with an ACTION_VIEW intent on the parsed address.
     */
    private static void openTermsOfService(Context context) {
        Uri myUri = Uri.parse("https://publisher.example/terms-of-service/");
        context.startActivity(new Intent(Intent.ACTION_VIEW, myUri));
    }
}
