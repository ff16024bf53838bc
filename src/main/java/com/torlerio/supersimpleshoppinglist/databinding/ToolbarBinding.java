/*
 * Wraps an AppCompat Toolbar as a ViewBinding root: the private constructor stores it in a final
 * field, and getRoot returns that same toolbar each call.
 */
package com.torlerio.supersimpleshoppinglist.databinding;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

@SuppressWarnings("ALL")
public final class ToolbarBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  private ToolbarBinding(
      @NonNull Toolbar rootView) {
    this.rootView = rootView;
  }

  @Override
  public @NonNull Toolbar getRoot() {
    return rootView;
  }
}
