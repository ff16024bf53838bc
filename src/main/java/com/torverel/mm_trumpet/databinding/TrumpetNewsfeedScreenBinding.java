/*
 * Binds the newsfeed screen layout, a ConstraintLayout holding an overlay view, a WebView, the
 * TrumpetListView, a MaterialToolbar and an empty-state text. inflate builds the tree detached
 * from the parent, attaches it only on request, and passes it to bind. bind finds the five
 * children in id order and either returns the binding, whose root is the cast ConstraintLayout, or
 * throws naming the first id that is missing.
 */
package com.torverel.mm_trumpet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.torverel.mm_trumpet.R;
import com.torverel.trumpet.ui.list.TrumpetListView;

public final class TrumpetNewsfeedScreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View overlay;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final TrumpetListView listView;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final WebView webView;

  private TrumpetNewsfeedScreenBinding(@NonNull ConstraintLayout rootView, @NonNull View overlay,
      @NonNull TextView emptyText, @NonNull TrumpetListView listView,
      @NonNull MaterialToolbar toolbar, @NonNull WebView webView) {
    this.rootView = rootView;
    this.overlay = overlay;
    this.emptyText = emptyText;
    this.listView = listView;
    this.toolbar = toolbar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrumpetNewsfeedScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets its layout params apply while leaving the attach to
    // addView below; when attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.n, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrumpetNewsfeedScreenBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named in the exception.
    int id;
    // Order matters only for the error: the overlay is checked first and the empty text last, so
    // when several views are missing the earliest in this sequence is named.
    missingId: {
      id = R.id.l;
      View overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.m;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.B;
      TrumpetListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.Q;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.R;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout; any other kind of view throws
      // ClassCastException after all lookups have passed.
      return new TrumpetNewsfeedScreenBinding((ConstraintLayout) rootView, overlay, emptyText,
          listView, toolbar, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
