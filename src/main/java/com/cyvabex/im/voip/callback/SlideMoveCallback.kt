/*
 * Reports slide progress as a float and whether the user caused it.
 */
package com.cyvabex.im.voip.callback

interface SlideMoveCallback {
    fun onSlideMove(progress: Float, fromUser: Boolean)
}
