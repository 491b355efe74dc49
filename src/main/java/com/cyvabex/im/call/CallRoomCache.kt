/*
 * Keeps call participants keyed by room tag and updates their join time and role. Nothing happens
 * while roomMap is null. A new tag creates a participant whose userName is the tag, and that
 * participant is passed to CallManager.saveCallInfoTag.
 */
package com.cyvabex.im.call

import com.cyvabex.im.call.bean.CallParticipant

object CallRoomCache {
    var roomMap: HashMap<String, CallParticipant>?=null

    fun updateRoom(roomTag:String, joinTime:Long, role:Long){
        if (roomMap!=null){
            if (roomMap!!.containsKey(roomTag)){
                var participant = roomMap!![roomTag]
                if (participant!=null)
                    participant.joinTime = joinTime
                if (participant!=null)
                    participant.role = role.toInt()
            }else{
                var participant = CallParticipant()
                participant.joinTime = joinTime
                participant.role = role.toInt()
                participant.userName = roomTag
                roomMap!![roomTag] = participant
                CallManager.saveCallInfoTag(participant)
            }
        }
    }
}
