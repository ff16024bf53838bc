/*
 * Inflates activity_cross_promo with no parent and keeps its root RelativeLayout together with the
 * ListView that has id list, which is found with findViewById.
 */
package com.torlerio.supersimpleshoppinglist.databinding;

import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;

import com.torlerio.supersimpleshoppinglist.R;

/**
 * View binding of the "more apps" screen: the root RelativeLayout and its list of apps.
 */
public final class ActivityCrossPromoBinding implements ViewBinding {
  private RelativeLayout rootView;

  public final ListView list;

  private ActivityCrossPromoBinding(RelativeLayout rootView, ListView list) {
    this.rootView = rootView;
    this.list = list;
  }

  /**
   * With a null parent, the root's layout attributes are not resolved against any container, and
   * the root is returned detached for its user to attach.
   */
  public static ActivityCrossPromoBinding inflate(LayoutInflater inflater) {
    RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.activity_cross_promo, null, false);
    return new ActivityCrossPromoBinding(root, root.findViewById(R.id.list));
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }
}
