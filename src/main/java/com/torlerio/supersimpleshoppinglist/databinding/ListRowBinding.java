/*
 * Wraps a LinearLayout as a ViewBinding root: the private constructor stores the view once in a
 * final field, and getRoot returns that same instance on every call.
 */
package com.torlerio.supersimpleshoppinglist.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

@SuppressWarnings("ALL")
public final class ListRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ListRowBinding(
      @NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public @NonNull LinearLayout getRoot() {
    return rootView;
  }
}
