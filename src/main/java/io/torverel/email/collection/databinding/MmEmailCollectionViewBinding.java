package io.torverel.email.collection.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.torverel.email.collection.R;

/**
 * Binds 24 child views. rootView is the parent the layout was inflated into, not a view from the
 * layout, and getRoot returns that parent.
 */
public final class MmEmailCollectionViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatImageView iconImage;

  @NonNull
  public final FrameLayout contentFrame;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final ConstraintLayout formLayout;

  @NonNull
  public final AppCompatAutoCompleteTextView emailInput;

  @NonNull
  public final AppCompatTextView errorText;

  @NonNull
  public final AppCompatImageView clearImage;

  @NonNull
  public final AppCompatTextView hintText;

  @NonNull
  public final AppCompatImageView infoImage;

  @NonNull
  public final AppCompatTextView subtitleText;

  @NonNull
  public final LinearLayout optionsLayout;

  @NonNull
  public final AppCompatImageView leadingImage;

  @NonNull
  public final AppCompatImageView trailingImage;

  @NonNull
  public final AppCompatCheckBox optInCheckBox;

  @NonNull
  public final AppCompatTextView optInLabel;

  @NonNull
  public final Space topSpace;

  @NonNull
  public final Space middleSpace;

  @NonNull
  public final Space lowerSpace;

  @NonNull
  public final Space sideSpace;

  @NonNull
  public final Space endSpace;

  @NonNull
  public final AppCompatTextView primaryButtonText;

  @NonNull
  public final AppCompatTextView secondaryButtonText;

  @NonNull
  public final AppCompatTextView footerText;

  @NonNull
  public final AppCompatTextView linkText;

  /**
   * Only bind calls this constructor, and only after all 24 lookups succeed, so no field is ever
   * null.
   */
  private MmEmailCollectionViewBinding(@NonNull View rootView,
      @NonNull AppCompatImageView iconImage, @NonNull FrameLayout contentFrame,
      @NonNull AppCompatTextView titleText, @NonNull ConstraintLayout formLayout,
      @NonNull AppCompatAutoCompleteTextView emailInput, @NonNull AppCompatTextView errorText,
      @NonNull AppCompatImageView clearImage, @NonNull AppCompatTextView hintText,
      @NonNull AppCompatImageView infoImage, @NonNull AppCompatTextView subtitleText,
      @NonNull LinearLayout optionsLayout, @NonNull AppCompatImageView leadingImage,
      @NonNull AppCompatImageView trailingImage, @NonNull AppCompatCheckBox optInCheckBox,
      @NonNull AppCompatTextView optInLabel, @NonNull Space topSpace, @NonNull Space middleSpace,
      @NonNull Space lowerSpace, @NonNull Space sideSpace, @NonNull Space endSpace,
      @NonNull AppCompatTextView primaryButtonText,
      @NonNull AppCompatTextView secondaryButtonText, @NonNull AppCompatTextView footerText,
      @NonNull AppCompatTextView linkText) {
    this.rootView = rootView;
    this.iconImage = iconImage;
    this.contentFrame = contentFrame;
    this.titleText = titleText;
    this.formLayout = formLayout;
    this.emailInput = emailInput;
    this.errorText = errorText;
    this.clearImage = clearImage;
    this.hintText = hintText;
    this.infoImage = infoImage;
    this.subtitleText = subtitleText;
    this.optionsLayout = optionsLayout;
    this.leadingImage = leadingImage;
    this.trailingImage = trailingImage;
    this.optInCheckBox = optInCheckBox;
    this.optInLabel = optInLabel;
    this.topSpace = topSpace;
    this.middleSpace = middleSpace;
    this.lowerSpace = lowerSpace;
    this.sideSpace = sideSpace;
    this.endSpace = endSpace;
    this.primaryButtonText = primaryButtonText;
    this.secondaryButtonText = secondaryButtonText;
    this.footerText = footerText;
    this.linkText = linkText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MmEmailCollectionViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The check runs before inflating, because the layout is attached to this parent and bind then
    // searches from it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to the parent.
    inflater.inflate(R.layout.b, parent);
    // The parent is passed to bind rather than the inflated views, so all lookups start from the
    // parent.
    return bind(parent);
  }

  @NonNull
  public static MmEmailCollectionViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // The 24 ids are checked in this fixed order, and the block stops at the first one not found.
    // Views after it are never looked up, so only one missing id is reported per call. Adding or
    // removing a view means changing this block, the fields and the constructor together.
    missingId: {
      id = R.id.a;
      AppCompatImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.b;
      FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.c;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.d;
      ConstraintLayout formLayout = ViewBindings.findChildViewById(rootView, id);
      if (formLayout == null) {
        break missingId;
      }

      id = R.id.e;
      // The lookup result is returned as the declared type, so a view with this id but another
      // class fails when it is assigned here.
      AppCompatAutoCompleteTextView emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.f;
      AppCompatTextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.g;
      AppCompatImageView clearImage = ViewBindings.findChildViewById(rootView, id);
      if (clearImage == null) {
        break missingId;
      }

      id = R.id.h;
      AppCompatTextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.i;
      AppCompatImageView infoImage = ViewBindings.findChildViewById(rootView, id);
      if (infoImage == null) {
        break missingId;
      }

      id = R.id.j;
      AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.k;
      LinearLayout optionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (optionsLayout == null) {
        break missingId;
      }

      id = R.id.l;
      AppCompatImageView leadingImage = ViewBindings.findChildViewById(rootView, id);
      if (leadingImage == null) {
        break missingId;
      }

      id = R.id.m;
      AppCompatImageView trailingImage = ViewBindings.findChildViewById(rootView, id);
      if (trailingImage == null) {
        break missingId;
      }

      id = R.id.n;
      AppCompatCheckBox optInCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (optInCheckBox == null) {
        break missingId;
      }

      id = R.id.o;
      AppCompatTextView optInLabel = ViewBindings.findChildViewById(rootView, id);
      if (optInLabel == null) {
        break missingId;
      }

      id = R.id.p;
      Space topSpace = ViewBindings.findChildViewById(rootView, id);
      if (topSpace == null) {
        break missingId;
      }

      id = R.id.q;
      Space middleSpace = ViewBindings.findChildViewById(rootView, id);
      if (middleSpace == null) {
        break missingId;
      }

      id = R.id.r;
      Space lowerSpace = ViewBindings.findChildViewById(rootView, id);
      if (lowerSpace == null) {
        break missingId;
      }

      id = R.id.s;
      Space sideSpace = ViewBindings.findChildViewById(rootView, id);
      if (sideSpace == null) {
        break missingId;
      }

      id = R.id.t;
      Space endSpace = ViewBindings.findChildViewById(rootView, id);
      if (endSpace == null) {
        break missingId;
      }

      id = R.id.u;
      AppCompatTextView primaryButtonText = ViewBindings.findChildViewById(rootView, id);
      if (primaryButtonText == null) {
        break missingId;
      }

      id = R.id.v;
      AppCompatTextView secondaryButtonText = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButtonText == null) {
        break missingId;
      }

      id = R.id.w;
      AppCompatTextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      id = R.id.x;
      AppCompatTextView linkText = ViewBindings.findChildViewById(rootView, id);
      if (linkText == null) {
        break missingId;
      }

      return new MmEmailCollectionViewBinding(rootView, iconImage, contentFrame, titleText,
          formLayout, emailInput, errorText, clearImage, hintText, infoImage, subtitleText,
          optionsLayout, leadingImage, trailingImage, optInCheckBox, optInLabel, topSpace,
          middleSpace, lowerSpace, sideSpace, endSpace, primaryButtonText, secondaryButtonText,
          footerText, linkText);
    }
    // The message uses the full resource name of the first missing id. getResourceName throws its
    // own exception if the id has no resource entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
