/*
 * Binds a layout whose views are inflated straight into a caller-supplied parent, exposing the
 * RecyclerView found there. inflate adds the layout's views to the parent and then binds against
 * the parent itself, so the parent becomes the binding's root.
 */
package com.torverel.mm_trumpet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torverel.mm_trumpet.R;

public final class TrumpetListViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final RecyclerView recyclerView;

  private TrumpetListViewBinding(@NonNull View rootView,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TrumpetListViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, which is why bind receives
    // parent rather than the return value.
    inflater.inflate(R.layout.k, parent);
    return bind(parent);
  }

  @NonNull
  public static TrumpetListViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.J;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      // The RecyclerView is searched for among the root's descendants; if it is absent, control
      // jumps past the return to report its id.
      if (recyclerView == null) {
        break missingId;
      }

      return new TrumpetListViewBinding(rootView, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
