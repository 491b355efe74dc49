/*
 * Reads and writes group and group-member rows through greenDAO, and keeps the group's member
 * count in step with GroupCacheManager when members are removed. Member queries test a role
 * integer. They compare role & 31 with role values, test bit 32 for anchors, and treat role -1 as
 * a member removed but kept as a row. Removal is soft: the member is written with role -1, then
 * updateGroupMembersCntByAddOrDelete adjusts memberCount in the database and the cache. Most
 * member lists share one ordering, highest role value first and then earliest joinTime, and apply
 * offset and limit only when isValidRange accepts the pair.
 */
package com.cyvabex.im.group

import android.text.TextUtils
import com.cyvabex.im.cache.group.GroupCacheManager
import com.cyvabex.im.db.core.DbManager
import com.cyvabex.im.db.dao.GroupInfoDao
import com.cyvabex.im.db.dao.GroupMemberDao
import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.group.bean.GroupMember
import com.cyvabex.im.library.log.FriendiumLog
import org.greenrobot.greendao.query.QueryBuilder
import org.greenrobot.greendao.query.WhereCondition.StringCondition

object GroupDbHelper {
    private const val logTag = "[GroupDBHelper]"

    /**
     * insertOrReplace writes a new row, or overwrites the row that has the same primary key, so
     * calling this again for a known group refreshes it instead of failing.
     */
    fun insertGroup(groupInfo: GroupInfo) {
        FriendiumLog.verbose("$logTag [insertGroup] groupId:${groupInfo.groupId}  memberUpdateTime:${groupInfo.updateTime}")
        groupInfoDao.insertOrReplace(groupInfo)
    }

    /**
     * All rows are written in one transaction, so a failure part way leaves none of the list
     * stored.
     */
    fun addGroups(list: List<GroupInfo>) {
        FriendiumLog.verbose("$logTag [addGroups] size:${list.size}")
        groupInfoDao.insertOrReplaceInTx(list)
    }

    /**
     * A null info is logged and ignored, and a non-null one is written by primary key as an
     * update.
     */
    fun updateGroup(info: GroupInfo?) {
        FriendiumLog.verbose("$logTag [updateGroup] groupId${info?.groupId}"
                + " memberUpdateTime:${info?.updateTime}"
                + " cnt:${info?.memberCount}")
        info?.let { groupInfoDao.update(it) }
    }

    /**
     * Read-modify-write of memberCount. For example, a stored count of 10 with changeCnt -3
     * becomes 7, is written back through updateGroup and is then pushed into GroupCacheManager, so
     * the cache matches the database. If no single row exists for groupId, nothing is changed.
     */
    fun updateGroupMembersCntByAddOrDelete(groupId: Long, changeCnt: Int) {
        val info = getGroupInfo(groupId)
        FriendiumLog.verbose("$logTag [updateGroupMembersCntByAddOrDelete] groupId:${groupId}  currentCnt:${info?.memberCount} changeCnt:${changeCnt}")
        info?.let {
            it.memberCount += changeCnt
            updateGroup(it)
            GroupCacheManager.putGroupInfo(it)
        }
    }

    /**
     * Returns a row only when exactly one matches groupId. Zero rows and duplicate rows both
     * produce null.
     */
    fun getGroupInfo(groupId: Long): GroupInfo? {
        FriendiumLog.verbose("$logTag [getGroupInfo] groupId:${groupId}")
        val list = groupInfoDao.queryBuilder()
            .where(GroupInfoDao.Properties.groupId.eq(groupId))
            .list()

        if (list != null && list.size == 1) {
            return list[0]
        }

        FriendiumLog.verbose("$logTag [getGroupInfo] did not find group info, groupId:${groupId}")
        return null
    }

    /**
     * Counts only rows with isMute true that are not removed (role -1). When countAdmin is false,
     * role value 3 is also left out.
     */
    fun countGroupMembers(groupId: Long, countAdmin: Boolean): Int {
        val queryBuilder = groupMemberDao.queryBuilder()
        queryBuilder.where(GroupMemberDao.Properties.groupId.eq(groupId))
                .where(GroupMemberDao.Properties.isMute.eq(true))
                .where(GroupMemberDao.Properties.role.notEq(-1))
        // With role -1, role & 31 is 31, so the removed-row test above is what keeps deleted
        // members out, not this role filter.
        if(!countAdmin) {
            queryBuilder.where(StringCondition(buildRoleCondition(false, 3)))
        }

        return queryBuilder.count().toInt()
    }

