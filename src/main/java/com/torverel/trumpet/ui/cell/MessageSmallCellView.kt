/*
 * Shows one promo as a small or medium card: setCellType inflates the layout, and bindPromo fills
 * it and wires its click handlers. Both layouts expose the same views, so private accessors pick
 * the views of the binding that matches cellType. Text and button colours come from the promo, or
 * from the global config when the promo leaves them out. Card and CTA taps both go through
 * dispatchClick, which either opens the expanded screen or runs the action and records analytics.
 */
package com.torverel.trumpet.ui.cell

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.torverel.mm_trumpet.R
import com.torverel.mm_trumpet.databinding.TrumpetMessageMediumCellViewBinding
import com.torverel.mm_trumpet.databinding.TrumpetMessageSmallCellViewBinding
import com.torverel.trumpet.MM_Trumpet
import com.torverel.trumpet.model.ActionType
import com.torverel.trumpet.model.CTAAction
import com.torverel.trumpet.model.Promo
import com.torverel.trumpet.model.Template
import com.torverel.trumpet.ui.LayoutType
import com.torverel.trumpet.ui.cta.CtaUtils
import com.torverel.trumpet.ui.expanded.TrumpetExpandedScreen
import com.torverel.trumpet.util.findActivity
import io.torverel.commons.android.MM_UiUtils

class MessageSmallCellView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {
    /**
     * Chooses which binding setCellType inflates and which binding the view accessors below read
     * from.
     */
    enum class Type {
        SMALL, MEDIUM
    }

    private var smallBinding: TrumpetMessageSmallCellViewBinding? = null
    private var mediumBinding: TrumpetMessageMediumCellViewBinding? = null

    /**
     * Saved by bindPromo so dispatchClick can pass it to the CTA analytics event.
     */
    private var scrollDepth: Int? = null
    private var cellType: Type = Type.SMALL
    private var layoutType: LayoutType = LayoutType.CAROUSEL
    private var placement: String = ""

    /**
     * These accessors return null until setCellType has inflated the binding for the current
     * cellType, so calling bindPromo first leaves every view unchanged.
     */
    private val backgroundImage: ImageView?
        get() = when (cellType) {
            Type.SMALL -> smallBinding?.avatar
            Type.MEDIUM -> mediumBinding?.avatar
        }

    private val icon: ImageView?
        get() = when (cellType) {
            Type.SMALL -> smallBinding?.badge
            Type.MEDIUM -> mediumBinding?.badge
        }

    private val title: TextView?
        get() = when (cellType) {
            Type.SMALL -> smallBinding?.timeText
            Type.MEDIUM -> mediumBinding?.timeText
        }

    private val subtitle: TextView?
        get() = when (cellType) {
            Type.SMALL -> smallBinding?.bodyText
            Type.MEDIUM -> mediumBinding?.bodyText
        }

    private val cta: TextView?
        get() = when (cellType) {
            Type.SMALL -> smallBinding?.titleText
            Type.MEDIUM -> mediumBinding?.titleText
        }

    fun interface PromoClickListener {
        fun onClick(promo: Promo)
    }

