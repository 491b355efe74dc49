/*
 * Callback contract for an animated emoji being tapped or long-pressed in the picker.
 */
package com.cyvabex.im.sticker.smileypick;

import android.view.View;

public interface AnimemojiActionListener {

    void onAnimemojiClick(Animemoji animemoji);

    boolean onAnimemojiLongClick(Animemoji animemoji, View view, int position);
}
