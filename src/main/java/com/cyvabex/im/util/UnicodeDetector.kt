/*
 * Holds a process-wide flag with three states. It is null until init or setUnicode runs, and
 * isUnicode reports false while it is unset. init measures text only once. Later calls log and
 * return until reset clears the flag.
 */
package com.cyvabex.im.util

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.cyvabex.im.library.log.FriendiumLog
import kotlin.jvm.JvmStatic

object UnicodeDetector {
    private var isUnicodeValue: Boolean? = null

    /**
     * 初始化
     * @param context
     */
    @JvmStatic
    fun init(context: Context) {
        if (null != isUnicodeValue) {
            FriendiumLog.error("MDetect was already initialized. isUnicode=$isUnicodeValue")
            return
        }
        val textView = TextView(context, null)
        textView.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.text = "\u1000"
        textView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val oneMyanmarWidth = textView.measuredWidth
        textView.text = "\u1000\u1039\u1000"
        textView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The flag is true if the three code points render within 1 pixel of the single
        // character's width, and false if they render wider.
        isUnicodeValue = Math.abs(textView.measuredWidth - oneMyanmarWidth) <= 1
        FriendiumLog.error("MDetect init isUnicode=$isUnicodeValue")
    }

    @JvmStatic
    fun isUnicode(): Boolean {
        // An unset flag counts as false.
        return isUnicodeValue ?: false
    }

    /**
     * 设置是否是unicode
     */
    @JvmStatic
    fun setUnicode(unicode: Boolean) {
        isUnicodeValue = unicode
    }

    /**
     * 清除
     */
    @JvmStatic
    fun reset() {
        isUnicodeValue = null
    }
}
