package com.cyvabex.im.chat.history;

import android.os.AsyncTask;
import android.os.Message;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.cyvabex.im.base.DisposableHolder;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.OutgoingMessage;
import com.cyvabex.im.chat.bean.SyncState;
import com.cyvabex.im.chat.extra.BannerMsg;
import com.cyvabex.im.chat.listener.MessageListener;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.chat.views.FootProgress;
import com.cyvabex.im.library.thread.BackgroundHandler;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.meet.user.cache.MeetUserManager;
import com.cyvabex.im.util.AsyncExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

// 聊天消息加载器：维护已加载消息的序号区间与去重集合，并驱动刷新控件的状态
public class ChatMessageLoader extends DisposableHolder {
	
	// 每次取出队首一项上传；取到空项时调度下一项
	private class MultiSendHandler extends BackgroundHandler {
		private MultiSendHandler() {
			super("MultiSendRighHandler");
		}
		
		@Override
		protected void onHandleMessage(Message message) {
			// Only message 1 triggers a send, and each message sends at most one queued item.
			if (message.what == 1 && multiSendQueue != null && !multiSendQueue.isEmpty()) {
				OutgoingMessage outgoingMessage = multiSendQueue.remove(0);
				if (outgoingMessage != null) {
					// isSelf selects a video upload; otherwise an image upload is made.
					if (outgoingMessage.isSelf) {
						UploadManager.uploadVideo(outgoingMessage.extra, outgoingMessage.callback, outgoingMessage.message, outgoingMessage.listener);
					} else {
						UploadManager.uploadImage(outgoingMessage.receiverId, outgoingMessage.text, outgoingMessage.isGroup, outgoingMessage.listener);
					}
				} else {
					// A null entry is skipped by dispatching the next send.
					dispatchNextSend();
				}
			}
		}
	}
	
	private static Random random = new Random();
	
	private CopyOnWriteArrayList<OutgoingMessage> multiSendQueue;
	
	private MultiSendHandler sendHandler;
	
	private WeakReference<SwipeRefreshLayout> refreshLayout;
	
	private SyncState pendingRange;
	
	public volatile boolean isLoading = false;
	
	public volatile boolean loading = false;
	public int pendingCount2 = 0;
	public long cursorSeq = 0;
	public int retryCount = 0;
	public volatile boolean reachedStart = false;
	public volatile boolean isCompressing = false;
	public int chatType;
	public long chatId;
	public Set<Long> loadedIds = Collections.synchronizedSet(new HashSet<Long>());
	public long boundary = 0;
	private long firstShowUnreadSeq = 0;
	private HashSet<Long> pendingIds = new HashSet<>();
	private FootProgress footProgress;
	private long batchMaxSeq, batchMinSeq;
	private long maxSeq2, minSeq;
	private boolean isEnd = false;
	private long lastLoadedTime = 0;
	private int loadState = 0;
	private long fromSeq = 0;
	private MessageListener chatView = null;
	
	private boolean isAnonymous = false;
	
	public ChatMessageLoader(MessageListener msgListener) {
		this.chatView = msgListener;
	}
	
	public ChatMessageLoader(MessageListener msgListener, boolean isAnonymous) {
		this.chatView = msgListener;
		this.isAnonymous = isAnonymous;
	}
	
	public void setChatTarget(int type, long id) {
		this.chatType = type;
		this.chatId = id;
	}
	
	/**
	 * A firstId of 0 starts the range at maxSeq2 and sets the flag; any other value starts there
	 * instead.
	 */
	public void updateRange(long firstId) {
		pendingRange = new SyncState(minSeq, maxSeq2, firstId == 0 ? maxSeq2 : firstId, firstId == 0);
	}
	
	public boolean hasRange() {
		return pendingRange != null;
	}
	
	public SyncState getRange() {
		return pendingRange;
	}
	
	/**
	 * The pending range is dropped once a message at or past its version arrives.
	 */
	public void clearRangeIfReached(ChatMessage msg) {
		if (pendingRange != null && pendingRange.version <= msg.getSequence()) {
			pendingRange = null;
		}
	}
	
	public void bindViews(SwipeRefreshLayout layout, FootProgress footProgress) {
		// 刷新控件以弱引用持有
		this.refreshLayout = new WeakReference<>(layout);
		this.footProgress = footProgress;
	}
	
	public void setBoundary(long boundaryId) {
		this.boundary = boundaryId;
	}
	
	private long anchorSeq = 0;
	
	public void setAnchorSeq(long anchor) {
		this.anchorSeq = anchor;
	}
	
