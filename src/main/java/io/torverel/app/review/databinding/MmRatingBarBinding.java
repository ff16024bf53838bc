/*
 * Holds typed references to the six star ImageViews of a rating bar layout. inflate merges the
 * layout into a required parent and then binds against that parent, so the parent itself becomes
 * the root. bind looks up each star under the root in a fixed order and builds the holder only
 * when all six exist. The first absent star ends the search and raises a NullPointerException
 * naming its resource.
 */
package io.torverel.app.review.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.torverel.app.review.R;

public final class MmRatingBarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView ratingStar1;

  @NonNull
  public final ImageView ratingStar2;

  @NonNull
  public final ImageView ratingStar3;

  @NonNull
  public final ImageView ratingStar4;

  @NonNull
  public final ImageView ratingStar5;

  @NonNull
  public final ImageView ratingStar6;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded.
   */
  private MmRatingBarBinding(@NonNull View rootView, @NonNull ImageView ratingStar1,
      @NonNull ImageView ratingStar2, @NonNull ImageView ratingStar3,
      @NonNull ImageView ratingStar4, @NonNull ImageView ratingStar5,
      @NonNull ImageView ratingStar6) {
    this.rootView = rootView;
    this.ratingStar1 = ratingStar1;
    this.ratingStar2 = ratingStar2;
    this.ratingStar3 = ratingStar3;
    this.ratingStar4 = ratingStar4;
    this.ratingStar5 = ratingStar5;
    this.ratingStar6 = ratingStar6;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MmRatingBarBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.f;
      ImageView ratingStar1 = ViewBindings.findChildViewById(rootView, id);
      if (ratingStar1 == null) {
        break missingId;
      }

      id = R.id.i;
      ImageView ratingStar2 = ViewBindings.findChildViewById(rootView, id);
      if (ratingStar2 == null) {
        break missingId;
      }

      id = R.id.j;
      ImageView ratingStar3 = ViewBindings.findChildViewById(rootView, id);
      if (ratingStar3 == null) {
        break missingId;
      }

      id = R.id.k;
      ImageView ratingStar4 = ViewBindings.findChildViewById(rootView, id);
      if (ratingStar4 == null) {
        break missingId;
      }

      id = R.id.l;
      ImageView ratingStar5 = ViewBindings.findChildViewById(rootView, id);
      if (ratingStar5 == null) {
        break missingId;
      }

      id = R.id.m;
      ImageView ratingStar6 = ViewBindings.findChildViewById(rootView, id);
      if (ratingStar6 == null) {
        break missingId;
      }

      return new MmRatingBarBinding(rootView, ratingStar1, ratingStar2, ratingStar3, ratingStar4,
          ratingStar5, ratingStar6);
    }
    // id still holds the id set just before the failed lookup, so the message names that view. For
    // example, if the third star is absent, id is R.id.j and the two stars already found are
    // dropped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static MmRatingBarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects a null parent with a named exception before any inflation happens.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the views to parent, so the lookups then search the whole
    // parent, including views it held before.
    inflater.inflate(R.layout.a, parent);
    return bind(parent);
  }
}
