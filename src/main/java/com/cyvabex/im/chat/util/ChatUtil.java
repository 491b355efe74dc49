package com.cyvabex.im.chat.util;

import com.cyvabex.im.R;

/**
 * State shared by the chat list's views.
 */
public class ChatUtil {
    /** Set while the chat list is in multi-select mode; taps on links and names then do nothing. */
    public static boolean multiSelectMode = false;

    /** Names of the twelve constellations, by constellation number minus one. */
    public static final int[] constellationNames = {
            R.string.constellation_1, R.string.constellation_2, R.string.constellation_3,
            R.string.constellation_4, R.string.constellation_5, R.string.constellation_6,
            R.string.constellation_7, R.string.constellation_8, R.string.constellation_9,
            R.string.constellation_10, R.string.constellation_11, R.string.constellation_12
    };
}
