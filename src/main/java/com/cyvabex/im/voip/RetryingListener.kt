/*
 * Wraps a request listener so that failed sends are resent before the caller hears about them.
 * Responses are passed through unchanged, whatever code they hold. Failures are counted: while the
 * count allows, the same packet is queued again on the main looper after 500 ms with this same
 * wrapper as listener. Only after the limit is reached is the failure forwarded.
 */
package com.cyvabex.im.voip

import android.os.Handler
import android.os.Looper
import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.milink.MiLinkClientAdapter

/**
 * 发送失败时延迟500ms重发，超过retryLimit次后才回调失败
 */
class RetryingListener(
    private val listener: SendPacketListener?,
    private val retryLimit: Int,
    private val packet: PacketData
) : SendPacketListener {

    /**
     * Counts attempts, and one wrapper is used per packet. Each resend reuses this instance, so
     * the count carries across attempts.
     */
    private var retryCount = 1 // 从1开始，表示第一次发送

    /**
     * Server-side errors arrive here as responses and are never retried; only transport failures
     * are.
     */
    override fun onResponse(pkgData: PacketData?) {
        listener?.onResponse(pkgData)
    }

    override fun onFailed(code: Int, desc: String?) {
        // With retryLimit 3: failures at count 1, 2 and 3 each trigger a resend, and the fourth
        // failure (count 4) is forwarded, so the packet is sent at most four times.
        if (retryCount <= retryLimit) {
            VoipLog.log("${VoipSignalManager.logTag}, send signal：${packet.command}  failed,code:$code..msg:$desc , retry count:$retryCount")
            retryCount++

            Handler(Looper.getMainLooper()).postDelayed({
                // Passing this rather than the inner listener keeps the next failure counted
                // against the same limit.
                MiLinkClientAdapter.getInstance().sendAsync(packet, this)
            }, 500)

        } else {
            listener?.onFailed(code, desc)
        }
    }

}