    /**
     * Requires setCellType to have run first; it stores the analytics context, then fills the
     * views.
     */
    fun bindPromo(
        promo: Promo,
        layoutType: LayoutType,
        placement: String = "",
        scrollDepth: Int? = null,
        clickListener: PromoClickListener? = null
    ) {
        this.layoutType = layoutType
        this.placement = placement
        this.scrollDepth = scrollDepth

        val config = MM_Trumpet.getOrCreate(context).getGlobalConfig()
        // The promo's colour wins and the global config is the fallback, e.g. a promo title with
        // no textColor takes config.title.textColor.
        val titleColor = promo.title.textColor ?: config.title.textColor
        title?.run {
            text = promo.title.text
            setTextColor(titleColor.colorInt)
        }

        val subtitleColor = promo.subtitle?.textColor ?: config.subtitle.textColor
        subtitle?.run {
            text = promo.subtitle?.text
            setTextColor(subtitleColor.colorInt)
        }
        // Without a subtitle the subtitle view is hidden and the title may take two lines
        if ((promo.subtitle?.text ?: "").isNotEmpty()) {
            title?.maxLines = 1
            subtitle?.visibility = VISIBLE
        } else {
            title?.maxLines = 2
            subtitle?.visibility = GONE
        }

        Glide.with(this)
            .load(promo.backgroundImage.url)
            .apply {
                // If the background view is missing, the return leaves bindPromo entirely, so the
                // icon, CTA and click listeners are not set up.
                backgroundImage?.let {
                    into(it)
                } ?: return
            }

        // The icon shows only when the promo has one and its template is not TEMPLATE_2.
        if (promo.icon != null && promo.templateId != Template.TEMPLATE_2) {
            Glide.with(this)
                .load(promo.icon.url)
                .transform(RoundedCorners(MM_UiUtils.dpToPx(context, 6f)))
                .apply {
                    icon?.let {
                        into(it)
                    } ?: return
                }
            icon?.visibility = VISIBLE
        } else {
            icon?.visibility = GONE
            title?.let {
                // The cast needs the text views' parent to give them margin layout params, or it
                // throws ClassCastException.
                val params = it.layoutParams as ViewGroup.MarginLayoutParams
                params.marginStart = MM_UiUtils.dpToPx(context, 8f)
                it.layoutParams = params
            }
            subtitle?.let {
                val params = it.layoutParams as ViewGroup.MarginLayoutParams
                params.marginStart = MM_UiUtils.dpToPx(context, 8f)
                it.layoutParams = params
            }
        }

        val textColor = promo.ctaButton?.textColor ?: config.ctaButton.textColor
        val backgroundColor = promo.ctaButton?.backgroundColor ?: config.ctaButton.backgroundColor

        cta?.text = CtaUtils.getCtaText(context, promo)
        cta?.setTextColor(textColor.colorInt)
        cta?.backgroundTintList = ColorStateList.valueOf(backgroundColor.colorInt)
        // A CTA tap passes the button's own action, while a card tap below passes the promo-level
        // action.
        cta?.setOnClickListener { onCtaClick(this, promo, clickListener, it) }

        this.setOnClickListener { onCardClick(this, promo, clickListener, it) }
    }

    private fun dispatchClick(promo: Promo, action: CTAAction?, clickListener: PromoClickListener?) {
        // A null action or OPEN_EXPANDED opens the expanded screen with no analytics here; any
        // other action logs two events, then runs the action.
        if (action == null || action.type == ActionType.OPEN_EXPANDED) {
            // The host activity must be a FragmentActivity or this cast throws.
            val activity = context.findActivity() as FragmentActivity
            TrumpetExpandedScreen.show(activity, promo, layoutType, placement)
        } else {
            MM_Trumpet.getOrCreate(context).analyticsWrapper
                .trackThumbnailCtaGet(promo, layoutType, placement)
            MM_Trumpet.getOrCreate(context).analyticsWrapper
                .trackCtaAll(promo, layoutType, placement, scrollDepth = scrollDepth)
            CtaUtils.handleAction(context, action)
        }

        // The external listener is told about the click in both branches, after the internal
        // handling.
        clickListener?.onClick(promo)
    }

    /**
     * Each call inflates a new layout and attaches it to this card, and it also sets the corner
     * radius from resources.
     */
    fun setCellType(type: Type) {
        this.cellType = type
        when (type) {
            Type.SMALL -> smallBinding = TrumpetMessageSmallCellViewBinding.inflate(
                LayoutInflater.from(context),
                this
            )

            Type.MEDIUM -> mediumBinding = TrumpetMessageMediumCellViewBinding.inflate(
                LayoutInflater.from(context),
                this
            )
        }
        radius = resources.getDimension(R.dimen.trumpet_cell_corner_radius)
    }

    companion object {
        /**
         * The companion helpers only pass the sender's promo and the matching action to
         * dispatchClick, and they ignore the clicked view.
         */
        private fun onCtaClick(
            sender: MessageSmallCellView,
            promo: Promo,
            listener: PromoClickListener?,
            @Suppress("UNUSED_PARAMETER") view: View
        ) = sender.dispatchClick(promo, promo.ctaButton?.androidAction, listener)

        private fun onCardClick(
            sender: MessageSmallCellView,
            promo: Promo,
            listener: PromoClickListener?,
            @Suppress("UNUSED_PARAMETER") view: View
        ) = sender.dispatchClick(promo, promo.androidAction, listener)
    }
}
