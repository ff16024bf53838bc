/*
 * View binding for a merge layout. inflate adds the layout's views straight into the given parent,
 * and bind then finds each of the nine required child views by id under that parent. When all are
 * present they are kept as final fields. The first one missing stops the search and raises a
 * NullPointerException that names its resource.
 */
package com.torverel.billing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.torverel.billing.R;
import com.torverel.billing.view.SubscriptionOptionView;

/** Binding of layout/mm_billing_subscription_tray_view (a merge layout: the root is the parent). */
public final class MmBillingSubscriptionTrayViewBinding implements ViewBinding {
  /**
   * The parent passed to inflate or bind; a merge layout has no root of its own, so getRoot
   * returns that parent.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView textNotNow;

  @NonNull
  public final SubscriptionOptionView optionViewFirst;

  @NonNull
  public final SubscriptionOptionView optionViewSecond;

  @NonNull
  public final TextView selectButton;

  @NonNull
  public final TextView textBelowCta;

  @NonNull
  public final TextView subscriptionRenewTerms;

  @NonNull
  public final TextView restoreButton;

  @NonNull
  public final TextView termsOfServiceLink;

  @NonNull
  public final TextView privacyLink;

  private MmBillingSubscriptionTrayViewBinding(@NonNull View rootView,
      @NonNull TextView textNotNow,
      @NonNull SubscriptionOptionView optionViewFirst,
      @NonNull SubscriptionOptionView optionViewSecond,
      @NonNull TextView selectButton,
      @NonNull TextView textBelowCta,
      @NonNull TextView subscriptionRenewTerms,
      @NonNull TextView restoreButton,
      @NonNull TextView termsOfServiceLink,
      @NonNull TextView privacyLink) {
    this.rootView = rootView;
    this.textNotNow = textNotNow;
    this.optionViewFirst = optionViewFirst;
    this.optionViewSecond = optionViewSecond;
    this.selectButton = selectButton;
    this.textBelowCta = textBelowCta;
    this.subscriptionRenewTerms = subscriptionRenewTerms;
    this.restoreButton = restoreButton;
    this.termsOfServiceLink = termsOfServiceLink;
    this.privacyLink = privacyLink;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MmBillingSubscriptionTrayViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Passing a parent attaches the merged views to it, which a merge layout requires; the return
    // value goes unused because bind searches the parent itself.
    inflater.inflate(R.layout.mm_billing_subscription_tray_view, parent);
    return bind(parent);
  }

  @NonNull
  public static MmBillingSubscriptionTrayViewBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup break out to the error code below, with id still
    // holding the id that was not found; reaching the end of the block means every view was found.
    missingId: {
      id = R.id.text_not_now;
      // findChildViewById searches the children of rootView for the id, so each lookup runs under
      // the parent rather than matching the parent itself.
      TextView textNotNow = ViewBindings.findChildViewById(rootView, id);
      if (textNotNow == null) {
        break missingId;
      }

      id = R.id.option_view_first;
      SubscriptionOptionView optionViewFirst = ViewBindings.findChildViewById(rootView, id);
      if (optionViewFirst == null) {
        break missingId;
      }

      id = R.id.option_view_second;
      SubscriptionOptionView optionViewSecond = ViewBindings.findChildViewById(rootView, id);
      if (optionViewSecond == null) {
        break missingId;
      }

      id = R.id.select_button;
      TextView selectButton = ViewBindings.findChildViewById(rootView, id);
      if (selectButton == null) {
        break missingId;
      }

      id = R.id.text_below_cta;
      TextView textBelowCta = ViewBindings.findChildViewById(rootView, id);
      if (textBelowCta == null) {
        break missingId;
      }

      id = R.id.subscription_renew_terms;
      TextView subscriptionRenewTerms = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionRenewTerms == null) {
        break missingId;
      }

      id = R.id.restore_button;
      TextView restoreButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreButton == null) {
        break missingId;
      }

      id = R.id.terms_of_service_link;
      TextView termsOfServiceLink = ViewBindings.findChildViewById(rootView, id);
      if (termsOfServiceLink == null) {
        break missingId;
      }

      id = R.id.privacy_link;
      TextView privacyLink = ViewBindings.findChildViewById(rootView, id);
      if (privacyLink == null) {
        break missingId;
      }

      return new MmBillingSubscriptionTrayViewBinding(rootView, textNotNow, optionViewFirst, optionViewSecond, selectButton, textBelowCta, subscriptionRenewTerms, restoreButton, termsOfServiceLink, privacyLink);
    }
    // Reached only through a break; getResourceName turns the numeric id into its full resource
    // name for the message, such as a name ending in id/privacy_link.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
