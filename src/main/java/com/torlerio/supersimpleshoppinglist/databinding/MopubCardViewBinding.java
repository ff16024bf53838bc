/*
 * Wraps a LinearLayout as a ViewBinding root: the private constructor keeps the view in a final,
 * non-null field, and getRoot returns that same instance each time it is called.
 */
package com.torlerio.supersimpleshoppinglist.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

@SuppressWarnings("ALL")
public final class MopubCardViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private MopubCardViewBinding(
      @NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public @NonNull LinearLayout getRoot() {
    return rootView;
  }
}
