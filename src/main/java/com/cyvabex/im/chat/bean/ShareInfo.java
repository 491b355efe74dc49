/*
 * Plain holder for one shared item: its type, image URL, description, title and link.
 */
package com.cyvabex.im.chat.bean;

public class ShareInfo {
    public int type;
    public String imageUrl;
    public String desc;
    public String title;
    public String url;

}
