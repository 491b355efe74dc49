/*
 * Keeps in-memory maps of group info and group members, filled from the local database and, when
 * needed, from the server through GroupManager. Readers check the cache first, then the database,
 * then the server, and each database hit is stored back into the map. initGroupMembers marks a
 * group in initializedGroups, reads its members on a worker thread, then looks up the group info
 * and asks the server for members only when updateTime is 0. All three collections are guarded by
 * the single lock object, and clear empties them together.
 */
package com.cyvabex.im.cache.group

import android.os.AsyncTask
import android.os.Message
import com.cyvabex.im.group.GroupDbHelper
import com.cyvabex.im.group.GroupManager
import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.group.bean.GroupMember
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.util.AppUtils
import com.cyvabex.im.util.AsyncExecutor
import com.cyvabex.im.util.MessageCallback

object GroupCacheManager {

    val tag = "[GroupCacheManager]"

    /**
     * Keyed by buildMemberKey, so a user who belongs to two groups has two separate entries.
     */
    val memberCache = hashMapOf<String, GroupMember>()

    /**
     * Keyed by group id and filled by preloadGroups, putGroupInfo and database hits in
     * getGroupInfo.
     */
    val groupCache = hashMapOf<Long, GroupInfo>()

    // TODO( 需要在有限极限内 清除过期数据 )
    val initializedGroups = mutableSetOf<Long>()

    /**
     * Every read and write of the three collections synchronizes on this object, while the
     * database and server calls run outside it.
     */
    private val lock = Any()

    /**
     * For example, group 12 and member 34 give the key "12_34".
     */
    private fun buildMemberKey(groupId: Long, memberId: Long): String {
        return groupId.toString() + "_" + memberId
    }

    /**
     * groupCache holds the database rows only after the task's onPostExecute has run, so reads
     * made earlier fall through to the database.
     */
    fun preloadGroups() {
        AsyncExecutor.executeOnSerialPool(GroupListLoadTask())
    }


    /**
     * The callback gets what 0 at once when the group is already marked; otherwise it is answered
     * by MemberInitRunnable.
     */
    fun initGroupMembers(groupId: Long, callback: MessageCallback?) {
        FriendiumLog.verbose(tag+" [initGroupMemberAsync] groupId:" + groupId)
        if (synchronized(lock) { initializedGroups.contains(groupId) }) {
            FriendiumLog.verbose(tag+" groupId:" + groupId + " has init...finish init !!")
            AppUtils.dispatchWhat(callback, 0)
            return
        }

        AsyncExecutor.submitTask(MemberInitRunnable(groupId,callback))

        // The group is marked as soon as the task is queued, not when it finishes, so a second
        // call made during loading gets what 0 immediately.
        synchronized(lock) { initializedGroups.add(groupId) }
    }

    private class MemberInitRunnable(private val groupId:Long, private val callback: MessageCallback?) :Runnable {

        override fun run() {
            FriendiumLog.verbose("$tag groupId:" + groupId + " init members from db ... start")
            // Members read here go into memberCache before the group info lookup begins.
            val list = GroupDbHelper.getGroupMembersAll(groupId)
            synchronized(lock) {
                for (member in list) {
                    memberCache[buildMemberKey(groupId, member.userId)] = member
                }
            }
            FriendiumLog.verbose("$tag groupId:" + groupId + " init members from db ... finish")
            // fetchGroupInfo answers with what 0 and a GroupInfo in obj, or with whatever the
            // server request sends.
            fetchGroupInfo(groupId, object : MessageCallback {
                override fun callBack(msg: Message) {
                    when (msg.what) {
                        0 -> {
                            val groupInfo = msg.obj as GroupInfo
                            // An updateTime of 0 sends the caller's callback on to GroupManager,
                            // which fetches the members from the server and answers it.
                            if (groupInfo.updateTime == 0L) {
                                FriendiumLog.verbose("$tag groupId:" + groupId + " init members from server  memerUpdateTime is 0")
                                GroupManager.updateGroupMembersFromServer(groupInfo, callback)
                            } else {
                                FriendiumLog.verbose("$tag groupId:" + groupId + " do not need init member from server...memerUpdateTime is not 0")
                                AppUtils.dispatchWhat(callback, 0)
                            }
                        }

                        1 -> {
                            FriendiumLog.verbose("$tag groupId:" + groupId + " getGroupInfo failed, msg:" + msg.obj)
                            AppUtils.dispatchMessage(callback, msg)
                            // Removing the mark lets the next initGroupMembers call for this group
                            // try again.
                            synchronized(lock) { initializedGroups.remove(groupId) }
                        }
                    }
                }
            })
        }

    }

