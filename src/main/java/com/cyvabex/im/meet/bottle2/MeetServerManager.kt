/*
 * Sends protobuf requests over MiLink and turns each reply into a Message posted through AppEnv's
 * handler to the caller's MessageCallback. publishing is set when a publish or retry starts and
 * cleared on its reply, failure or upload error, and uploadAndPublish refuses to start while it is
 * set. A retry takes the callback stored by setPendingCallback, uploads the file when the bean
 * lacks a url or md5, renames the file to its md5 name and publishes; a failure saves the bean
 * through PreferenceUtils, and a successful publishAudio clears the saved bean.
 */
package com.cyvabex.im.meet.bottle2

import android.os.Message
import android.text.TextUtils
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.chat.info.TransferTask
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.upload.UploadManager
import com.cyvabex.im.main.app.AppEnv
import com.cyvabex.im.meet.bean.MeetBean
import com.cyvabex.im.milink.MiLinkClientAdapter
import com.cyvabex.im.proto.AnonymousBottle
import com.cyvabex.im.util.MediaFileUtils
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.PreferenceUtils
import com.cyvabex.im.util.StoragePaths
import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import java.io.File

/**
 * Bottle side of Meet towards the server: the recording prompts (anonymous.bottle.reminder) and
 * publishing a voice bottle (anonymous.bottle.publish), with the retry of a failed publish.
 * Callbacks get what 0 on success (obj: the data), 1 on failure, on the main thread.
 */
object MeetServerManager {
    private const val logTag = "[MeetServerManager]"
    private const val MSG_TYPE_AUDIO = 3

    @Volatile
    private var publishing = false
    /**
     * finishRetry takes and clears it, so a stored callback fires at most once.
     */
    private var pendingCallback: MessageCallback? = null

    fun isPublishing(): Boolean = publishing

    /**
     * The callback of the running (or next) uploadAndPublish.
     */
    fun setPendingCallback(callback: MessageCallback?) {
        pendingCallback = callback
    }

    /**
     * Prompts to read while recording, offset/limit paged; obj is the List<AnonymousBottle.Reminder>.
     */
    fun fetchBottles(offset: Int, limit: Int, callback: MessageCallback) {
        // The request carries the current account's uuid.
        val req = AnonymousBottle.GetReminderReq.newBuilder()
                .setUid(AccountManager3.getInstance().getUuid())
                .setOffset(offset)
                .setLimit(limit)
                .build()
        val data = PacketData()
        data.command = "anonymous.bottle.reminder"
        data.data = req.toByteArray()
        MiLinkClientAdapter.getInstance().sendAsync(data, object : SendPacketListener {
            override fun onResponse(packet: PacketData?) {
                try {
                    // A null packet makes the !! throw, which the catch below turns into a
                    // failure, as does a reply that does not parse.
                    val rsp = AnonymousBottle.GetReminderRsp.parseFrom(packet!!.data)
                    if (rsp.ret == 0) {
                        dispatch(callback, 0, rsp.reminderList)
                        return
                    }
                    FriendiumLog.error("$logTag [fetchBottles] ret:${rsp.ret}")
                } catch (e: Exception) {
                    FriendiumLog.error("$logTag [fetchBottles] ${e.message}")
                }
                dispatch(callback, 1, null)
            }

            override fun onFailed(errCode: Int, errMsg: String?) {
                FriendiumLog.error("$logTag [fetchBottles] failed:$errCode")
                dispatch(callback, 1, null)
            }
        })
    }

