/*
 * Called from showUnreadMissCall when more than one unread missed call exists. Each audio-room
 * entry's duration value is passed to UserCacheManager.loadAsync as the id to resolve, and the
 * distinct display names are joined with commas into the notification body.
 */
package com.cyvabex.im.call.ui.history

import com.cyvabex.im.R
import com.cyvabex.im.call.bean.CallInfo
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.cache.user.UserCache
import com.cyvabex.im.cache.user.UserCacheManager
import com.cyvabex.im.main.app.AppEnv
import com.cyvabex.im.voip.VoipNotificationUtils
import com.cyvabex.im.voip.VoipUtils

/**
 * Builds one summary notification for several missed calls. Entries rejected by isAudioRoomType count
 * as loaded but are left out of the title count. The notification appears once loadCount reaches
 * totalSize. If every entry is skipped, no load starts and nothing is shown.
 */
internal class MissCallNotifier(
    private val list: MutableList<CallInfo>,
    private val presenter: CallHistoryPresenter
) : Runnable {
    override fun run() {
        var contentBuilder = StringBuilder()
        val userIds = mutableListOf<Long>()
        // The title counts calls, not people. For example, three calls from one user give a count
        // of 3 with a single name in the body.
        var userSize = list.size
        val totalSize = list.size
        var loadCount = 0
        for (missCallInfo in list) {
            if (!VoipUtils.isAudioRoomType(missCallInfo.callType)) {
                loadCount++
                userSize--
                continue
            }
            UserCacheManager.loadAsync(missCallInfo.duration, object : UserCacheManager.LoadCallback {
                override fun onResult(cache: UserCache?, uid: Long) {
                    // Every result, including a null cache, is added to the notification's user
                    // set and counts toward loadCount. This keeps the final check reachable.
                    VoipNotificationUtils.addMissedCallUser(cache)
                    loadCount++
                    if (cache != null && !userIds.contains(cache.id)) {
                        contentBuilder.append(cache.displayName).append(",")
                        userIds.add(cache.id)
                    }
                    if (loadCount == totalSize) {
                        var content = contentBuilder.toString()
                        // Removes the trailing comma; the content stays empty when no cache was
                        // resolved.
                        if (content.isNotEmpty()) {
                            content = content.substring(0, content.length - 1)
                        }
                        val appContext = AppEnv.getAppContext()
                        val title = String.format(appContext.resources.getString(R.string.missed_calls_notification), userSize)
                        FriendiumLog.verbose(presenter.logTag + " start to show miss call notification... title:" + title + "  content:" + content)
                        VoipNotificationUtils.showMissedCallNotification(title, content)
                    }
                }
            })
        }
    }
}
