/*
 * Carries one VoIP event code and an optional payload. The companion defines the codes in numeric
 * groups: call start and outcomes from 100 to 123, room events at 124 to 126, mic, video, speaker
 * and network in the 130s to 150s, finish at 170s, and room control at 300s.
 */
package com.cyvabex.im.voip.event

class VoipAction(action:Int){
    val action = action
    /**
     * Only the two-argument constructor sets this, so an action built from a code alone carries
     * null data.
     */
    var data :Any? = null
        private set

    companion object{
        val callStart = 100

        val callAccept = 110
        val callReject = 120
        val callBusy = 121
        val callTimeout = 122
        val callHangup = 123

        val roomJoin = 124
        val roomLeave =125
        val roomError = 126

        val micOn = 130
        val micOff = 131

        val videoOn =140

        val speakerOn = 150
        val speakerOff = 151
        val netGood = 152
        val netBad = 153
        val netLost = 154

        val finish = 170
        val finishError = 171

        val showRoom = 175

        val startRoom = 300
        val endRoom = 301

        val stickyUserInfo = 310
        val callReset = 311
        val callConnected = 312
        val timeUpdate = 313
    }

    constructor(action:Int,data:Any) : this(action){
        this.data = data
    }
}
