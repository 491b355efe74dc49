/*
 * Audio attachment that adds nothing to MediaMsg but writes its inherited fields with Gson instead
 * of the empty object.
 */
package com.cyvabex.im.chat.extra;

import com.google.gson.Gson;

public class AudioMsg extends MediaMsg {

    public AudioMsg() {
    }


    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
