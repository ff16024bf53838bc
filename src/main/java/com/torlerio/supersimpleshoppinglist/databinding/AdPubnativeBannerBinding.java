/*
 * Holds a RelativeLayout root view and hands it out through getRoot, as ViewBinding requires.
 */
package com.torlerio.supersimpleshoppinglist.databinding;

import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;

public final class AdPubnativeBannerBinding implements ViewBinding {
  private RelativeLayout rootView;

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }
}
