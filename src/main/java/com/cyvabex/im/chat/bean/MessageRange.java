package com.cyvabex.im.chat.bean;

/**
 * Plain mutable holder. All fields stay zero until callers set them.
 */
public class MessageRange {
    //消息数量
    public int count;
    //最后一个消息时间戳
    public long lastTime;
    //首ID
    public long startId;
    //尾ID
    public long endId;
}
