package com.cyvabex.im.group.ids

/**
 * Event payloads that carry only a group id. EventBus delivers by class, so each holder type is a
 * separate event.
 */
class GroupIdHolders {
    /**
     * GroupLiveMangeActivity refreshes its host count when this event is posted.
     */
    class GroupIdHolderA(val groupId: Long)

    class GroupIdHolderB(val groupId: Long)

    class GroupIdHolderC(val groupId: Long)
    
    class GroupIdHolderD(val groupId: Long)

    class GroupIdHolderE(val groupId: Long)
    class GroupIdHolderF(val groupId: Long)
    class GroupIdHolderG(val groupId: Long)
    class GroupIdHolderH(val groupId: Long)
    class GroupIdHolderI(val groupId: Long)

    class GroupIdHolderJ(val groupId: Long)
}
