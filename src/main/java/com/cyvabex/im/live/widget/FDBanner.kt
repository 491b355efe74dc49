/*
 * Shows a paged row of banner images that advances itself every stayTime milliseconds, with a row
 * of dots for the pages. The init block builds a ViewPager sized from the screen width, inflates a
 * dots indicator aligned to the pager's bottom, connects the BannerAdapter and starts the
 * auto-scroll loop. That loop is a Handler message that moves to the next page and posts itself
 * again; touches, attach and detach cancel or restart it. setBannerInfos passes a list to the
 * adapter, which builds and caches one image view per position and sends clicks to
 * LiveUtils.handleBannerClick.
 */
package com.cyvabex.im.live.widget

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import com.cyvabex.im.R
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.fresco.MLDraweeView
import com.cyvabex.im.library.fresco.image.ImageOptions
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.live.LiveUtils
import com.cyvabex.im.live.bean.LiveNotice
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.ThemeUtils

class FDBanner(context: Context, attr: AttributeSet?) : RelativeLayout(context, attr){

    val TAG = "[FDBanner]"

    var mViewPager: ViewPager = ViewPager(context)
    private val adapter: BannerAdapter = BannerAdapter(context)
    private val dotsIndicator: DotsIndicator

    /**
     * Screen width minus 32dp of side margin, divided by 2.5; e.g. 1080px wide with 32dp = 96px
     * gives (1080 - 96) / 2.5 = 393.6px.
     */
    val mBannerHeight: Double
    /**
     * Delay in milliseconds between automatic page changes; every reschedule reads it, so a new
     * value applies from the next message on.
     */
    var stayTime = 3 * 1000L

    /**
     * Id given to the pager so that the indicator can be placed relative to it with ALIGN_BOTTOM.
     */
    val ID_VIEWPAGER = 0x110

    // Advances to the next page (wrapping to the first) and reschedules itself
    private val handler = object: Handler() {
        override fun handleMessage(msg: Message) {
            // Returns without rescheduling, so the loop ends for good once the hosting Activity is
            // destroyed.
            if (context is Activity && (context as Activity).isDestroyed) {
                return
            }
            // Tests the pager's attached page views, not the adapter count; with one banner the
            // page stays put, but the message is still posted again below.
            if (mViewPager.childCount > 1) {
                // Wraps around; e.g. with 3 banners, item 2 goes back to 0, otherwise the pager
                // moves one page forward.
                if (mViewPager.currentItem >= adapter.getCount() - 1) {
                    mViewPager.currentItem = 0
                } else {
                    mViewPager.currentItem = mViewPager.currentItem + 1
                }
            }
            sendEmptyMessageDelayed(0, stayTime)
        }
    }


