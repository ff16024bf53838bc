/*
 * Wraps a FrameLayout as a ViewBinding root: the private constructor keeps the given frame in a
 * final field, and getRoot returns that same frame each call.
 */
package com.torlerio.supersimpleshoppinglist.databinding;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

@SuppressWarnings("ALL")
public final class LayoutBannerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private LayoutBannerBinding(
      @NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public @NonNull FrameLayout getRoot() {
    return rootView;
  }
}
