/*
 * Wraps a CardView as a ViewBinding root: the private constructor keeps the given card in a final
 * field, and getRoot hands back that same card each call.
 */
package com.torlerio.supersimpleshoppinglist.databinding;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

@SuppressWarnings("ALL")
public final class GridItemBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  private GridItemBinding(
      @NonNull CardView rootView) {
    this.rootView = rootView;
  }

  @Override
  public @NonNull CardView getRoot() {
    return rootView;
  }
}
