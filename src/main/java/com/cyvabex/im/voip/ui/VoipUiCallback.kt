package com.cyvabex.im.voip.ui

import android.view.View
import com.cyvabex.im.voip.room.RoomUser

/**
 * Calls the call logic makes to drive the call screen.
 */
interface VoipUiCallback {

    /**
     * Returns null when there is no view to give for the user.
     */
    fun getRemoteView(user: RoomUser?, main: Boolean): View?

    fun switchUser(old: RoomUser, new: RoomUser)

    fun updateRemoteUser(user: RoomUser)

    fun removeUser(user: RoomUser)

    fun addUser(user: RoomUser)

    fun reset()

    fun setCameraState(front: Boolean, main: Boolean)

    /**
     * Several methods take a main flag, so one call can target either of two views. Which view
     * each flag value means is set by the implementer.
     */
    fun setUserState(user: RoomUser, state: Boolean, main: Boolean)

    fun setActiveUser(user: RoomUser?)

    fun setCurrentUser(user: RoomUser?)

    fun setPendingUser(user: RoomUser?)

    fun updateUserStatus(user: RoomUser, used: Boolean, main: Boolean)

    fun setUserLeaveState(user: RoomUser)

    fun setAudioEnabled(enabled: Boolean, main: Boolean)

    fun setVideoEnabled(enabled: Boolean)

    fun setSpeakerOn(on: Boolean)

    fun setFrontCamera(front: Boolean)

    fun showControls()

    fun hideAll()

    fun setMicState(on: Boolean)

    fun setLocalMute(mute: Boolean)

    fun setVideoState(off: Boolean, isDownGrade: Boolean)

    fun setCaller(caller: RoomUser?)

    fun updateUserView(user: RoomUser?, main: Boolean)

    fun updateCallLayout(active: Boolean, pending: Boolean, variant: Boolean, type: Int)

    /**
     * Speaking state is addressed by numeric uid rather than by RoomUser.
     */
    fun setRemoteSpeaking(uid: Long, speaking: Boolean)

    fun setSpeaking(uid: Long, speaking: Boolean)

    fun finishCall()

    fun onHangup()

    fun dismissDialog()

    fun removeRemoteView(uid: Long)
}
