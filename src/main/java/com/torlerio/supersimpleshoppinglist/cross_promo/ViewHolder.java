/*
 * Caches the child views of one row by id. The constructor tags the root view with the holder.
 * getCachedView calls findViewById the first time it sees an id and serves later lookups from a
 * SparseArray.
 */
package com.torlerio.supersimpleshoppinglist.cross_promo;

import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;

import com.torlerio.supersimpleshoppinglist.utils.ViewFinder;

public class ViewHolder extends ViewFinder {

    private final SparseArray views = new SparseArray();

    public ViewHolder(@NonNull View rootView) {
        super(rootView);
        this.rootView.setTag(this);
    }

    public View getCachedView(int id) {
        View view = (View) views.get(id);
        if (view == null) {
            view = rootView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

}
