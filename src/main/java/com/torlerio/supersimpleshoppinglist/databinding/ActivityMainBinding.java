/*
 * Holds a CoordinatorLayout root view and hands it out through getRoot, as ViewBinding requires.
 */
package com.torlerio.supersimpleshoppinglist.databinding;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

public final class ActivityMainBinding implements ViewBinding {
  private CoordinatorLayout rootView;

  @Override
  public CoordinatorLayout getRoot() {
    return rootView;
  }
}
