/*
 * Holds typed references to twenty-four child views of the email collection layout: images, text
 * views, an input field, a checkbox, layouts and spacers. inflate merges the layout into a
 * caller-supplied parent, and bind then searches under that parent, so the parent becomes the
 * root. bind looks up every child in a fixed order, ids a through x, and returns the holder only
 * when all are present. The first absent id stops the search and is reported by resource name in a
 * NullPointerException.
 */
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

public final class MmEmailCollectionViewBinding implements ViewBinding {
  /**
   * Typed as plain View because the root is whatever parent inflate received or whatever view bind
   * was given, with no cast.
   */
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
  public final AppCompatAutoCompleteTextView emailEditText;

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
  public final AppCompatImageView mainImage;

  @NonNull
  public final AppCompatCheckBox optInCheckbox;

  @NonNull
  public final AppCompatTextView optInLabel;

  @NonNull
  public final Space topSpace;

  @NonNull
  public final Space spacerMainImageTitle;

  @NonNull
  public final Space spacerTitleFeatures;

  @NonNull
  public final Space spacerFeaturesEmailContainer;

  @NonNull
  public final Space endSpace;

  @NonNull
  public final AppCompatTextView submitButton;

  @NonNull
  public final AppCompatTextView submitButton2;

  @NonNull
  public final AppCompatTextView footerText;

  @NonNull
  public final AppCompatTextView title;

  /**
   * Private, so only bind creates instances, after all 24 lookups have succeeded; every final
   * field is therefore non-null.
   */
  private MmEmailCollectionViewBinding(@NonNull View rootView,
      @NonNull AppCompatImageView iconImage, @NonNull FrameLayout contentFrame,
      @NonNull AppCompatTextView titleText, @NonNull ConstraintLayout formLayout,
      @NonNull AppCompatAutoCompleteTextView emailEditText, @NonNull AppCompatTextView errorText,
      @NonNull AppCompatImageView clearImage, @NonNull AppCompatTextView hintText,
      @NonNull AppCompatImageView infoImage, @NonNull AppCompatTextView subtitleText,
      @NonNull LinearLayout optionsLayout, @NonNull AppCompatImageView leadingImage,
      @NonNull AppCompatImageView mainImage, @NonNull AppCompatCheckBox optInCheckbox,
      @NonNull AppCompatTextView optInLabel, @NonNull Space topSpace, @NonNull Space spacerMainImageTitle,
      @NonNull Space spacerTitleFeatures, @NonNull Space spacerFeaturesEmailContainer, @NonNull Space endSpace,
      @NonNull AppCompatTextView submitButton,
      @NonNull AppCompatTextView submitButton2, @NonNull AppCompatTextView footerText,
      @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.iconImage = iconImage;
    this.contentFrame = contentFrame;
    this.titleText = titleText;
    this.formLayout = formLayout;
    this.emailEditText = emailEditText;
    this.errorText = errorText;
    this.clearImage = clearImage;
    this.hintText = hintText;
    this.infoImage = infoImage;
    this.subtitleText = subtitleText;
    this.optionsLayout = optionsLayout;
    this.leadingImage = leadingImage;
    this.mainImage = mainImage;
    this.optInCheckbox = optInCheckbox;
    this.optInLabel = optInLabel;
    this.topSpace = topSpace;
    this.spacerMainImageTitle = spacerMainImageTitle;
    this.spacerTitleFeatures = spacerTitleFeatures;
    this.spacerFeaturesEmailContainer = spacerFeaturesEmailContainer;
    this.endSpace = endSpace;
    this.submitButton = submitButton;
    this.submitButton2 = submitButton2;
    this.footerText = footerText;
    this.title = title;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MmEmailCollectionViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The layout is merged into parent and parent becomes the root, so it is required. A null is
    // rejected up front with a named NullPointerException rather than failing inside the inflater.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.e, parent);
    // The two-argument inflate attaches to parent, so bind searches the whole parent, including
    // any views it held before this inflation.
    return bind(parent);
  }

  @NonNull
  public static MmEmailCollectionViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // Ids are tried a through x, so when several views are absent the message names the
      // earliest. For example, if both the hint text (h) and the title (x) are absent, the
      // exception names h.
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
      // Container views such as this ConstraintLayout only have to exist; bind does not check what
      // they contain.
      ConstraintLayout formLayout = ViewBindings.findChildViewById(rootView, id);
      if (formLayout == null) {
        break missingId;
      }

      id = R.id.e;
      // Each result takes the type of its local variable, so a view of another class under this id
      // throws ClassCastException at this assignment instead of reaching the missing-view error.
      AppCompatAutoCompleteTextView emailEditText = ViewBindings.findChildViewById(rootView, id);
      if (emailEditText == null) {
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
      AppCompatImageView mainImage = ViewBindings.findChildViewById(rootView, id);
      if (mainImage == null) {
        break missingId;
      }

      id = R.id.n;
      // The checkbox is bound as a view reference only; the holder keeps no checked state of its
      // own, so callers read it from the view.
      AppCompatCheckBox optInCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (optInCheckbox == null) {
        break missingId;
      }

      id = R.id.o;
      AppCompatTextView optInLabel = ViewBindings.findChildViewById(rootView, id);
      if (optInLabel == null) {
        break missingId;
      }

      // The five Space views are required like every other child. Removing a spacer from the
      // layout makes bind throw even though a Space draws nothing.
      id = R.id.p;
      Space topSpace = ViewBindings.findChildViewById(rootView, id);
      if (topSpace == null) {
        break missingId;
      }

      id = R.id.q;
      Space spacerMainImageTitle = ViewBindings.findChildViewById(rootView, id);
      if (spacerMainImageTitle == null) {
        break missingId;
      }

      id = R.id.r;
      Space spacerTitleFeatures = ViewBindings.findChildViewById(rootView, id);
      if (spacerTitleFeatures == null) {
        break missingId;
      }

      id = R.id.s;
      Space spacerFeaturesEmailContainer = ViewBindings.findChildViewById(rootView, id);
      if (spacerFeaturesEmailContainer == null) {
        break missingId;
      }

      id = R.id.t;
      Space endSpace = ViewBindings.findChildViewById(rootView, id);
      if (endSpace == null) {
        break missingId;
      }

      id = R.id.u;
      AppCompatTextView submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      // Both submit texts must exist; a layout with only one of them fails binding.
      id = R.id.v;
      AppCompatTextView submitButton2 = ViewBindings.findChildViewById(rootView, id);
      if (submitButton2 == null) {
        break missingId;
      }

      id = R.id.w;
      AppCompatTextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      // The last lookup: a layout lacking only the title fails after all 23 other views were
      // found.
      id = R.id.x;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view. The root is kept uncast, unlike the
      // bindings whose root is a ConstraintLayout.
      return new MmEmailCollectionViewBinding(rootView, iconImage, contentFrame, titleText,
          formLayout, emailEditText, errorText, clearImage, hintText, infoImage, subtitleText,
          optionsLayout, leadingImage, mainImage, optInCheckbox, optInLabel, topSpace,
          spacerMainImageTitle, spacerTitleFeatures, spacerFeaturesEmailContainer, endSpace, submitButton, submitButton2,
          footerText, title);
    }
    // id still holds the failed lookup's id. getResourceName expands it to a package:type/name
    // string, and it throws Resources.NotFoundException instead if the id cannot be resolved.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
