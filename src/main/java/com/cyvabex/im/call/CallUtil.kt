/*
 * Builds or reuses a combined avatar image for a call and answers questions about the call's type.
 * loadCallAvatar looks for a PNG named after the current account's uuid and the call's start and
 * end times, and sends its path if the file exists. Otherwise createNewCallAvatar gathers up to
 * four avatar and name pairs, and AvatarLoadTask draws a new bitmap in the background. Results
 * reach the callback as what 0 with a PicSource, or what 1 with a text message.
 */
package com.cyvabex.im.call

import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Environment
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.call.bean.AvatarNamePair
import com.cyvabex.im.call.bean.CallInfo
import com.cyvabex.im.call.bean.PicSource
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.util.AppUtils
import com.cyvabex.im.util.AsyncExecutor
import com.cyvabex.im.util.BitmapUtils
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.voip.VoipConfig
import java.io.File

object CallUtil {
    val tag = "[CallUtil]"

    @JvmStatic
    fun loadCallAvatar(callInfo: CallInfo, callback: MessageCallback?) {
        // The key joins start and end time, so startTime 1000 and endTime 2000 give "1000_2000",
        // which also labels the PicSource.
        val path = buildAvatarPathFor("${callInfo.startTime}_${callInfo.endTime}")
        val file = File(path)
        if (file.exists()) {
            AppUtils.dispatchWhat(callback, 0, PicSource(file.absolutePath,"${callInfo.startTime}_${callInfo.endTime}"))
            return
        }
        createNewCallAvatar(callInfo, callback)
    }


    fun createNewCallAvatar(callInfo: CallInfo, callback: MessageCallback?) {
        FriendiumLog.verbose(tag+" [createNewCallAvatar] userList:"+callInfo.users)

        // When users is null nothing is dispatched and the callback is never called.
        callInfo.users?.run {
            val pairs = ArrayList<AvatarNamePair>()
            // The current account always comes first, and users with its uuid are skipped so it
            // appears only once.
            pairs.add(AvatarNamePair(encodeName(AccountManager3.getInstance().avatarUrl), AccountManager3.getInstance().displayName))
            for (user in this) {
                if (user.uuid == AccountManager3.getInstance().uuid) {
                    continue
                }
                pairs.add(AvatarNamePair(encodeName(user.avatar), user.userName))
                // The limit of four pairs means the own avatar plus at most three others, so a
                // call with six other users uses only the first three.
                if (pairs.size == 4) {
                    break
                }
            }
            AsyncExecutor.executeOnDefaultPool(
                AvatarLoadTask(
                    pairs,
                    callInfo,
                    callback
                )
            )
        }
    }

    class AvatarLoadTask(
        private val pairs: ArrayList<AvatarNamePair>,
        private val callInfo: CallInfo,
        private val callback: MessageCallback?
    ) :
        AsyncTask<Any?, Void?, Bitmap?>() {

        override fun doInBackground(vararg params: Any?): Bitmap? {
            return loadAvatar(*params)
        }

        override fun onPostExecute(result: Bitmap?) {
            deliverAvatar(result)
        }

        protected fun loadAvatar(vararg params: Any?): Bitmap? {
            val savePath = buildAvatarPathFor("${callInfo.startTime}_${callInfo.endTime}")
            val file = File(savePath)
            FriendiumLog.verbose(tag+" callInfo:${callInfo.toString()} clear file cache, file exist?${file.exists()}")
            // Drops that path from Fresco's cache before createAvatarBitmap is given the same save
            // path.
            FrescoUtils.evictFile(File(savePath))
            return BitmapUtils.createAvatarBitmap(pairs, savePath)
        }

        protected fun deliverAvatar(bitmap: Bitmap?) {
            if (bitmap == null) {
                AppUtils.dispatchWhat(callback, 1, "avatar is null")
                return
            }

            AppUtils.dispatchWhat(callback, 0, PicSource(bitmap,"${callInfo.startTime}_${callInfo.endTime}"))
        }

    }

    @JvmStatic
    fun isGroupCall(callInfo: CallInfo): Boolean {
        // Only more than two users counts as a group call, so a null list or two users does not.
        val size = callInfo.users?.size
        return size != null && size > 2
    }

    @JvmStatic
    fun isAudioCall(callInfo: CallInfo): Boolean {
        return !isVideoCall(callInfo)
    }

    @JvmStatic
    fun isVideoCall(callInfo: CallInfo): Boolean {
        // Both typeVideo and resultOk mean video, and every other value, including typeGroup and
        // versionCode, counts as audio.
        return when (callInfo.callType) {
            VoipConfig.typeVideo, VoipConfig.resultOk -> true
            VoipConfig.typeGroup, VoipConfig.versionCode -> false
            else -> false
        }
    }

    private fun encodeName(name: String?): String {
        return AppUtils.addImageSuffix(name,0)
    }

    private fun buildAvatarPathFor(name: String): String {
        // The path is under external storage and includes the current account's uuid, so each
        // account has its own avatar files.
        return "${Environment.getExternalStorageDirectory()}/friendium/images/avatar/call_101187_1/${AccountManager3.getInstance().uuid}_$name.png"
    }
}
