/*
 * Wraps a single TextView as a ViewBinding root: the private constructor stores it in a final
 * field, and getRoot returns that same text view every call.
 */
package com.torlerio.supersimpleshoppinglist.databinding;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

@SuppressWarnings("ALL")
public final class SpinnerDdItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private SpinnerDdItemBinding(
      @NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  public @NonNull TextView getRoot() {
    return rootView;
  }
}
