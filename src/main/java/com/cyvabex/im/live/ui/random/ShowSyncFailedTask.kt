/*
 * A reusable Runnable that shows the short sync-failed toast when run.
 */
package com.cyvabex.im.live.ui.random

import com.cyvabex.im.R
import com.cyvabex.im.util.ToastUtils

internal object ShowSyncFailedTask : Runnable {
    override fun run() {
        ToastUtils.showShortToast(R.string.sync_failed)
    }

}
