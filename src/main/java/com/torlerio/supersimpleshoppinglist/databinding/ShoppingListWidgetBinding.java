/*
 * Wraps a RelativeLayout as a ViewBinding root: the private constructor stores the layout once in
 * a final, non-null field, and getRoot returns that same layout instance on every single call.
 */
package com.torlerio.supersimpleshoppinglist.databinding;

import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

@SuppressWarnings("ALL")
public final class ShoppingListWidgetBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private ShoppingListWidgetBinding(
      @NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public @NonNull RelativeLayout getRoot() {
    return rootView;
  }
}
