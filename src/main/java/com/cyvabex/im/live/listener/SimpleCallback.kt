/*
 * Single-method callback that signals an operation has finished, with no result.
 */
package com.cyvabex.im.live.listener

interface SimpleCallback {
    fun onDone()
}
