/*
 * Wraps a layout whose root is itself the email collection view, so one object serves as both root
 * and collectionView. inflate creates it unattached and adds it to the parent when asked; bind
 * then casts it.
 */
package io.torverel.email.collection.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.torverel.email.collection.R;
import io.torverel.email.collection.ui.MM_EmailCollectionView;

public final class MmEmailCollectionDialogFragmentBinding implements ViewBinding {
  @NonNull
  private final MM_EmailCollectionView rootView;

  @NonNull
  public final MM_EmailCollectionView collectionView;

  private MmEmailCollectionDialogFragmentBinding(@NonNull MM_EmailCollectionView rootView,
      @NonNull MM_EmailCollectionView collectionView) {
    this.rootView = rootView;
    this.collectionView = collectionView;
  }

  @Override
  @NonNull
  public MM_EmailCollectionView getRoot() {
    return rootView;
  }

  @NonNull
  public static MmEmailCollectionDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.d, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MmEmailCollectionDialogFragmentBinding bind(@NonNull View rootView) {
    // The explicit null check gives a named exception before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup happens here. A root of any other type throws ClassCastException, and both
    // fields end up referring to the same object.
    MM_EmailCollectionView collectionView = (MM_EmailCollectionView) rootView;

    return new MmEmailCollectionDialogFragmentBinding((MM_EmailCollectionView) rootView,
        collectionView);
  }
}
