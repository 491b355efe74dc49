package com.cyvabex.im.live.bean

import com.cyvabex.im.live.LiveUtils

/**
 * 收益概要
 */
class IncomeSummary {

    private var credit = 0L
    private var profit = 0L
    private var groupOwnerIncome = 0L
    private var groupOwnerMoney = 0L
    private var anchorIncome = 0L
    private var anchorMoney = 0L

    private var moneyLimit = 0L
    var isEnabled = false

    /**
     * Converted to whole days by integer division by 86,400,000 ms, truncating: 172,800,000 gives
     * 2 and 100,000,000 gives 1.
     */
    private var moneyGapMs = 0L

    //毫秒换算为天
    fun getMoneyGap() = moneyGapMs / (1000 * 60 * 60 * 24)


    private var seatCount = 0
    private var guestCount = 0
    private var waitCount = 0
    private var micCount = 0

    private var startMoney = 0L
    private var endMoney = 0L
    private var balance = 0L

    private var groupPaid = false
    private var anchorPaid = false

    private val majorUnit = 1000000
    private val minorUnit = 1000

    /**
     * Money fields are scaled by majorUnit 1000000 and income fields by minorUnit 1000.
     */
    fun getCreditText() = LiveUtils.formatRatio(majorUnit, anchorMoney)
    fun getProfitText() = LiveUtils.formatRatio(minorUnit, anchorIncome)


    fun getGroupOwnerText() = LiveUtils.formatRatio(majorUnit, groupOwnerMoney)
    fun getAnchorText() = LiveUtils.formatRatio(minorUnit, groupOwnerIncome)


    fun setCredit(credit: Long) {
        this.credit = credit
    }

    fun setProfit(profit: Long) {
        this.profit = profit
    }

    fun setGroupOwnerIncome(groupOwnerIncome: Long) {
        this.groupOwnerIncome = groupOwnerIncome
    }

    fun setGroupOwnerMoney(groupOwnerMoney: Long) {
        this.groupOwnerMoney = groupOwnerMoney
    }

    fun setAnchorIncome(anchorIncome: Long) {
        this.anchorIncome = anchorIncome
    }

    fun setAnchorMoney(anchorMoney: Long) {
        this.anchorMoney = anchorMoney
    }

    fun setMoneyLimit(moneyLimit: Long) {
        this.moneyLimit = moneyLimit
    }

    fun setMoneyGapMs(moneyGapMs: Long) {
        this.moneyGapMs = moneyGapMs
    }

    fun setStartMoney(startMoney: Long) {
        this.startMoney = startMoney
    }

    fun setEndMoney(endMoney: Long) {
        this.endMoney = endMoney
    }

    fun setBalance(balance: Long) {
        this.balance = balance
    }

    fun setGroupPaid(groupPaid: Boolean) {
        this.groupPaid = groupPaid
    }

    fun setAnchorPaid(anchorPaid: Boolean) {
        this.anchorPaid = anchorPaid
    }

    fun setSeatCount(seatCount: Int) {
        this.seatCount = seatCount
    }

    fun setGuestCount(guestCount: Int) {
        this.guestCount = guestCount
    }

    fun setWaitCount(waitCount: Int) {
        this.waitCount = waitCount
    }

    fun setMicCount(micCount: Int) {
        this.micCount = micCount
    }

    /**
     * type 1 selects the group-owner side; any other value, including 0, selects the anchor side.
     */
    fun isPaidForSeat(type: Int) = if (type == 1) groupPaid else anchorPaid

    /**
     * Strict comparison, so money equal to moneyLimit is not over the limit.
     */
    fun isMoneyOverLimit(type: Int) =
        if (type == 1) groupOwnerMoney > moneyLimit else anchorMoney > moneyLimit


    /**
     * The result can be negative: with type 2, startMoney 500 and endMoney 300 give -200.
     */
    fun getRemainingMoney(type: Int) =
        if (type == 1) balance - startMoney else endMoney - startMoney


    /**
     * Prints the gap in whole days from getMoneyGap(), not the raw milliseconds.
     */
    override fun toString() = "credit:" + "$credit profit:$profit groupOwnerIncome:$groupOwnerIncome  groupOwnerMoney:$groupOwnerMoney  anchorIncome:$anchorIncome" +
            " anchorMoney:$anchorMoney moneyLimit:$moneyLimit moneyGap:" + getMoneyGap()

}
