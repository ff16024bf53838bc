/*
 * Small view helpers: converting dp to pixels, tinting white drawables and image views, and
 * checking whether a view is visible.
 */
package io.torverel.commons.android

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

object MM_UiUtils {

    @JvmStatic
    fun dpToPx(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // The result is truncated toward zero. For example, 10dp at density 2.75 gives 27.5, which
        // returns 27.
        return (dpValue * scale).toInt()
    }

    @JvmStatic
    fun tintDrawable(
        context: Context,
        @DrawableRes whiteDrawableResId: Int,
        @ColorInt targetColor: Int
    ): Drawable? {
        val drawable = ContextCompat.getDrawable(context, whiteDrawableResId)
        if (targetColor != Color.WHITE) {
            if (drawable != null) {
                // The filter multiplies each color channel by targetColor, turning white into the
                // target color. It ignores alpha, which is why alpha is set separately. Calling
                // mutate keeps the change from reaching other drawables loaded from the same
                // resource.
                val lightingColorFilter = LightingColorFilter(targetColor, 0)
                drawable.mutate().colorFilter = lightingColorFilter
                drawable.alpha = Color.alpha(targetColor)
            }
        }
        return drawable
    }

    @JvmStatic
    fun isViewVisibleIn(view: View, containerView: View): Boolean {
        val rect = Rect()
        containerView.getHitRect(rect)
        return view.getLocalVisibleRect(rect)
    }

    @JvmStatic
    fun setTint(imageView: ImageView, color: Int) {
        val tintList = ColorStateList.valueOf(color)
        imageView.imageTintList = tintList
    }
}
