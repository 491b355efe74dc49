/*
 * Handles the outcome of removing a member. On what 0 it forces the user out of the group's live
 * session, keyed by the group id as a string, then shows a success toast. On what 1 it shows a
 * failure toast and logs msg.obj.
 */
package com.cyvabex.im.group

import android.os.Message
import com.cyvabex.im.R
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.live.LiveBusinessManager
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.ToastUtils

class RemoveMemberCallback constructor(private val groupId: Long, private val userId: Long) : MessageCallback {
    override fun callBack(msg: Message) {
        when (msg.what) {
            0 -> {
                LiveBusinessManager.startKickOutForce(groupId.toString(), userId)
                ToastUtils.showShortToast(R.string.namecard_updating_succeeded)
            }
            1 -> {
                ToastUtils.showShortToast(R.string.sync_failed)
                FriendiumLog.error("${GroupUtil.tag} [removeMember] failed, msg:${msg.obj} ")
            }
        }
    }
}
