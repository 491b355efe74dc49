package com.cyvabex.im.group.listener

/**
 * Reports a member added at, or removed from, a list position.
 */
interface OnMemberChangeListener {

    fun onMemberInserted(position: Int)

    fun onMemberRemoved(position: Int)

}
