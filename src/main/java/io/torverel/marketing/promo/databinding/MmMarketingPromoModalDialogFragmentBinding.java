/*
 * Exposes the eleven child views of the modal promo dialog layout, whose root is a
 * ConstraintLayout, as typed fields. inflate builds the tree and calls bind. bind looks the views
 * up in a fixed order and creates an instance only when every one is found, so each field is
 * non-null. A missing id ends bind with a NullPointerException that carries that id's resource
 * name. A root of another type fails the final cast.
 */
package io.torverel.marketing.promo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.torverel.marketing.promo.R;

public final class MmMarketingPromoModalDialogFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout buttonsContainer;

  @NonNull
  public final AppCompatImageView closeButton;

  /**
   * Typed as plain TextView, unlike the other texts here, so the layout may hold any TextView
   * subclass under disclaimer_text.
   */
  @NonNull
  public final TextView disclaimerText;

  @NonNull
  public final AppCompatImageView headerImage;

  @NonNull
  public final AppCompatTextView headerTitleText;

  /**
   * FrameLayout has no setText, so the labels of the left and right buttons are changed through
   * leftButtonText and rightButtonText. The FrameLayout fields are the containers holding those
   * texts.
   */
  @NonNull
  public final FrameLayout leftButton;

  @NonNull
  public final AppCompatTextView leftButtonText;

  @NonNull
  public final FrameLayout rightButton;

  @NonNull
  public final AppCompatTextView rightButtonText;

  @NonNull
  public final AppCompatTextView subtitleText;

  @NonNull
  public final AppCompatTextView titleText;

  /**
   * Private, so every instance comes from bind after all eleven lookups succeeded.
   */
  private MmMarketingPromoModalDialogFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout buttonsContainer, @NonNull AppCompatImageView closeButton,
      @NonNull TextView disclaimerText, @NonNull AppCompatImageView headerImage,
      @NonNull AppCompatTextView headerTitleText, @NonNull FrameLayout leftButton,
      @NonNull AppCompatTextView leftButtonText, @NonNull FrameLayout rightButton,
      @NonNull AppCompatTextView rightButtonText, @NonNull AppCompatTextView subtitleText,
      @NonNull AppCompatTextView titleText) {
    this.rootView = rootView;
    this.buttonsContainer = buttonsContainer;
    this.closeButton = closeButton;
    this.disclaimerText = disclaimerText;
    this.headerImage = headerImage;
    this.headerTitleText = headerTitleText;
    this.leftButton = leftButton;
    this.leftButtonText = leftButtonText;
    this.rightButton = rightButton;
    this.rightButtonText = rightButtonText;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  /**
   * Narrows the root type to ConstraintLayout, so callers can work with constraints without a
   * cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MmMarketingPromoModalDialogFragmentBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null. Inflating with attach false and calling
   * addView afterwards means bind always gets the layout's root and not the parent.
   */
  @NonNull
  public static MmMarketingPromoModalDialogFragmentBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.mm_marketing_promo_modal_dialog_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MmMarketingPromoModalDialogFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // For example, if buttons_container and close_button are found but disclaimer_text is not, the
    // break runs with id set to R.id.disclaimer_text. The message then names disclaimer_text, and
    // the remaining eight lookups are skipped.
    missingId: {
      id = R.id.buttons_container;
      LinearLayout buttonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonsContainer == null) {
        break missingId;
      }

      // Uses the same id constant as the close button of the other promo dialog. The search is
      // limited to this rootView, so only this layout's view can match.
      id = R.id.close_button;
      AppCompatImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.disclaimer_text;
      TextView disclaimerText = ViewBindings.findChildViewById(rootView, id);
      if (disclaimerText == null) {
        break missingId;
      }

      id = R.id.header_image;
      AppCompatImageView headerImage = ViewBindings.findChildViewById(rootView, id);
      if (headerImage == null) {
        break missingId;
      }

      id = R.id.header_title_text;
      AppCompatTextView headerTitleText = ViewBindings.findChildViewById(rootView, id);
      if (headerTitleText == null) {
        break missingId;
      }

      id = R.id.left_button;
      FrameLayout leftButton = ViewBindings.findChildViewById(rootView, id);
      if (leftButton == null) {
        break missingId;
      }

      id = R.id.left_button_text;
      AppCompatTextView leftButtonText = ViewBindings.findChildViewById(rootView, id);
      if (leftButtonText == null) {
        break missingId;
      }

      id = R.id.right_button;
      FrameLayout rightButton = ViewBindings.findChildViewById(rootView, id);
      if (rightButton == null) {
        break missingId;
      }

      id = R.id.right_button_text;
      AppCompatTextView rightButtonText = ViewBindings.findChildViewById(rootView, id);
      if (rightButtonText == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.title_text;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The cast runs only after every lookup succeeded, so a missing child is reported before a
      // wrong root type.
      return new MmMarketingPromoModalDialogFragmentBinding((ConstraintLayout) rootView,
          buttonsContainer, closeButton, disclaimerText, headerImage, headerTitleText, leftButton,
          leftButtonText, rightButton, rightButtonText, subtitleText, titleText);
    }
    // Reached only through a break. The numeric id is turned into its package:type/entry name so
    // the message can say which view was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
