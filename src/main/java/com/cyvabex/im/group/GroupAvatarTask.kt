/*
 * Composes a group avatar bitmap on a background thread from a prepared list of avatar/name pairs,
 * passing along the group's avatar path. When done, it reports to the callback: what 0 with a
 * PicSource wrapping the bitmap, or what 1 with a text reason when creation returned null.
 */
package com.cyvabex.im.group

import android.graphics.Bitmap
import android.os.AsyncTask
import com.cyvabex.im.call.bean.AvatarNamePair
import com.cyvabex.im.call.bean.PicSource
import com.cyvabex.im.util.AppUtils
import com.cyvabex.im.util.BitmapUtils
import com.cyvabex.im.util.MessageCallback
import java.util.ArrayList

class GroupAvatarTask constructor(private val list: ArrayList<AvatarNamePair> , private val groupId: Long, private val callback: MessageCallback?) : AsyncTask<Any?,Void?,Bitmap?>(){
    override fun doInBackground(vararg params: Any?): Bitmap?  = loadAvatar(*params)
    override fun onPostExecute(result: Bitmap?) {
        sendAvatarResult(result)
    }

    protected fun loadAvatar(vararg params: Any?): Bitmap? {
        return BitmapUtils.createAvatarBitmap(list, GroupUtil.getGroupAvatarPath(groupId))
    }

    protected fun sendAvatarResult(result: Bitmap?) {
        if(result == null){
            AppUtils.dispatchWhat(callback, 1, "avatar is null")
        }
        else{
            AppUtils.dispatchWhat(callback, 0, PicSource(result,groupId))
        }
    }
}
