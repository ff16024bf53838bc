/*
 * Adds a dialog fragment to an activity and commits it at once, skipping activities that are
 * finishing or destroyed.
 */
package io.torverel.email.collection.util

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

internal object DialogFragmentUtils {

    fun showDialogFragment(activity: FragmentActivity, dialogFragment: DialogFragment, tag: String = dialogFragment::class.java.simpleName) {
        if (!activity.isFinishing && !activity.isDestroyed) {
            // The tag defaults to the fragment's simple class name. Committing now while allowing
            // state loss makes the dialog attach immediately even after state was saved.
            activity.supportFragmentManager.beginTransaction().add(dialogFragment, tag).commitNowAllowingStateLoss()
        }
    }
}
