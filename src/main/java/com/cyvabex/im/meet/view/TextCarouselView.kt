/*
 * Cycles a FontTextView through a list of strings, fading out, swapping text and fading back in at
 * a fixed interval. An infinitely repeating ValueAnimator serves only as a timer: its duration is
 * the show time, and each repeat calls triggerNextText. Call setCarouseList before startCarousel
 * so there is text to rotate. stopCarousel cancels the timer but leaves the current text in place.
 */
package com.cyvabex.im.meet.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import com.cyvabex.im.base.views.FontTextView

class TextCarouselView : FontTextView {

    val TAG: String = "[TextCarouselView] "

    private var carouselAnimator: ValueAnimator? = null

    private var carouselList: MutableList<String> = mutableListOf()

    /**
     * animation show time
     */
    var mCarouselShowTime: Long = 1500

    /**
     * content change animation time
     */
    var mDurationTime: Long = 200

    private var currentIndex = 0

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    fun setCarouseList(list: List<String>?) {
        // A null or empty list is ignored and the previous list keeps rotating; a non-empty list
        // restarts from its first entry.
        if (list == null || list.size <= 0) return
        carouselList.clear()
        carouselList.addAll(list)
        currentIndex = 0
        text = carouselList[currentIndex]
    }

    fun setCarouseShowTime(time: Long) {
        // A running carousel keeps its old period, because startCarousel returns early while the
        // animator runs, so a new time applies only after a stop and restart.
        mCarouselShowTime = time
    }

    fun setAnimationDuration(duration: Long) {
        mDurationTime = duration
    }

    fun startCarousel() {
        if (carouselAnimator == null) carouselAnimator = ValueAnimator.ofInt(1)
        carouselAnimator?.let {
            // A second start while running does nothing, so the period is not reset.
            if (it.isRunning) return
            it.duration = mCarouselShowTime
            // A repeat count of -1 repeats forever, and onAnimationRepeat fires once per show
            // time.
            it.repeatCount = -1
            // Clearing old listeners first means a restart after stopCarousel does not stack
            // repeat callbacks that would advance the text twice per period.
            it.removeAllListeners()
            it.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationRepeat(animation: Animator) {
                    super.onAnimationRepeat(animation)
                    triggerNextText()
                }
            })
            it.start()
        }
    }

    fun stopCarousel() {
        carouselAnimator?.cancel()
    }

    private fun triggerNextText() {
        if (carouselList.isEmpty()) return
        // The index wraps back to 0 after the last entry; with three entries it goes 0, 1, 2, 0.
        currentIndex ++
        if (currentIndex > carouselList.size - 1) currentIndex = 0
        animate().alpha(0f)
            .setDuration(mDurationTime)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // The view's ViewPropertyAnimator keeps this listener, so it fires again when
                    // the fade-in ends; at that point alpha is 1, so the text is not swapped a
                    // second time.
                    if (alpha == 0f) {
                        text = carouselList[currentIndex]
                        animate().alpha(1f).duration = mDurationTime
                    }
                }
            })
            .start()
    }
}
