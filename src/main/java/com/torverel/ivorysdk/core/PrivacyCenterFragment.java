/*
 * Shows a full-screen, untitled white dialog of privacy actions: a localized title and subtitle, a
 * close button, and a column of buttons built in code from localized labels. Which consent button
 * appears depends on the consent state and UI type, read from the Ivory_Java singleton when the
 * view is created. Each button hands off to the consent, localization or platform helpers; the
 * fragment itself keeps no state.
 */
package com.torverel.ivorysdk.core;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class PrivacyCenterFragment extends DialogFragment
{
    //============================================================================================
    //Creation Code
    public static boolean show(@NonNull FragmentActivity activity)
    {
        PrivacyCenterFragment fragment = new PrivacyCenterFragment();
        // With no container view, DialogFragment shows the fragment as a dialog. Allowing state
        // loss lets this run after the activity has saved its state, and true is returned in every
        // case.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "IvoryPrivacyCenterFragment").commitAllowingStateLoss();
        return true;
    }

    //============================================================================================
    //DialogFragment Methods
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null)
        {
            // This must run before the dialog's content is set, which is why it happens here and
            // not in onStart.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.privacycenterfragment, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // The window size is applied in onStart, once the dialog exists, to stretch it across
            // the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        TextView title = view.findViewById(R.id.textTitle);
        ImageButton buttonClose = view.findViewById(R.id.buttonClose);
        TextView textSubtitle = view.findViewById(R.id.textSubtitle);
        LinearLayout layoutButtons = view.findViewById(R.id.layoutButtons);

        Ivory_Java kernel = Ivory_Java.Instance;
        final String titleText        = kernel.Localizations.GetLocalizedText("privacy_center_title");
        final String subtitleText     = kernel.Localizations.GetLocalizedText("privacy_center_subtitle");

        title.setText(titleText);
        textSubtitle.setText(subtitleText);
        // Dismissing with state loss allowed means a tap after the activity saved its state does
        // not throw.
        buttonClose.setOnClickListener((v) -> dismissAllowingStateLoss());

        // The consent UI type is read only here, so the buttons do not change until the view is
        // created again.
        ShowButtonsForType(kernel.Consents.GetConsentUIType(), layoutButtons);
    }

    //============================================================================================
    //Layout Methods
    private void ShowButtonsForType(Ivory_Java.ConsentUIType type, LinearLayout layoutButtons)
    {
        Ivory_Java kernel = Ivory_Java.Instance;

        // Buttons are appended in call order, so the rows read terms, privacy policy, the consent
        // button, then privacy requests.
        AddNewPrivacyButton(layoutButtons, kernel.Localizations.GetLocalizedText("privacy_center_tos"), R.drawable.ic_terms, (v) -> onTermsClicked());
        AddNewPrivacyButton(layoutButtons, kernel.Localizations.GetLocalizedText("privacy_center_pp"), R.drawable.ic_privacy_policy, (v) -> onPrivacyClicked());

        // Do-not-sell is shown when consents are not ready or the type is CPRA. For example, ready
        // with CPRA gives do-not-sell, while ready with any other type gives preferences.
        if(!kernel.Consents.IsReady() || type == Ivory_Java.ConsentUIType.CPRA)
        {
            // The trailing true shrinks this label to 12sp.
            AddNewPrivacyButton(layoutButtons, kernel.Localizations.GetLocalizedText("privacy_center_do_not_sell"), R.drawable.ic_do_not_sell, (v) -> onDoNotSellClicked(), true);
        }
        else
        {
            AddNewPrivacyButton(layoutButtons, kernel.Localizations.GetLocalizedText("privacy_center_privacy_preferences"), R.drawable.ic_privacy_prefs, (v) -> onPrivacyPreferencesClicked());
        }

        AddNewPrivacyButton(layoutButtons, kernel.Localizations.GetLocalizedText("privacy_center_privacy_requests"), R.drawable.ic_requests, (v) -> onPrivacyRequestsClicked());
    }

    private void AddNewPrivacyButton(ViewGroup viewGroup, String content, @DrawableRes int iconID, View.OnClickListener listener)
    {
        AddNewPrivacyButton(viewGroup, content, iconID, listener, false);
    }

    private void AddNewPrivacyButton(ViewGroup viewGroup, String content, @DrawableRes int iconID, View.OnClickListener listener, boolean isSmallText)
    {
        // The view is inflated without attaching, so the parent's layout params apply, and it is
        // then added at the end.
        View buttonView = LayoutInflater.from(getContext()).inflate(R.layout.layout_privacy_button, viewGroup, false);
        TextView textView = buttonView.findViewById(R.id.text);
        ImageView imageView = buttonView.findViewById(R.id.icon);

        textView.setText(content);

        if(isSmallText)
        {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }

        imageView.setImageResource(iconID);
        // The icon's accessibility description is the same text as its label.
        imageView.setContentDescription(content);

        buttonView.setOnClickListener(listener);

        viewGroup.addView(buttonView);
    }

    //============================================================================================
    //Button Handlers
    private void onTermsClicked()
    {
        // The terms URL is itself a localized string, so each language can point to its own page.
        String url = Ivory_Java.Instance.Localizations.GetLocalizedText("tos_url");
        PlatformHelper.Instance.OpenWebView(url);
    }

    private void onPrivacyClicked()
    {
        Ivory_Java.ConsentHelper.ShowPrivacyPolicyWebView();
    }

    private void onPrivacyRequestsClicked()
    {
        Ivory_Java.ConsentHelper.ShowDSARWebView();
    }

    private void onPrivacyPreferencesClicked()
    {
        Ivory_Java.Instance.Consents.ShowDetailedConsentUI();
    }

    private void onDoNotSellClicked()
    {
        Ivory_Java kernel = Ivory_Java.Instance;

        // This button may have been chosen while consents were not ready; if they are ready by the
        // time of the click, the detailed UI opens directly.
        if (kernel.Consents.IsReady())
        {
            kernel.Consents.ShowDetailedConsentUI();
        }
        else
        {
            Toast.makeText(getContext(),
                    kernel.Localizations.GetLocalizedText("privacy_center_error"),
                    Toast.LENGTH_LONG).show();
            // After the error toast, consent initialization starts, so a later tap can succeed.
            kernel.Consents.Initialize();
        }
    }
}
