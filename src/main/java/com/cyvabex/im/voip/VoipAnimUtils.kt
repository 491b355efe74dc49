/*
 * Slides call-screen views vertically out of or back into the window with TranslateAnimation, and
 * hides or removes them when an exit animation ends. A TranslateAnimation leaves no lasting
 * offset, so each exit path depends on its listener to set the view GONE or detach it; otherwise
 * the view would snap back into place. computeTranslateDistance gives an offset that
 * animateViewsOut can move views by and that animateViewsIn can start them from. animateOutView
 * works out that offset itself for a single view.
 */
package com.cyvabex.im.voip

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import com.cyvabex.im.R
import com.cyvabex.im.main.app.AppEnv
import com.cyvabex.im.util.DisplayUtils

internal object VoipAnimUtils {

    private val logTag = "[VoipAnimUtils] "

    /**
     * Does nothing for a null view. Example: a view at top 300 with height 200 and bottom2Top gets
     * -500, so its bottom edge reaches the window top. Without bottom2Top and with a real screen
     * height of 1920, it gets 1620, which moves its top edge to the screen bottom.
     */
    fun animateOutView(view: View?, animDurationTime: Long, bottom2Top: Boolean) {
        view?.let {
            val startPos = IntArray(2)
            // 获取窗口内View的坐标
            it.getLocationInWindow(startPos)
            val deltaX = 0f
            // 从下到上隐藏
            val deltaY = if (bottom2Top) {
                (startPos[1] + it.measuredHeight) * -1f
            } else {
                // 从上到下隐藏
                (DisplayUtils.getRealScreenSize(AppEnv.getAppContext()).y - startPos[1]).toFloat()
            }
            val translateAnimation = TranslateAnimation(0f, deltaX, 0f, deltaY).apply {
                duration = animDurationTime
            }
            translateAnimation.setAnimationListener(HideViewListener(it))
            it.startAnimation(translateAnimation)
        }
    }

    /**
     * Uses the same offset rule as animateOutView, but takes DisplayUtils.getScreenSize for the
     * downward case and returns 0 for a null view. An unmeasured view has measuredHeight 0, so the
     * upward offset then only covers its top position.
     */
    fun computeTranslateDistance(v: View?, bottom2Top: Boolean): Float {
        v?.let {
            val startPos = IntArray(2)
            // 最终偏移的结果
            // 获取窗口内View的坐标
            it.getLocationInWindow(startPos)
            return if (bottom2Top) {
                (startPos[1] + it.measuredHeight) * -1f
            } else {
                // 从上到下隐藏
                (DisplayUtils.getScreenSize(AppEnv.getAppContext()).y - startPos[1]).toFloat()
            }
        }
        return 0f
    }

    /**
     * Starts one shared animation on every non-null view in both lists, and null lists are
     * skipped. Only views in targetViewList are set GONE at the end, so views in otherViewsList
     * return to their place once it finishes.
     */
    fun animateViewsOut(activity: Activity, targetViewList: MutableList<View?>?, otherViewsList: MutableList<View?>?, mTranslateDistance: Float, animDurationTime: Long) {
        // 所有的view统一平移
        //  TranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta)
        val translateAnimation = TranslateAnimation(0f, 0f, 0f, mTranslateDistance).apply {
            duration = animDurationTime
            interpolator = AccelerateDecelerateInterpolator()
        }
        translateAnimation.setAnimationListener(HideViewListListener(activity, targetViewList))
        otherViewsList?.forEach {
            if (it != null) {
                it.startAnimation(translateAnimation)
            }
        }
        targetViewList?.forEach {
            if (it != null) {
                it.startAnimation(translateAnimation)
            }
        }
    }

    /**
     * Makes each view VISIBLE right after starting the animation, so it shows while it slides.
     * With bottom2Top the offset is negated: 500 starts views 500 px above their place, and -500
     * starts them 500 px below.
     */
    fun animateViewsIn(views: MutableList<View?>?, translateDistance: Float, animDurationTime: Long, bottom2Top: Boolean) {
        views?.let {
            // 所有的view统一平移回原位
            //  TranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta)
            val mTranslateDistance = if (bottom2Top) translateDistance * -1f else translateDistance
            val translateAnimation = TranslateAnimation(0f, 0f, mTranslateDistance, 0f).apply {
                duration = animDurationTime
            }
            it.forEach {
                it?.startAnimation(translateAnimation)
                it?.visibility = View.VISIBLE
            }
        }
    }

    fun dismissVideoView(curView: View?, parent: ViewGroup?) {
        dismissView(curView, parent, R.anim.voip_video_dismiss)
    }

    fun dismissAudioView(curView: View?, parent: ViewGroup?) {
        dismissView(curView, parent, R.anim.voip_audio_dismiss)
    }

    /**
     * Plays the given animation resource on curView, then RemoveViewListener hides the view and
     * detaches it from parent; a null view does nothing.
     */
    private fun dismissView(curView: View?, parent: ViewGroup?, anim: Int) {
        if (curView != null) {
            val animDismiss = AnimationUtils.loadAnimation(AppEnv.getAppContext(), anim)
            animDismiss.setAnimationListener(RemoveViewListener(anim, curView, parent))
            curView.startAnimation(animDismiss)
        }
    }

    class RemoveViewListener(val anim: Int, private val curView: View?, private val parent: ViewGroup?) : Animation.AnimationListener {

        override fun onAnimationEnd(animation: Animation?) {
            // 移除view
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    this@RemoveViewListener.curView?.let {
                        it.visibility = View.GONE
                        this@RemoveViewListener.parent?.removeView(this@RemoveViewListener.curView)
                    }
                }
            })
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }

        override fun onAnimationStart(animation: Animation?) {
        }
    }

    class HideViewListener(val curView: View) : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation?) {
            curView.visibility = View.GONE
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }

        override fun onAnimationStart(animation: Animation?) {
        }
    }

    class HideViewListListener(val activity: Activity?, val targetViewList: MutableList<View?>?) : Animation.AnimationListener {

        override fun onAnimationEnd(animation: Animation?) {
            // Does nothing when activity is null.
            activity?.runOnUiThread(object: Runnable {
                override fun run() {
                    targetViewList?.forEach {
                        it?.let {
                            it.visibility = View.GONE
                        }
                    }
                }
            })
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }

        override fun onAnimationStart(animation: Animation?) {
        }
    }
}