	public boolean shouldLoadMore(long seq, boolean loadNew) {
		if (loadNew && baselineSeq == 0) baselineSeq = seq;
		
		// A seq of 0 resets maxSeq to 0; otherwise maxSeq only grows.
		if (seq == 0 || seq > maxSeq) maxSeq = seq;
		
		if (maxSeq2 <= 1000001) {
			return true;
		}
		
		if (maxSeq2 >= seq) {
			return true;
		}
		
		if (seq - maxSeq2 <= 3) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only a gap of 2 to 4 past maxSeq2 is filled from the store. With maxSeq2 = 10, loaderSeq 12
	 * to 14 loads; 11 or 15 returns null.
	 */
	public List<ChatMessage> loadMissingMessages(long loaderSeq, ChatMessage singleMsg) {
		if (loaderSeq - maxSeq2 > 4 || loaderSeq - maxSeq2 <= 1) {
			return null;
		}
		List<ChatMessage> gapMessages;
		if (!isAnonymous) {
			gapMessages = ChatStore.getInstance().loadMessagesBetweenWithTypes(maxSeq2, loaderSeq, chatType, chatId, true);
		} else {
			gapMessages = ChatDataStore.getInstance().loadMessagesBetweenExclusive(maxSeq2, loaderSeq, chatType, chatId, true);
		}
		
		// singleMsg is appended and then deduplicated like the rest, so it is dropped if its id
		// was already seen. The result can still be null or empty.
		if (gapMessages != null && !gapMessages.isEmpty()) {
			// 补充其中的主消息
			gapMessages.add(singleMsg);
			Iterator<ChatMessage> iterator = gapMessages.iterator();
			while (iterator.hasNext()) {
				ChatMessage msg = iterator.next();
				if (loadedIds.contains(msg.getChatId())) {
					iterator.remove();
				}
				else {
					loadedIds.add(msg.getChatId());
				}
			}
		}
		return gapMessages;
	}
	
	public long getCursor() {
		return maxSeq2;
	}
	public long getMaxSeq() {
		return maxSeq;
	}
	
	public long getCurrentSeq() {
		return maxSeq2;
	}
	
	public long getOldestSeq() {
		return batchMinSeq;
	}
	
	public boolean isAtLatest() {
		return maxSeq2 >= maxSeq;
	}
	
	public int getGap() {
		return (int) (maxSeq - maxSeq2);
	}
	
	/**
	 * Returns true only if the id was already seen; the first call marks it and returns false.
	 */
	public boolean checkAndMarkSeen(long chatId) {
		if (!loadedIds.contains(chatId)) {
			loadedIds.add(chatId);
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null for null or empty input, otherwise a possibly empty list. Ids are marked as
	 * seen, so passing the same list again yields an empty result.
	 */
	public List<ChatMessage> filterNew(List<ChatMessage> allMessages) {
		if (allMessages == null || allMessages.isEmpty()) {
			return null;
		}
		
		List<ChatMessage> newMessages = new ArrayList<>();
		for (int i = 0; i < allMessages.size(); i++) {
			ChatMessage msg = allMessages.get(i);
			if (!loadedIds.contains(msg.getChatId())) {
				loadedIds.add(msg.getChatId());
				newMessages.add(msg);
			}
		}
		
		return newMessages;
	}
	
	private long baselineSeq = 0;
	private long maxSeq = 0;
	
	public void handleNotice(ChatMessage msg) {
		// Notices at or below baselineSeq are already covered by the baseline and are ignored.
		if (msg.getSequence() <= baselineSeq) {
			return;
		}
		
		if (msg.getMessageType() == 1 && msg.getExtra() != null) {
			BannerMsg bannerMsg = (BannerMsg) msg.getExtra();
			if (bannerMsg.type == 2 && bannerMsg.data != null && bannerMsg.data.data > 0) {
				if (!disposed) {
					chatView.onPageChanged(bannerMsg.data.data);
				}
			}
		}
	}
	
	private int pendingCount = 0;
	
	public long lastReadSeq = 0;
	
	/**
	 * Walks from the last element and stops at the first qualifying banner, so only that one page
	 * change is reported per batch.
	 */
	public void handleNoticesReverse(List<ChatMessage> loadedMsgs) {
		if (loadedMsgs == null || loadedMsgs.isEmpty()) {
			return;
		}
		
		pendingCount = 0;
		
		for (int i = loadedMsgs.size() - 1; i >= 0; i--) {
			ChatMessage msg = loadedMsgs.get(i);
			if (msg.getSequence() <= baselineSeq) {
				continue;
			}
			
			if (msg.getMessageType() == 1 && msg.getExtra() != null) {
				BannerMsg bannerMsg = (BannerMsg) msg.getExtra();
				if (bannerMsg.type == 2 && bannerMsg.data != null && bannerMsg.data.data > 0) {
					if (!disposed) {
						chatView.onPageChanged(bannerMsg.data.data);
					}
					break;
				}
			}
		}
	}
	
	public void stopRefresh() {
		if (refreshLayout != null && refreshLayout.get() != null) {
			SwipeRefreshLayout layout = refreshLayout.get();
			layout.setRefreshing(false);
			// Once the start is reached, pull-to-refresh stays disabled.
			if (reachedStart) {
				layout.setEnabled(false);
			}
		}
	}
	
	public void showFootProgress(boolean show) {
		AppEnv.getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (footProgress != null) {
					if (show) {
						footProgress.show();
					} else if (footProgress.isShowing()) {
						footProgress.hide();
					}
				}
			}
		});
	}
	
