/*
 * Holds the string keys under which call info, room sequences, call position and unread counts are
 * stored.
 */
package com.cyvabex.im.call

object CallPrefKeys {
    private const val LIMIT = 100


    val callInfoKey = "call_info"
    val roomUserSeqKey = "room_user_seq"
    val roomSeqKey = "room_seq"
    val callPositionKey = "call_position"
    val callUnreadCountKey = "call_unread_count"
}
