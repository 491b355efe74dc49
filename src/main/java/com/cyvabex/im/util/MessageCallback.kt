/*
 * Declares a single callback that receives an android.os.Message.
 */
package com.cyvabex.im.util

import android.os.Message

interface MessageCallback {

    fun callBack(msg:Message);

    companion object


}
