/*
 * Declares two callbacks: setSelected with a boolean, and update without arguments.
 */
package com.cyvabex.im.chat.info;

public interface MediaStateListener {
    void setSelected(boolean enable);

    void update();
}
