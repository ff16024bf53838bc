package com.torverel.trumpet.ui.icon

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import com.torverel.mm_trumpet.databinding.TrumpetIconViewBinding
import com.torverel.trumpet.MM_Trumpet
import com.torverel.trumpet.util.AppExecutors
import com.torverel.trumpet.util.findActivity

class TrumpetIconView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(
  context,
  attrs,
  defStyleAttr
), MM_Trumpet.EventsListener {

  /**
   * Set only in onFinishInflate, so until the view is inflated every setter below does nothing.
   */
  private var binding: TrumpetIconViewBinding? = null

  /**
   * Passed to openNewsfeed on click. It stays empty unless setPlacement is called.
   */
  private var placement: String = ""

  /**
   * Whether the notification badge should be visible when active updates exist.
   * External apps can set this to render/hide the badge UI.
   */
  var notificationBadgeEnabled: Boolean = false
    set(value) {
      field = value
      updateVisibilityAsync()
    }

  private fun onIconClicked(view: View) {
    val trumpet = MM_Trumpet.getOrCreate(context)
    // A click does nothing when the view's context does not resolve to a FragmentActivity.
    val activity = context.findActivity() as? FragmentActivity ?: return
    trumpet.openNewsfeed(activity, placement)
    // The badge is dismissed only after the newsfeed has been asked to open.
    afterClick()
  }

  private fun updateVisibility() {
    binding?.notificationDot?.let {
      // The dot shows only when both the badge flag is on and the Trumpet instance reports promo
      // updates.
      val visible = notificationBadgeEnabled && MM_Trumpet.getOrCreate(context).hasPromoUpdates()
      it.isVisible = visible
    }
  }

  fun setPlacement(placement: String) {
    this.placement = placement
    updateVisibilityAsync()
  }

  fun afterClick() {
    val trumpet = MM_Trumpet.getOrCreate(context)
    trumpet.dismissNotificationBadge()
    updateVisibilityAsync()
  }

  fun updateVisibilityAsync() {
    // Every refresh goes through the main executor, so listener callbacks and setters touch the
    // dot from that executor's thread.
    AppExecutors.getMainExecutor().execute {
      updateVisibility()
    }
  }

  //region Trumpet Events Listener
  override fun onPromoFeedRefreshed() {
  }

  override fun onPromoUpdatesFound() {
    updateVisibilityAsync()
  }

  override fun onPromoUpdatesNotFound() {
    updateVisibilityAsync()
  }

  override fun onConfigUpdated() {
    updateVisibilityAsync()
  }

  override fun onPromoOpened() {
  }

  override fun onPromoClosed() {
  }

  override fun onPromoClicked() {
  }

  override fun onPromoDismissed() {
  }

  override fun onNoPromos() {
  }

  override fun onNewsfeedOpened() {

  }

  override fun onPromosDownloaded() {
    updateVisibilityAsync()
  }
  //endregion

  //region Lifecycle
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Paired with removeListener in onDetachedFromWindow, so events stop reaching the view once it
    // leaves the window.
    MM_Trumpet.getOrCreate(context).addListener(this)
    // Refreshes on attach because updates may have arrived while the view was not listening.
    updateVisibilityAsync()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    MM_Trumpet.getOrCreate(context).removeListener(this)
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    binding = TrumpetIconViewBinding.inflate(LayoutInflater.from(context), this)
    val attrs = TypedValue()
    // resolveRefs is true so resourceId points at the theme's selectable-background drawable and
    // the root shows touch feedback.
    context.theme.resolveAttribute(
      android.R.attr.selectableItemBackground,
      attrs,
      true
    )
    binding?.root?.setBackgroundResource(attrs.resourceId)
    binding?.root?.setOnClickListener { onIconClicked(it) }
  }
  //endregion

  //region Public API
  /**
   * Sets the tint color for the default trumpet icon.
   * Provide an @ColorInt value.
   */
  fun setIconColor(@ColorInt color: Int) {
    binding?.icon?.setColorFilter(color)
  }

  /**
   * Sets a custom Drawable for the small icon image.
   */
  fun setIconDrawable(drawable: Drawable) {
    binding?.icon?.setImageDrawable(drawable)
  }

  /**
   * Sets a custom Drawable resource for the small icon image.
   */
  fun setIconDrawableResource(@DrawableRes resId: Int) {
    binding?.icon?.setImageResource(resId)
  }

  /**
   * Applies a custom styling to the icon by passing its ImageView to applyStyle.
   */
  fun setIconStyle(applyStyle: (ImageView) -> Unit) {
    binding?.icon?.let(applyStyle)
  }

  /**
   * Sets the color of the notification badge ("dot").
   * This is a best-effort approach relying on the background being a simple color/shape drawable.
   */
  fun setNotificationDotColor(@ColorInt color: Int) {
    // Does nothing when the dot has no background.
    val bg = binding?.notificationDot?.background ?: return
    when (bg) {
      is ShapeDrawable -> bg.paint.color = color
      is GradientDrawable -> bg.setColor(color)
      is ColorDrawable -> bg.color = color
      else -> {
        // No-op for other Drawable types. Use setNotificationDotDrawable or setNotificationDotStyle instead.
      }
    }
  }

  /**
   * Replaces the background Drawable of the notification badge.
   */
  fun setNotificationDotDrawable(drawable: Drawable) {
    binding?.notificationDot?.background = drawable
  }

  /**
   * Passes the notification badge View to applyStyle for custom styling.
   */
  fun setNotificationDotStyle(applyStyle: (View) -> Unit) {
    binding?.notificationDot?.let(applyStyle)
  }
  //endregion
}
