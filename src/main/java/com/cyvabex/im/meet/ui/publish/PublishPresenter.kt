/*
 * Runs a page that records, replays and publishes a short voice clip, and pages in a list of
 * prompt texts shown beside it. An integer state moves from idle to recording, recorded, playing
 * and reset, and each click picks its action from that state. A ValueAnimator times the recording,
 * and its value decides whether a clip is kept (5 s or more) or discarded. Publishing uploads the
 * file, renames it to its md5 and posts it through MeetServerManager. Any failure, or a user with
 * no own profile, stores a MeetBean in preferences; startLoad restores that bean and a
 * BuddyUpdateEvent retries it, so onDestroy must unregister from EventBus.
 */
package com.cyvabex.im.meet.ui.publish

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Handler
import android.os.Message
import android.view.animation.LinearInterpolator
import com.alibaba.android.arouter.launcher.ARouter
import com.cyvabex.im.R
import com.cyvabex.im.audio.AudioRecorder
import com.cyvabex.im.audio.OpusPlayManager
import com.cyvabex.im.audio.listener.AudioRecordListener
import com.cyvabex.im.chat.info.TransferTask
import com.cyvabex.im.library.event.EventParams.BuddyUpdateEvent
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.upload.UploadManager
import com.cyvabex.im.main.app.AppEnv
import com.cyvabex.im.meet.event.MeetEvent
import com.cyvabex.im.meet.bean.MeetBean
import com.cyvabex.im.meet.bottle2.AudioPlayer
import com.cyvabex.im.meet.bottle2.MeetServerManager
import com.cyvabex.im.meet.user.cache.MeetUserManager
import com.cyvabex.im.proto.AnonymousBottle
import com.cyvabex.im.util.AppUtils
import com.cyvabex.im.util.AsyncExecutor
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.MediaFileUtils
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.PreferenceUtils
import com.cyvabex.im.util.StoragePaths
import com.cyvabex.im.util.ToastUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * Building an instance registers it on the default EventBus and creates a Handler on the
 * constructing thread's Looper, so that thread needs a Looper and each instance needs a matching
 * onDestroy.
 */
class PublishPresenter(private var view: MeetPublishView) {
    /**
     * Holds one of the state values below; onAudioClick, onUserLeave and onAudioRelease all branch
     * on it.
     */
    private var state: Int = 0
    private val stateIdle = 0//在idle状态
    private val stateRecording = 1//正在录音
    private val stateRecorded = 2//录音结束
    private var statePlaying = 10//正在播放
    private var statePaused = 11//暂停播放
    var stateReset = 12//重置

    private var filePath: String? = null//录音文件路径

    val logTag = "[PublishPresenter] "
    val maxRecordDuration = 30000L//最多30s
    private val minRecordDuration = 5000L//5s

    /**
     * Set by startLoad and passed unchanged as the last argument of every MeetEvent this class
     * posts.
     */
    var fromTag = ""
        private set

    //录音进度
    private var progressAnimator: ValueAnimator? = null

    /**
     * Every reminder text received so far, plus the local scripts once they are loaded; its size
     * is the offset for the next page request.
     */
    private var reminders = mutableListOf<String>()
    /**
     * Cleared when a page comes back short, empty or with an error; after that loadReminders only
     * re-sends the cached list.
     */
    private var hasMore = true