    /**
     * Counts rows whose role & 31 equals 3. There is no separate removed-row test here: role -1
     * gives 31, so it never matches 3.
     */
    fun countGroupAdmins(groupId: Long): Int {
        return  groupMemberDao.queryBuilder()
                .where(GroupMemberDao.Properties.groupId.eq(groupId))
                .where(StringCondition(buildRoleCondition(true, 3)))
                .count().toInt()
    }

    /**
     * Same filters as getGroupMembersWithRole but returns only the count, without muting filters
     * or paging, so the two agree for the same flags.
     */
    fun countGroupMembersFiltered(groupId: Long, countCreator: Boolean, countAdmin: Boolean): Int {
        val queryBuilder = groupMemberDao.queryBuilder()
        queryBuilder.where(GroupMemberDao.Properties.groupId.eq(groupId))
                .where(GroupMemberDao.Properties.role.notEq(-1))
        if (!countCreator) {
            queryBuilder.where(StringCondition(buildRoleCondition(false, 4)))
        }
        if (!countAdmin) {
            queryBuilder.where(StringCondition(buildRoleCondition(false, 3)))
        }
        return queryBuilder.count().toInt()
    }

    /**
     * A name or link containing searchContent matches, and groups whose currentUserRole is -1 are
     * left out. A % or _ typed into searchContent acts as a LIKE wildcard.
     */
    fun searchGroupInfo(searchContent: String): List<GroupInfo> {
        FriendiumLog.verbose("$logTag [searchGroupInfo] searchContent:${searchContent}")

        val list = groupInfoDao.queryBuilder()
            .whereOr(
                GroupInfoDao.Properties.groupName.like("%$searchContent%"),
                GroupInfoDao.Properties.groupLink.like("%$searchContent%")
            )
            .where(GroupInfoDao.Properties.currentUserRole.notEq(-1))
            .list()

        return list
    }

    /**
     * Searches searchKey across every group. Rows with role -1 are not filtered out here.
     */
    fun searchGroupMember(searchContent: String): MutableList<GroupMember> {
        FriendiumLog.verbose("$logTag [searchGroupMember] searchContent:${searchContent}")

        val list = groupMemberDao.queryBuilder()
                .where(GroupMemberDao.Properties.searchKey.like("%$searchContent%"))
                .list()
        return list
    }

    /**
     * Returns this user's member rows from every group, removed rows included.
     */
    fun searchGroupMemberByUin(uin: Long): MutableList<GroupMember> {
        FriendiumLog.verbose("$logTag [searchGroupMemberByUin] uin:${uin}")

        val list = groupMemberDao.queryBuilder()
                .where(GroupMemberDao.Properties.memberId.eq(uin))
                .list()
        return list
    }

    fun getAllGroupInfo(): List<GroupInfo> {
        FriendiumLog.verbose("$logTag [getAllGroupInfo]")

        return groupInfoDao.queryBuilder().list()
    }

    /**
     * A null member is ignored. Otherwise the row is inserted, or overwritten if its key already
     * exists.
     */
    fun addGroupMember(member: GroupMember?) {
        FriendiumLog.verbose("$logTag [addGroupMember]")

        member?.let {
            FriendiumLog.verbose("$logTag [addGroupMember] groupId:${it.groupId}  memberId:${it.userId}")
            groupMemberDao.insertOrReplace(it)
        }
    }

    /**
     * One transaction for the whole list.
     */
    fun addGroupMembers(memberInfos: List<GroupMember>) {
        FriendiumLog.verbose("$logTag [addGroupMember] members size:${memberInfos.size}")

        groupMemberDao.insertOrReplaceInTx(memberInfos)
    }

