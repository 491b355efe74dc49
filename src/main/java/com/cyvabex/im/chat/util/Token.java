/*
 * Plain holder for a piece of text and its start and end offsets.
 */
package com.cyvabex.im.chat.util;

class Token {
    String text;
    int start;
    int end;
}
