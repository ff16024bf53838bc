/*
 * Static helpers that hide or show the soft keyboard through the system InputMethodManager
 * obtained from the view's context.
 */
package com.torlerio.supersimpleshoppinglist.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

public class Keyboard {

    /**
     * Hide keyboard if it is active for this view
     */
    public static void hide(@NonNull final View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The hide request is sent only while the input method reports itself active.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Show keyboard for this view
     */
    public static void show(@NonNull final View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not explicitly made by the user.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

}
