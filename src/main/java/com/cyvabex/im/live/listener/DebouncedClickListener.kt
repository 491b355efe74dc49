/*
 * Click listener that forwards only a quick second click, acting as a double-click detector.
 */
package com.cyvabex.im.live.listener

import android.os.SystemClock
import android.view.View

abstract class DebouncedClickListener : View.OnClickListener {

    //两次点击的间隔小于200毫秒时才触发点击事件
    private val minClickInterval = 200

    //上一次点击的时间
    private var lastClickTime: Long = 0


    override fun onClick(v: View?) {
        val currentClickTime = SystemClock.uptimeMillis()
        val elapsedTime = currentClickTime - lastClickTime
        lastClickTime = currentClickTime
        if (elapsedTime < minClickInterval) {
            onDebouncedClick(v)
            // Resetting to 0 makes a third quick click start a new pair instead of firing again,
            // since uptime far above 200 makes the next gap too long.
            lastClickTime = 0L
        }
    }

    /**
     * 两次点击间隔小于200毫秒时回调
     */
    abstract fun onDebouncedClick(view: View?)

}