	public void startRefresh() {
		AppEnv.getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (refreshLayout != null && refreshLayout.get() != null) {
					SwipeRefreshLayout layout = refreshLayout.get();
					if (!layout.isRefreshing()) {
						layout.setRefreshing(true);
					}
				}
			}
		});
	}
	
	public void startRefreshWithTimeout() {
		AppEnv.getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (!disposed && refreshLayout != null && refreshLayout.get() != null) {
					SwipeRefreshLayout layout = refreshLayout.get();
					if (!layout.isRefreshing()) {
						layout.setRefreshing(true);
					}
				}
			}
		});
		
		// Forces the spinner off after 2000 ms even if no stop call comes; both posted tasks check
		// disposal first.
		AppEnv.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!disposed && refreshLayout != null && refreshLayout.get() != null) {
					SwipeRefreshLayout layout = refreshLayout.get();
					if (layout.isRefreshing()) {
						layout.setRefreshing(false);
					}
				}
			}
		}, 2000);
	}
	
	/**
	 * Returns whether the id was already seen. maxSeq2 and batchMaxSeq only move forward.
	 */
	public boolean updateSeq(long seq, long chatId) {
		boolean contains = loadedIds.contains(chatId);
		if (!contains) {
			loadedIds.add(chatId);
		}
		
		if (seq > maxSeq2) {
			maxSeq2 = seq;
			batchMaxSeq = seq;
		}
		return contains;
	}
	
	public void markSeenId(long id) {
		loadedIds.add(id);
	}
	
	public void reset() {
		loadedIds.clear();
		maxSeq2 = 0;
		batchMaxSeq = 0;
		minSeq = 0;
		batchMinSeq = 0;
	}
	
	@Override
	public void dispose() {
		// Cleared before super.dispose() so already posted refresh tasks see null and do nothing.
		refreshLayout = null;
		super.dispose();
	}
	
	/**
	 * 加载指定用户的信息并回调给界面
	 *
	 * @param userId 用户ID
	 */
	public void loadUser(final long userId) {
		if (!isAnonymous) {
			AsyncExecutor.execute(new AsyncTask<Object, Void, UserCache>() {
				@Override
				protected UserCache doInBackground(Object... params) {
					return UserCacheManager.getOrFetch(userId);
				}
				
				@Override
				protected void onPostExecute(UserCache userCache) {
					super.onPostExecute(userCache);
					if (!disposed) {
						chatView.onUserBuddyLoaded(userCache, null);
					}
				}
			});
		}
		else {
			final MUserBuddy buddy = MeetUserManager.getInstance().getCachedBuddy(userId);
			// A cached buddy is used directly unless it is missing or marked checked, in which
			// case it is reloaded in the background.
			if (buddy == null || buddy.isChecked()) {
				AsyncExecutor.execute(new AsyncTask<Object, Void, MUserBuddy>() {
					@Override
					protected MUserBuddy doInBackground(Object... params) {
						return MeetUserManager.getInstance().loadBuddy(userId);
					}
					
					@Override
					protected void onPostExecute(MUserBuddy accountUser) {
						super.onPostExecute(accountUser);
						if (!disposed) {
							chatView.onUserBuddyLoaded(null, accountUser);
						}
					}
				});
			}
			else {
				chatView.onUserBuddyLoaded(null, buddy);
			}
		}
	}
	
	/**
	 * The retry sleeps 2000 ms on the calling thread, so this must not run on the main thread.
	 */
	private List<ChatMessage> loadMessages(int chatType, long chatId) {
		List<ChatMessage> messages;
		if (chatType == 0) {
			messages = syncPrivateMessages(chatId, baselineSeq);
		} else {
			messages = syncGroupMessages(chatId, baselineSeq);
		}
		
		// 首次失败时等待后重试一次
		if (messages == null) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if (chatType == 0) {
				messages = syncPrivateMessages(chatId, baselineSeq);
			} else {
				messages = syncGroupMessages(chatId, baselineSeq);
			}
		}
		
		if (messages != null && messages.size() > 0) {
			hasLoaded = true;
			// After sorting, the last element is taken as the newest message for the baseline and
			// read mark.
			Collections.sort(messages);
			ChatMessage lastMsg = messages.get(messages.size() - 1);
			
			// boundary is set only once, to one past the starting baseline. With baselineSeq 40
			// and a newest sequence of 57, boundary becomes 41 and baselineSeq becomes 57.
			if (boundary == 0) {
				boundary = baselineSeq + 1;
			}
			// baselineSeq only moves forward; an older batch never lowers it.
			baselineSeq = baselineSeq < lastMsg.getSequence() ? lastMsg.getSequence() : baselineSeq;
			markRead(chatType, chatId, lastMsg, baselineSeq, false);
		}
		
		return messages;
	}
	
	private boolean hasLoaded = false;
}
