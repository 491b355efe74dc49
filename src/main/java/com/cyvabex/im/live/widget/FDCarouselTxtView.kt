/*
 * Shows one line of text that cycles through the titles of a list of SelectableItem, sliding the
 * old title up and out and the next one up and in. A CarouselRunnable on the handler sends a
 * TAG_HANDLER message and posts itself again every 3000 ms. The handler answers each message with
 * startSwitchAnimation, whose out-animation end listener advances currentIndex and starts the
 * in-animation. setCarouseList has to come before startCarousel, since advancing the index reads
 * the list. running and stoppedOnDetach decide whether the ticker resumes after the view is
 * attached again.
 */
package com.cyvabex.im.live.widget

import android.content.Context
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.TextView

import com.cyvabex.im.R

/**
 * 轮播文本
 */
class FDCarouselTxtView : LinearLayout {
    val TAG = "FDCarouselTxtView"

    private lateinit var textView: TextView
    /**
     * Filled from XML before initViews applies them; the single-argument constructor leaves null
     * text, size 0 and color 0, which is fully transparent.
     */
    private var content: String? = null
    private var textSize: Float = 0.0f
    private var textColor: Int = 0

    private lateinit var inAnimation:Animation
    private lateinit var outAnimation:Animation

    private var carouselList:List<SelectableItem>?= null
    /**
     * Index of the title last shown by a switch; it starts at 0, so the first switch shows index
     * 1, and until then the XML content is displayed.
     */
    private var currentIndex = 0

    private val handler = CarouselHandler()
    private val ticker = CarouselRunnable()
    private var running = false
    private var stoppedOnDetach = false

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(context, attrs)
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(context, attrs)
        initViews(context)
    }

    private fun getNextShowContent(): String {
        // Last valid index; e.g. with 3 items the index goes 0, 1, 2, 0. The !! throws if no list
        // was set.
        val size = carouselList!!.size-1
        if(currentIndex == size){
            currentIndex = 0
        }else {
            currentIndex++
        }
        return carouselList!![currentIndex].getTitle()
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs == null) {
            return
        }
        val a = context.obtainStyledAttributes(attrs, R.styleable.FDCarouselTxtView)

        // indices: 0 = content, 1 = text color, 2 = text size
        content = a.getString(0)
        textSize = a.getDimension(2, 0f)
        textColor = a.getColor(1, 0)

        a.recycle()
    }

    private fun initViews(context: Context) {

        val layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        textView = TextView(context)
        textView.text = content
        textView.setTextColor(textColor)
        // getDimension already returns pixels, so the size is applied in px and not scaled a
        // second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        textView.setMaxLines(1)
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.layoutParams = layoutParams
        addView(textView)

        // The incoming text starts two of its own heights below its place and rises into position
        // in 300ms; the outgoing text moves from its place to one height above.
        inAnimation = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0F,
                Animation.RELATIVE_TO_SELF, 0F,
                Animation.RELATIVE_TO_SELF, 2F,
                Animation.RELATIVE_TO_SELF, 0F)
        inAnimation.duration = 300
         outAnimation = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0F,
                Animation.RELATIVE_TO_SELF, 0F,
                Animation.RELATIVE_TO_SELF, 0F,
                Animation.RELATIVE_TO_SELF, -1F)
        outAnimation.duration = 300
    }

    /**
     * Resets the index and removes the ticker; the carousel stays stopped until startCarousel is
     * called.
     */
    fun setCarouseList(carouselList: List<SelectableItem>){
        this.carouselList = carouselList
        currentIndex = 0
        running = false
        handler.removeCallbacks(ticker)
    }

    fun startCarousel() {
        running = true
        // Posted with no delay, so the first switch happens at once and later ones every 3000 ms.
        handler.post(ticker)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resumes only a carousel that was running when detach stopped it; removing the ticker
        // first avoids a second copy.
        if (stoppedOnDetach && running) {
            handler.removeCallbacks(ticker)
            handler.post(ticker)
        }
        stoppedOnDetach = false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (running) {
            handler.removeCallbacks(ticker)
            // Also drops a switch message already queued, so no animation starts on a detached
            // view.
            handler.removeMessages(TAG_HANDLER)
            stoppedOnDetach = true
        }
    }

    fun getCurrentIndex() : Int {
        return currentIndex
    }

    fun setContentColor(color: Int){
        textView.setTextColor(color)
    }

    // Slides the current text out, then swaps in the next entry and slides it in
    private fun startSwitchAnimation() {
        // The same outAnimation object is reused, and its listener is replaced on every switch.
        outAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                textView.text = getNextShowContent()
                textView.startAnimation(inAnimation)
                // The text is swapped after the out-animation ends, while the view is invisible,
                // and then shown again with the in-animation.
                textView.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        textView!!.startAnimation(outAnimation)
        textView!!.visibility = View.INVISIBLE
    }

    private val TAG_HANDLER = 1
    private inner class CarouselHandler : Handler() {

        override fun handleMessage(msg: Message) {
            when(msg.what){
                TAG_HANDLER->{
                    startSwitchAnimation()
                }
            }
            super.handleMessage(msg)
        }
    }

    private inner class CarouselRunnable : Runnable {
        override fun run() {
            handler.sendEmptyMessage(TAG_HANDLER)
            // Posts itself again, so the loop continues until removeCallbacks(ticker) is called.
            handler.postDelayed(this, 3000L)
        }
    }
}
