/*
 * One money change record; sorting a list puts the newest time first, and amounts are formatted
 * with a unit chosen by type.
 */
package com.cyvabex.im.live.bean

import com.cyvabex.im.live.LiveUtils

class MoneyRecord : Comparable<MoneyRecord> {
    var seq = 0L

    var type = 0
    var amount = 0L
    var time = 0L
    var rsp = 0L
    var msg = ""

    //是否是增加性记录
    var isIncrease = true
    private val typeCodeA = 1000000
    private val typeCodeB = 1000


    //按时间倒序排列
    override fun compareTo(other: MoneyRecord) =
        if (time > other.time) -1 else if (time == other.time) 0 else 1






    /**
     * 是否是收益---即是加钱的方式
     */
    fun isIncomeType() = when (type) {
        // Only the 1102 to 1105 and 2102 to 2105 codes count as income; formatAmount then passes
        // typeCodeA, all others typeCodeB.
        1102,
        1103,
        1104,
        1105 -> true

        2102,
        2103,
        2104,
        2105 -> true

        else -> false
    }

    fun formatAmount() =
        LiveUtils.formatRatio(if (isIncomeType()) typeCodeA else typeCodeB, amount)

    override fun toString() =
        "seq:$seq type:$type amount:$amount time:$time msg:$msg  rsp:$rsp is increase:$isIncrease"

}