    /**
     * doInBackground reads all groups from the database off the main thread, and onPostExecute
     * writes them to groupCache on the main thread.
     */
    class GroupListLoadTask : AsyncTask<Any?, Void?, List<GroupInfo>?>() {

        override fun doInBackground(vararg params: Any?): List<GroupInfo>? {
            return loadGroups(*params)
        }

        override fun onPostExecute(result: List<GroupInfo>?) {
            cacheGroups(result)
        }

        protected fun loadGroups(vararg params: Any?): List<GroupInfo>? {
            return GroupDbHelper.getAllGroupInfo()
        }

        protected fun cacheGroups(list:List<GroupInfo>?) {
            // A null result leaves the cache unchanged.
            if (list != null) {
                synchronized(lock) {
                    for (groupInfo in list) {
                        groupCache[groupInfo.groupId] = groupInfo
                    }
                }
            }
        }

    }

    /**
     * A null argument is ignored.
     */
    fun putGroupInfo(groupInfo: GroupInfo?) {
        groupInfo?.run {
            synchronized(lock) { groupCache[groupId] = this }
        }
    }

    fun getCachedGroupInfo(groupId: Long): GroupInfo? {
        return synchronized(lock) { groupCache[groupId] }
    }

    // load from cache, load from db if necessary
    fun getGroupInfo(groupId: Long): GroupInfo? {

        val cached = getCachedGroupInfo(groupId)
        if (cached != null) {
            return cached
        }

        // get from db
        val groupInfo = GroupDbHelper.getGroupInfo(groupId)

        if (groupInfo != null) {
            synchronized(lock) { groupCache[groupId] = groupInfo }
        }

        return groupInfo
    }

    /**
     * A cache or database hit answers the callback on the caller's thread; otherwise the server
     * request answers it.
     */
    fun fetchGroupInfo(groupId: Long, callback: MessageCallback) {
        val groupInfo = getGroupInfo(groupId)
        if (groupInfo != null) {
            AppUtils.dispatchWhat(callback, 0, groupInfo)
            return
        }

        GroupManager.getGroupInfoFromServer(groupId, callback)
    }

    /**
     * Blocks on the server call when neither the cache nor the database has the group, and returns
     * null if the server gives none.
     */
    fun resolveGroupInfo(groupId: Long): GroupInfo? {

        var groupInfo = getGroupInfo(groupId)
        if (groupInfo != null) {
            return groupInfo
        }

        groupInfo = GroupManager.getGroupInfoFromServerSync(groupId)

        return groupInfo
    }

    fun getCachedMember(groupId: Long, memberId: Long): GroupMember? {
        return synchronized(lock) { memberCache[buildMemberKey(groupId, memberId)] }
    }

    // load from cache, load from db if necessary
    fun getMember(groupId: Long, memberId: Long): GroupMember? {

        // get from some cache layer
        val cached = getCachedMember(groupId, memberId)
        if (cached != null) {
            return cached
        }

        // get from db
        val groupMember = GroupDbHelper.getGroupMemberInfo(groupId, memberId)

        // Only found members are cached, so a missing member is looked up in the database again on
        // every call.
        if (groupMember != null) {
            synchronized(lock) { memberCache[buildMemberKey(groupId, memberId)] = groupMember }
        }

        return groupMember
    }

    /**
     * Overwrites any entry with the same group id and user id.
     */
    fun putMember(groupMember: GroupMember) {
        synchronized(lock) { memberCache[buildMemberKey(groupMember.groupId, groupMember.userId)] = groupMember }
    }

    fun putMembers(list: List<GroupMember>) {
        for (member in list) {
            putMember(member)
        }
    }

    /**
     * Clearing initializedGroups makes the next initGroupMembers call reload each group.
     */
    fun clear() {
        synchronized(lock) {
            memberCache.clear()
            groupCache.clear()
            initializedGroups.clear()
        }
    }

}
