/*
 * Binds the small message cell layout, inflated directly into a parent view, collecting its
 * avatar, badge, title, body and time texts, separator and inner ConstraintLayout. inflate adds
 * the layout's views into the parent and then binds against that same parent, so the binding's
 * root is the caller's container rather than a new view. bind searches for the seven children in a
 * fixed id order and builds the binding only when all are present; the first absent id is reported
 * by resource name in the thrown exception.
 */
package com.torverel.mm_trumpet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torverel.mm_trumpet.R;

public final class TrumpetMessageSmallCellViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView avatar;

  @NonNull
  public final ImageView badge;

  @NonNull
  public final TextView bodyText;

  @NonNull
  public final ConstraintLayout cellLayout;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final TextView titleText;

  private TrumpetMessageSmallCellViewBinding(@NonNull View rootView, @NonNull ImageView avatar,
      @NonNull ImageView badge, @NonNull TextView bodyText, @NonNull ConstraintLayout cellLayout,
      @NonNull View separator, @NonNull TextView timeText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.badge = badge;
    this.bodyText = bodyText;
    this.cellLayout = cellLayout;
    this.separator = separator;
    this.timeText = timeText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TrumpetMessageSmallCellViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Because inflation always targets parent and binding runs on it, a null parent is refused
    // before either step.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, so parent is what bind must
    // search.
    inflater.inflate(R.layout.m, parent);
    return bind(parent);
  }

  @NonNull
  public static TrumpetMessageSmallCellViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named in the exception.
    int id;
    // The avatar is checked first and the time text last; with several views missing, the error
    // names whichever comes earliest in this sequence, not in field order.
    missingId: {
      id = R.id.j;
      ImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.n;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.r;
      ConstraintLayout cellLayout = ViewBindings.findChildViewById(rootView, id);
      if (cellLayout == null) {
        break missingId;
      }

      id = R.id.s;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.z;
      ImageView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.M;
      TextView bodyText = ViewBindings.findChildViewById(rootView, id);
      if (bodyText == null) {
        break missingId;
      }

      id = R.id.O;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      // Only reached after all seven lookups succeed, so every field holds a found view.
      return new TrumpetMessageSmallCellViewBinding(rootView, avatar, badge, bodyText, cellLayout,
          separator, timeText, titleText);
    }
    // Converting the id to its resource name gives a message naming the entry instead of a bare
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
