/*
 * Reacts to the result of a member mute request: what 0 shows a success toast, what 1 logs msg.obj
 * and shows a failure toast, and any other code is ignored.
 */
package com.cyvabex.im.group

import android.os.Message
import com.cyvabex.im.R
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.ToastUtils

class BanMemberCallback : MessageCallback {
    override fun callBack(msg: Message) {
        when (msg.what) {
            0 -> ToastUtils.showShortToast(R.string.forbidden_chat_success)
            1 -> {
                FriendiumLog.error("${GroupUtil.tag} [banMember] failed, msg:${msg.obj} ")
                ToastUtils.showShortToast(R.string.sync_failed)
            }
        }
    }
}
