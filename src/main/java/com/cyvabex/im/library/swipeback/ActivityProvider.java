/*
 * Supplies the activity that SwipeHelper reveals beneath the one being swiped away.
 */
package com.cyvabex.im.library.swipeback;

import android.app.Activity;

public interface ActivityProvider {
    Activity getActivity();
}