    /**
     * Acts only when exactly one row matches. A row already at role -1 is left alone, so a
     * repeated call does not lower memberCount twice.
     */
    fun deleteGroupMember(groupId: Long, memberId: Long) {
        FriendiumLog.verbose("$logTag [deleteGroupMember] groupId:${groupId}  memberId:${memberId}")

        val queryBuilder = groupMemberDao.queryBuilder()
        val list = queryBuilder.where(GroupMemberDao.Properties.groupId.eq(groupId))
            .where(GroupMemberDao.Properties.memberId.eq(memberId))
            .list()
        if (list != null && list.size == 1) {
            val member = list[0]
            if (member.role == -1) {
                //already deleted
            } else {
                // Database, then member cache, then group count. The group count is decremented
                // only after the member row really changed.
                member.role = -1
                updateGroupMemberInfo(member)
                GroupCacheManager.putMember(member) //update member cache
                updateGroupMembersCntByAddOrDelete(groupId, -1)
            }
        }
    }

    /**
     * A member id given twice still matches its row once, because the lookup is a single IN query.
     */
    fun deleteGroupMembers(groupId: Long, memberIds: List<Long>) {
        FriendiumLog.verbose("$logTag [deleteGroupMembers] groupId:${groupId}")

        val queryBuilder = groupMemberDao.queryBuilder()
        val list = queryBuilder.where(GroupMemberDao.Properties.groupId.eq(groupId))
            .where(GroupMemberDao.Properties.memberId.`in`(memberIds))
            .list()
        // No matching rows means no group update at all.
        if(list == null || list.size == 0) return

        var deleteCnt = 0
        list.forEach { member ->
            if (member.role == -1) {
                //already deleted
            } else {
                deleteCnt++
                member.role = -1
                updateGroupMemberInfo(member)
                GroupCacheManager.putMember(member) //update member cache
            }
        }

        // deleteCnt counts only rows that were not already at -1. For example, ids for 3 rows of
        // which 1 was already removed give -2. A count of 0 still rewrites the group unchanged.
        updateGroupMembersCntByAddOrDelete(groupId, -deleteCnt)
    }

    /**
     * update member info
     */
    fun updateGroupMemberInfo(member: GroupMember?) {
        FriendiumLog.verbose("$logTag [updateGroupMemberInfo]")

        member?.let {
            FriendiumLog.verbose("$logTag [updateGroupMemberInfo] groupId:${it.groupId}  memberId:${it.userId}")
            groupMemberDao.update(it)
        }
    }

    /**
     * A null list is skipped. Otherwise every entity is written in one transaction.
     */
    fun updateGroupMemberInfos(list: List<GroupMember>?) {
        FriendiumLog.verbose("$logTag [updateGroupMemberInfos] size:${list?.size}")
        list?.let {
            groupMemberDao.updateInTx(it)
        }
    }

    /**
     * Loads the listed members of this group, sets isSilenced on each and writes them back in one
     * transaction. Ids with no row in the group are simply not found.
     */
    fun updateMembersMuteInfo(groupId: Long, muteIds: List<Long>, isMute: Boolean) {
        FriendiumLog.verbose("$logTag [updateMembersMuteInfo] groupId:${groupId}")
        val list = groupMemberDao.queryBuilder().where(GroupMemberDao.Properties.groupId.eq(groupId))
                .where(GroupMemberDao.Properties.memberId.`in`(muteIds))
                .list()

        list.forEach {
            it.isSilenced = isMute
        }

        groupMemberDao.updateInTx(list)
    }


    /**
     * Like getGroupInfo, this gives null unless exactly one row matches the pair.
     */
    fun getGroupMemberInfo(groupId: Long, uid: Long): GroupMember? {
        FriendiumLog.verbose("$logTag [getGroupMemberInfo] groupId:${groupId} uid:${uid}")

        val queryBuilder = groupMemberDao.queryBuilder()
        val list = queryBuilder.where(GroupMemberDao.Properties.groupId.eq(groupId))
            .where(GroupMemberDao.Properties.memberId.eq(uid))
            .list()
        if (list != null && list.size == 1) {
            return list[0]
        }
        FriendiumLog.verbose("$logTag [getGroupMemberInfo] get null or size is no 1... size:${list.size}")
        return null
    }

