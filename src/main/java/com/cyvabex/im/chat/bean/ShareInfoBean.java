package com.cyvabex.im.chat.bean;

/**
 * What ShareDialog shares: a text (content, or fbContent for the Facebook apps), a link and an
 * icon. platform lists the allowed targets as digits of ShareDialog's item types ("" = all).
 * shareType 4 is a group share whose targets the host handles through its ShareCallback.
 */
public class ShareInfoBean {
    public static final int TYPE_GROUP = 4;

    public String title;
    public String content;
    public String url;
    public String icon;
    public String platform;
    public String fbContent;
    public int shareType;

    public ShareInfoBean(String title, String content, String url, String icon) {
        this(title, content, url, icon, "", "");
    }

    public ShareInfoBean(String title, String content, String url, String icon, String platform, String fbContent) {
        this.title = title;
        this.content = content;
        this.url = url;
        this.icon = icon;
        this.platform = platform;
        this.fbContent = fbContent;
    }

    /** A plain text share, sent straight to the chosen app. */
    public boolean isTextShare() {
        return shareType != TYPE_GROUP;
    }

    /** A group share, handed to the host's ShareCallback. */
    public boolean isGroupShare() {
        return shareType == TYPE_GROUP;
    }
}
