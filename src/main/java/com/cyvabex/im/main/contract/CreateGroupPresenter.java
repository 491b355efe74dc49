/*
 * Creates a group chat from chosen users and reports the result to a conversation view.
 * createGroup checks the network, calls onRefresh, and asks GroupManager to create the group; on
 * success it loads the group's members, creates a group conversation, and passes both to
 * notifyCreateResult, which posts the outcome to the view 300 ms later unless the presenter is
 * disposed.
 */
package com.cyvabex.im.main.contract;

import android.os.Message;

import com.cyvabex.im.R;
import com.cyvabex.im.base.DisposableHolder;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.group.GroupManager;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.callback.ChatCallbacks;
import com.cyvabex.im.util.MessageCallback;
import com.cyvabex.im.util.NetworkStateUtil;
import com.cyvabex.im.util.ToastUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

public class CreateGroupPresenter extends DisposableHolder {
	private ChatCallbacks.ConversationCallback view;

	public CreateGroupPresenter(ChatCallbacks.ConversationCallback view) {
		this.view = view;
	}

	public void createGroup(List<UserCache> list) {
		// Without network only a toast is shown; onRefresh and onConversationChanged are not
		// called.
		if (!NetworkStateUtil.isNetworkAvailable()) {
			ToastUtils.showShortToast(R.string.search_fri_failed_network);
			return;
		}
		view.onRefresh();
		GroupManager.INSTANCE.createGroup(list, new MessageCallback() {
			@Override
			public void callBack(@NotNull Message message) {
				GroupInfo groupInfo = null;
				// Success needs what == 0 and a GroupInfo in obj; the instanceof test also rules
				// out a null obj.
				if (message.what == 0 && message.obj != null && message.obj instanceof GroupInfo) {
					groupInfo = (GroupInfo) message.obj;
				}
				if (groupInfo != null) {
					FriendiumLog.warn("---createGroup groupCopy=" + groupInfo.getDisplayGroupName());
					GroupInfo groupCopy = groupInfo;
					// The member-load message is not inspected, so the conversation is created
					// once this callback fires, whatever its outcome.
					GroupCacheManager.INSTANCE.initGroupMembers(groupInfo.getGroupId(), new MessageCallback() {
						@Override
						public void callBack(@NotNull Message message) {
							FriendiumLog.warn("---createGroup initGroupMemberAsync callBack");
							ChatConversation conversation = ChatManager.getInstance().createGroupConversation(
									groupCopy.getGroupId(), groupCopy);
							notifyCreateResult(groupCopy, conversation);
						}
					});
				}
				if (groupInfo == null) {
					notifyCreateResult(null, null);
				}
			}
		});
	}

	/**
	 * A non-null groupInfo requires a non-null conversation, since conversation.pinned is read; a
	 * pinned new conversation also posts a GroupIdEvent on the EventBus before the view is told.
	 */
	public void notifyCreateResult(final GroupInfo groupInfo, final ChatConversation conversation) {
		AppEnv.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (disposed) return;
				if (groupInfo != null) {
					if (conversation.pinned) {
						EventBus.getDefault().post(new EventParams.GroupIdEvent(groupInfo.getGroupId()));
					}
					view.onConversationChanged(true, groupInfo, conversation);
				} else {
					view.onConversationChanged(false, null, null);
				}
			}
		}, 300L);
	}
}
