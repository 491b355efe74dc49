/*
 * Reports the start and completion of a slide, passing the slid view.
 */
package com.cyvabex.im.voip.callback

import android.view.View

/**
 * 仅使用于非呼叫开始界面（区别于 SlideCallback 接口）
 */
interface SlideCallback2 {
    fun onSlideStart(view: View)

    fun onSlideCompleted(view: View)
}
