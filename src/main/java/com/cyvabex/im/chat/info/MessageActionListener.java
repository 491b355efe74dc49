/*
 * Declares two callbacks, onRead and onDelete, each given a message id.
 */
package com.cyvabex.im.chat.info;

public interface MessageActionListener {
    void onRead(final long msgId);
    void onDelete(final long msgId);
}
