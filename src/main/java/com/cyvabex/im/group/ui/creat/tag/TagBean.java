/*
 * One group tag; Gson stores typeId under "type" and tagName under "tag".
 */
package com.cyvabex.im.group.ui.creat.tag;

import com.google.gson.annotations.SerializedName;

/**
 * 功能描述：tag数据
 */
public class TagBean {
    @SerializedName("type")
    public int typeId;

    // group tag name
    @SerializedName("tag")
    public String tagName;


}
