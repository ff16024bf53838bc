/*
 * Holds typed references to a header text, a body text, a CustomRatingBar and a footer text inside
 * a ConstraintLayout-rooted prompt. Both inflate overloads build the layout unattached, optionally
 * add it to a parent, and pass it to bind. bind finds the four children in order and either
 * returns the holder or throws, naming the first id it could not find.
 */
package io.torverel.app.review.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.torverel.app.review.R;
import io.torverel.app.review.util.CustomRatingBar;

public final class MmRatingPromptStyle1Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final TextView bodyText;

  @NonNull
  public final CustomRatingBar ratingBar;

  @NonNull
  public final TextView footerText;

  private MmRatingPromptStyle1Binding(@NonNull ConstraintLayout rootView,
      @NonNull TextView headerText, @NonNull TextView bodyText, @NonNull CustomRatingBar ratingBar,
      @NonNull TextView footerText) {
    this.rootView = rootView;
    this.headerText = headerText;
    this.bodyText = bodyText;
    this.ratingBar = ratingBar;
    this.footerText = footerText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MmRatingPromptStyle1Binding inflate(@NonNull LayoutInflater inflater) {
    // Null parent with no attaching: the view is created on its own, without layout params
    // supplied by a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MmRatingPromptStyle1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.c, parent, false);
    // A true flag with a null parent fails at addView, so callers who attach must pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MmRatingPromptStyle1Binding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.c;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.d;
      TextView bodyText = ViewBindings.findChildViewById(rootView, id);
      if (bodyText == null) {
        break missingId;
      }

      id = R.id.h;
      // This variable fixes the lookup's result type, so a view of another class under this id
      // fails with ClassCastException here instead of being reported as absent.
      CustomRatingBar ratingBar = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar == null) {
        break missingId;
      }

      id = R.id.o;
      TextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      return new MmRatingPromptStyle1Binding((ConstraintLayout) rootView, headerText, bodyText,
          ratingBar, footerText);
    }
    // Reached only from a break, with id left at the failed lookup; for example, an absent rating
    // bar leaves id at R.id.h.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
