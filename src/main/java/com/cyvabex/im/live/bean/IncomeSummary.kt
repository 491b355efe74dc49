/*
 * Mutable income snapshot for a live session with money, limit and seat counters, plus helpers
 * that choose group owner or anchor fields by a type code and format amounts through
 * LiveUtils.formatRatio.
 */
package com.cyvabex.im.live.bean

import com.cyvabex.im.live.LiveUtils

/**
 * 收益概要
 */
class IncomeSummary {

    var credit = 0L
    var profit = 0L
    var groupOwnerIncome = 0L
    var groupOwnerMoney = 0L
    var anchorIncome = 0L
    var anchorMoney = 0L

    var moneyLimit = 0L
    var isEnabled = false

    var moneyGapMs = 0L

    //毫秒换算为天
    val moneyGap get() = moneyGapMs / (1000 * 60 * 60 * 24)


    var seatCount = 0
    var guestCount = 0
    var waitCount = 0
    var micCount = 0

    var startMoney = 0L
    var endMoney = 0L
    var balance = 0L

    var groupPaid = false
    var anchorPaid = false

    private val majorUnit = 1000000
    private val minorUnit = 1000

    val creditText get() = LiveUtils.formatRatio(majorUnit, anchorMoney)
    val profitText get() = LiveUtils.formatRatio(minorUnit, anchorIncome)


    val groupOwnerText get() = LiveUtils.formatRatio(majorUnit, groupOwnerMoney)
    val anchorText get() = LiveUtils.formatRatio(minorUnit, groupOwnerIncome)



















    /**
     * A type of 1 selects the group owner values here and in the next two methods; any other type
     * selects the anchor values.
     */
    fun isPaidForSeat(type: Int) = if (type == 1) groupPaid else anchorPaid

    fun isMoneyOverLimit(type: Int) =
        if (type == 1) groupOwnerMoney > moneyLimit else anchorMoney > moneyLimit


    /**
     * Example: type 1 with balance 500 and startMoney 200 gives 300; other types use endMoney in
     * place of balance.
     */
    fun getRemainingMoney(type: Int) =
        if (type == 1) balance - startMoney else endMoney - startMoney


    /**
     * Prints the gap in whole days from moneyGap, not the raw milliseconds.
     */
    override fun toString() = "credit:" + "$credit profit:$profit groupOwnerIncome:$groupOwnerIncome  groupOwnerMoney:$groupOwnerMoney  anchorIncome:$anchorIncome" +
            " anchorMoney:$anchorMoney moneyLimit:$moneyLimit moneyGap:" + moneyGap

}
