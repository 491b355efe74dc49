/*
 * Reports a slide gesture that answers or rejects, passing the slid view.
 */
package com.cyvabex.im.voip.callback

import android.view.View

interface SlideCallback {
    fun onSlideAnswer(view: View)
    fun onSlideReject(view: View)
}
