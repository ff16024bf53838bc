/*
 * Binds the expanded screen layout, whose LinearLayout root holds, found by id anywhere below it,
 * a toolbar, a ScrollView, image and text views, a call-to-action Button, a LinearLayout with its
 * own text, two plain Views, a ProgressBar, a FrameLayout and two WebViews. inflate creates the
 * tree and hands it to bind. bind resolves the eighteen child views one after another and builds
 * the binding only after all of them are found. The first lookup that comes back empty stops the
 * rest and produces a NullPointerException naming that view's id, so the later views are never
 * checked.
 */
package com.torverel.mm_trumpet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torverel.mm_trumpet.R;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Each public field is final and set once by the constructor, so the binding keeps referring to
 * the views found at bind time; inflating again needs a new binding.
 */
public final class TrumpetExpandedScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final ScrollView promoBodyContainer;

  @NonNull
  public final ImageView primaryImage;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView appName;

  @NonNull
  public final TextView tagLine;

  @NonNull
  public final Button cta;

  @NonNull
  public final LinearLayout googlePlayCta;

  @NonNull
  public final TextView googlePlayCtaText;

  @NonNull
  public final View promoBodySeparator;

  @NonNull
  public final TextView promoBodyText;

  /**
   * webView and footerAd share the WebView type and only their ids tell them apart, so swapping
   * the ids in the layout swaps the fields without any error.
   */
  @NonNull
  public final WebView webView;

  @NonNull
  public final View footerAdSpacer;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final FrameLayout footerAdContainer;

  @NonNull
  public final WebView footerAd;

  /**
   * Private, so instances come only from bind, which makes sure every argument is non-null before
   * calling it.
   */
  private TrumpetExpandedScreenBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialToolbar toolbar,
      @NonNull ScrollView promoBodyContainer,
      @NonNull ImageView primaryImage,
      @NonNull TextView title,
      @NonNull TextView subtitle,
      @NonNull ImageView icon,
      @NonNull TextView appName,
      @NonNull TextView tagLine,
      @NonNull Button cta,
      @NonNull LinearLayout googlePlayCta,
      @NonNull TextView googlePlayCtaText,
      @NonNull View promoBodySeparator,
      @NonNull TextView promoBodyText,
      @NonNull WebView webView,
      @NonNull View footerAdSpacer,
      @NonNull ProgressBar progressBar,
      @NonNull FrameLayout footerAdContainer,
      @NonNull WebView footerAd) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.promoBodyContainer = promoBodyContainer;
    this.primaryImage = primaryImage;
    this.title = title;
    this.subtitle = subtitle;
    this.icon = icon;
    this.appName = appName;
    this.tagLine = tagLine;
    this.cta = cta;
    this.googlePlayCta = googlePlayCta;
    this.googlePlayCtaText = googlePlayCtaText;
    this.promoBodySeparator = promoBodySeparator;
    this.promoBodyText = promoBodyText;
    this.webView = webView;
    this.footerAdSpacer = footerAdSpacer;
    this.progressBar = progressBar;
    this.footerAdContainer = footerAdContainer;
    this.footerAd = footerAd;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrumpetExpandedScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated with parent's layout params but not attached, then added by hand when
    // asked; attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.trumpet_expanded_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrumpetExpandedScreenBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named in the exception.
    int id;
    // In this labeled block, break jumps past the return to the error path, and id still holds the
    // lookup that failed.
    missingId: {
      // The lookup order decides which id is reported when several views are missing: if both
      // title and footerAd are absent, title is named because its check comes first.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.promoBodyContainer;
      ScrollView promoBodyContainer = ViewBindings.findChildViewById(rootView, id);
      if (promoBodyContainer == null) {
        break missingId;
      }

      id = R.id.primaryImage;
      ImageView primaryImage = ViewBindings.findChildViewById(rootView, id);
      if (primaryImage == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.appName;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.tagLine;
      TextView tagLine = ViewBindings.findChildViewById(rootView, id);
      if (tagLine == null) {
        break missingId;
      }

      id = R.id.cta;
      Button cta = ViewBindings.findChildViewById(rootView, id);
      if (cta == null) {
        break missingId;
      }

      id = R.id.googlePlayCta;
      LinearLayout googlePlayCta = ViewBindings.findChildViewById(rootView, id);
      if (googlePlayCta == null) {
        break missingId;
      }

      id = R.id.googlePlayCtaText;
      TextView googlePlayCtaText = ViewBindings.findChildViewById(rootView, id);
      if (googlePlayCtaText == null) {
        break missingId;
      }

      id = R.id.promoBodySeparator;
      // Declared as a plain View, so any view type carrying this id passes.
      View promoBodySeparator = ViewBindings.findChildViewById(rootView, id);
      if (promoBodySeparator == null) {
        break missingId;
      }

      id = R.id.promoBodyText;
      TextView promoBodyText = ViewBindings.findChildViewById(rootView, id);
      if (promoBodyText == null) {
        break missingId;
      }

      id = R.id.webView;
      // findChildViewById searches only below rootView, so the root's own id is never matched.
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.footerAdSpacer;
      // Also a plain View; as with promoBodySeparator, only its id is checked, not its class.
      View footerAdSpacer = ViewBindings.findChildViewById(rootView, id);
      if (footerAdSpacer == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.footerAdContainer;
      FrameLayout footerAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (footerAdContainer == null) {
        break missingId;
      }

      id = R.id.footerAd;
      WebView footerAd = ViewBindings.findChildViewById(rootView, id);
      if (footerAd == null) {
        break missingId;
      }

      // The cast to LinearLayout happens only after all eighteen views are found, so a wrong root
      // type surfaces as ClassCastException rather than as a missing-view error.
      return new TrumpetExpandedScreenBinding((LinearLayout) rootView, toolbar, promoBodyContainer, primaryImage, title, subtitle, icon, appName, tagLine, cta, googlePlayCta, googlePlayCtaText, promoBodySeparator, promoBodyText, webView, footerAdSpacer, progressBar, footerAdContainer, footerAd);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message, and
    // throws Resources.NotFoundException if the resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
