package com.torverel.billing.util

import android.view.View

object AnimationUtils {
    private const val FADE_IN_DURATION_MS = 300L

    /** Makes the view visible and fades it in from transparent. */
    fun fadeInView(view: View) {
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(FADE_IN_DURATION_MS).start()
    }
}
