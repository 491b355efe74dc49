package com.cyvabex.im.live.bean

/**
 * Most fields are write-only; only startTime, endTime, totalTime, isActive and getWaitDuration()
 * can be read from outside.
 */
class LiveStatistics {
    var startTime = 0L
    var endTime = 0L
    private var lastTime = 0L

    var totalTime = 0L
    private var speed = 0F

    private var rate = 0F

    private var level = 0
    private var count = 0

    private var startMoney = 0L
    private var endMoney = 0L
    private var bonus = 0L
    private var penalty = 0L
    private var income = 0L
    private var expense = 0L
    private var balance = 0L

    private var rank = 0
    private var tier = 0

    private var waitStart = 0L
    private var waitEnd = 0L


    /**
     * 获取等待时长，不大于0时返回1
     */
    fun getWaitDuration(): Long {
        // Never returns less than 1: start 5000, end 3000 gives 1; start 1000, end 4000 gives
        // 3000. Unset fields (both 0) also give 1.
        val res = waitEnd - waitStart
        return if (res > 0) res else 1
    }

    var isActive = false


    fun setLastTime(lastTime: Long) {
        this.lastTime = lastTime
    }

    fun setSpeed(speed: Float) {
        this.speed = speed
    }

    fun setRate(rate: Float) {
        this.rate = rate
    }

    fun setLevel(level: Int) {
        this.level = level
    }

    fun setCount(count: Int) {
        this.count = count
    }

    fun setStartMoney(startMoney: Long) {
        this.startMoney = startMoney
    }

    fun setEndMoney(endMoney: Long) {
        this.endMoney = endMoney
    }

    fun setBonus(bonus: Long) {
        this.bonus = bonus
    }

    fun setPenalty(penalty: Long) {
        this.penalty = penalty
    }

    fun setIncome(income: Long) {
        this.income = income
    }

    fun setExpense(expense: Long) {
        this.expense = expense
    }

    fun setBalance(balance: Long) {
        this.balance = balance
    }

    fun setRank(rank: Int) {
        this.rank = rank
    }

    fun setTier(tier: Int) {
        this.tier = tier
    }

    fun setWaitStart(waitStart: Long) {
        this.waitStart = waitStart
    }

    fun setWaitEnd(waitEnd: Long) {
        this.waitEnd = waitEnd
    }
}
