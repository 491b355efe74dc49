/*
 * Mutable counters for a live session's time, speed, money and rank, with a wait-duration helper.
 */
package com.cyvabex.im.live.bean

class LiveStatistics {
    var startTime = 0L
    var endTime = 0L
    var lastTime = 0L

    var totalTime = 0L
    var speed = 0F

    var rate = 0F

    var level = 0
    var count = 0

    var startMoney = 0L
    var endMoney = 0L
    var bonus = 0L
    var penalty = 0L
    var income = 0L
    var expense = 0L
    var balance = 0L

    var rank = 0
    var tier = 0

    var waitStart = 0L
    var waitEnd = 0L


    /**
     * 获取等待时长，不大于0时返回1
     */
    fun getWaitDuration(): Long {
        // Example: waitStart 500 and waitEnd 800 give 300; equal or reversed times give 1, never
        // 0.
        val res = waitEnd - waitStart
        return if (res > 0) res else 1
    }

    var isActive = false

















}
