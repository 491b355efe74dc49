/*
 * Refreshes how one remote call participant is shown in VoipActivity, and must run on the main
 * thread because it changes views. If the activity's name view is tagged with this user's uid, the
 * whole user-info area is redrawn. Otherwise the user's audio or video tile is looked up by uid
 * string, its avatar is refreshed, and any state is pushed through updateRemoteState. A user with
 * no tile is ignored.
 */
package com.cyvabex.im.voip.ui

import com.cyvabex.im.voip.VoipBusinessManager
import com.cyvabex.im.voip.VoipConfig
import com.cyvabex.im.voip.room.RoomUser
import com.cyvabex.im.voip.widget.RemoteAudioView
import com.cyvabex.im.voip.widget.RemoteVideoView

internal class RemoteViewUpdate(private val user: RoomUser, private val activity: VoipActivity, private val isAudio: Boolean) : Runnable {

    override fun run() {
        if (activity.mTxtNameView?.tag == user.uid) {
            activity.showUserInfo(user)
        } else {
            // The tile maps are keyed by the uid as a String, so a lookup with the raw uid would
            // never match.
            val id = user.uid.toString()
            if (isAudio) {
                if (activity.remoteAudioViews.containsKey(id)) {
                    activity.remoteAudioViews[id]?.setAvatar(user.avatarUrl)
                    // State is forwarded only when the user has one, so a user without state keeps
                    // whatever text the tile already shows.
                    if (user.hasState()) {
                        activity.updateRemoteState(user, isAudio, VoipBusinessManager.isP2pRoom)
                    }
                }
            } else {
                if (activity.remoteVideoViews.containsKey(id)) {
                    // RemoteVideoView.setAvatar makes the avatar visible on top of the render
                    // surface, so it is skipped for a user whose media type is lineVideo to keep
                    // the live picture uncovered.
                    if (user.mediaType != VoipConfig.lineVideo) {
                        activity.remoteVideoViews[id]?.setAvatar(user.avatarUrl)
                    }
                    if (user.hasState()) {
                        activity.updateRemoteState(user, isAudio, VoipBusinessManager.isP2pRoom)
                    }
                }
            }
        }
    }
}
