/*
 * A FrameLayout that inflates a row of star images and keeps a rating from 1 to 5, starting at 5.
 * After inflation each of ratingStar2 to ratingStar6 gets a click handler that sets the rating,
 * repaints the stars and then reports the value to the optional listener. setRating also shows
 * ratingStar1 only at the top rating.
 */
package io.torverel.app.review.util

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import io.torverel.app.review.R
import io.torverel.app.review.databinding.MmRatingBarBinding

private const val MAX_RATING_LIMIT = 5

internal class CustomRatingBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var rating: Int = MAX_RATING_LIMIT
    private var listener: OnStarClickedListener? = null
    private var binding: MmRatingBarBinding? = null

    var onStarClickedListener: OnStarClickedListener?
        get() = listener
        set(listener) {
            this.listener = listener
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Passing this as root attaches the inflated views to this layout; the binding must exist
        // before bindStarClicks and setRating, since setRating does nothing while it is null.
        binding = MmRatingBarBinding.inflate(LayoutInflater.from(context), this)
        bindStarClicks(binding!!)
        setRating(MAX_RATING_LIMIT)
    }

    /**
     * Rating N fills ratingStar2 through the star at N+1 and empties the rest; for example 3 fills
     * ratingStar2 to ratingStar4, empties ratingStar5 and ratingStar6 and hides ratingStar1.
     * Values below 1 still leave ratingStar2 filled, and values above 5 paint like 5.
     */
    private fun setRating(rating: Int) {
        this.rating = rating
        binding?.apply {
            // the first star is always filled
            ratingStar2.setImageResource(R.drawable.mm_star_filled)
            if (rating >= 2) {
                ratingStar3.setImageResource(R.drawable.mm_star_filled)
            } else {
                ratingStar3.setImageResource(R.drawable.mm_star_empty)
            }
            if (rating >= 3) {
                ratingStar4.setImageResource(R.drawable.mm_star_filled)
            } else {
                ratingStar4.setImageResource(R.drawable.mm_star_empty)
            }
            if (rating >= 4) {
                ratingStar5.setImageResource(R.drawable.mm_star_filled)
            } else {
                ratingStar5.setImageResource(R.drawable.mm_star_empty)
            }
            if (rating >= 5) {
                ratingStar6.setImageResource(R.drawable.mm_star_filled)
            } else {
                ratingStar6.setImageResource(R.drawable.mm_star_empty)
            }

            ratingStar1.visibility = if (rating < 5) GONE else VISIBLE
        }
    }

    private fun bindStarClicks(binding: MmRatingBarBinding) {
        listOf(
            binding.ratingStar2,
            binding.ratingStar3,
            binding.ratingStar4,
            binding.ratingStar5,
            binding.ratingStar6,
        ).onEachIndexed { index, view ->
            view.setOnClickListener {
                // The index is zero-based, so ratingStar2 gives 1 and ratingStar6 gives 5; the
                // stars are repainted before the listener hears the new value.
                val newRating = index + 1
                this.setRating(newRating)
                listener?.onStarClicked(newRating)
            }
        }
    }

    internal interface OnStarClickedListener {
        fun onStarClicked(star: Int)
    }
}
