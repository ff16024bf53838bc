/*
 * Tracks carousel item impressions. onScrolled records when each visible position first appeared,
 * checks every tracked entry, then drops positions that left the visible range. An entry counts
 * once when at least 10% of its view's area is on screen and it has been tracked for at least one
 * second; impressionAction then receives its position. While the list is idle, a main-thread
 * Runnable rechecks every second and reposts itself. Any non-idle scroll state cancels that loop,
 * and cancelCheck stops it.
 */
package com.torverel.trumpet.ui.carousel

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class TrumpetCarouselImpressionsTracker(
    private val recyclerView: RecyclerView,
    private val impressionAction: (childAdapterPosition: Int) -> Unit
) : RecyclerView.OnScrollListener() {
    /**
     * Keyed by adapter position; pruning an entry on scroll-out means a returning item gets a
     * fresh timer and can be counted again.
     */
    private val impressions = mutableMapOf<Int, ItemImpression>()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after every run, so it keeps looping until its callbacks are removed.
     */
    private val impressionCheck = Runnable {
        checkImpressions()
        scheduleCheck()
    }

    fun cancelCheck() {
        handler.removeCallbacks(impressionCheck)
    }

    private fun checkImpressions() {
        val llm = recyclerView.layoutManager as? LinearLayoutManager ?: return
        impressions.forEach { (index, impression) ->
            if (!impression.impressionCounted && isItemImpressed(index, llm)) {
                impression.impressionCounted = true
                impressionAction(impression.position)
            }
        }
    }

    private fun getVisibleRange(llm: LinearLayoutManager): IntRange {
        val firstVisiblePosition = llm.findFirstVisibleItemPosition()
        val lastVisiblePosition = llm.findLastVisibleItemPosition()
        return firstVisiblePosition..lastVisiblePosition
    }

    private fun isItemImpressed(
        index: Int,
        llm: RecyclerView.LayoutManager,
    ): Boolean {
        val impression = impressions[index] ?: return false

        // A position with no laid-out view counts as not impressed.
        val view: View = llm.findViewByPosition(index) ?: return false
        val srcRect = Rect()
        view.getGlobalVisibleRect(srcRect)
        val srcArea = (view.width * view.height).toFloat()
        val dstArea = (srcRect.width() * srcRect.height()).toFloat()
        // A 200x100 view with 200x20 on screen gives 4000 / 20000 = 0.2, which passes the 0.1
        // threshold.
        val visibility = dstArea / srcArea

        val now = System.currentTimeMillis()
        return visibility >= 0.1f /* 10% */ && now - impression.visibleSince >= 1000L
    }

    private fun removePositionsNotVisibleAnymore(visiblePositions: IntRange) {
        // Removing from the keys view deletes the matching map entries.
        impressions.keys.removeAll { it !in visiblePositions }
    }

    private fun scheduleCheck() {
        handler.postDelayed(impressionCheck, 1000)
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> scheduleCheck()
            else -> handler.removeCallbacks(impressionCheck)
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val llm = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val visiblePositions = getVisibleRange(llm)
        visiblePositions.forEach { position ->
            if (!impressions.containsKey(position)) {
                impressions[position] = ItemImpression(
                    position = position,
                    visibleSince = System.currentTimeMillis(),
                    impressionCounted = false
                )
            }
        }
        // This runs before pruning, so entries that just left the range are still checked once
        // with their original timestamps.
        checkImpressions()
        removePositionsNotVisibleAnymore(visiblePositions)
        if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            // Removing before posting keeps at most one pending check queued.
            handler.removeCallbacks(impressionCheck)
            scheduleCheck()
        }
    }

    companion object
}
