/*
 * Wraps a LinearLayout as a ViewBinding root: the private constructor stores it in a final field,
 * and getRoot returns that unchanged reference on every call.
 */
package com.torlerio.supersimpleshoppinglist.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

@SuppressWarnings("ALL")
public final class ItemAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ItemAppBinding(
      @NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public @NonNull LinearLayout getRoot() {
    return rootView;
  }
}