    /**
     * get same user exist in all groups
     */
    fun getAssignMembersInAllGroup(memberId: Long): MutableList<GroupMember>? {
        FriendiumLog.verbose("$logTag [getAssignMembersInAllGroup] memberId:${memberId}")

        // No groupId or role filter, so the same user's rows from all groups come back, removed
        // ones included.
        val queryBuilder = groupMemberDao.queryBuilder()
        val list = queryBuilder
            .where(GroupMemberDao.Properties.memberId.eq(memberId))
            .list()
        return list
    }

    /**
     * Includes every role value. Paging applies only when isValidRange accepts startIndex and
     * limit.
     */
    fun getGroupMembers(groupId: Long, startIndex: Int, limit: Int): MutableList<GroupMember>? {
        FriendiumLog.verbose("$logTag [getGroupMembers] groupId:${groupId}  startIndex:${startIndex} limit:${limit}")
        return getGroupMembersWithRole(groupId, true, true, startIndex, limit)
    }

    /**
     * Detaches all cached GroupMember entities from the greenDAO session, so later queries build
     * fresh objects from the database instead of returning instances held in memory.
     */
    fun detachAllMembers() {
        groupMemberDao.detachAll()
    }

    /**
     * The -1, -1 pair fails isValidRange, so the whole group is returned unpaged.
     */
    fun getGroupMembersAll(groupId: Long): MutableList<GroupMember> {
        FriendiumLog.verbose("$logTag [getGroupMembersAll] groupId:${groupId}")
        return getGroupMembersWithRole(groupId, true, true, -1, -1)
    }

    /**
     * Removed rows are always excluded, and the flags can drop role value 3 (hasAdmin false) and
     * value 4 (hasCreator false).
     */
    fun getGroupMembersWithRole(
        groupId: Long,
        hasAdmin: Boolean,
        hasCreator: Boolean,
        startIndex: Int,
        limit: Int
    ): MutableList<GroupMember> {
        FriendiumLog.verbose("$logTag [getGroupMembersWithRole] groupId:${groupId} hasAdmin:${hasAdmin} hasCreator:${hasCreator} startIndex:${startIndex} limit:${limit}")

        val queryBuilder = groupMemberDao.queryBuilder()
        queryBuilder.where(GroupMemberDao.Properties.groupId.eq(groupId))
                .where(GroupMemberDao.Properties.role.notEq(-1))
        if (!hasAdmin) {
            queryBuilder.where(StringCondition(buildRoleCondition(false, 3)))
        }
        if (!hasCreator) {
            queryBuilder.where(StringCondition(buildRoleCondition(false, 4)))
        }

        // The mask ignores the anchor bit when sorting, so an anchor with value 2 still sorts with
        // other value-2 members. Example: values 4, 3, 2 come out in that order, with ties broken
        // by earliest joinTime.
        queryBuilder.orderRaw("role & 31 desc")
            .orderAsc(GroupMemberDao.Properties.joinTime)

        // Offset and limit are applied after ordering, so pages are slices of the sorted list.
        if (isValidRange(startIndex, limit)) {
            queryBuilder.offset(startIndex).limit(limit)
        }
        return queryBuilder.list()
    }

    /**
     * A null isMute means no mute filter. true or false keeps only rows with that value.
     */
    fun searchGroupMembersFiltered(groupId: Long, isMute: Boolean?, hasAdmin: Boolean, hasCreator: Boolean, searchContent: String, uins: List<Long>?): MutableList<GroupMember> {
        FriendiumLog.verbose("$logTag [getGroupMembersAll] groupId:${groupId} hasAdmin:${hasAdmin} hasCreator:${hasCreator}")

        val queryBuilder = groupMemberDao.queryBuilder()
        queryBuilder.where(GroupMemberDao.Properties.groupId.eq(groupId))
                .where(GroupMemberDao.Properties.role.notEq(-1))
        if (isMute != null) {
            queryBuilder.where(GroupMemberDao.Properties.isMute.eq(isMute))
        }
        if (!hasAdmin) {
            queryBuilder.where(StringCondition(buildRoleCondition(false, 3)))
        }
        if (!hasCreator) {
            queryBuilder.where(StringCondition(buildRoleCondition(false, 4)))
        }
        applySearchFilter(queryBuilder, searchContent, uins)
        queryBuilder.orderRaw("role & 31 desc")
                .orderAsc(GroupMemberDao.Properties.joinTime)
        return queryBuilder.list()
    }

