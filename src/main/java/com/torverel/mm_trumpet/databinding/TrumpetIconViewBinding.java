/*
 * Binds the icon view, an ImageView and a notification dot view found inside a parent. inflate
 * places the layout's views directly into the supplied parent and binds that parent, so the parent
 * doubles as the binding's root. bind checks the icon first, then the dot, and throws naming
 * whichever is missing first.
 */
package com.torverel.mm_trumpet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torverel.mm_trumpet.R;

public final class TrumpetIconViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final View notificationDot;

  private TrumpetIconViewBinding(@NonNull View rootView,
      @NonNull ImageView icon,
      @NonNull View notificationDot) {
    this.rootView = rootView;
    this.icon = icon;
    this.notificationDot = notificationDot;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TrumpetIconViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Fails with the message parent before inflating, since the views have nowhere else to go.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaches to parent; inflating twice into one parent yields two icons, and bind returns the
    // first one found.
    inflater.inflate(R.layout.trumpet_icon_view, parent);
    return bind(parent);
  }

  @NonNull
  public static TrumpetIconViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.notificationDot;
      // Plain View type, so any view with this id is accepted.
      View notificationDot = ViewBindings.findChildViewById(rootView, id);
      if (notificationDot == null) {
        break missingId;
      }

      return new TrumpetIconViewBinding(rootView, icon, notificationDot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
