package io.torverel.app.review.ui

import androidx.lifecycle.ViewModel
import io.torverel.app.review.MM_AppReviewHelper

/**
 * Keeps the prompt's style and result listener across configuration changes and forwards prompt
 * outcomes to that listener, which onCleared drops once the owner is gone.
 */
class RatingPromptViewModel : ViewModel() {
    var style: RatingPromptStyle = RatingPromptStyle()
        private set
    var listener: MM_AppReviewHelper.OnReviewRequestedResultListener? = null
        private set

    /**
     * Null arguments are ignored, so a recreated fragment passing nulls keeps the values set
     * earlier.
     */
    fun setStyleAndListener(
        style: RatingPromptStyle?,
        listener: MM_AppReviewHelper.OnReviewRequestedResultListener?
    ) {
        style?.let {
            this.style = it
        }
        listener?.let {
            this.listener = it
        }
    }

    fun notifyDismissed() {
        listener?.onPromptFailed()
    }

    fun notifyRated() {
        MM_AppReviewHelper.analyticsWrapper.trackPrePromptRateClicked()
        listener?.onPromptFailed()
    }

    override fun onCleared() {
        // Owner is gone, drop the listener.
        listener = null
        super.onCleared()
    }
}