    /**
     * Passes null for isMute, so muted and unmuted members are both returned.
     */
    fun searchGroupMembers(groupId: Long, hasAdmin: Boolean, hasCreator: Boolean, searchContent: String, uins: List<Long>?): MutableList<GroupMember> {
        FriendiumLog.verbose("$logTag [getGroupMembersAll] groupId:${groupId} hasAdmin:${hasAdmin} hasCreator:${hasCreator}")
        return searchGroupMembersFiltered(groupId, null, hasAdmin, hasCreator, searchContent, uins)
    }

    /**
     * Keeps members that are not role value 4, not removed and not muted. There is no ordering
     * here, so row order is whatever the database returns.
     */
    fun getTransGroupMembers(groupId: Long, startIndex: Int, limit: Int): MutableList<GroupMember> {
        FriendiumLog.verbose("$logTag [getTransGroupMembers] groupId：$groupId")
        val queryBuilder = groupMemberDao.queryBuilder()
        queryBuilder.where(GroupMemberDao.Properties.groupId.eq(groupId))
                .where(StringCondition(buildRoleCondition(false, 4)))
                .where(GroupMemberDao.Properties.role.notEq(-1))
                .where(GroupMemberDao.Properties.isMute.eq(false))

        if (isValidRange(startIndex, limit)) {
            queryBuilder.offset(startIndex).limit(limit)
        }
        return queryBuilder.list()
    }

    /**
     * Only muted, non-removed members. Role value 4 is never excluded here, and there is no
     * paging.
     */
    fun searchGroupBanMembers(groupId: Long, searchAdmin: Boolean, searchContent: String, uins: List<Long>?): MutableList<GroupMember> {
        FriendiumLog.verbose("$logTag [searchGroupBanMembers] groupId:${groupId} searchContent:${searchContent} uins:$uins")

        val queryBuilder = groupMemberDao.queryBuilder()
        queryBuilder.where(GroupMemberDao.Properties.groupId.eq(groupId))
                .where(GroupMemberDao.Properties.isMute.eq(true))
                .where(GroupMemberDao.Properties.role.notEq(-1))
        // searchAdmin false drops role value 3 from the results.
        if (!searchAdmin) {
            queryBuilder.where(StringCondition(buildRoleCondition(false, 3)))
        }
        applySearchFilter(queryBuilder, searchContent, uins)
        queryBuilder.orderRaw("role & 31 desc")
                .orderAsc(GroupMemberDao.Properties.joinTime)
        return queryBuilder.list()
    }

    /**
     * Mirror of searchGroupBanMembers for unmuted members, with an extra creator switch and
     * optional paging after ordering.
     */
    fun searchGroupUnBanMembers(groupId: Long, searchAdmin: Boolean, searchCreator: Boolean, searchContent: String, uins: List<Long>?, startIndex: Int, limit: Int): MutableList<GroupMember> {
        FriendiumLog.verbose("$logTag [searchGroupUnBanMembers] groupId:${groupId} searchContent:${searchContent} uins:$uins")

        val queryBuilder = groupMemberDao.queryBuilder()
        queryBuilder.where(GroupMemberDao.Properties.groupId.eq(groupId))
                .where(GroupMemberDao.Properties.isMute.eq(false))
                .where(GroupMemberDao.Properties.role.notEq(-1))
        if (!searchAdmin) {
            queryBuilder.where(StringCondition(buildRoleCondition(false, 3)))
        }
        if (!searchCreator) {
            queryBuilder.where(StringCondition(buildRoleCondition(false, 4)))
        }
        applySearchFilter(queryBuilder, searchContent, uins)
        queryBuilder.orderRaw("role & 31 desc")
                .orderAsc(GroupMemberDao.Properties.joinTime)

        if (isValidRange(startIndex, limit)) {
            queryBuilder.offset(startIndex).limit(limit)
        }
        return queryBuilder.list()
    }

