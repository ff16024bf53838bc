/*
 * Binds a layout whose FrameLayout root holds one NativeAdCellView with the id cell. inflate
 * builds the layout and hands it to bind. bind looks up the cell and returns a holder for the root
 * and the cell, or throws a NullPointerException that names the id when the cell is absent.
 */
package com.torverel.mm_trumpet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torverel.mm_trumpet.R;
import com.torverel.trumpet.ui.cell.NativeAdCellView;

public final class TrumpetCarouselAdapterAdmobNativeBannerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final NativeAdCellView cell;

  private TrumpetCarouselAdapterAdmobNativeBannerBinding(@NonNull FrameLayout rootView,
      @NonNull NativeAdCellView cell) {
    this.rootView = rootView;
    this.cell = cell;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrumpetCarouselAdapterAdmobNativeBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the root take its layout params from it, while false leaves it detached;
    // when attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.trumpet_carousel_adapter_admob_native_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrumpetCarouselAdapterAdmobNativeBannerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.cell;
      NativeAdCellView cell = ViewBindings.findChildViewById(rootView, id);
      if (cell == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the bound root is not a FrameLayout.
      return new TrumpetCarouselAdapterAdmobNativeBannerBinding((FrameLayout) rootView, cell);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
