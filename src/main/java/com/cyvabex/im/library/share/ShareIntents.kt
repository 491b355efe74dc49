/*
 * Builds ACTION_SEND intents for plain text or an image file and starts them either through a
 * system chooser or aimed at a single package. The channel string decides: "all" produces a
 * chooser titled by a string picked from script and locale, and anything else is set as the target
 * package. If starting fails, getAppName turns the package into a "not installed" message for four
 * known packages and an empty string otherwise, which is then toasted.
 */
package com.cyvabex.im.library.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.cyvabex.im.R
import com.cyvabex.im.main.app.AppEnv
import com.cyvabex.im.util.LocaleUtils
import com.cyvabex.im.util.ToastUtils
import com.cyvabex.im.util.UnicodeDetector
import java.io.File

/**
 * 分享
 */
object ShareIntents {

    /**
     * 消息分享
     */
    @JvmStatic
    fun shareText(activity: Activity, shareContent: String, channel: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain" // 纯文本
        intent.putExtra(Intent.EXTRA_TEXT, shareContent)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {

            // The chooser title uses the unicode_share_with string only when the detector reports
            // Unicode and the locale is Burmese; otherwise it uses share_with.
            if (channel == "all") {
                var appName = ""
                if ((UnicodeDetector.isUnicode() && LocaleUtils.isBurmese())) {
                    appName = AppEnv.getAppContext().getString(R.string.unicode_share_with)
                } else {
                    appName = AppEnv.getAppContext().getString(R.string.share_with)
                }
                activity.startActivity(Intent.createChooser(intent, appName))
            } else {
                // setPackage limits resolution to that one package. If it is not installed,
                // startActivity throws ActivityNotFoundException, which the catch below handles.
                intent.setPackage(channel)
                activity.startActivity(intent)
            }

        } catch (e: Exception) {
            // For an unknown package getAppName returns "", so the toast carries empty text.
            ToastUtils.showShortText(getAppName(activity, channel))
        }

    }

    /**
     * 图片分享
     */
    @JvmStatic
    fun shareImage(activity: Activity, imagePath: String, content: String, channel: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_TEXT, content)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val uri = FileProvider.getUriForFile(
                AppEnv.getAppContext(),
                "com.cyvabex.im.selfupdate.fileprovider",
                File(imagePath)
            )
            intent.putExtra(Intent.EXTRA_STREAM, uri)
        } else {
            // Before N, a plain file URI is accepted by receiving apps.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(imagePath)))
        }

        try {

            if (channel == "all") {
                var appName = ""
                if ((UnicodeDetector.isUnicode() && LocaleUtils.isBurmese())) {
                    appName = AppEnv.getAppContext().getString(R.string.unicode_share_with)
                } else {
                    appName = AppEnv.getAppContext().getString(R.string.share_with)
                }
                activity.startActivity(Intent.createChooser(intent, appName))
            } else {
                intent.setPackage(channel)
                activity.startActivity(intent)
            }

        } catch (e: Exception) {
            ToastUtils.showShortText(getAppName(activity, channel))
        }

    }

    private fun getAppName(context:Context, pkgName: String): String {

        // Only four hard-coded package names map to display names. Any other value, including
        // "all", yields "" and short-circuits the message.
        var appName : String = when (pkgName) {
            "com.whatsapp" -> "WhatsApp"
            "com.instagram.android" -> "Instagram"
            "com.facebook.katana" -> "FaceBook"
            "com.facebook.orca" -> "Messenger"
            else -> ""
        }

        if (appName.isEmpty()) {
            return "";
        }

        // The resource is a format string whose placeholder receives the display name; for a known
        // package the result is the localized "not installed" sentence naming that app.
        val tmpS = context.getString(R.string.sorry_you_didnot_install)

        return String.format(tmpS, appName);
    }
}
