/*
 * Declares the four result hooks that BottlePresenter invokes, one per request kind, each carrying
 * a success flag or the fetched value.
 */
package com.cyvabex.im.meet.bottle.callback;

import com.cyvabex.im.meet.bean.MeetBean;

import java.util.List;

public interface BottleCallbacks {
    interface Callback {
        void onListLoaded(boolean success, List<MeetBean> list, boolean isFirstPage);

        void onLiked(boolean isOkay, int code, long userId, long bottleId, int oprType);

        void onReported(boolean isOkay, int code);

        void onMsgLimit(int msgLimit);
    }
}
