/*
 * Adapts a Runnable to a checked-change listener, ignoring the button and its new state.
 */
package com.torlerio.supersimpleshoppinglist.utils;

import android.widget.CompoundButton;

class RunnableCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Must be assigned before the first event; calling run on a null field throws
     * NullPointerException.
     */
    Runnable runnable;

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        runnable.run();
    }
}
