package com.cyvabex.im.meet.event;

/**
 * Posted when the anonymous profile is created or a voice bottle is published: whether it succeeded,
 * whether the screen named by tag shows message as a tip.
 */
public class MeetEvent {

    private boolean success;
    private boolean showTip;
    private String message;
    private String tag;

    public MeetEvent() {
    }

    public MeetEvent(boolean success, boolean showTip, String message, String tag) {
        this.success = success;
        this.showTip = showTip;
        this.message = message;
        this.tag = tag;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isShowTip() {
        return showTip;
    }

    public String getMessage() {
        return message;
    }

    public String getTag() {
        return tag;
    }
}