    /**
     * sendRecord sends users without a profile to the profile page after storing the clip; a
     * BuddyUpdateEvent then calls retryPublish, which does nothing unless a stored bean exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMeetAccount(event: BuddyUpdateEvent?) {
        retryPublish()
    }

    fun startLoad(tag: String) {
        fromTag = tag
        loadReminders()

        val meetbean = PreferenceUtils.getMeetPublishFailed()
        // A bean left by an earlier failed publish puts the page straight into the recorded state,
        // with the bar full at the stored duration, so the clip can be replayed or sent again.
        if (meetbean != null) {
            FriendiumLog.verbose("$logTag [startLoad] has meetbean publish failed, neet to show it ... filePath:${meetbean.fileName}")
            meetbean.let { bean ->
                filePath = StoragePaths.meetAudioDir + bean.fileName//恢复上次的路径
                state = stateRecorded
                view.updateRecordProgress(bean.duration.toLong(), bean.duration.toLong(), true)
                view.onRecordComplete()
            }
        }
    }

    fun loadReminders() {
        if (hasMore) {
            // The first page asks for 10 items and later pages for 20, with the offset set to the
            // items already held; e.g. 10 received, so the next call asks for 20 from offset 10;
            // if 3 come back, hasMore turns false.
            var pageSize = if (reminders.size == 0) 10 else 20
            if (reminders.size == 0)
                view.showReminds()
            MeetServerManager.fetchBottles(reminders.size, pageSize, object : MessageCallback {//获取数据
                override fun callBack(msg: Message) {
                    view.hideReminds()
                    when (msg.what) {
                        0 -> {
                            val serverReminds = msg.obj as List<AnonymousBottle.Reminder>
                            // An empty page means the server has nothing more; the 8 local scripts
                            // are appended and the whole list is pushed.
                            if (serverReminds.isEmpty()) {
                                loadScripts()
                                view.updateItems(reminders)
                                //没有更多了 所有 数据不够
                                hasMore = false
                                return
                            }
                            val newReminders = serverReminds.map {
                                it.reminder
                            }
                            if (serverReminds.size < pageSize) {
                                hasMore = false
                            }
                            // Together with the check after addAll, the new page reaches the view
                            // exactly once: before adding when more pages remain or it has 5 or
                            // more items, and after adding when it is a final page of fewer than
                            // 5.
                            if (hasMore || newReminders.size >= 5)
                                view.updateItems(newReminders)

                            reminders.addAll(newReminders)
                            if (!hasMore && newReminders.size < 5) {
                                view.updateItems(newReminders)
                            }
                        }

                        1 -> {
                            // On error the local scripts fill an empty list, otherwise the cached
                            // items are shown; paging stops either way.
                            if (reminders.isEmpty()) {
                                loadScripts()
                                view.updateItems(reminders)
                            } else
                                view.updateItems(reminders)

                            hasMore = false
                        }
                    }
                }
            })
        } else {
            // No more pages, so the cached list is re-sent without a request.
            view.updateItems(reminders)
        }
    }

    /**
     * Undoes the register call in the last init block; until then EventBus keeps a reference to
     * this presenter and, through it, the view.
     */
    fun onDestroy() {
        EventBus.getDefault().unregister(this)
    }

    /** user has left, stop recording or stop playing */
    fun onUserLeave() {
        FriendiumLog.verbose("$logTag [handleUserLeave] state:$state")
        // Leaving while recording goes through stopRecord, so a clip under 5 s is discarded and a
        // longer one kept; leaving while playing stops playback and resets the bar.
        if (state == stateRecording) {
            stopRecord()
        } else if (state == statePlaying) {
            resetPlayAudio()
        }
    }

    /** click the sound button */
    fun onAudioClick() {
        FriendiumLog.verbose("$logTag [handleAudioClick] state:$state")
        // Each click moves one step: idle starts recording, recording stops it, a finished or
        // reset clip plays, and playing stops back to reset.
        when (state) {
            stateIdle -> {
                startRecord()
            }
            stateRecording -> {
                stopRecord()
            }
            stateRecorded, stateReset -> {
                startPlayAudio()
            }
            statePlaying -> {
                resetPlayAudio()
            }
            statePaused -> {
                resumePlayAudio()
            }
        }
    }

    /** back/close: leaves at once when nothing is recorded, else asks first */
    fun onAudioRelease() {
        if (state == stateIdle)
            view.closePage()
        else if (state == stateRecording || state == stateRecorded || state == statePlaying || state == statePaused || state == stateReset)
            view.showQuitConfirm()
    }

    /**
     * Only errors are acted on, by logging; the animator and stopRecord drive the state, not these
     * callbacks.
     */
    private val recordListener = object : AudioRecordListener {
        override fun onRecordStart(filePath: String?) {
        }

        override fun onRecordStop(filePath: String?) {
        }

        override fun onRecordFinish(filePath: String?) {
        }

        override fun onRecordError(filePath: String?, errorCode: Int, msg: String?) {
            FriendiumLog.error("$logTag [onRecordException] errorCode:$errorCode msg:$msg filePath:$filePath")
        }

    }

