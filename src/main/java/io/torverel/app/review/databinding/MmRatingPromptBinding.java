/*
 * Holds typed references to seven views of a rating prompt rooted in a ConstraintLayout: two
 * images, a rate text, a contact-support text, positive and negative texts, and a close image.
 * inflate builds the layout unattached, adds it to the parent when asked, and passes the new root
 * to bind. bind finds each child by id in a set order and either returns the holder or throws,
 * naming the first id it could not find.
 */
package io.torverel.app.review.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.torverel.app.review.R;

public final class MmRatingPromptBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView firstImage;

  @NonNull
  public final ImageView secondImage;

  @NonNull
  public final TextView buttonRate;

  @NonNull
  public final TextView buttonContactSupport;

  @NonNull
  public final TextView positiveText;

  @NonNull
  public final ImageView buttonClose;

  @NonNull
  public final TextView negativeText;

  private MmRatingPromptBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView firstImage,
      @NonNull ImageView secondImage, @NonNull TextView buttonRate, @NonNull TextView buttonContactSupport,
      @NonNull TextView positiveText, @NonNull ImageView buttonClose,
      @NonNull TextView negativeText) {
    this.rootView = rootView;
    this.firstImage = firstImage;
    this.secondImage = secondImage;
    this.buttonRate = buttonRate;
    this.buttonContactSupport = buttonContactSupport;
    this.positiveText = positiveText;
    this.buttonClose = buttonClose;
    this.negativeText = negativeText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MmRatingPromptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With the last argument false, the inflater still uses parent, when given, for layout params
    // but does not add the view; that is done explicitly below.
    View root = inflater.inflate(R.layout.b, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MmRatingPromptBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // If several views are absent, the earliest in this sequence is reported; for example, with
      // both a and o absent, the message names a.
      id = R.id.a;
      ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = R.id.b;
      ImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = R.id.d;
      TextView buttonRate = ViewBindings.findChildViewById(rootView, id);
      if (buttonRate == null) {
        break missingId;
      }

      id = R.id.e;
      TextView buttonContactSupport = ViewBindings.findChildViewById(rootView, id);
      if (buttonContactSupport == null) {
        break missingId;
      }

      id = R.id.g;
      TextView positiveText = ViewBindings.findChildViewById(rootView, id);
      if (positiveText == null) {
        break missingId;
      }

      id = R.id.n;
      ImageView buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.o;
      TextView negativeText = ViewBindings.findChildViewById(rootView, id);
      if (negativeText == null) {
        break missingId;
      }

      // The root cast happens only after all seven children are found. A root of another type then
      // throws ClassCastException rather than the missing-view error.
      return new MmRatingPromptBinding((ConstraintLayout) rootView, firstImage, secondImage,
          buttonRate, buttonContactSupport, positiveText, buttonClose, negativeText);
    }
    // id holds the id of the lookup that failed, and getResourceName turns it into a readable name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
