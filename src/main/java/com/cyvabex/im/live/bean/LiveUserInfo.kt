/*
 * Identifies a user by a fixed uid and seatId, with optional name and avatar; the one-argument
 * constructor leaves the seat unassigned.
 */
package com.cyvabex.im.live.bean

/**
 * Desc : 用户信息
 */
class LiveUserInfo{

    val uid:Long
    val seatId:Int
    var userName:String?=null
    var avatar: String? =null


    constructor(uid:Long, seatId:Int){
        this.uid=uid
        this.seatId=seatId
    }


    //未指定麦位时seatId为-1
    constructor(uid:Long){
        this.uid=uid
        this.seatId=-1
    }

    override fun toString(): String {
        return "{uid:$uid seatId:$seatId userName:$userName avatar:$avatar}"
    }

}
