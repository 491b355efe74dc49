/*
 * A stateless singleton that posts VoipType(3) on the default EventBus.
 */
package com.cyvabex.im.call.ui.history

import com.cyvabex.im.voip.event.VoipType
import org.greenrobot.eventbus.EventBus

internal object VoipEventRunnable : Runnable {
    override fun run() {
        EventBus.getDefault().post(VoipType(3))
    }
}
