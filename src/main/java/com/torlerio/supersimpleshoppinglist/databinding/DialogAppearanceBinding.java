/*
 * Holds a LinearLayout root view and hands it out through getRoot, as ViewBinding requires.
 */
package com.torlerio.supersimpleshoppinglist.databinding;

import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

public final class DialogAppearanceBinding implements ViewBinding {
  private LinearLayout rootView;

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }
}
