/*
 * Plain holder for a reward's name, timestamp and count.
 */
package com.cyvabex.im.live.bean

class RewardInfo {

    var name = ""

    var timestamp = 0L
    var count = 0L
}