    /**
     * Role value 3 only, so removed rows (role & 31 = 31) never match.
     */
    fun searchGroupAdmins(groupId: Long, searchContent: String, uins: List<Long>?): MutableList<GroupMember> {
        FriendiumLog.verbose("$logTag [searchGroupAdmins] groupId:${groupId} searchContent:${searchContent} uins:$uins")

        val queryBuilder = groupMemberDao.queryBuilder()
        queryBuilder.where(GroupMemberDao.Properties.groupId.eq(groupId))
                .where(StringCondition(buildRoleCondition(true, 3)))
        applySearchFilter(queryBuilder, searchContent, uins)

        // Every row already has the same role value, so only joinTime orders the result.
        queryBuilder.orderAsc(GroupMemberDao.Properties.joinTime)
        return queryBuilder.list()
    }

    /**
     * 群聊中搜索
     */
    private fun applySearchFilter(queryBuilder: QueryBuilder<GroupMember>, searchContent: String, uins: List<Long>?) {

        // TextUtils.isEmpty is true for null or "". With no text and no uins, no search condition
        // is added at all.
        if (TextUtils.isEmpty(searchContent)) {
            if (uins != null && uins.size > 0) {
                queryBuilder.where(GroupMemberDao.Properties.memberId.`in`(uins))
            }
        } else {
            // whereOr adds one parenthesised OR group that is ANDed with the conditions the caller
            // already added, so the group and role filters still apply.
            if (uins == null || uins.size == 0) {
                queryBuilder.whereOr(GroupMemberDao.Properties.firstName.like("%$searchContent%"), GroupMemberDao.Properties.lastName.like("%$searchContent%"),
                        GroupMemberDao.Properties.searchKey.like("%$searchContent%"))
            } else {
                // With both text and uins given, a member listed in uins matches even when none of
                // the name fields contain the text.
                queryBuilder.whereOr(GroupMemberDao.Properties.firstName.like("%$searchContent%"), GroupMemberDao.Properties.lastName.like("%$searchContent%"),
                        GroupMemberDao.Properties.searchKey.like("%$searchContent%"), GroupMemberDao.Properties.memberId.`in`(uins))
            }
        }
    }

    /**
     * Selects members by the anchor bit, either set or clear, with removed rows excluded, sorted
     * and optionally paged like the other lists.
     */
    fun getGroupWithAnchor(groupId: Long, isAnchor: Boolean, startIndex: Int, limit: Int): MutableList<GroupMember> {
        var tempKey = 32
        // For isAnchor true the condition becomes (ROLE & 32) = 32, and for false (ROLE & 32) = 0.
        var tempValue = if(isAnchor) tempKey else 0

        FriendiumLog.verbose("$logTag [getGroupWithAnchor] groupId:${groupId} isAnchor:${isAnchor} tempKey:${tempKey}  tempValue:${tempValue}")

        val queryBuilder = groupMemberDao.queryBuilder()
        // ROLE != -1 is required here: in two's complement, -1 & 32 is 32, so a removed row would
        // otherwise count as an anchor.
        queryBuilder.where(GroupMemberDao.Properties.groupId.eq(groupId))
                    .where(StringCondition("(ROLE & $tempKey) = $tempValue and ROLE != -1"))
                    .orderRaw("role & 31 desc")
                    .orderAsc(GroupMemberDao.Properties.joinTime)

        if (isValidRange(startIndex, limit)) {
            queryBuilder.offset(startIndex).limit(limit)
        }

        return queryBuilder.list()
    }

    /**
     * A null list returns a new empty list without touching the database. Removed rows are not
     * filtered out.
     */
    fun getGroupMembersByMemberIds(groupId: Long, memberIds: List<Long>?): MutableList<GroupMember> {
        FriendiumLog.verbose("$logTag [getGroupMembersByMemberIds] groupId:${groupId} memberIds:${memberIds}")

        // The early return also means a caller always gets a mutable list it can add to.
        if (memberIds == null) return mutableListOf()
        val list = groupMemberDao.queryBuilder().where(GroupMemberDao.Properties.groupId.eq(groupId))
            .where(GroupMemberDao.Properties.memberId.`in`(memberIds))
            .build()
            .list()
        return list
    }

