/*
 * Wraps a CardView as a ViewBinding root: the private constructor stores the card once in a final,
 * non-null field, and getRoot returns that same card on every call.
 */
package com.torlerio.supersimpleshoppinglist.databinding;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

@SuppressWarnings("ALL")
public final class LayoutTrumpetCarouselBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  private LayoutTrumpetCarouselBinding(
      @NonNull CardView rootView) {
    this.rootView = rootView;
  }

  @Override
  public @NonNull CardView getRoot() {
    return rootView;
  }
}
