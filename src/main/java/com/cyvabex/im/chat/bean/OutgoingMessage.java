/*
 * Bundles what a send needs: the message, its receiver ID and text, and flags for group and self,
 * plus an ImageMsg, a VideoMsg and a TransferTask.
 */
package com.cyvabex.im.chat.bean;

import com.cyvabex.im.chat.extra.ImageMsg;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.chat.info.TransferTask;

public class OutgoingMessage {
    public ChatMessage message;
    public boolean isSelf;
    public long receiverId;
    public String text;
    public ImageMsg extra;
    public VideoMsg callback;
    public boolean isGroup;
    public TransferTask listener;

    /**
     * Argument order differs from field order: isGroup comes fourth, after text, and transferTask
     * is stored in listener.
     */
    public OutgoingMessage(boolean isSelf, long receiverId, String text, boolean isGroup,
                           ChatMessage msg, ImageMsg extra, VideoMsg callback, TransferTask transferTask) {
        this.isSelf = isSelf;
        this.receiverId = receiverId;
        this.text = text;
        this.message = msg;
        this.extra = extra;
        this.callback = callback;
        this.isGroup = isGroup;
        this.listener = transferTask;
    }
}
