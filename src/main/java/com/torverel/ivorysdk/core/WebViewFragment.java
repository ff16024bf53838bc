/*
 * Shows a URL in a full-screen WebView inside a white, untitled dialog with a top bar and a close
 * button. show stores the URL in the fragment arguments. onAttach and onDetach read those
 * arguments to emit opened and closed system events, and onViewCreated reads them to load the
 * page. The top bar takes the theme's primary color, and the close icon turns black or white to
 * contrast with it.
 */
package com.torverel.ivorysdk.core;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends DialogFragment

{
    //============================================================================================
    //Creation Code
    private static final String ARG_URL = "url";

    public static boolean show(@NonNull FragmentActivity activity, @NonNull final String urlString)
    {
        // Returns false without adding the fragment when the activity is finishing or destroyed;
        // otherwise it commits with state loss allowed and returns true.
        if (activity.isFinishing() || activity.isDestroyed())
        {
            return false;
        }

        WebViewFragment fragment = new WebViewFragment();

        Bundle args = new Bundle();
        args.putString(ARG_URL, urlString);
        fragment.setArguments(args);

        activity.getSupportFragmentManager().beginTransaction().add(fragment, "IvoryWebViewFragment").commitAllowingStateLoss();
        return true;
    }

    //============================================================================================
    //Fragment Methods
    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        //INFO: WebView Opened
        {
            final JSONObject json = new JSONObject();

            Bundle bundle = getArguments();
            if (bundle != null)
            {
                try
                {
                    // Sends the URL as {"url": ...}; with no arguments, or a missing URL string,
                    // the payload is just {}.
                    json.put(ARG_URL, bundle.getString(ARG_URL));
                }
                catch (JSONException jsonException)
                {
                    jsonException.printStackTrace();
                }
            }

            Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WEBVIEW_Opened, json.toString());
        }
    }

    @Override
    public void onDetach()
    {
        // Emits the closed event with the same payload shape as the opened event in onAttach.
        super.onDetach();

        //INFO: WebView Closed
        {
            final JSONObject json = new JSONObject();

            Bundle bundle = getArguments();
            if (bundle != null)
            {
                try
                {
                    json.put(ARG_URL, bundle.getString(ARG_URL));
                }
                catch (JSONException jsonException)
                {
                    jsonException.printStackTrace();
                }
            }

            Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WEBVIEW_Closed, json.toString());
        }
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
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Clearing this flag keeps the dialog window from inheriting a translucent status bar.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.webviewfragment, container, false);
    }

    //============================================================================================
    //Methods
    @Override
    public void onStart()
    {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Stretches the window to full screen once the dialog exists.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        View topBar = view.findViewById(R.id.topBar);
        ImageButton buttonClose = view.findViewById(R.id.buttonClose);
        setupTopBarColors(topBar, buttonClose);

        buttonClose.setOnClickListener((v) -> dismissAllowingStateLoss());

        WebView webView = view.findViewById(R.id.webView);
        setupWebView(webView);

        Bundle bundle = getArguments();
        if(bundle != null)
        {
            // With no arguments, no page is loaded and the WebView stays blank.
            webView.loadUrl(bundle.getString(ARG_URL));
        }
    }

    //============================================================================================
    //Methods
    private void setupTopBarColors(View topBar, ImageButton buttonClose)
    {
        // Any failure, such as having no attached context, leaves the layout's own colors in
        // place.
        try
        {
            TypedValue typedValue = new TypedValue();
            Context context = getContext();
            // Reads colorPrimary from the context's theme, falling back to transparent when it is
            // not defined.
            TypedArray typedArray = context.obtainStyledAttributes(typedValue.data, new int[] { android.R.attr.colorPrimary });

            int color = typedArray.getColor(0, Color.TRANSPARENT);
            typedArray.recycle();

            // Alpha is forced to full so a translucent primary is judged by its RGB alone.
            // Luminance above 0.5 gives a black icon, otherwise white: white scores 1.0 and gets
            // black, while the transparent default becomes opaque black at 0.0 and gets white.
            int colorAlpha = ColorUtils.setAlphaComponent(color, 255);
            int foregroundColor = ColorUtils.calculateLuminance(colorAlpha) > 0.5 ? Color.BLACK : Color.WHITE;

            // The bar keeps the original color, including its alpha.
            topBar.setBackgroundColor(color);
            buttonClose.setColorFilter(foregroundColor);
        }
        catch(Exception ignored)
        {

        }
    }

    private void setupWebView(WebView webView)
    {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The user agent comes from the system http.agent property instead of the WebView default.
        webSettings.setUserAgentString(System.getProperty("http.agent"));
        // An HTTPS page may not load HTTP resources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
    }
}
