/*
 * Adapts a Runnable to a click listener, ignoring the clicked view.
 */
package com.torlerio.supersimpleshoppinglist.utils;

import android.view.View;

class RunnableClickListener implements View.OnClickListener {
    Runnable runnable;

    @Override
    public void onClick(View view) {
        runnable.run();
    }
}
