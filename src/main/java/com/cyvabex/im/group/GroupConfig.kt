/*
 * Group-chat settings live in one singleton: link and notice length limits, page and list sizes,
 * message types, states, command codes and a request code. Most fields are vars with private
 * setters, so other code can read them but not assign them, and nothing in this object assigns
 * them either.
 */
package com.cyvabex.im.group

object GroupConfig {
    var minLinkLength: Int = 5
        private set
    var maxLinkLength: Int = 32
        private set
    var maxNoticeLength: Int = 2000
        private set
    var pageSize: Int = 10
        private set
    /**
     * okStatus (0) and okCode (200) are separate success values, so a check must use the one its
     * source returns.
     */
    val okStatus: Int = 0
    var textType: Int = 1
        private set
    var imageType: Int = 2
        private set
    var memberListLimit: Int = 500
        private set
    var inputTypeGroupName: Int = 100
        private set
    var inputTypeGroupLink: Int = 101
        private set
    var stateActive: Int = 1
        private set
    var stateInactive: Int = 2
        private set
    /**
     * stateDefault equals stateActive, both 1.
     */
    var stateDefault: Int = 1
        private set
    val stateNone: Int = 0
    private val roleMember: Int = 1
    private val roleAdmin: Int = 2
    var okCode: Int = 200
        private set
    var cmdGroupUpdate: Int = 30020
        private set
    var cmdMemberJoin: Int = 30021
        private set
    var cmdGroupDelete: Int = 30019
        private set
    var cmdMemberLeave: Int = 30101
        private set
    var cmdGroupMute: Int = 30102
        private set
    var cmdNoticeSend: Int = 30010
        private set
    var cmdMemberKick: Int = 30103
        private set
    var cmdGroupTransfer: Int = 30104
        private set
    var cmdMemberInvite: Int = 30105
        private set
    /** existWay of a member removal, as byWay of the exit message: 1 left, 2 removed. */
    val removeTypeQuit: Int = 1
    val removeTypeKick: Int = 2
    /**
     * Only this field is a const val, a compile-time constant.
     */
    const val REQUEST_CLIP_IMAGE = 1103
}
