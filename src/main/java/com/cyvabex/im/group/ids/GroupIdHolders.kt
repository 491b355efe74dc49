/*
 * Each nested class carries only a group id, and the class itself names the kind of change.
 * GroupLiveMangeActivity receives GroupAnchorChangeEvent through EventBus, where the parameter
 * type alone picks the subscriber.
 */
package com.cyvabex.im.group.ids

class GroupIdHolders {
    class GroupAnchorChangeEvent(val groupId: Long)

    class GroupInfoChangeEvent(val groupId: Long)

    class GroupMemberChangeEvent(val groupId: Long)
    
    class GroupOwnerChangeEvent(val groupId: Long)

    class GroupRoleChange(val groupId: Long)
    class GroupTypeChange(val groupId: Long)
    class GroupMemberUpdate(val groupId: Long)
    class GroupInfoUpdateWithoutViewChange(val groupId: Long)
    class GroupIconChange(val groupId: Long)

    class GroupUpgrade(val groupId: Long)

    class GroupInfoLoadedEvent(val groupId: Long)
    class RefreshItemEvent(val groupId: Long)
}