    private fun startRecord() {
        FriendiumLog.verbose("$logTag [startRecord]")
        if (state == stateRecording)
            return
        DisplayUtils.setKeepScreenOn(true)
        AppUtils.vibrate(40L)//40ms
        state = stateRecording

        //录音文件
        filePath = StoragePaths.meetAudioDir + System.currentTimeMillis() + ".opus"
        val audioFile = File(filePath!!);
        val audioDir = audioFile.parentFile;
        // Creates the audio directory on first use so the recorder's file can be created in it.
        if(!audioDir.exists()){
            audioDir.mkdirs()
        }
        recorder.start(filePath)
        // With a single value as its end, the linear animator counts from 0 to 30000 over 30000
        // ms, so its animatedValue serves as the elapsed recording time in ms.
        progressAnimator = ValueAnimator.ofInt(maxRecordDuration.toInt())
        progressAnimator?.addUpdateListener {
            val currentRecordTime = it.animatedValue as Int
            view.updateRecordProgress(currentRecordTime.toLong(), maxRecordDuration, true)
        }
        progressAnimator?.addListener(object : AnimatorListenerAdapter() {
            // The end is reached at the 30 s limit, and stopRecord then keeps the clip as 30000
            // ms.
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                stopRecord()
            }
        })
        progressAnimator?.interpolator = LinearInterpolator()
        progressAnimator?.duration = maxRecordDuration
        progressAnimator?.start()
        view.startVoiceAnimation(true)
    }


    private fun stopRecord() {
        if (state == stateRecorded)
            return
        DisplayUtils.setKeepScreenOn(false)

        // The elapsed time is read before cancel; e.g. 3200 is below 5000, so the clip is
        // discarded with a toast, while 12000 is kept and shown as 12000 of 12000.
        val currentRecordTime = progressAnimator?.animatedValue as Int
        //录制时长不足5s不能发送，显示toast
        FriendiumLog.verbose("$logTag [stopRecord] record time:$currentRecordTime")
        // Listeners are removed first because cancel also fires onAnimationEnd, which would call
        // stopRecord again.
        progressAnimator?.removeAllListeners()
        progressAnimator?.cancel()
        if (currentRecordTime < minRecordDuration) {
            state = stateIdle
            view.resetView()
            recorder.stop()
            //删除本地文件
            val discardedPath = filePath
            // The delayed delete checks whether filePath still names the discarded file; if a new
            // recording started within the 100 ms, only the old file is deleted and the new path
            // is left alone.
            handler.postDelayed({
                if (filePath == discardedPath) deleteRecordFile() else discardedPath?.let { File(it).delete() }
            }, 100L)
            ToastUtils.showShortText(String.format(AppEnv.getAppContext().resources.getString(R.string.record_time_cannot_be_shorter_than), 5))
        } else {
            state = stateRecorded
            view.updateRecordProgress(currentRecordTime.toLong(), currentRecordTime.toLong(), true)
            view.onRecordComplete()
            //0.2s的延时
            handler.postDelayed({
                recorder.stop()
            }, 200L)
        }
    }

    private fun startPlayAudio() {
        state = statePlaying
        FriendiumLog.verbose("$logTag [startPlayAudio] duration:${recorder.getDuration()}")
        // Differs from resumePlayAudio only in passing false instead of true as the third argument
        // to play.
        AudioPlayer.instance.play(filePath, playListener, false, logTag)
        view.startVoiceAnimation(false)
    }

    private fun resumePlayAudio() {
        state = statePlaying
        FriendiumLog.verbose("$logTag [resumePlayAudio]")
        //播放标志 + 播放录音 + 开始计时 显示播放bar
        AudioPlayer.instance.play(filePath, playListener, true, logTag)
        view.startVoiceAnimation(false)
    }

    private fun resetPlayAudio() {
        FriendiumLog.verbose("$logTag [resetPlayAudio]")
        state = stateReset
        AudioPlayer.instance.stop()
        // Reads the length from the file itself and shows it as both values, so the bar appears
        // complete.
        val duration = OpusPlayManager.getDuration(File(filePath!!))
        view.updateRecordProgress(duration, duration, false)
        view.onRecordComplete()
    }

    /**
     * Set in the init below with the no-arg constructor, so stopRecord's delayed stop and delete
     * run on the Looper of the thread that built the presenter.
     */
    private lateinit var handler: Handler

    init {
        handler = Handler()
    }

    private val playListener = object : AudioPlayer.MeetPlayer {
        // Last position reported, reused by onComplete to draw the final bar.
        private var currentProgress = 0L
        override fun onStart() {
            FriendiumLog.verbose("$logTag [mPlayListener] [onStart]")
        }

        override fun updateProgress(pos: Long, dur: Long) {
            FriendiumLog.verbose("$logTag [mPlayListener] [updateProgress]")
            currentProgress = pos
            // Passes duration then position, with false last as every playback path here does,
            // while recording paths pass true.
            view.updateRecordProgress(dur, pos, false)
        }

        override fun onSeek(pos: Int) {
        }

        override fun onPause() {
            FriendiumLog.verbose("$logTag [mPlayListener] [onPause]")
            view.stopVoiceAnimation(false)
        }

        override fun onBuffering(percent: Int) {
        }

        override fun onComplete() {
            // Completion returns to the reset state, so the next click starts playback again
            // through startPlayAudio.
            state = stateReset
            FriendiumLog.verbose("$logTag [mPlayListener] [onComplete]")
            //更新状态  presenter里面维护进度  以防瞬间的两个onProgressUpdate
            view.updateRecordProgress(currentProgress, currentProgress, false)
            view.stopVoiceAnimation(false)
        }

        override fun onStop() {
            FriendiumLog.verbose("$logTag [mPlayListener] [onStop]")
        }

    }

    fun giveUpRecord(){
        //停止播放 + 删除录音 + 恢复到初始状态
        //重置状态
        FriendiumLog.verbose("$logTag [giveUpRecord]")
        // The recorder is stopped only if still recording; listeners are removed before cancel so
        // stopRecord does not fire, and the failed-publish record is dropped so startLoad will not
        // restore the clip.
        if (state == stateRecording) {
            DisplayUtils.setKeepScreenOn(false)
            recorder.stop()
        }
        state = stateIdle
        progressAnimator?.removeAllListeners()
        progressAnimator?.cancel()
        progressAnimator = null
        AudioPlayer.instance.stop()

        //删除本地文件
        deleteRecordFile()

        //reset failed publish info
        PreferenceUtils.setMeetPublishFailed(null)
    }

    /**
     * Also clears filePath, which the delayed check in stopRecord compares against.
     */
    private fun deleteRecordFile() {
        filePath?.let {
            val file = File(it)
            if (file.exists()) {
                file.delete()
            }
        }
        filePath = null
    }

    /**
     * Narrows time to Int for the duration; callers pass an empty url and md5 and size 0 when
     * nothing has been uploaded yet.
     */
    private fun buildMeetBean(fileName: String, url: String, fileSize: Int, md5: String, time: Long): MeetBean {
        val meetBean = MeetBean()
        meetBean.url = url
        meetBean.fileName = fileName
        meetBean.md5 = md5
        meetBean.duration = time.toInt()
        meetBean.size = fileSize
        return meetBean
    }

    fun sendRecord() {
        FriendiumLog.verbose("$logTag [sendRecord]")
        //上传 + loading/发布 状态显示
        val file = File(filePath!!)
        if(!file.exists()){
            FriendiumLog.error("$logTag [sendRecord] failed, file is not exist...")
            return
        }
        //检查有没有user,没有就去跳转到user页面，否则就发布，记忆此次发布内容
        if (MeetUserManager.getInstance().hasSelfBuddy()) {
            uploadAudioFile(file)
        } else {
                PreferenceUtils.setMeetPublishFailed(
                        buildMeetBean(file.name, "", 0, "", OpusPlayManager.getDuration(file)))
                ARouter.getInstance().build("/cyvabex_frienduim/meet_create_user")
                        .withBoolean("extra_is_go_record", false)
                        .navigation()
        }
    }

    private fun uploadAudioFile(file: File) {
        FriendiumLog.verbose("$logTag [uploadAudioFile] audioFile:$filePath")
        view.showPublishProgress()

        // The upload is submitted to AsyncExecutor's serial queue, with the current time as the
        // upload id.
        AsyncExecutor.submitTaskSerial(Runnable {
            UploadManager.uploadFile(System.currentTimeMillis(), file.absolutePath, object : TransferTask() {
                override fun onProgress(current: Long, total: Long, percent: Float) {

                }

                override fun start() {
                    FriendiumLog.verbose("$logTag [uploadAudioFile] [onFailed]")
                    onPublishFailed(file.name, "", 0, "", OpusPlayManager.getDuration(file))
                }

                override fun cancel() {
                    FriendiumLog.verbose("$logTag [uploadAudioFile] [onStart]")
                }

                override fun pause() {
                    FriendiumLog.verbose("$logTag [uploadAudioFile] [onStart]")
                    onPublishFailed(file.name, "", 0, "", OpusPlayManager.getDuration(file))
                }

                override fun onComplete(downloadUrl: String?, md5: String?) {
                    FriendiumLog.verbose("$logTag [uploadAudioFile] [onCompleted] downloadUrl:$downloadUrl")
                    // Both url and md5 are required; the local file is renamed to its md5 plus
                    // .opus and filePath updated first, because publishBottle reads size and
                    // duration from filePath.
                    if (downloadUrl != null && md5 != null) {
                        val renamedFile = MediaFileUtils.renameFile(file, "$md5.opus")
                        if (renamedFile != null) {
                            this@PublishPresenter.filePath = renamedFile.absolutePath
                            publishBottle(downloadUrl, md5)
                        } else {
                            onPublishFailed(file.name, "", 0, "", OpusPlayManager.getDuration(file))
                            FriendiumLog.error("$logTag [uploadAudioFile] [onCompleted] rename file error")
                        }
                    } else {//完成，不包含url，目前是认为失败
                        FriendiumLog.error("$logTag [uploadAudioFile] [onCompleted] error, downloadUrl:$downloadUrl md5:$md5")
                        onPublishFailed(file.name, "", 0, "", OpusPlayManager.getDuration(file))
                    }
                }
            })
        })
    }


    private fun publishBottle(url: String, md5: String) {
        FriendiumLog.verbose("$logTag [publishBottle]")
        val file = File(filePath!!)
        // Sends the upload url, file length, duration and md5 of the renamed file.
        MeetServerManager.publishAudio(url, file.length(), OpusPlayManager.getDuration(file), md5, object : MessageCallback {
            override fun callBack(msg: Message) {
                view.hidePublishProgress()
                when (msg.what) {
                    0 -> {
                        onPublishSuccess()
                    }
                    1 -> {
                        // Unlike the earlier failures, the bean stored here carries the upload
                        // url, file size and md5.
                        onPublishFailed(file.name, url, file.length().toInt(), md5, OpusPlayManager.getDuration(file))
                    }
                }
            }
        })
    }

    /**
     * Upload and publish failures in this class end here: the bean is saved to preferences, the
     * page closes with false and a failure MeetEvent is posted.
     */
    private fun onPublishFailed(fileName: String, url: String, fileSize: Int, md5: String, time: Long) {
        PreferenceUtils.setMeetPublishFailed(buildMeetBean(fileName, url, fileSize, md5, time))
        view.hidePublishProgress()
        view.closeAfterPublish(false)
        EventBus.getDefault().post(MeetEvent(false, true, AppEnv.getAppContext().resources.getString(R.string.fail_to_publish_text), fromTag))
    }


    private fun retryPublish() {
        val bean = PreferenceUtils.getMeetPublishFailed()
        // Runs only when a failed publish is stored and MeetServerManager reports no publish in
        // progress.
        if (bean != null && !MeetServerManager.isPublishing()) {
            //增加回调
            MeetServerManager.setPendingCallback(object : MessageCallback {
                override fun callBack(msg: Message) {
                    view.hidePublishProgress()
                    when (msg.what) {
                        0 -> {
                            onPublishSuccess()
                        }
                        // A failed retry closes the page and posts the failure event but does not
                        // write the failed-publish record itself.
                        1 -> {
                            view.closeAfterPublish(false)
                            EventBus.getDefault().post(MeetEvent(false, true,
                                    AppEnv.getAppContext().resources.getString(R.string.fail_to_publish_text), fromTag))
                        }
                    }
                }
            })
            view.showPublishProgress()
            MeetServerManager.uploadAndPublish(bean)
        }
    }

    private fun onPublishSuccess() {
        view.closeAfterPublish(true)
        // Only the first success ever posts the event with its second flag true and sets the
        // preference; later successes post it with false and also show a toast.
        if (!PreferenceUtils.isMeetEverPublishSucceeded()) {
            //首次发布成功
            EventBus.getDefault().post(MeetEvent(true, true,
                    AppEnv.getAppContext().resources.getString(R.string.publish_successfully_text), fromTag))
            PreferenceUtils.setMeetEverPublishSucceeded(true)
        } else {
            EventBus.getDefault().post(MeetEvent(true, false,
                    AppEnv.getAppContext().resources.getString(R.string.publish_successfully_text), fromTag))
            ToastUtils.showShortToast(R.string.publish_successfully)
        }
    }

    private fun loadScripts() {
        val scripts = listOf(
                R.string.meet_you_script_1,
                R.string.meet_you_script_2,
                R.string.meet_you_script_3,
                R.string.meet_you_script_4,
                R.string.meet_you_script_5,
                R.string.meet_you_script_6,
                R.string.meet_you_script_7,
                R.string.meet_you_script_8
        )
        // Appends rather than replaces, so the 8 scripts follow whatever reminders are already
        // held.
        scripts.forEach {
            reminders.add(AppEnv.getAppContext().resources.getString(it!!))

        }
    }

    /**
     * Declared before the init below, because Kotlin runs property initializers and init blocks
     * top to bottom; recordListener above is already set when setListener runs.
     */
    private val recorder = AudioRecorder(AppEnv.getAppContext())

    init {
        state = stateIdle
        recorder.setListener(recordListener)
        // Only onDestroy removes this registration.
        EventBus.getDefault().register(this)
    }
}
