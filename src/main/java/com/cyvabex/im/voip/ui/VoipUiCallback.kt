/*
 * Declares the calls that call logic uses to drive the call screen: showing user info, adding,
 * moving and removing remote tiles, switching camera, speaker and mute controls, reacting to
 * remote stream events, and ending the call. Method declarations are all it contains.
 */
package com.cyvabex.im.voip.ui

import android.view.View
import com.cyvabex.im.voip.room.RoomUser

/**
 * Calls the call logic makes to drive the call screen (implemented by VoipActivity).
 */
interface VoipUiCallback {

    fun showUserInfo(userInfo: RoomUser)

    fun removeRemoteView(duration: Long)

    fun setVideoState(isOneMode: Boolean, isp2p: Boolean)

    fun setSpeakerOn(isSpeakerOn: Boolean)

    fun setCameraState(isAudioOnly: Boolean, isp2p: Boolean)

    fun setAudioEnabled(isAudioOnly: Boolean, isp2p: Boolean)

    fun setLocalMute(isLocalMute: Boolean)

    fun setMicState(isLoudVoice: Boolean)

    /**
     * The user may be null, so implementations must handle a missing participant.
     */
    fun setRemoteMuteInfo(userInfo: RoomUser?)

    fun setVideoEnabled(enable: Boolean)

    fun reset()

    fun showVideoResponse(userInfo: RoomUser)

    fun hideAll()

    fun updateLocalState(userInfo: RoomUser, isAudioOnly: Boolean, isp2p: Boolean)

    /**
     * RemoteViewUpdate calls the activity's method of this name with VoipBusinessManager.isP2pRoom
     * as the last argument.
     */
    fun updateRemoteState(userInfo: RoomUser, isAudioOnly: Boolean, isp2p: Boolean)

    fun updateUserInfo(userInfo: RoomUser?, isAudionOnly: Boolean)

    fun setRemoteSpeaking(cacheUid: Long, active: Boolean)

    fun showControls()

    fun moveUserToGroupRemote(targetUser: RoomUser, user: RoomUser)

    fun moveUserToSingleTop(userInfo: RoomUser)

    fun setFrontCamera(isGroupRemote: Boolean)

    fun dismissDialog()

    fun onHangup()

    /**
     * Returns a nullable View, so callers must be ready for no tile to be created.
     */
    fun addRemoteView(userInfo: RoomUser?, isAudioOnly: Boolean): View?

    /**
     * Removes the tile of the user with this uid.
     */
    fun setSpeaking(cacheUid: Long, isAudioOnly: Boolean)

    fun bindRemoteVideoStream(remoteUser: RoomUser)

    fun onRemoteStreamCreated(userInfo: RoomUser?)

    fun onRemoteVidStreamFirstSample(userInfo: RoomUser?)

    fun onRemoteStreamRemoved(userInfo: RoomUser?)

    fun finishCall()

    /**
     * The Int state is passed through as is, and its values are not interpreted here.
     */
    fun updateCallLayout(isInPIP: Boolean, isAudioOnly: Boolean, isp2p: Boolean, state: Int)
}
