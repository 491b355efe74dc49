/*
 * Runs posted Runnables one at a time, in order, on a single background HandlerThread that starts
 * when the object is first used; the Handler is only created on the first post.
 */
package com.cyvabex.im.voip

import android.os.Handler
import android.os.HandlerThread

object VoipBackgroundQueue {
    private val handlerThread: HandlerThread
    private var threadName = "acmesoft"
    private val queueTag = "QueueHandler"

    // handler 延迟初始化
    private var handler: Handler? = null

    init {
        handlerThread = HandlerThread(threadName).apply { start() }
    }

    fun post(run: Runnable) {
        if (handler == null) {
            handler = Handler(handlerThread.looper)
        }
        handler?.post(run)
    }
}
