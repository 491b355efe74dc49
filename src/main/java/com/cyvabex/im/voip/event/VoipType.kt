/*
 * Holds one integer type code; VoipNotifyReceiver posts one on the EventBus.
 */
package com.cyvabex.im.voip.event

class VoipType(voiptype:Int) {
    val type: Int = voiptype

    companion object
}