    /**
     * Publishes an uploaded voice; obj of a success is the new bottle id.
     */
    fun publishAudio(url: String, size: Long, duration: Long, md5: String, callback: MessageCallback?) {
        // size and duration are narrowed to Int, which keeps only the low 32 bits of each.
        val bottle = AnonymousBottle.Bottle.newBuilder()
                .setUid(AccountManager3.getInstance().getUuid())
                .setMsgType(MSG_TYPE_AUDIO)
                .setMimeType("audio/opus")
                .setUrl(url)
                .setSize(size.toInt())
                .setDuration(duration.toInt())
                .setMd5(md5)
                .setFileName("$md5.opus")
                .build()
        val data = PacketData()
        data.command = "anonymous.bottle.publish"
        data.data = AnonymousBottle.PublishBottleReq.newBuilder().setBottle(bottle).build().toByteArray()
        // Set before sending so isPublishing reports true at once.
        publishing = true
        MiLinkClientAdapter.getInstance().sendAsync(data, object : SendPacketListener {
            override fun onResponse(packet: PacketData?) {
                // Cleared before parsing, so a reply that fails to parse still ends the publishing
                // state.
                publishing = false
                try {
                    val rsp = AnonymousBottle.PublishBottleRsp.parseFrom(packet!!.data)
                    if (rsp.ret == 0) {
                        // A successful publish clears the stored failed bean.
                        PreferenceUtils.setMeetPublishFailed(null)
                        dispatch(callback, 0, rsp.bottleId)
                        return
                    }
                    FriendiumLog.error("$logTag [publishAudio] ret:${rsp.ret}")
                } catch (e: Exception) {
                    FriendiumLog.error("$logTag [publishAudio] ${e.message}")
                }
                dispatch(callback, 1, null)
            }

            override fun onFailed(errCode: Int, errMsg: String?) {
                publishing = false
                FriendiumLog.error("$logTag [publishAudio] failed:$errCode")
                dispatch(callback, 1, null)
            }
        })
    }

    /**
     * Publishes a bottle whose publishing failed: uploads its file first when it has no url yet. The
     * pending callback gets the result; a new failure is stored again for the next retry.
     */
    fun uploadAndPublish(bean: MeetBean) {
        // A second call while one is running is ignored; the pending callback is left for the
        // running one.
        if (publishing) {
            return
        }
        publishing = true
        // With both url and md5 present the file is already uploaded, so it is published straight
        // away.
        if (!TextUtils.isEmpty(bean.url) && !TextUtils.isEmpty(bean.md5)) {
            publish(bean)
            return
        }
        val file = File(StoragePaths.meetAudioDir + bean.fileName)
        UploadManager.uploadFile(System.currentTimeMillis(), file.absolutePath, object : TransferTask() {
            override fun start() {
                FriendiumLog.error("$logTag [uploadAndPublish] upload failed")
                finishRetry(bean, 1)
            }

            override fun onProgress(current: Long, total: Long, speed: Float) {
            }

            override fun onComplete(url: String?, md5: String?) {
                // A completed upload without a url or md5 counts as a failure.
                if (url == null || md5 == null) {
                    finishRetry(bean, 1)
                    return
                }
                // Renamed to the md5 name so getAudioPath finds it. size is first read from the
                // original path and, when the rename gives back a file, replaced by that file's
                // length, with fileName set to its name.
                val renamed = MediaFileUtils.renameFile(file, "$md5.opus")
                bean.url = url
                bean.md5 = md5
                bean.size = file.length().toInt()
                if (renamed != null) {
                    bean.fileName = renamed.name
                    bean.size = renamed.length().toInt()
                }
                publish(bean)
            }

            override fun pause() {
                // A paused upload counts as a failure, so the bean is stored for the next retry.
                finishRetry(bean, 1)
            }

            override fun cancel() {
            }
        })
    }

    private fun publish(bean: MeetBean) {
        // publishAudio's own success clears the stored bean; finishRetry then ends the retry with
        // what 0 or 1.
        publishAudio(bean.url, bean.size.toLong(), bean.duration.toLong(), bean.md5, object : MessageCallback {
            override fun callBack(msg: Message) {
                finishRetry(bean, msg.what)
            }
        })
    }

    private fun finishRetry(bean: MeetBean, what: Int) {
        // publishing is cleared first so a retry started from the callback is not refused.
        publishing = false
        if (what != 0) {
            PreferenceUtils.setMeetPublishFailed(bean)
        }
        // The callback is taken and cleared before dispatch, so it fires once even if a new one is
        // set meanwhile.
        val callback = pendingCallback
        pendingCallback = null
        dispatch(callback, what, null)
    }

    private fun dispatch(callback: MessageCallback?, what: Int, obj: Any?) {
        // Without a callback nothing is posted.
        if (callback == null) {
            return
        }
        // Posting runs the callback on the handler's thread; Message.obtain takes a message from
        // the shared pool.
        AppEnv.getHandler().post {
            val msg = Message.obtain()
            msg.what = what
            msg.obj = obj
            callback.callBack(msg)
        }
    }
}
