/*
 * Keeps a non-null root View in a protected field for subclasses to use.
 */
package com.torlerio.supersimpleshoppinglist.utils;

import android.view.View;

import androidx.annotation.NonNull;

public class ViewFinder {
    protected final View rootView;

    public ViewFinder(@NonNull final View view) {
        this.rootView = view;
    }
}
