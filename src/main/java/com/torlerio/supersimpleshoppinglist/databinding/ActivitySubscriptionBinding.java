/*
 * Binds the subscription screen's layout. inflate builds the view tree from activity_subscription,
 * and bind looks up each required child by id. bind then returns a binding that holds those
 * children and the ScrollView root. All fields are final and are set once in the private
 * constructor, so a binding exists only when every child was found.
 */
package com.torlerio.supersimpleshoppinglist.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torlerio.supersimpleshoppinglist.R;
import com.torverel.billing.view.SubscriptionTrayView;

public final class ActivitySubscriptionBinding implements ViewBinding {
  private final ScrollView rootView;

  public final ImageView headerImage;

  public final TextView featureName1;

  public final TextView featureName2;

  public final TextView featureName3;

  public final ImageView featureIcon1;

  public final ImageView featureIcon2;

  public final ImageView featureIcon3;

  public final TextView featureDescription1;

  public final TextView featureDescription2;

  public final TextView featureDescription3;

  public final ImageView image;

  public final ConstraintLayout mainContainer;

  public final SubscriptionTrayView subscriptionTray;

  public final TextView textTitle;

  private ActivitySubscriptionBinding(ScrollView rootView, ImageView headerImage,
      TextView featureName1, TextView featureName2, TextView featureName3,
      ImageView featureIcon1, ImageView featureIcon2, ImageView featureIcon3,
      TextView featureDescription1, TextView featureDescription2, TextView featureDescription3,
      ImageView image, ConstraintLayout mainContainer, SubscriptionTrayView subscriptionTray,
      TextView textTitle) {
    this.rootView = rootView;
    this.headerImage = headerImage;
    this.featureName1 = featureName1;
    this.featureName2 = featureName2;
    this.featureName3 = featureName3;
    this.featureIcon1 = featureIcon1;
    this.featureIcon2 = featureIcon2;
    this.featureIcon3 = featureIcon3;
    this.featureDescription1 = featureDescription1;
    this.featureDescription2 = featureDescription2;
    this.featureDescription3 = featureDescription3;
    this.image = image;
    this.mainContainer = mainContainer;
    this.subscriptionTray = subscriptionTray;
    this.textTitle = textTitle;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  public static ActivitySubscriptionBinding inflate(LayoutInflater inflater) {
    // Returns a detached tree whose root layout attributes are not resolved against any parent.
    return inflate(inflater, null, false);
  }

  public static ActivitySubscriptionBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToParent false so that the root, not the parent, is
    // returned; it is added to the parent by hand afterwards. Passing true with a null parent
    // throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivitySubscriptionBinding bind(View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error path below; id is
    // assigned before each lookup, so after a break it still holds the id that was not found.
    missingId: {
      id = R.id.buttonClose;
      ImageView headerImage = ViewBindings.findChildViewById(rootView, id);
      if (headerImage == null) {
        break missingId;
      }

      id = R.id.featureName1;
      TextView featureName1 = ViewBindings.findChildViewById(rootView, id);
      if (featureName1 == null) {
        break missingId;
      }

      id = R.id.featureName2;
      TextView featureName2 = ViewBindings.findChildViewById(rootView, id);
      if (featureName2 == null) {
        break missingId;
      }

      id = R.id.featureName3;
      TextView featureName3 = ViewBindings.findChildViewById(rootView, id);
      if (featureName3 == null) {
        break missingId;
      }

      id = R.id.featureIcon1;
      ImageView featureIcon1 = ViewBindings.findChildViewById(rootView, id);
      if (featureIcon1 == null) {
        break missingId;
      }

      id = R.id.featureIcon2;
      ImageView featureIcon2 = ViewBindings.findChildViewById(rootView, id);
      if (featureIcon2 == null) {
        break missingId;
      }

      id = R.id.featureIcon3;
      ImageView featureIcon3 = ViewBindings.findChildViewById(rootView, id);
      if (featureIcon3 == null) {
        break missingId;
      }

      id = R.id.featureDescription1;
      TextView featureDescription1 = ViewBindings.findChildViewById(rootView, id);
      if (featureDescription1 == null) {
        break missingId;
      }

      id = R.id.featureDescription2;
      TextView featureDescription2 = ViewBindings.findChildViewById(rootView, id);
      if (featureDescription2 == null) {
        break missingId;
      }

      id = R.id.featureDescription3;
      TextView featureDescription3 = ViewBindings.findChildViewById(rootView, id);
      if (featureDescription3 == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.mainContainer;
      ConstraintLayout mainContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.subscriptionTray;
      SubscriptionTrayView subscriptionTray = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionTray == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeeded; the cast throws ClassCastException if
      // the inflated root is not a ScrollView.
      return new ActivitySubscriptionBinding((ScrollView) rootView, headerImage, featureName1,
          featureName2, featureName3, featureIcon1, featureIcon2, featureIcon3,
          featureDescription1, featureDescription2, featureDescription3, image, mainContainer,
          subscriptionTray, textTitle);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the exception
    // message names the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
