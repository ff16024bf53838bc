/*
 * Adapts a Runnable to a long-click listener that always consumes the event.
 */
package com.torlerio.supersimpleshoppinglist.utils;

import android.view.View;

class RunnableLongClickListener implements View.OnLongClickListener {
    Runnable runnable;

    @Override
    public boolean onLongClick(View view) {
        runnable.run();
        // Returning true reports the long click as handled to the view.
        return true;
    }
}
