/*
 * Common base for message extras; each subclass supplies its own JSON form through toJson.
 */
package com.cyvabex.im.chat.extra;

/**
 * 扩展字段基
 */
public abstract class ExtMessage {
    abstract public String toJson();
}
