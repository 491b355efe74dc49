/*
 * Mutable holder for the values needed to build one chat notification: target, title, text,
 * summary, badge count, large icon, recent messages, tap intent and a silent flag. It does no
 * validation or copying. Every setter stores its argument as given, and every getter returns it
 * unchanged.
 */
package com.cyvabex.im.notification;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import com.cyvabex.im.chat.bean.ChatMessage;

import java.util.List;

public class NotificationData {

    private long targetId;
    private int buddyType;
    private String title;
    private String content;
    private String summary;
    private int badgeCount;
    /**
     * Stored by reference, so the caller keeps ownership of the Bitmap's lifecycle.
     */
    private Bitmap largeIcon;
    /**
     * Held as the same list instance the caller passed in, so later changes to that list show
     * through here.
     */
    private List<ChatMessage> messages;
    private PendingIntent contentIntent;
    /**
     * Defaults to false, so a notification is not silent unless setSilent(true) is called.
     */
    private boolean silent = false;

    public long getTargetId() {
        return targetId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public int getBuddyType() {
        return buddyType;
    }

    public void setBuddyType(int buddyType) {
        this.buddyType = buddyType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    /**
     * Not clamped here. Negative values reach BadgeUtils.updateBadgeNumber unchanged only if a
     * caller passes them on, and that method clamps them to zero.
     */
    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
    }

    public PendingIntent getContentIntent() {
        return contentIntent;
    }

    public void setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

}