    /**
     * Counts rows with bit 32 set, excluding role -1, which would also pass the bit test.
     */
    fun getGroupAnchorSize(groupId: Long): Long {
        FriendiumLog.verbose("$logTag [getGroupAnchorSize] groupId:${groupId}")

        return groupMemberDao
                .queryBuilder()
                .where(GroupMemberDao.Properties.groupId.eq(groupId))
                .where(StringCondition("(ROLE & 32) = 32 and ROLE != -1"))
                .count()
    }

    /**
     * Same anchor condition as getGroupWithAnchor, plus applySearchFilter, with no paging.
     */
    fun searchGroupWithAnchor(groupId: Long, isAnchor: Boolean, searchContent: String, uins: List<Long>?): MutableList<GroupMember> {
        var tempKey = 32
        var tempValue = if(isAnchor) tempKey else 0

        FriendiumLog.verbose("$logTag [getGroupWithAnchor] groupId:${groupId} isAnchor:${isAnchor} tempKey:${tempKey}  tempValue:${tempValue}")

        val queryBuilder = groupMemberDao.queryBuilder()
        queryBuilder.where(GroupMemberDao.Properties.groupId.eq(groupId))
                    .where(StringCondition("(ROLE & $tempKey) = $tempValue and ROLE != -1"))
        applySearchFilter(queryBuilder, searchContent, uins)
        queryBuilder.orderRaw("role & 31 desc").orderAsc(GroupMemberDao.Properties.joinTime)

        return queryBuilder.list()
    }

    /**
     * Finds this group's anchors with the same bit-32 condition and sets isAnchor false on each.
     * All of them are then written in one transaction through updateGroupMemberInfos.
     */
    fun clearGroupAnchors(groupId: Long) {
        val queryBuilder = groupMemberDao.queryBuilder()
        val resultList = queryBuilder.where(GroupMemberDao.Properties.groupId.eq(groupId))
                .where(StringCondition("(ROLE & 32) = 32 and ROLE != -1"))
                .list()

        resultList.forEach {
            it.isAnchor = false
        }

        updateGroupMemberInfos(resultList)
    }

    /**
     * 获取非管理员的普通成员
     */
    fun getGroupMembersNormal(groupId: Long, startIndex: Int, limit: Int): MutableList<GroupMember> {
        // Keeps only rows whose role & 31 equals 2 and whose isMute is false. Removed rows give 31
        // and never match.
        FriendiumLog.verbose("$logTag [getGroupMembersNormal] groupId:${groupId}")
        val queryBuilder = groupMemberDao.queryBuilder()
        queryBuilder.where(GroupMemberDao.Properties.groupId.eq(groupId))
                .where(StringCondition(buildRoleCondition(true, 2)))
                .where(GroupMemberDao.Properties.isMute.eq(false))
                .orderRaw("role & 31 desc")
                .orderAsc(GroupMemberDao.Properties.joinTime)

        if (isValidRange(startIndex, limit)) {
            queryBuilder.offset(startIndex).limit(limit)
        }
        return queryBuilder.list()
    }

    /**
     * Builds a raw SQL fragment on the low five bits. For example, (false, 3) gives "(role & 31)
     * != 3" and (true, 2) gives "(role & 31) = 2". Only integers are interpolated.
     */
    private fun buildRoleCondition(equals: Boolean, role: Int): String {
        val operator = if (equals) "=" else "!="
        return "(role & 31) $operator $role"
    }

    /**
     * Looked up from DbManager on each access instead of being stored in this object.
     */
    private val groupInfoDao: GroupInfoDao
        get() = DbManager.getInstance().daoSession.groupInfoDao

    /**
     * Like groupInfoDao, this is fetched fresh on every access.
     */
    private val groupMemberDao: GroupMemberDao
        get() = DbManager.getInstance().daoSession.groupMemberDao

    /**
     * Paging needs a non-negative start and a positive limit. For example, (0, 20) pages, while
     * (-1, -1) or (5, 0) return the full list.
     */
    private  fun isValidRange(startIndex:Int, limit:Int):Boolean{
        return startIndex >= 0 && limit > 0
    }
}
