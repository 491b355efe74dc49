/*
 * Turns a tap on a call-list row's call-type icon into either a row-selection toggle or a new
 * call. The flow runs in this order: edit mode first, then the click throttle, then the
 * record-permission check. A call with two or more participants opens the contact picker,
 * pre-filled with every participant except the current account. A call with one participant starts
 * a one-to-one call to that participant's uuid.
 */
package com.cyvabex.im.call.adapter

import android.view.View

import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.call.bean.CallInfo
import com.cyvabex.im.call.bean.CallUserInfo
import com.cyvabex.im.contact.model.UserBuddy
import com.cyvabex.im.contact.ui.ContactSelectActivity
import com.cyvabex.im.util.ClickThrottle
import com.cyvabex.im.voip.VoipUtils

/**
 * Holds the adapter, so it can read editMode and the activity and route selection back through
 * selectItem; position is the adapter position, header included.
 */
class AvatarClickListener(
    private val showAudioSign: Boolean,
    private val adapter: CallListAdapter,
    private val holder: CallListAdapter.ItemViewHolder,
    private val element: CallInfo?,
    private val position: Int
) :
    View.OnClickListener {
    override fun onClick(view: View) {
        if (adapter.editMode) {
            // In edit mode a non-null element is required; the tap flips its isConnected flag,
            // which the adapter uses as the selected flag.
            adapter.selectItem(!element!!.isConnected, position)
            return
        }

        if (!ClickThrottle.shouldAllowAction()) { // 避免快速点击
            return
        }

        if (VoipUtils.checkRecordPermission(adapter.activity) == false) {
            return
        }


        element?.let { info ->
            if (info.users.size >= 2) {
                // Sized to the full participant count, because at most the current account is
                // dropped.
                val users: java.util.ArrayList<UserBuddy> =
                    java.util.ArrayList(
                        info.users.size
                    )
                for (callUserInfo in info.users) {
                    if (callUserInfo.uuid != AccountManager3.getInstance().uuid) {
                        users.add(callUserInfo)
                    }
                }
                ContactSelectActivity.startSelectUserBuddies(
                    adapter.activity,
                    users,
                    3,
                    1018
                )
            } else {
                // Any list with fewer than two users lands here, so at least one user is required
                // or the index throws.
                val callInfo: CallUserInfo =
                    info.users[0]
                VoipUtils.startCallP2p(
                    adapter.activity,
                    showAudioSign,
                    true,
                    AccountManager3.getInstance().uuid,
                    callInfo.uuid
                )
            }
        }
    }
}
