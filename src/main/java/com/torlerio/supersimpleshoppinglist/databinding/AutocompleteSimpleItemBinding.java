/*
 * Holds a TextView as its root view and hands it out through getRoot, as ViewBinding requires.
 */
package com.torlerio.supersimpleshoppinglist.databinding;

import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

public final class AutocompleteSimpleItemBinding implements ViewBinding {
  private TextView rootView;

  @Override
  public TextView getRoot() {
    return rootView;
  }
}
