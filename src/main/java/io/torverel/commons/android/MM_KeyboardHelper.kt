/*
 * Shows and hides the soft keyboard through the view's InputMethodManager. It also turns global
 * layout passes of an activity's content view into keyboard shown and hidden events. The map keeps
 * at most one layout listener per activity, so adding a listener replaces the stored one and
 * removing detaches it.
 */
package io.torverel.commons.android

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager

class MM_KeyboardHelper {

    /**
     * Holds a strong reference to each activity until removeKeyboardVisibilityListener is called
     * for it.
     */
    private val layoutListeners = HashMap<Activity, ViewTreeObserver.OnGlobalLayoutListener>()

    fun showKeyboard(view: View) {
        inputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(view: View) {
        inputMethodManager(view).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The keyboard counts as visible when it covers more than 15% of the content view's height.
     * The listener hears only changes.
     */
    fun addKeyboardVisibilityListener(activity: Activity, listener: (Boolean) -> Unit) {
        removeKeyboardVisibilityListener(activity)
        val content = activity.findViewById<View>(android.R.id.content)
        // Starting at false means a first layout with the keyboard down reports nothing.
        var wasVisible = false
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val visibleFrame = Rect()
            content.getWindowVisibleDisplayFrame(visibleFrame)
            val height = content.rootView.height
            // Example: a root height of 2000 and a visible bottom of 1400 give 600 > 300, so the
            // keyboard counts as visible; a bottom of 1900 gives 100, so it counts as hidden.
            val isVisible = height - visibleFrame.bottom > height * 0.15
            if (isVisible != wasVisible) {
                wasVisible = isVisible
                listener(isVisible)
            }
        }
        content.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        layoutListeners[activity] = layoutListener
    }

    fun removeKeyboardVisibilityListener(activity: Activity) {
        val layoutListener = layoutListeners.remove(activity) ?: return
        activity.findViewById<View>(android.R.id.content).viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    private fun inputMethodManager(view: View) =
        view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
