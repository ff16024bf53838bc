/*
 * A FrameLayout that shows a vertical feed of promos mixed with native ad cells for one placement.
 * onFinishInflate creates the binding and adapter first. init then stores the placement and starts
 * a refresh. The refresh reads promos and builds the feed on the IO executor, then passes the
 * result to the main executor, which submits it to the adapter. When a promo row attaches to the
 * window, the adapter calls back into the view, which sends impression analytics once per promo
 * id.
 */
package com.torverel.trumpet.ui.list

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torverel.mm_trumpet.databinding.TrumpetListAdapterAdmobNativeBannerBinding
import com.torverel.mm_trumpet.databinding.TrumpetListAdapterTemplate1Binding
import com.torverel.mm_trumpet.databinding.TrumpetListViewBinding
import com.torverel.trumpet.MM_Trumpet
import com.torverel.trumpet.ads.NativeAdsProvider
import com.torverel.trumpet.model.Promo
import com.torverel.trumpet.model.Template
import com.torverel.trumpet.ui.AdItem
import com.torverel.trumpet.ui.FeedItem
import com.torverel.trumpet.ui.LayoutType
import com.torverel.trumpet.ui.PromoItem
import com.torverel.trumpet.ui.cell.MessageSmallCellView
import com.torverel.trumpet.util.AppExecutors
import com.torverel.trumpet.util.getLayoutInflater

import kotlin.math.roundToInt

