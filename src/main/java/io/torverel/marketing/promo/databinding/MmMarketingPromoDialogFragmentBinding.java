/*
 * Exposes each child view of the promo dialog layout as a typed field, so callers need no lookups
 * of their own. Both inflate overloads build the view tree and pass its root to bind. bind looks
 * up seventeen child views by id and hands them, with the ScrollView root, to the private
 * constructor. An instance exists only when every lookup succeeded, so no field is ever null. The
 * first absent id stops binding with a NullPointerException that names that id.
 */
package io.torverel.marketing.promo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.torverel.marketing.promo.R;

public final class MmMarketingPromoDialogFragmentBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot, which is the only way a caller reaches the layout's
   * root.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout bottomContentContainer;

  @NonNull
  public final AppCompatImageView closeButton;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final LinearLayout featuresContainer;

  @NonNull
  public final AppCompatImageView headerImage;

  @NonNull
  public final AppCompatTextView legalInfoText;

  @NonNull
  public final AppCompatTextView privacyPolicyText;

  @NonNull
  public final FrameLayout promoButton;

  @NonNull
  public final AppCompatTextView promoButtonText;

  @NonNull
  public final AppCompatTextView promoPriceText;

  @NonNull
  public final AppCompatTextView promoTitleText;

  @NonNull
  public final FrameLayout restoreButton;

  @NonNull
  public final AppCompatTextView restoreButtonText;

  @NonNull
  public final AppCompatTextView subtitleText;

  @NonNull
  public final AppCompatTextView termsAndPrivacyDivider;

  @NonNull
  public final AppCompatTextView termsOfServiceText;

  @NonNull
  public final AppCompatTextView titleText;

  /**
   * Private, so bind is the only caller, and bind calls it only after every lookup returned a
   * view.
   */
  private MmMarketingPromoDialogFragmentBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout bottomContentContainer, @NonNull AppCompatImageView closeButton,
      @NonNull LinearLayout contentContainer, @NonNull LinearLayout featuresContainer,
      @NonNull AppCompatImageView headerImage, @NonNull AppCompatTextView legalInfoText,
      @NonNull AppCompatTextView privacyPolicyText, @NonNull FrameLayout promoButton,
      @NonNull AppCompatTextView promoButtonText, @NonNull AppCompatTextView promoPriceText,
      @NonNull AppCompatTextView promoTitleText, @NonNull FrameLayout restoreButton,
      @NonNull AppCompatTextView restoreButtonText, @NonNull AppCompatTextView subtitleText,
      @NonNull AppCompatTextView termsAndPrivacyDivider,
      @NonNull AppCompatTextView termsOfServiceText, @NonNull AppCompatTextView titleText) {
    this.rootView = rootView;
    this.bottomContentContainer = bottomContentContainer;
    this.closeButton = closeButton;
    this.contentContainer = contentContainer;
    this.featuresContainer = featuresContainer;
    this.headerImage = headerImage;
    this.legalInfoText = legalInfoText;
    this.privacyPolicyText = privacyPolicyText;
    this.promoButton = promoButton;
    this.promoButtonText = promoButtonText;
    this.promoPriceText = promoPriceText;
    this.promoTitleText = promoTitleText;
    this.restoreButton = restoreButton;
    this.restoreButtonText = restoreButtonText;
    this.subtitleText = subtitleText;
    this.termsAndPrivacyDivider = termsAndPrivacyDivider;
    this.termsOfServiceText = termsOfServiceText;
    this.titleText = titleText;
  }

  /**
   * Narrows the ViewBinding return type to ScrollView, so callers can use scroll methods without a
   * cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root gets no layout params from a parent and stays detached until the
   * caller adds it somewhere.
   */
  @NonNull
  public static MmMarketingPromoDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null, because addView is called on it directly.
   */
  @NonNull
  public static MmMarketingPromoDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent with attach false lets the inflater build layout params from the parent
    // but still return the layout's own root. If attach were true, the inflater would return the
    // parent, and bind would then search the wrong view.
    View root = inflater.inflate(R.layout.mm_marketing_promo_dialog_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MmMarketingPromoDialogFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Every break leaves this block with id still holding the view that was not found, so the code
    // after the block sees the first missing id in lookup order. For example, if
    // bottom_content_container is found but close_button is absent, id is R.id.close_button when
    // the break runs. The other fifteen ids are then never looked up.
    missingId: {
      id = R.id.bottom_content_container;
      // Searches the views below rootView. The result type comes from the declared variable, so a
      // view of another class under this id fails with ClassCastException here rather than
      // returning null.
      LinearLayout bottomContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomContentContainer == null) {
        break missingId;
      }

      id = R.id.close_button;
      AppCompatImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.content_container;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.features_container;
      LinearLayout featuresContainer = ViewBindings.findChildViewById(rootView, id);
      if (featuresContainer == null) {
        break missingId;
      }

      id = R.id.header_image;
      AppCompatImageView headerImage = ViewBindings.findChildViewById(rootView, id);
      if (headerImage == null) {
        break missingId;
      }

      id = R.id.legal_info_text;
      AppCompatTextView legalInfoText = ViewBindings.findChildViewById(rootView, id);
      if (legalInfoText == null) {
        break missingId;
      }

      id = R.id.privacy_policy_text;
      AppCompatTextView privacyPolicyText = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyText == null) {
        break missingId;
      }

      id = R.id.promo_button;
      FrameLayout promoButton = ViewBindings.findChildViewById(rootView, id);
      if (promoButton == null) {
        break missingId;
      }

      id = R.id.promo_button_text;
      AppCompatTextView promoButtonText = ViewBindings.findChildViewById(rootView, id);
      if (promoButtonText == null) {
        break missingId;
      }

      id = R.id.promo_price_text;
      AppCompatTextView promoPriceText = ViewBindings.findChildViewById(rootView, id);
      if (promoPriceText == null) {
        break missingId;
      }

      id = R.id.promo_title_text;
      AppCompatTextView promoTitleText = ViewBindings.findChildViewById(rootView, id);
      if (promoTitleText == null) {
        break missingId;
      }

      id = R.id.restore_button;
      FrameLayout restoreButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreButton == null) {
        break missingId;
      }

      id = R.id.restore_button_text;
      AppCompatTextView restoreButtonText = ViewBindings.findChildViewById(rootView, id);
      if (restoreButtonText == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.terms_and_privacy_divider;
      AppCompatTextView termsAndPrivacyDivider = ViewBindings.findChildViewById(rootView, id);
      if (termsAndPrivacyDivider == null) {
        break missingId;
      }

      id = R.id.terms_of_service_text;
      AppCompatTextView termsOfServiceText = ViewBindings.findChildViewById(rootView, id);
      if (termsOfServiceText == null) {
        break missingId;
      }

      id = R.id.title_text;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root is cast only after all seventeen lookups, so a missing child is reported before a
      // root that is not a ScrollView, which fails here with ClassCastException.
      return new MmMarketingPromoDialogFragmentBinding((ScrollView) rootView,
          bottomContentContainer, closeButton, contentContainer, featuresContainer, headerImage,
          legalInfoText, privacyPolicyText, promoButton, promoButtonText, promoPriceText,
          promoTitleText, restoreButton, restoreButtonText, subtitleText, termsAndPrivacyDivider,
          termsOfServiceText, titleText);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name, so the message from the example above ends in id/close_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
