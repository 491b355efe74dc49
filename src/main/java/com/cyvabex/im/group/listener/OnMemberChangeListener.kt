package com.cyvabex.im.group.listener

/**
 * Reports a click or a long press on the member row at a list position.
 */
interface OnMemberChangeListener {

    fun onMemberClick(position: Int)

    fun onMemberLongClick(position: Int)

}
