/*
 * Plain holder pairing an Animemoji with an int index and a text string.
 */
package com.cyvabex.im.sticker.smileypick;

public class AnimemojiInfo {

    public Animemoji animemoji;
    public int index;
    public String text;

}
