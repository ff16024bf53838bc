/*
 * Shows a dialog asking the user to rate the app with a star bar, a rate button and a not-now
 * button. The static show call puts the style and listener on a new fragment, and onCreate hands
 * them to a RatingPromptViewModel that the setup methods and onStart read colors from. Tapping
 * rate, or a star above three, opens the store page and sets rated, so onDismiss skips the
 * listener's onPromptDismissed callback.
 */
package io.torverel.app.review.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import io.torverel.app.review.MM_AppReviewHelper
import io.torverel.app.review.R
import io.torverel.app.review.config.RateCTAOption
import io.torverel.app.review.data.DataProvider
import io.torverel.app.review.databinding.MmRatingPromptStyle1Binding
import io.torverel.app.review.util.CustomRatingBar
import io.torverel.commons.android.MM_StoreHelper
import io.torverel.commons.android.MM_UiUtils
import kotlin.math.min

class BasicFiveStarsRatingPrompt : DialogFragment() {
    private lateinit var viewModel: RatingPromptViewModel
    private var binding: MmRatingPromptStyle1Binding? = null

    /**
     * Set once the store page is opened; onDismiss reads it to decide whether the listener hears
     * onPromptDismissed.
     */
    private var rated = false

    /**
     * These are held only until onCreate passes them to the view model; a fragment the system
     * recreates starts with both null.
     */
    private var style: RatingPromptStyle? = null
    private var listener: MM_AppReviewHelper.OnReviewRequestedResultListener? = null

    private fun openStoreAndDismiss() {
        rated = true
        val ctx = context ?: return
        MM_StoreHelper.launchAppStorePage(
            ctx, MM_AppReviewHelper.app.packageName
        )
        dismissAllowingStateLoss()
    }

    private fun onRateClicked(view: View) {
        openStoreAndDismiss()
        viewModel.notifyRated()
        // Marks the rate tap and stamps the current time as the last review request date, each
        // only when a context is attached.
        DataProvider.run {
            context?.let { setHasTappedRate(it) }
            context?.let { setLastReviewRequestDate(it, System.currentTimeMillis()) }
        }
    }

    private fun onNotNowClicked(view: View) {
        dismissAllowingStateLoss()
        MM_AppReviewHelper.analyticsWrapper.trackPrePromptNotNowClicked()
    }

    private fun setupRatingBar() {
        val ratingBar = binding?.ratingBar ?: return
        ratingBar.onStarClickedListener = (object : CustomRatingBar.OnStarClickedListener {
            override fun onStarClicked(star: Int) {
                MM_AppReviewHelper.analyticsWrapper.trackPrePromptStarTapped(star)
                // Ratings above three stars go to the store; lower ones just close the prompt.
                if (star > 3) {
                    openStoreAndDismiss()
                    viewModel.notifyDismissed()
                    val ctx = context ?: return
                    DataProvider.setHasTappedRate(ctx)
                } else {
                    dismissAllowingStateLoss()
                }
            }
        })
    }

    private fun setupButtons() {
        // The view bound as bodyText acts as the rate button; its background is the style's
        // drawable, tinted when rateButtonTintColor is set.
        binding?.bodyText?.let { rateButton ->
            val style = viewModel.style
            if (style.rateButtonTintColor != null) {
                rateButton.background = MM_UiUtils.tintDrawable(
                    requireContext(), style.rateButtonBackground, style.rateButtonTintColor!!
                )
            } else {
                rateButton.setBackgroundResource(style.rateButtonBackground)
            }
            rateButton.setTextColor(style.rateButtonTextColor)
            rateButton.setOnClickListener { onRateClicked(it) }

            MM_AppReviewHelper.apply {
                // Falls back to RateCTAOption.RATE when no review config is returned; with no
                // context the return leaves setupButtons entirely, so the not-now view below stays
                // unset.
                val prePromptCta = getReviewConfig(context ?: return)?.prePromptRateCta ?: RateCTAOption.RATE
                val textId = prePromptCta.stringRes
                if (prePromptCta.shouldAppendAppNameAsParameter) {
                    rateButton.text = getString(textId, app.appName)
                } else {
                    rateButton.text = getString(textId)
                }
            }
        }

        // The view bound as headerText acts as the not-now button.
        binding?.headerText?.let { notNowButton ->
            notNowButton.setTextColor(viewModel.style.notNowTextColor)
            notNowButton.setOnClickListener { onNotNowClicked(it) }
        }
    }

    private fun setupTitle() {
        binding?.footerText?.let { titleText ->
            titleText.text = getString(R.string.mm_app_review_loved_app_question, MM_AppReviewHelper.app.appName)
            titleText.setTextColor(viewModel.style.titleColor)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model survives configuration changes, so after recreation the null style and
        // listener leave its earlier values in place.
        viewModel = ViewModelProvider(this).get(RatingPromptViewModel::class.java)
        viewModel.setStyleAndListener(style, listener)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Drops the dialog's title area; requestFeature has to run before the dialog's content
            // is set.
            window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = MmRatingPromptStyle1Binding.inflate(inflater)
        .also { binding = it }.root

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        activity?.let {
            // Skipped while the activity is changing configurations, so callbacks and close
            // tracking run only when the prompt closes for good.
            if (!it.isChangingConfigurations) {
                if (!rated) {
                    viewModel.listener?.onPromptDismissed()
                }
                MM_AppReviewHelper.analyticsWrapper.trackPrePromptClose()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val outMetrics = resources.displayMetrics
        // Width is the smaller of the display width and dpToPx's result for 340; if that were 1020
        // on a 720-pixel-wide display, the dialog gets 720.
        val width = min(outMetrics.widthPixels, MM_UiUtils.dpToPx(requireContext(), 340f))
        dialog?.window?.apply {
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(
                MM_UiUtils.tintDrawable(
                    requireContext(), R.drawable.mm_ar_bg_white, viewModel.style.backgroundColor
                )
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupTitle()
        setupRatingBar()
        setupButtons()

        // Display is recorded after the views are set up, and only when a context is attached.
        val ctx = context ?: return
        DataProvider.recordPrePromptDisplayed(ctx)
        MM_AppReviewHelper.analyticsWrapper.trackPrePromptDisplayed()
    }

    companion object {
        fun show(
            activity: FragmentActivity,
            style: RatingPromptStyle,
            listener: MM_AppReviewHelper.OnReviewRequestedResultListener?
        ) {
            // Does nothing for a destroyed or finishing activity; otherwise the prompt is added
            // under the tag ratingPrompt.
            if (!(activity.isDestroyed || activity.isFinishing)) {
                BasicFiveStarsRatingPrompt().also {
                    it.style = style
                    it.listener = listener
                }.show(activity.supportFragmentManager, "ratingPrompt")
            }
        }
    }
}
