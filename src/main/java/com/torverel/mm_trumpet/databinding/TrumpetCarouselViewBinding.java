/*
 * Binds the carousel view: a title container, an icon, a title text, a toggle button and a
 * RecyclerView. Unlike the self-contained layouts, inflate adds the layout's views straight into
 * the given parent and then binds that parent, so the parent itself becomes the binding's root.
 * bind looks up the five views in order and stops at the first one that is missing, throwing with
 * its resource name.
 */
package com.torverel.mm_trumpet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.recyclerview.widget.RecyclerView;

import com.torverel.mm_trumpet.R;
import com.torverel.trumpet.ui.icon.TrumpetIconView;

public final class TrumpetCarouselViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout titleContainer;

  @NonNull
  public final TrumpetIconView iconView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final ImageButton toggleButton;

  @NonNull
  public final RecyclerView recyclerView;

  private TrumpetCarouselViewBinding(@NonNull View rootView,
      @NonNull LinearLayout titleContainer,
      @NonNull TrumpetIconView iconView,
      @NonNull TextView titleView,
      @NonNull ImageButton toggleButton,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.titleContainer = titleContainer;
    this.iconView = iconView;
    this.titleView = titleView;
    this.toggleButton = toggleButton;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TrumpetCarouselViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent fails here with the message parent, before any inflation happens.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent. Calling it twice on one
    // parent adds a second set of views, and bind then finds whichever copy comes first.
    inflater.inflate(R.layout.trumpet_carousel_view, parent);
    // The parent, not a newly created root, is what gets bound, so getRoot returns the parent.
    return bind(parent);
  }

  @NonNull
  public static TrumpetCarouselViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.titleContainer;
      LinearLayout titleContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      id = R.id.iconView;
      TrumpetIconView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.titleView;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.toggleButton;
      ImageButton toggleButton = ViewBindings.findChildViewById(rootView, id);
      if (toggleButton == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root stays a plain View here, so no cast can fail, unlike the bindings with a typed
      // root.
      return new TrumpetCarouselViewBinding(rootView, titleContainer, iconView, titleView, toggleButton, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
