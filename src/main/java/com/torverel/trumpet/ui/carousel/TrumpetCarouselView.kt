/*
 * Shows promos and native ad cells in a horizontal, optionally collapsible carousel with a title
 * row, and auto-scrolls it every few seconds until the user touches it. After XML inflation the
 * view builds its recycler and impressions tracker. bind then sets the placement and loads the
 * feed on the IO executor, handing the result to the adapter on the main executor. Lifecycle calls
 * (resume, pause, window attach and detach) drive a small state machine that gates impression
 * analytics and the timer-driven scroll. Scroll position and collapsed state are kept in Prefs,
 * and feed-refresh events from MM_Trumpet reload the list while the view is attached.
 */
package com.torverel.trumpet.ui.carousel

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.torverel.mm_trumpet.R
import com.torverel.mm_trumpet.databinding.TrumpetCarouselAdapterAdmobNativeBannerBinding
import com.torverel.mm_trumpet.databinding.TrumpetCarouselAdapterTemplate1Binding
import com.torverel.mm_trumpet.databinding.TrumpetCarouselViewBinding
import com.torverel.trumpet.MM_Trumpet
import com.torverel.trumpet.ads.NativeAdsProvider
import com.torverel.trumpet.data.PromoUpdatesHelper
import com.torverel.trumpet.model.Promo
import com.torverel.trumpet.model.Template
import com.torverel.trumpet.ui.AdItem
import com.torverel.trumpet.ui.FeedItem
import com.torverel.trumpet.ui.LayoutType
import com.torverel.trumpet.ui.PromoItem
import com.torverel.trumpet.ui.cell.MessageSmallCellView
import com.torverel.trumpet.ui.icon.TrumpetIconView
import com.torverel.trumpet.util.AppExecutors
import com.torverel.trumpet.util.Prefs
import com.torverel.trumpet.util.findActivity
import com.torverel.trumpet.util.getLayoutInflater
import io.torverel.commons.android.MM_UiUtils
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Registered as an MM_Trumpet listener only between onAttachedToWindow and onDetachedFromWindow,
 * so feed refreshes that arrive while the view is detached are not seen.
 */
class TrumpetCarouselView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), MM_Trumpet.EventsListener {

    /**
     * NOT_INITIALIZED until bind sets INITIALIZED. Only RESUMED lets trackView send analytics and
     * resumeIfReady start the auto-scroll. PAUSED is only written, because every check compares
     * against RESUMED.
     */
    private enum class State { NOT_INITIALIZED, INITIALIZED, RESUMED, PAUSED }

    /**
     * Called by collapse and expand after the recycler's visibility has changed. This includes the
     * call in applyCollapse that applies the persisted state, which runs after the new listener is
     * stored.
     */
    interface ExpandCollapseListener {
        fun onExpanded()
        fun onCollapsed()
    }

    private var binding: TrumpetCarouselViewBinding? = null
    private var adapter: Adapter? = null
    private var impressionsTracker: TrumpetCarouselImpressionsTracker? = null
    /**
     * Set once the carousel impression has been tracked. Nothing in this class clears it, so
     * trackView reports at most once per view instance.
     */
    private var analyticsSent = false

    private var collapsable = false
    private var expandCollapseListener: ExpandCollapseListener? = null

    private var timer: Timer? = null
    private var scrollRunnable: Runnable? = null
    /**
     * Step counter advanced by scrollToNext on each timer tick rather than read from the layout
     * manager. It is saved to Prefs on pause and reset to 0 on wrap-around or when new content is
     * pending.
     */
    private var currentPosition = 0
    private var autoScrollActive = false
    /**
     * Set by pauseAutoScroll so that a tick posted before the timer stopped is ignored by
     * scrollToNext. It is cleared again when auto-scroll restarts.
     */
    private var resumePending = false
    /**
     * Set on the first touch, or on a click of any item past the first. Nothing in this class
     * clears it, so from then on the timer stays stopped and positions are saved from the layout
     * manager instead of from currentPosition.
     */
    private var userInteracting = false

