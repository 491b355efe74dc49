/*
 * Declares the result callbacks that the discover presenter reports through: send outcome, loaded
 * member ids, flag changes and loaded discover list pages.
 */
package com.cyvabex.im.live.ui.square;

import com.cyvabex.im.live.bean.DiscoverInfo;

import java.util.List;

public interface DiscoverCallbacks {

    /**
     * An implementer receives all four callbacks and may leave the ones it does not need empty.
     */
    interface DiscoverListener {

        /**
         * 发送是否成功
         */
        void onSendResult(boolean result);

        void onMemberIdsLoaded(boolean memberIds, List<Long> id);

        void onFlagChanged(boolean newGroupTag, boolean newGroupPrompt);

        void onDiscoverListLoaded(boolean result, List<DiscoverInfo> discoverInfos, int offset, int count, boolean isLoadingMore);
    }

}
