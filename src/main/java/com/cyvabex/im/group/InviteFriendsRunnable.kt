/*
 * Collects the user ids of every stored member of a group and opens the friend picker route with
 * those ids excluded, along with the caller's limit and a title. navigation(activity, 102) starts
 * it for a result, so the picked friends come back to the activity's onActivityResult with request
 * code 102.
 */
package com.cyvabex.im.group

import android.app.Activity
import com.alibaba.android.arouter.launcher.ARouter
import com.cyvabex.im.R
import com.cyvabex.im.library.log.FriendiumLog
import java.util.ArrayList

class InviteFriendsRunnable(private val groupId: Long, private val limit: Int, private val activity: Activity) : Runnable {

    override fun run() {
        val members = GroupDbHelper.getGroupMembersAll(groupId)
        val idList = ArrayList<Long>()
        members.forEach({
            idList += it.userId
        })
        FriendiumLog.verbose("${GroupUtil.tag} idList size:${idList.size}")

        ARouter.getInstance().build("/cyvabex_frienduim/select_friend")
                .withInt("select_type", 7)
                .withInt("select_limit", limit)
                .withString("select_title", activity.resources.getString(R.string.invite_to_start_chat_text))
                .withSerializable("select_exclude", idList)
                .navigation(activity, 102)

    }
}
