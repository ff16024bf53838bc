/*
 * Declares a static dismissDialog entry point that takes an Android Dialog.
 */
package com.torlerio.supersimpleshoppinglist.utils;

import android.app.Dialog;

public class DialogUtils {

    public static void dismissDialog(Dialog d) {
    }
}
