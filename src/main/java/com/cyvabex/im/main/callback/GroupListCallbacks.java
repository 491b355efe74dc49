/*
 * Declares the listener that a group-list load reports to: groups with their members on success, a
 * success flag with live statistics for friend groups, or an error tip.
 */
package com.cyvabex.im.main.callback;

import com.cyvabex.im.live.bean.LiveStatistics;
import com.cyvabex.im.main.ui.bean.SimpleGroupInfo;

import java.util.List;

public interface GroupListCallbacks {

    interface GroupListCallback {

        /**
         * 获取群列表成功
         */
        void onGroupsLoaded(List<SimpleGroupInfo> groups, List<SimpleGroupInfo.Member> members);

        /**
         * 获取直播数据回调
         *
         * @param result 是否成功
         */
        void onFriendGroupsLoaded(boolean result,List<LiveStatistics> list);

        /**
         * 获取失败
         */
        void onError(String tips);
    }
}
