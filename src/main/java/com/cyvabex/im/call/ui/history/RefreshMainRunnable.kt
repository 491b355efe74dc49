/*
 * Asks the host, which must be a MainActivity, to update its missed-call count.
 */
package com.cyvabex.im.call.ui.history

import androidx.fragment.app.FragmentActivity
import com.cyvabex.im.main.ui.MainActivity

internal class RefreshMainRunnable(private val activity: FragmentActivity) : Runnable {
    override fun run() {
        (activity as MainActivity).setMissCallCount()
    }
}
