/*
 * Binds one promo feature row by taking its LinearLayout root and finding an image view and two
 * WrapWidthTextView texts by id. The lookups run in the same stop-at-first-missing order as the
 * other promo bindings. Each inflate call creates a new row, so several rows can exist, each with
 * its own binding.
 */
package io.torverel.marketing.promo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.torverel.marketing.promo.R;
import io.torverel.marketing.promo.ui.WrapWidthTextView;

public final class MmMarketingPromoFeatureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView imageView;

  /**
   * The ids title_text and subtitle_text are also used in the dialog layouts, where they hold
   * AppCompatTextView. In this layout they must be WrapWidthTextView, and lookups stay inside this
   * row's root, so the ids do not clash.
   */
  @NonNull
  public final WrapWidthTextView subtitleText;

  @NonNull
  public final WrapWidthTextView titleText;

  private MmMarketingPromoFeatureBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView imageView, @NonNull WrapWidthTextView subtitleText,
      @NonNull WrapWidthTextView titleText) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MmMarketingPromoFeatureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MmMarketingPromoFeatureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. The row itself is returned, so bind receives the
    // row's LinearLayout and not the parent.
    View root = inflater.inflate(R.layout.mm_marketing_promo_feature, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MmMarketingPromoFeatureBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // If image_view is found but subtitle_text is not, the break leaves id as R.id.subtitle_text,
    // and title_text is never looked up.
    missingId: {
      id = R.id.image_view;
      AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      WrapWidthTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.title_text;
      WrapWidthTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException, after all three
      // children were found.
      return new MmMarketingPromoFeatureBinding((LinearLayout) rootView, imageView, subtitleText,
          titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