class TrumpetListView : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Keyed by promo id. Nothing removes entries, so once a promo is reported it stays suppressed
     * for the life of this view.
     */
    private val impressedPromos = mutableMapOf<String, Boolean>()
    private var binding: TrumpetListViewBinding? = null
    private var adapter: Adapter? = null
    private var placement: String = ""

    /**
     * Needs onFinishInflate to have run first. Until then adapter is null, and the safe call in
     * applyFeed skips submitting the feed.
     */
    fun init(placement: String) {
        this.placement = placement
        this.refresh()
        MM_Trumpet.getOrCreate(context).emitEvent { it.onConfigUpdated() }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        binding = TrumpetListViewBinding.inflate(LayoutInflater.from(context), this)
        setupRecyclerView()
    }

    // Position of the promo in the feed, as a percentage of the feed length.
    private fun getPromoPositionPercent(promo: Promo): Int {
        val items = adapter?.getItems() ?: return 0
        val index = items.indexOf(PromoItem(promo))
        // The index is divided by the feed length and scaled to a percentage, e.g. index 3 in a
        // 10-item feed gives 30.
        return (index.toDouble() / items.size.toDouble() * 100.0).roundToInt()
    }

    // Each promo is reported only once per view.
    private fun onPromoImpression(promo: Promo) {
        // The comparison with true treats a missing key (null) the same as false, so a promo seen
        // for the first time passes.
        if (impressedPromos[promo.id] != true) {
            impressedPromos[promo.id] = true
            MM_Trumpet.getOrCreate(context).analyticsWrapper.let {
                it.trackThumbnailImpressionNewsfeed(promo, getPromoPositionPercent(promo))
                it.trackThumbnailImpressionAll(promo, LayoutType.NEWSFEED, placement)
            }
        }
    }

    /**
     * The feed is built off the main thread, and only applyFeed, posted back to the main executor,
     * touches the adapter, since RecyclerView notifications belong on the main thread.
     */
    private fun refresh() = AppExecutors.getIoExecutor().execute {
        fetchFeedInBackground()
    }

    private fun fetchFeedInBackground() {
        val promos: List<Promo> = MM_Trumpet.getOrCreate(context).promos
        val feed = NativeAdsProvider.buildFeed(context, LayoutType.NEWSFEED, promos)
        AppExecutors.getMainExecutor().execute { applyFeed(feed, promos) }
    }

    private fun applyFeed(feed: List<FeedItem>, promos: List<Promo>) {
        adapter?.submitItems(feed)
        // onNewsfeedOpened is emitted only when the fetched promo list is empty.
        if (promos.isEmpty()) {
            MM_Trumpet.getOrCreate(context).emitEvent { it.onNewsfeedOpened() }
        }
    }

    private fun setupRecyclerView() {
        val adapter = Adapter(::onPromoImpression)
        this.adapter = adapter
        this.binding?.recyclerView?.layoutManager = LinearLayoutManager(context)
        this.binding?.recyclerView?.adapter = adapter
    }

    class Adapter(private val onImpression: (Promo) -> Unit) : RecyclerView.Adapter<Holder>() {

        private var items: List<FeedItem> = listOf()

        fun getItems() = items

        override fun getItemCount() = items.size

        /**
         * TEMPLATE_1 and TEMPLATE_2 share one view type. A promo with any other templateId throws
         * here while the list is laid out.
         */
        override fun getItemViewType(position: Int): Int = when (val item = items[position]) {
            is AdItem -> VIEW_TYPE_ADMOB
            is PromoItem -> {
                val promo = item.promo
                when (promo.templateId) {
                    Template.TEMPLATE_1, Template.TEMPLATE_2 -> VIEW_TYPE_TEMPLATE_1
                    else -> throw IllegalStateException("Invalid template ${promo.templateId}")
                }
            }
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = when (viewType) {
            VIEW_TYPE_TEMPLATE_1 -> Template1Holder(
                TrumpetListAdapterTemplate1Binding.inflate(parent.getLayoutInflater(), parent, false).apply {
                    messageSmallCell.setCellType(MessageSmallCellView.Type.MEDIUM)
                }
            )
            VIEW_TYPE_ADMOB -> AdMobNativeBannerHolder(
                TrumpetListAdapterAdmobNativeBannerBinding.inflate(parent.getLayoutInflater(), parent, false).apply {
                    cell.setCellType(MessageSmallCellView.Type.MEDIUM)
                }
            )
            else -> throw IllegalArgumentException("Unknown viewType $viewType")
        }

        /**
         * The cast to PromoItem holds because Template1Holder is only created for the view type
         * that getItemViewType returns for PromoItem.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) = when (holder) {
            is Template1Holder -> holder.bindPromo((items[position] as PromoItem).promo)
            is AdMobNativeBannerHolder -> holder.bindAd()
            else -> Unit
        }

        /**
         * This runs every time a row re-attaches while scrolling, so it can repeat for the same
         * promo. Deduplication happens in onPromoImpression. The promo is null if the holder was
         * never bound.
         */
        override fun onViewAttachedToWindow(holder: Holder) {
            when (holder) {
                is Template1Holder -> holder.promo?.let(onImpression)
                else -> Unit
            }
        }

        /**
         * Replaces the whole list. The removal uses the old size and the insertion uses the new
         * size, so every row is rebound rather than diffed. For example, going from 5 to 3 items
         * removes 0..4 and then inserts 0..2.
         */
        fun submitItems(value: List<FeedItem>) {
            val removed = items.size
            items = value
            notifyItemRangeRemoved(0, removed)
            notifyItemRangeInserted(0, items.size)
        }

        companion object {
            private const val VIEW_TYPE_TEMPLATE_1 = 0
            /**
             * Any value other than 0 keeps the two view types apart.
             */
            private const val VIEW_TYPE_ADMOB = 999
        }
    }

    abstract class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class Template1Holder(private val binding: TrumpetListAdapterTemplate1Binding) : Holder(binding.root) {
        /**
         * Written only by bindPromo and read by the adapter's attach callback to report the
         * impression.
         */
        var promo: Promo? = null
            private set

        fun bindPromo(promo: Promo) {
            this.promo = promo
            binding.messageSmallCell.bindPromo(promo, LayoutType.NEWSFEED)
        }
    }

    class AdMobNativeBannerHolder(private val binding: TrumpetListAdapterAdmobNativeBannerBinding) : Holder(binding.root) {
        fun bindAd() {
            with(binding) {
                // The ad cell gets only the layout type. No position or feed item is passed to it.
                cell.bind(LayoutType.NEWSFEED)
            }
        }
    }
}
