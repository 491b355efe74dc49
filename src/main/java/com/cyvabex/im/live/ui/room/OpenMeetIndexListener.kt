/*
 * Click handler that opens the meet index screen through its ARouter route, unless ClickThrottle
 * rejects the click. The room list adapter uses it as its matchListener.
 */
package com.cyvabex.im.live.ui.room

import android.view.View
import com.alibaba.android.arouter.launcher.ARouter
import com.cyvabex.im.util.ClickThrottle

internal object OpenMeetIndexListener : View.OnClickListener {
    override fun onClick(v: View?) {
        if (!ClickThrottle.shouldAllowAction()) {
            return
        }
        ARouter.getInstance()
            .build("/cyvabex_frienduim/meet_index")
            .navigation()
    }

}
