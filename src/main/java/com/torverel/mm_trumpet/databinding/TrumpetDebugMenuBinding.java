/*
 * Binds the debug menu layout: a LinearLayout root holding a RadioGroup, a reset Button, a Switch
 * and a container view. Both inflate forms create a fresh root and pass it to bind. bind looks up
 * each of the four views in turn and builds the binding only when all of them are found. The first
 * absent view ends the search with a NullPointerException that names its id.
 */
package com.torverel.mm_trumpet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torverel.mm_trumpet.R;

public final class TrumpetDebugMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioGroup environmentGroup;

  @NonNull
  public final Button resetButton;

  @NonNull
  public final Switch debugToggle;

  @NonNull
  public final View debugContainer;

  private TrumpetDebugMenuBinding(@NonNull LinearLayout rootView,
      @NonNull RadioGroup environmentGroup,
      @NonNull Button resetButton,
      @NonNull Switch debugToggle,
      @NonNull View debugContainer) {
    this.rootView = rootView;
    this.environmentGroup = environmentGroup;
    this.resetButton = resetButton;
    this.debugToggle = debugToggle;
    this.debugContainer = debugContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrumpetDebugMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attaching, so the root gets no layout params
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TrumpetDebugMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the root is built with parent's params and added separately
    // below; attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.trumpet_debug_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrumpetDebugMenuBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.environmentGroup;
      RadioGroup environmentGroup = ViewBindings.findChildViewById(rootView, id);
      if (environmentGroup == null) {
        break missingId;
      }

      id = R.id.resetButton;
      Button resetButton = ViewBindings.findChildViewById(rootView, id);
      if (resetButton == null) {
        break missingId;
      }

      id = R.id.debugToggle;
      Switch debugToggle = ViewBindings.findChildViewById(rootView, id);
      if (debugToggle == null) {
        break missingId;
      }

      id = R.id.debugContainer;
      // Typed as a plain View, so any view class with this id satisfies the lookup.
      View debugContainer = ViewBindings.findChildViewById(rootView, id);
      if (debugContainer == null) {
        break missingId;
      }

      // Throws ClassCastException if the bound root is not a LinearLayout.
      return new TrumpetDebugMenuBinding((LinearLayout) rootView, environmentGroup, resetButton, debugToggle, debugContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
