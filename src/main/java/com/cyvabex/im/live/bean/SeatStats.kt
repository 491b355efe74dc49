/*
 * Plain holder for one seat's ids and its start and end times.
 */
package com.cyvabex.im.live.bean

//麦序统计
class SeatStats {
    var seatId = 0
    var seatNo = 0
    var startTime = 0L
    var endTime = 0L
}
