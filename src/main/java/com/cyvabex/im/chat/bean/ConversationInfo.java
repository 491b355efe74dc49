package com.cyvabex.im.chat.bean;

public class ConversationInfo {
    public int flags;
    public String name;
    public String avatar;
    public int order;
    public int unreadCount;

    public ConversationInfo() {}

    /**
     * Argument order is name, avatar, unreadCount, flags, order, which differs from field order.
     */
    public ConversationInfo(String name, String avatar, int unreadCount, int flags, int order) {
        this.name = name;
        this.avatar = avatar;
        this.unreadCount = unreadCount;
        this.flags = flags;
        this.order = order;
    }
}
