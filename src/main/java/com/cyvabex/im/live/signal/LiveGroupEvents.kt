/*
 * Holds the data classes used for live-group signalling: markers with no fields, plus holders for
 * a group id, seat, operator, voice state, apply result or profit. Each nested class only stores
 * its constructor values and has no behaviour of its own, so any meaning comes from whoever posts
 * or receives it.
 */
package com.cyvabex.im.live.signal

class LiveGroupEvents {

  /**
   * Has no fields, so its type alone is all it conveys.
   */
  class LiveStartEvent

  class LiveEndEvent

  class LiveStateChange(val isStart: Boolean, val groupId: Long)

  class GroupIdHolder(val groupId: Long)

  class NullableGroupId(val groupId: Long?)

  class GroupRef(val groupId: Long)

  class LiveGroupState(val isLiveGroup: Boolean, val groupId: Long)

  class LiveTimeHolder(val liveTime: Int)

  /**
   * Only seatId, isAnchor and bySelf can be read from outside; uid is private.
   */
  class SeatChange(private val uid: Long, val seatId: Int, val isAnchor: Boolean, val bySelf: Boolean)

  class SeatIdHolder(val seatId: Int)

  class SeatIndexHolder(val seatId: Int)

  class OperatorHolder(val operatorId: Long)

  class SeatLeaveEvent

  class SeatJoinEvent

  class RejectFlag(val isReject: Boolean)

  class MuteEvent

  class MicOffEvent

  class KickEvent

  class SeatVoice(val seatId: Int, val hasVoice: Boolean)

  class ApplyResult(val applyId: Long, private val accept: Boolean, val succ: Boolean,
      private val msg: String?)

  class LiveProfit(val groupId: Long, val liveTime: Long, val operatorId: Long,
      val profit: Long)
}
