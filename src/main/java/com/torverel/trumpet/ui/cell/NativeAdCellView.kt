package com.torverel.trumpet.ui.cell

import android.content.Context
import android.util.AttributeSet
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import com.torverel.trumpet.ui.LayoutType

/**
 * Plain stand-in for the native ad cell of the feeds: no ad network is linked in this build, so
 * there is never an ad to show and the cell stays hidden.
 */
class NativeAdCellView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    fun setCellType(type: MessageSmallCellView.Type) {}

    fun bind(layoutType: LayoutType) {
        isVisible = false
    }
}
