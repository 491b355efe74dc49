/*
 * Watches the device's own telephony call state so the app can react to ordinary phone calls. init
 * registers phoneStateListener with TelephonyManager once permission 15 is held, and otherwise may
 * request it. When the phone goes off hook, the listener sets phoneBusy, hangs up any VoIP call
 * through VoipBusinessManager and holds live streaming. When it returns to idle, live streaming
 * resumes only if phoneBusy was set, and then the flag is cleared.
 */
package com.cyvabex.im.voip

import android.app.Activity
import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.live.LiveBusinessManager
import com.cyvabex.im.main.app.AppEnv
import com.cyvabex.im.util.PermissionHelper
import com.cyvabex.im.voip.ui.VoipActivity

internal object VoipPhoneStateManager {

    var logTag = "[VoipPhoneStateManager]"
        private set

    // 电话是否处于通话中
    var phoneBusy = false

    /**
     * Ringing only logs, so phoneBusy becomes true only once a phone call is answered or placed.
     */
    private var phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            when (state) {
                // phoneBusy is read before it is cleared, so resumeLive runs only after an
                // off-hook state and not on an idle report with no call before it.
                TelephonyManager.CALL_STATE_IDLE -> {
                    VoipLog.log("${logTag} phone call state idle ...mFlagIsPhoneBusy:${phoneBusy}")
                    // 恢复正在进行的直播
                    if (phoneBusy) {
                        LiveBusinessManager.resumeLive()
                    }
                    // 设置为空闲
                    phoneBusy = false
                }
                TelephonyManager.CALL_STATE_RINGING -> {
                    VoipLog.log("${logTag} phone ring ...")
                }
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    VoipLog.log("${logTag} phone make call or accept call ...")
                    // 正在使用着
                    phoneBusy = true
                    if (VoipBusinessManager.isInCall) {
                        VoipBusinessManager.sendHangupVoip()
                    }
                    // 停止可能正在进行的直播
                    LiveBusinessManager.holdLiveForWhile()
                }
            }
        }
    }

    /**
     * 判断是否有权限
     *
     * @param activity
     */
    fun init(activity: Activity, hasCheckedAudioOrVideoPermission: Boolean, requestPhoneStatePermission: Boolean) {
        VoipLog.log("${logTag} [init]")
        // 15: 读取手机状态权限
        val isPhoneStatePermissionGranted =
                PermissionHelper.hasPermission(activity, 15)
        if (isPhoneStatePermissionGranted) {
            VoipLog.log("${logTag} [init] has read phone state permission")

            val telephonyManager = AppEnv.getAppContext().getSystemService(
                    Context.TELEPHONY_SERVICE) as TelephonyManager
            // The listener is registered on the application context's TelephonyManager, so it is
            // not tied to the activity passed in.
            telephonyManager.listen(phoneStateListener,
                    android.telephony.PhoneStateListener.LISTEN_CALL_STATE)
        } else {
            // init returns without asking in two cases: when requestPhoneStatePermission is false,
            // or when audio or video permission was already checked and is still missing (code 4
            // for audio-only calls, 6 otherwise). In every other case it requests permission 15
            // with a VoipPermissionRequest callback.
            if (!requestPhoneStatePermission) {
                return
            }

            // 已检测是否有audio和视频权限
            if (hasCheckedAudioOrVideoPermission) {
                val tempPermission = if (VoipBusinessManager.isAudioOnly) 4 else 6
                val flag = PermissionHelper.hasPermission(activity, tempPermission)
                if (flag) {
                    //audio 或 视频 已经获取
                } else {
                    // 权限或拒绝
                    VoipLog.log(
                            "${logTag} [init] has no audio or video permission...do not request read phone state permission")
                    return
                }
            }
            // 手机状态信息权限
            if (activity is VoipActivity) {
                activity.isUserLeaveWork = false
            }
            VoipLog.log(
                    "${logTag} [init] has no phone state permission, start to request permission...")
            PermissionHelper.requestPermissionWithCallback(activity,
                    15, VoipPermissionRequest("voip"))
        }
    }

    class VoipPermissionRequest(s: String) : PermissionHelper.PermissionRequest(s)
}