    /**
     * Timer ticks run on the Timer's own background thread, so scroll steps are posted through
     * this main-looper handler before they touch the RecyclerView.
     */
    private val mainThread by lazy { Handler(Looper.getMainLooper()) }

    private var placement = ""
    private var state = State.NOT_INITIALIZED
    private var badgeEnabled = true

    // Re-enables ad loading once the wrap-around scroll back to the start has settled
    private val disableAdLoadingListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {}
        // Acts only once: it detaches itself on the first idle state after the wrap-around scroll,
        // and scrollToNext adds it again at the next wrap.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                NativeAdsProvider.setScrolling(false)
                binding?.recyclerView?.removeOnScrollListener(this)
            }
        }
    }

    /**
     * Runs only when the view is inflated from XML. Until then binding is null and every binding
     * call in this class is skipped.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        orientation = VERTICAL
        binding = TrumpetCarouselViewBinding.inflate(LayoutInflater.from(context), this)
        setupTitle()
        setupRecycler()
        setupImpressions()
    }

    /**
     * Must be called before the carousel shows anything. It sets the placement used by the adapter
     * and analytics, and it starts the feed load. State is only INITIALIZED here, so resumeIfReady
     * and trackView do nothing until resume is called.
     */
    fun bind(placement: String, collapsable: Boolean, expandableListener: ExpandCollapseListener?) {
        this.placement = placement
        state = State.INITIALIZED
        updateBadge()
        refresh()
        resumeIfReady()
        trackView()
        applyCollapse(collapsable, expandableListener)
    }

    fun isListVisible(): Boolean {
        return binding?.recyclerView?.visibility == VISIBLE
    }

    /**
     * Passes no listener, so any ExpandCollapseListener set earlier through bind or applyCollapse
     * is replaced with null.
     */
    @JvmOverloads
    fun setCollapsable(collapsable: Boolean) {
        applyCollapse(collapsable)
    }

    /**
     * With collapsable true, the persisted collapsed flag is applied right away, which may call
     * collapse or expand and notify the new listener. With false, the toggle is hidden but the
     * recycler's current visibility is left unchanged.
     */
    fun applyCollapse(collapsable: Boolean, listener: ExpandCollapseListener? = null) {
        this.collapsable = collapsable
        this.expandCollapseListener = listener
        if (collapsable) {
            showToggleButton()
            updateCollapseState()
        } else {
            hideToggleButton()
        }
    }

    /**
     * After user interaction no timer is running, so the visible item is saved from the layout
     * manager. Otherwise pauseAutoScroll stops the timer and saves currentPosition.
     */
    fun pause() {
        state = State.PAUSED
        if (userInteracting) saveCurrentPosition() else pauseAutoScroll()
    }

    /**
     * While collapsed, this returns before changing state, so the timer and impression tracking
     * stay off until expand calls resume again.
     */
    fun resume() {
        if (collapsable && !isListVisible()) return
        state = State.RESUMED
        trackView()
        trackBadgeVisible()
        if (userInteracting) restorePosition()
        resumeIfReady()
    }

    /**
     * The listener is registered even when collapsed; only tracking and the auto-scroll restart
     * are skipped in that case.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        MM_Trumpet.getOrCreate(context).addListener(this)
        if (collapsable && !isListVisible()) return
        trackView()
        resumeIfReady()
    }

    /**
     * Saves the position the same way pause does and cancels the impressions tracker's pending
     * check before unregistering from MM_Trumpet events.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (userInteracting) saveCurrentPosition() else pauseAutoScroll()
        impressionsTracker?.cancelCheck()
        MM_Trumpet.getOrCreate(context).removeListener(this)
    }

    override fun onNewsfeedOpened() {}

    override fun onPromoClosed() {}

    override fun onNoPromos() {}

    override fun onPromoUpdatesFound() {}

    override fun onPromoUpdatesNotFound() {}

    /**
     * The only MM_Trumpet event this view acts on: it rebuilds the feed from the current promos.
     */
    override fun onPromoFeedRefreshed() {
        refresh()
    }

    override fun onPromosDownloaded() {}

    override fun onPromoClicked() {}

    override fun onPromoOpened() {}

    override fun onPromoDismissed() {}

    override fun onConfigUpdated() {}

    fun setTitleStyle(applyStyle: (TextView) -> Unit) {
        binding?.titleView?.let(applyStyle)
    }

    fun setIconStyle(applyStyle: (TrumpetIconView) -> Unit) {
        binding?.iconView?.let(applyStyle)
    }

    fun setTitleContainerStyle(applyStyle: (LinearLayout) -> Unit) {
        binding?.titleContainer?.let(applyStyle)
    }

    fun setCollapseExpandButtonStyle(applyStyle: (ImageButton) -> Unit) {
        binding?.toggleButton?.let(applyStyle)
    }

    fun setCarouselStyle(applyStyle: (RecyclerView) -> Unit) {
        binding?.recyclerView?.let(applyStyle)
    }

    /**
     * The icon badge is shown only while the list is hidden. With the list visible it is forced
     * off whatever enabled is, and collapse or expand reapply the stored flag later.
     */
    fun setNotificationBadgeEnabled(enabled: Boolean) {
        badgeEnabled = enabled
        if (!isListVisible()) {
            binding?.iconView?.notificationBadgeEnabled = enabled
        } else {
            binding?.iconView?.notificationBadgeEnabled = false
        }
    }

    /**
     * The title uses getSessionId when that returns non-null, otherwise the global config's
     * carousel title text. It is set once at inflation and is not updated by bind.
     */
    private fun setupTitle() {
        val titleConfig = MM_Trumpet.getOrCreate(context).getGlobalConfig().carouselTitle
        binding?.titleView?.let {
            val sessionTitle = MM_Trumpet.getOrCreate(context).getSessionId()
            it.text = sessionTitle ?: titleConfig.text
        }
        // While collapsed, tapping the title acts like the toggle button and expands the list.
        // Otherwise it opens the newsfeed for this placement. That needs the context to resolve to
        // a FragmentActivity; if it does not, the tap does nothing.
        binding?.titleContainer?.setOnClickListener { view ->
            if (collapsable && !isListVisible()) {
                binding?.toggleButton?.callOnClick()
            } else {
                val fragmentActivity = context.findActivity() as? FragmentActivity
                fragmentActivity?.let {
                    MM_Trumpet.getOrCreate(context).openNewsfeed(it, placement)

                    MM_Trumpet.getOrCreate(context).analyticsWrapper.trackTitleCarousel(placement)
                    binding?.iconView?.afterClick()
                }
            }
        }
    }

    private fun setupRecycler() {
        binding?.recyclerView?.let {
            it.layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
            // The adapter is built at inflation, while placement is still empty; refresh copies
            // the bound placement into it before setting items.
            adapter = Adapter(placement) { promo ->
                val index = adapter?.items?.indexOf(PromoItem(promo)) ?: 0
                // The index comes from indexOf with a new PromoItem wrapping the clicked promo. A
                // click on the first item, or on one not found (-1), leaves the timer running.
                if (index > 0) onUserInteracted()
            }
            it.adapter = adapter
            // Any touch that reaches the recycler, including the start of a drag, stops
            // auto-scroll. Returning false keeps normal scrolling and child clicks working.
            it.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    if (!userInteracting) onUserInteracted()
                    return false
                }

                override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
                override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
            })
        }
    }

    /**
     * Each adapter position the tracker reports as viewed is forwarded to onItemViewed for
     * per-thumbnail analytics.
     */
    private fun setupImpressions() {
        binding?.recyclerView?.let { recyclerView ->
            val impressionsTracker = TrumpetCarouselImpressionsTracker(recyclerView) { position ->
                onItemViewed(position)
            }
            binding?.recyclerView?.addOnScrollListener(impressionsTracker)
            this.impressionsTracker = impressionsTracker
        }
    }

    private fun updateBadge() {
        binding?.iconView?.setPlacement(placement)
    }

    /**
     * Promos are read and the mixed promo/ad feed is built on the IO executor; the adapter is
     * touched only back on the main executor. The whole view is hidden when there are no promos,
     * even if the feed holds ad items, and listeners get onNoPromos.
     */
    private fun refresh() {
        AppExecutors.getIoExecutor().execute {
            val promos = MM_Trumpet.getOrCreate(context).promos
            val feed = NativeAdsProvider.buildFeed(context, LayoutType.CAROUSEL, promos)
            AppExecutors.getMainExecutor().execute {
                adapter?.placement = placement
                adapter?.items = feed
                if (promos.isNotEmpty()) {
                    restorePosition()
                    visibility = VISIBLE
                } else {
                    MM_Trumpet.getOrCreate(context).emitEvent { it.onNoPromos() }
                    visibility = GONE
                }
            }
        }
    }

    /**
     * All four conditions must hold: attached, bound to a placement, resumed, and not yet
     * reported. bind, resume and onAttachedToWindow each try, so whichever completes the set sends
     * the impression.
     */
    private fun trackView() {
        if (isAttachedToWindow && placement.isNotEmpty() && state == State.RESUMED && !analyticsSent) {
            val analyticsWrapper = MM_Trumpet.getOrCreate(context).analyticsWrapper
            analyticsWrapper.trackImpressionCarousel(placement)
            analyticsWrapper.trackImpressionAll(placement, LayoutType.CAROUSEL)
            analyticsSent = true
        }
    }

    /**
     * Clears the global notification badge only when the user can see the expanded list.
     */
    private fun trackBadgeVisible() {
        if (badgeEnabled && isListVisible()) {
            MM_Trumpet.getOrCreate(context).dismissNotificationBadge()
        }
    }

    /**
     * Ad items and out-of-range positions give null and are not reported.
     */
    private fun onItemViewed(position: Int) {
        val promo = adapter?.items?.getOrNull(position)?.let { (it as? PromoItem)?.promo }
        promo?.let { openPromo(it) }
    }

    private fun openPromo(promo: Promo) {
        MM_Trumpet.getOrCreate(context).analyticsWrapper.trackThumbnailImpressionAll(
            promo, LayoutType.CAROUSEL, placement
        )
    }

    // Converts an adapter position into a position that ignores the ad items before it
    private fun toPromoPosition(position: Int): Int {
        // Subtracts every ad item from index 0 up to and including position. For example, items
        // [Promo, Ad, Promo, Promo] with position 3 contain one ad, so 2 is returned. A null or
        // empty list returns position unchanged.
        val items = adapter?.items ?: return position
        if (items.isEmpty()) return position
        var correction = 0
        for (i in min(position, items.lastIndex) downTo 0) {
            if (items[i] is AdItem) correction++
        }
        return position - correction
    }

    /**
     * The handler chooses a branch from the recycler's current visibility. collapse must run
     * before pause, and expand before resume, because resume returns early while the list is
     * hidden.
     */
    private fun showToggleButton() {
        binding?.toggleButton?.visibility = VISIBLE
        binding?.toggleButton?.setOnClickListener {
            if (isListVisible()) {
                collapse()
                pause()
                MM_Trumpet.getOrCreate(context).analyticsWrapper.trackCarouselCollapsed(placement)
            } else {
                expand()
                resume()
                MM_Trumpet.getOrCreate(context).analyticsWrapper.trackCarouselExpanded(placement)
            }
        }
    }

    private fun hideToggleButton() {
        binding?.toggleButton?.apply { visibility = GONE }
    }

    /**
     * A persisted collapsed flag always wins. Otherwise the list is expanded only if it is
     * currently hidden, so an already visible list does not fire onExpanded again.
     */
    private fun updateCollapseState() {
        if (Prefs.getCarouselIsCollapsed(context)) {
            collapse()
        } else if (!isListVisible()) {
            expand()
        }
    }

    /**
     * Pending new content takes priority: the saved position is reset to 0, the flag is cleared
     * and the list jumps to the start. Otherwise only a positive saved position is applied. The
     * negative padding offset puts that item's start at the recycler's own edge instead of the
     * padded edge.
     */
    private fun restorePosition() {
        if (PromoUpdatesHelper.hasPendingNewContent(context)) {
            Prefs.setCarouselLastVisiblePosition(context, 0)
            PromoUpdatesHelper.clearNewContentFlag(context)
            currentPosition = 0
            binding?.recyclerView?.scrollToPosition(0)
            return
        }

        val lastVisiblePosition = Prefs.getCarouselLastVisiblePosition(context)
        if (lastVisiblePosition > 0) {
            currentPosition = lastVisiblePosition
            binding?.recyclerView?.let {
                val paddingStart = max(it.paddingLeft, it.paddingStart)
                (it.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(
                    currentPosition,
                    -paddingStart
                )
            }
        }
    }

    /**
     * Starts only when attached, RESUMED and not yet touched by the user. The first tick comes
     * autoScrollDelay later, so the restored position is in place before any step.
     */
    private fun resumeIfReady() {
        if (isAttachedToWindow && state == State.RESUMED) {
            if (!userInteracting) {
                resumePending = false
                startAutoScroll()
                restorePosition()
            }
        }
    }

    /**
     * Tries the last fully visible item, then the first visible item, then the scroll offset
     * divided by the first child's width plus margins. For example, an offset of 900 px and a 280
     * px child with 10 px margins on each side give 900 / 300 = 3. If all of these fail, Prefs is
     * left unchanged.
     */
    private fun saveCurrentPosition() {
        val recyclerView = binding?.recyclerView ?: return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager

        var position = layoutManager?.findLastCompletelyVisibleItemPosition() ?: -1
        if (position == -1) {
            position = layoutManager?.findFirstVisibleItemPosition() ?: -1
            if (position == -1) {
                val horizontalOffset = recyclerView.computeHorizontalScrollOffset()
                val childView = recyclerView.getChildAt(0)
                val childWidth = if (childView != null) {
                    var width = childView.measuredWidth
                    width += (childView.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart ?: 0
                    width += (childView.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd ?: 0
                    width
                } else 0
                if (childWidth > 0) {
                    position = horizontalOffset / childWidth
                }
            }
        }
        if (position > -1) savePosition(position)
    }

    /**
     * Stores the position with ad items removed, via toPromoPosition.
     */
    private fun savePosition(position: Int) {
        val targetPosition = toPromoPosition(position)
        Prefs.setCarouselLastVisiblePosition(context, targetPosition)
    }

    /**
     * Persists the collapsed flag so updateCollapseState can restore it in a later instance. The
     * icon badge comes back only when badgeEnabled is true.
     */
    private fun collapse() {
        binding?.recyclerView?.visibility = GONE
        binding?.toggleButton?.let {
            it.setImageResource(R.drawable.trumpet_ic_carousel_collapsed)
            it.contentDescription = it.resources.getString(R.string.trumpet_carousel_collapsed)
        }
        expandCollapseListener?.onCollapsed()
        Prefs.setCarouselCollapsed(context, true)
        if (badgeEnabled) binding?.iconView?.notificationBadgeEnabled = true
    }

    /**
     * Besides showing the list, this dismisses the global badge when badges are enabled, and jumps
     * back to the start when new content is pending.
     */
    private fun expand() {
        binding?.recyclerView?.visibility = VISIBLE
        binding?.toggleButton?.let {
            it.setImageResource(R.drawable.trumpet_ic_carousel_expanded)
            it.contentDescription = it.resources.getString(R.string.trumpet_carousel_expanded)
        }
        expandCollapseListener?.onExpanded()
        Prefs.setCarouselCollapsed(context, false)
        if (badgeEnabled) {
            binding?.iconView?.notificationBadgeEnabled = false
            MM_Trumpet.getOrCreate(context).dismissNotificationBadge()
        }
        if (PromoUpdatesHelper.hasPendingNewContent(context)) {
            restorePosition()
        }
    }

    /**
     * Each start creates a new Timer because a cancelled java.util.Timer cannot be rescheduled;
     * autoScrollActive prevents a second timer while one runs. Ticks come autoScrollDelay ms after
     * the start and every autoScrollDelay ms after that. The step is intervalToDp converted to
     * pixels for this display.
     */
    private fun startAutoScroll() {
        if (userInteracting) return
        if (autoScrollActive) return
        resumePending = false
        val scrollDistance = MM_UiUtils.dpToPx(context, intervalToDp)
        scrollRunnable = Runnable { scrollToNext(scrollDistance) }
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                scrollRunnable?.let { mainThread.post(it) }
            }
        }, autoScrollDelay, autoScrollDelay)
        autoScrollActive = true
    }

    // Advances the carousel by one item, wrapping back to the start after the last one
    private fun scrollToNext(scrollDistance: Int) {
        // Ticks posted before a touch or a pause are dropped here.
        if (userInteracting || resumePending) return
        // Wraps once currentPosition reaches the last adapter index. With 5 items, ticks move 0→1,
        // 1→2, 2→3 and 3→4, and the next tick smooth-scrolls back to 0. Each step is a fixed pixel
        // distance, not an item index, so currentPosition only counts steps.
        if (currentPosition >= (adapter?.itemCount ?: 0) - 1 && (adapter?.itemCount ?: 0) > 0) {
            currentPosition = 0
            NativeAdsProvider.setScrolling(true)
            binding?.recyclerView?.addOnScrollListener(disableAdLoadingListener)
            binding?.recyclerView?.smoothScrollToPosition(0)
        } else if (currentPosition == 0) {
            // Leaving position 0 adds the start padding to the fixed step distance.
            currentPosition++
            binding?.recyclerView?.let {
                it.smoothScrollBy(scrollDistance + max(it.paddingLeft, it.paddingStart), 0)
            }
        } else {
            currentPosition++
            binding?.recyclerView?.smoothScrollBy(scrollDistance, 0)
        }
    }

    /**
     * Skipped after user interaction, since no timer runs then. Otherwise it blocks queued ticks,
     * stops the timer and saves the step counter as the position to restore.
     */
    private fun pauseAutoScroll() {
        if (userInteracting) return
        resumePending = true
        stopTimer()
        savePosition(currentPosition)
    }

    /**
     * Returns early if auto-scroll was never started, since only startAutoScroll sets
     * scrollRunnable. Removing callbacks drops a tick already posted to the main thread but not
     * yet run. NativeAdsProvider.stop is called on every stop.
     */
    private fun stopTimer() {
        val runnable = scrollRunnable ?: return
        mainThread.removeCallbacks(runnable)
        timer?.cancel()
        autoScrollActive = false
        NativeAdsProvider.stop()
    }

    /**
     * The flag is set before stopping the timer, so later pause, resume and detach calls take the
     * user-interaction paths.
     */
    private fun onUserInteracted() {
        userInteracting = true
        stopTimer()
    }

    /**
     * Maps PromoItem entries to the template cell and AdItem entries to the native ad cell, and
     * preloads upcoming background images as items bind.
     */
    private class Adapter(
        var placement: String,
        private val clickListener: MessageSmallCellView.PromoClickListener
    ) : RecyclerView.Adapter<Holder>() {

        companion object {
            private const val TYPE_PROMO = 0
            private const val TYPE_ADMOB_NATIVE_BANNER = 999
        }

        /**
         * Each assignment redraws the whole list with notifyDataSetChanged.
         */
        var items: List<FeedItem> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        /**
         * Adapter positions whose background image finished preloading, so they are not requested
         * again. Positions are stored, not promos, and the set is kept when items are replaced.
         */
        private val shownIndices = mutableSetOf<Int>()

        /**
         * Unknown view types throw; getItemViewType returns only the two constants.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return when (viewType) {
                TYPE_PROMO -> {
                    val binding = TrumpetCarouselAdapterTemplate1Binding.inflate(
                        parent.getLayoutInflater(),
                        parent,
                        false
                    )
                    binding.cell.setCellType(MessageSmallCellView.Type.SMALL)
                    Template1Holder(binding, placement, clickListener)
                }

                TYPE_ADMOB_NATIVE_BANNER -> {
                    val binding = TrumpetCarouselAdapterAdmobNativeBannerBinding.inflate(
                        parent.getLayoutInflater(),
                        parent,
                        false
                    )
                    binding.cell.setCellType(MessageSmallCellView.Type.SMALL)
                    AdMobNativeBannerHolder(binding)
                }

                else -> throw IllegalArgumentException("Unknown viewType $viewType")
            }
        }

        /**
         * The PromoItem cast holds because Template1Holder is created only for TYPE_PROMO, which
         * only PromoItem positions return.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            if (holder is Template1Holder) {
                holder.bind((items[position] as PromoItem).promo, toScrollPercent(position))
            } else if (holder is AdMobNativeBannerHolder) {
                holder.bind()
            }
            preloadImages(holder.itemView.context, position)
        }

        // Preloads the background images of the next three items, wrapping around the list
        private fun preloadImages(context: Context, position: Int) {
            // Indices past the end wrap with modulo. For example, 5 items bound at position 3
            // preload positions 4, 0 and 1. Only PromoItem entries are preloaded.
            for (i in 1..3) {
                var adjustedPosition = position + i
                if (adjustedPosition >= items.size) {
                    adjustedPosition %= items.size
                }
                if (!shownIndices.contains(adjustedPosition)) {
                    (items[adjustedPosition] as? PromoItem)?.promo?.let { promo ->
                        Glide.with(context).load(promo.backgroundImage.url)
                            .listener(object : RequestListener<Drawable> {
                                // Returning true from both callbacks tells Glide the listener has
                                // handled the result. A failed load is not recorded, so it is
                                // requested again on later binds.
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable>,
                                    isFirstResource: Boolean
                                ): Boolean = true

                                override fun onResourceReady(
                                    resource: Drawable,
                                    model: Any,
                                    target: Target<Drawable>,
                                    dataSource: DataSource,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    // Each loop iteration declares its own adjustedPosition, so
                                    // the index recorded here is the one this load requested.
                                    shownIndices.add(adjustedPosition)
                                    return true
                                }
                            }).preload()
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Every promo template maps to TYPE_PROMO. The outer when has no else, which compiles only
         * because AdItem and PromoItem cover all FeedItem subtypes.
         */
        override fun getItemViewType(position: Int): Int {
            return when (items[position]) {
                is AdItem -> TYPE_ADMOB_NATIVE_BANNER
                is PromoItem -> when ((items[position] as PromoItem).promo.templateId) {
                    Template.TEMPLATE_1 -> TYPE_PROMO
                    else -> TYPE_PROMO
                }
            }
        }

        /**
         * Gives the position as a rounded percentage of the list length, passed to the cell as
         * scroll depth. For example, index 2 of 8 items gives 25, and index 0 always gives 0.
         */
        private fun toScrollPercent(index: Int): Int {
            return ((index.toDouble() / items.size.toDouble()) * 100).roundToInt()
        }
    }

    private abstract class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Holds a promo cell. Its placement is the adapter's value at the moment this holder was
     * created.
     */
    private class Template1Holder(
        private val binding: TrumpetCarouselAdapterTemplate1Binding,
        private val placement: String,
        private val clickListener: MessageSmallCellView.PromoClickListener
    ) : Holder(binding.root) {

        private var promo: Promo? = null

        fun bind(promo: Promo, scrollDepth: Int) {
            this.promo = promo
            binding.cell.bindPromo(
                promo = promo,
                layoutType = LayoutType.CAROUSEL,
                placement = placement,
                scrollDepth = scrollDepth,
                clickListener = clickListener
            )
        }
    }

    /**
     * Native ad cell; bind passes only the carousel layout type to it.
     */
    private class AdMobNativeBannerHolder(
        binding: TrumpetCarouselAdapterAdmobNativeBannerBinding
    ) : Holder(binding.root) {

        private val binding: TrumpetCarouselAdapterAdmobNativeBannerBinding

        init {
            this.binding = binding
        }

        fun bind() {
            binding.cell.bind(LayoutType.CAROUSEL)
        }
    }

    private companion object {
        /**
         * Delay before the first auto-scroll tick, and the period between ticks, in milliseconds.
         */
        private const val autoScrollDelay: Long = 5000
        /**
         * Length of one auto-scroll step in dp, converted to pixels in startAutoScroll.
         */
        private const val intervalToDp: Float = 256f
    }
}
