/*
 * Shows a looping matching animation while asking LiveSignalManager for a random live room, then
 * opens that room's group chat. Two events race: the 3-second timer posted in initListeners and
 * the match callback. Each one records its part and calls navigateIfReady. Only the second to
 * arrive finds both the flag and the room set, so it is the one that navigates. A failure result
 * closes the screen and shows a short toast.
 */
package com.cyvabex.im.live.ui.random

import android.os.Message
import android.widget.TextView
import butterknife.BindView
import butterknife.OnClick
import com.airbnb.lottie.LottieAnimationView
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.gyf.immersionbar.ImmersionBar
import com.cyvabex.im.R
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.chat.ChatManager
import com.cyvabex.im.live.LiveSignalManager
import com.cyvabex.im.live.LiveUtils
import com.cyvabex.im.live.bean.LiveRoomConfig
import com.cyvabex.im.proto.LiveSquare
import com.cyvabex.im.util.MessageCallback
import kotlin.jvm.JvmField

@Route(path = "/cyvabex_frienduim/live_random")
class LiveRandomActivity : BaseActivity() {

    @BindView(R.id.lottie_view)
    @JvmField
    var mLottieView: LottieAnimationView? = null

    @BindView(R.id.txt_title)
    @JvmField
    var mTxtTitle: TextView? = null

    /**
     * Minimum time the animation stays on screen, even when a room arrives sooner.
     */
    private val delayMillis = 3000L

    /**
     * Set by the match callback; it stays null until a code-0 result carrying a SquareRoom
     * arrives.
     */
    var matchedRoom: LiveRoomConfig? = null
    /**
     * Set true only by the delayed task, so it means the minimum wait has passed, not that a room
     * was found.
     */
    var matched = false

    override fun initViews() {
        setContentView(R.layout.live_random)
    }

    override fun initData() {
        mTxtTitle?.setText(R.string.random_group_chat)
        mLottieView?.imageAssetsFolder = "images/"
        mLottieView?.loop(true)
        mLottieView?.setAnimation("matching.json")
        mLottieView?.playAnimation()
    }

    override fun onResume() {
        super.onResume()
        ImmersionBar.with(this).init()
    }

    override fun initListeners() {
        registerMatchCallback()
        // If the room arrives after 1 second, navigation waits until this fires at 3 seconds. If
        // the room arrives at 5 seconds, this task finds no room and returns early, and the
        // callback navigates instead.
        mLottieView?.postDelayed({
            matched = true
            navigateIfReady()
        }, delayMillis)
    }

    @OnClick(R.id.txt_left)
    fun onClickBack() {
        finish()
    }

    // Opens the chat only once the minimum delay has passed and a room has been matched.
    @Synchronized
    private fun navigateIfReady() {
        if(!matched) {
            return
        }
        val randomRoom = matchedRoom ?:return
        openChatWithRoom(randomRoom)
    }

    fun registerMatchCallback() {
        LiveSignalManager.getRandomRoom(object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        // Results with a missing payload or a payload of another type are ignored,
                        // which leaves the animation running.
                        if(msg.obj != null && msg.obj is LiveSquare.SquareRoom) {
                            matchedRoom = LiveUtils.transRoomInfo(msg.obj as LiveSquare.SquareRoom)
                            navigateIfReady()
                        }
                    }
                    1 -> {
                        // Posted on the view before finish is called, so the toast appears 500 ms
                        // later.
                        mLottieView?.postDelayed(ShowSyncFailedTask, 500)
                        finish()
                    }
                }
            }
        })
    }

    private fun openChatWithRoom(room: LiveRoomConfig) {
        // Stops the chat from opening after the user pressed back or a failure result already
        // called finish.
        if (isFinishing) {
            return
        }
        LiveUtils.saveGroupInfo(
            room.liveId,
            room.cover,
            room.title
        )
        // Records the room id as a live group with the chat manager before the chat screen opens.
        ChatManager.getInstance().liveGroupIds.add(room.liveId)
        ARouter.getInstance()
            .build("/cyvabex_frienduim/chat")
            .withInt("extra_buddy_type", 1)
            .withLong("extra_target", room.liveId)
            .withBoolean("extra_is_offline", false)
            .withBoolean("live_square", true)
            .withBoolean("extra_is_search", true)
            .navigation()
        // Removes the matching screen from the back stack, so going back from the chat does not
        // return here.
        finish()
    }

}