    init {
        mBannerHeight = (DisplayUtils.getScreenSize(context).x - DisplayUtils.dpToPxDefault(32f)) * 1.0 / 2.5

        mViewPager.id = ID_VIEWPAGER
        val pagerParams = LayoutParams(LayoutParams.MATCH_PARENT,
            (mBannerHeight + DisplayUtils.dpToPxDefault(30f)).toInt())
        pagerParams.topMargin = DisplayUtils.dpToPxDefault(16f)
        addView(mViewPager, pagerParams)

        // inflate attaches the layout to this view, so findViewById can find the indicator among
        // the children; the !! throws if that id is missing from the layout.
        inflate(context, R.layout.live_square_banner_indicator, this)
        dotsIndicator = findViewById<DotsIndicator>(R.id.dots_indicator)!!
        val indicatorParams = dotsIndicator.layoutParams as LayoutParams
        indicatorParams.addRule(ALIGN_BOTTOM, ID_VIEWPAGER)
        indicatorParams.bottomMargin = DisplayUtils.dpToPxDefault(6f)
        dotsIndicator.layoutParams = indicatorParams

        dotsIndicator.selectedDotColor = Color.parseColor(if (ThemeUtils.isDarkMode()) "#FFFFFF" else "#656565")
        dotsIndicator.setPointsColor(Color.parseColor(if (ThemeUtils.isDarkMode()) "#d1d1d1" else "#A4A4A4"))

        mViewPager.adapter = adapter
        dotsIndicator.setViewPager(mViewPager)
        // Starts the loop at construction; onAttachedToWindow calls this again, and restart clears
        // pending messages first, so only one loop runs.
        restartAutoScroll()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A finger down pauses scrolling; lifting, cancelling or touching outside restarts it with
        // a full stayTime delay before the next page.
        when (ev.action) {
            MotionEvent.ACTION_DOWN ->  {
                stopAutoScroll()
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP, MotionEvent.ACTION_OUTSIDE -> {
                restartAutoScroll()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * A null list changes nothing here; a one-item list hides the dots because there is nothing to
     * page through.
     */
    fun setBannerInfos(list: List<LiveNotice>?) {
        adapter.setBanners(list)
        list?.let{
            dotsIndicator.visibility = if (list.size == 1) GONE else VISIBLE
        }
    }

    fun restartAutoScroll() {
        // Clearing every pending message first means repeated restarts never stack two
        // self-posting loops.
        handler.removeCallbacksAndMessages(null)
        handler.sendEmptyMessageDelayed(0, stayTime)
    }

    fun stopAutoScroll() {
        handler.removeCallbacksAndMessages(null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restartAutoScroll()
    }

    /**
     * Stops the loop before detach so no page changes are posted while the view is off screen.
     */
    override fun onDetachedFromWindow() {
        stopAutoScroll()
        super.onDetachedFromWindow()
    }

    /**
     * Holds the banner list and a cache from position to inflated view; each view is built once
     * per data set and reused whenever the pager asks for that position again.
     */
    private class BannerAdapter(val context: Context) : PagerAdapter() {

        val TAG = "[BannerAdapter]"

        private val itemHeight = (DisplayUtils.getScreenSize(context).x - DisplayUtils.dpToPxDefault(32f)) * 1.0 / 2.5
        private val viewCache = HashMap<Int, View>()
        private val banners = ArrayList<LiveNotice>()

        fun getBanners() : List<LiveNotice> {
            return this.banners
        }

        fun setBanners(list: List<LiveNotice>?) {
            // A null or empty list is ignored and the previous banners stay. Clearing the cache
            // forces views to be rebuilt with the new URLs.
            if (list != null && list.size > 0) {
                banners.clear()
                banners.addAll(list)
                viewCache.clear()
                notifyDataSetChanged()
            }
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun getCount(): Int {
            return banners.size
        }

        /**
         * POSITION_NONE makes the pager treat every current page as gone after
         * notifyDataSetChanged, so it asks for all pages again from the fresh cache.
         */
        override fun getItemPosition(obj: Any): Int {
            return POSITION_NONE
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            FriendiumLog.verbose("$TAG [instantiateItem]")
            // On a cache miss, the item is inflated, its image is sized to itemHeight with 16dp
            // start and end margins, and it is loaded from the banner's label with 8dp rounded
            // corners.
            if (!viewCache.containsKey(position)) {
                val itemView = LayoutInflater.from(context).inflate(R.layout.live_square_banner_item, null)
                val imgBanner: MLDraweeView = itemView.findViewById<MLDraweeView>(R.id.img_banner)!!
                val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, itemHeight.toInt())
                layoutParams.setMarginStart(DisplayUtils.dpToPxDefault(16f))
                layoutParams.setMarginEnd(DisplayUtils.dpToPxDefault(16f))
                imgBanner.layoutParams = layoutParams
                val options = ImageOptions()
                options.url = banners[position].label
                options.cornerRadius = DisplayUtils.dpToPxDefault(8f)
                FrescoUtils.displayRequest(options, imgBanner)
                viewCache.put(position, itemView)
            }
            viewCache[position]?.let {
                container.addView(it)
                // The listener is set again each time the view is shown; it looks up the banner by
                // position when clicked, so it uses the current list.
                it.setOnClickListener {
                   LiveUtils.handleBannerClick(context, getBanners()[position])
                }
                return it
            }
            return super.instantiateItem(container, position)
        }

        /**
         * Only takes the view out of the container; it stays in viewCache and is added back by
         * instantiateItem.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }
}
