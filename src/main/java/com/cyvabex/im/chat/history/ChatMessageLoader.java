/*
 * Loads, pages and sends one chat's messages for a MessageListener view, reading ChatStore (or
 * ChatDataStore when isAnonymous) and falling back to synchronous MiLink sync, pullOld and pullNew
 * requests. Worker code writes batchMaxSeq/batchMinSeq, which are committed to loadedMaxSeq/minSeq
 * on the main handler, and loadedIds drops messages already handed to the view. loadFirstPage
 * builds the first screen, and loadNewMessages and pullOldMessages extend it. locateMessage jumps
 * to a sequence after saving pendingRange, and scrollToRange returns to it. Send methods build,
 * show and store local messages, upload attachments through UploadManager, then send through the
 * chat manager, whose returned sequence or negative code drives the view.
 */
package com.cyvabex.im.chat.history;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.DisposableHolder;
import com.cyvabex.im.base.DisposingObserver;
import com.cyvabex.im.cache.contact.ContactCache;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.camera.gallery.GalleryData;
import com.cyvabex.im.camera.gallery.PhotoPickerActivity;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.audio.AudioPlayHandler;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.MessageDto;
import com.cyvabex.im.chat.bean.OutgoingMessage;
import com.cyvabex.im.chat.bean.SyncState;
import com.cyvabex.im.chat.extra.AtMsg;
import com.cyvabex.im.chat.extra.AudioMsg;
import com.cyvabex.im.chat.extra.BannerMsg;
import com.cyvabex.im.chat.extra.ExtContactCard;
import com.cyvabex.im.chat.extra.ExtLocationMsg;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.ExtStickeyMsg;
import com.cyvabex.im.chat.extra.ExtUserCardMsg;
import com.cyvabex.im.chat.extra.GiftMsg;
import com.cyvabex.im.chat.extra.ImageMsg;
import com.cyvabex.im.chat.extra.ResourceMsg;
import com.cyvabex.im.chat.extra.UserInfo;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.chat.info.MessageActionListener;
import com.cyvabex.im.chat.info.TransferListener;
import com.cyvabex.im.chat.info.TransferTask;
import com.cyvabex.im.chat.listener.MessageCallbacks;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.chat.views.FootProgress;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.group.GroupDbHelper;
import com.cyvabex.im.group.GroupManager;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.ui.info.GroupInfoActivity;
import com.cyvabex.im.library.download.DownloadUtils;
import com.cyvabex.im.library.event.EventParams.ChatFlagEvent;
import com.cyvabex.im.library.event.EventParams.ScheduledEvent;
import com.cyvabex.im.library.event.EventParams.TypedEvent;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.pay.ui.gift.bean.Gift;
import com.cyvabex.im.library.thread.BackgroundHandler;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.library.upload.UploadUtils;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.callback.ChatCallbacks;
import com.cyvabex.im.main.contract.CreateGroupPresenter;
import com.cyvabex.im.meet.bean.MeetBean;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.meet.user.cache.MeetUserManager;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.proto.GroupC2S;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoGroupMessage;
import com.cyvabex.im.sticker.StickerYplayUtils;
import com.cyvabex.im.sticker.smileypick.Animemoji;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo;
import com.cyvabex.im.sticker.smileypick.anime.AnimeItemRepository;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.CalendarUtils;
import com.cyvabex.im.util.FileOpener;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.IOUtils;
import com.cyvabex.im.util.ImageCompressor;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.MessageCallback;
import com.cyvabex.im.util.NetworkStateUtil;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.video.VideoCompressor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

// 聊天消息加载器：维护已加载消息的序号区间与去重集合，并驱动刷新控件的状态
public class ChatMessageLoader extends DisposableHolder {
	
	// 每次取出队首一项上传；取到空项时调度下一项
	private class MultiSendHandler extends BackgroundHandler {
		private MultiSendHandler() {
			super("MultiSendRighHandler");
		}
		
		/**
		 * Handles only what 1, the value dispatchNextSend puts on each message. Each message moves
		 * exactly one queued item into UploadManager. The next item is dispatched later, either
		 * from the start() callback of the upload task that sendImage or sendVideo built, or from
		 * sendMessage after a send, so queued uploads begin one after another. A null entry taken
		 * from the queue is skipped by dispatching again at once.
		 */
		@Override
		protected void handleMessage2(Message message) {
			if (message.what == 1 && multiSendQueue != null && !multiSendQueue.isEmpty()) {
				OutgoingMessage outgoingMessage = multiSendQueue.remove(0);
				if (outgoingMessage != null) {
					// sendVideo builds its OutgoingMessage with true as the first argument and
					// sendImage with false. This flag therefore routes the item either to the
					// video upload, which also takes the message and extra, or to the image upload
					// keyed by receiverId and text.
					if (outgoingMessage.isSelf) {
						UploadManager.uploadVideo(outgoingMessage.extra, outgoingMessage.callback, outgoingMessage.message, outgoingMessage.listener);
					} else {
						UploadManager.uploadImage(outgoingMessage.receiverId, outgoingMessage.text, outgoingMessage.isGroup, outgoingMessage.listener);
					}
				} else {
					dispatchNextSend();
				}
			}
		}
	}
	
	/**
	 * Shared source for the random low digits that generateTimeBasedId adds. It is static, so
	 * every loader draws from the same generator.
	 */
	private static Random random = new Random();
	
	/**
	 * Queue of prepared image and video uploads for a multi-item sendPhotos call. It is created
	 * lazily there, filled by the sending thread and drained by MultiSendHandler's thread, hence a
	 * CopyOnWriteArrayList. It stays null for single sends.
	 */
	private CopyOnWriteArrayList<OutgoingMessage> multiSendQueue;
	
	/**
	 * Created on the first multi-item sendPhotos and reused afterwards. While it is null,
	 * dispatchNextSend does nothing, so the dispatch calls made after single sends have no effect.
	 */
	private MultiSendHandler sendHandler;
	
	/**
	 * Set by bindViews and cleared by dispose. Every method that touches the layout checks both
	 * this reference and its referent, so a collected or unbound layout makes them do nothing.
	 */
	private WeakReference<SwipeRefreshLayout> refreshLayout;
	
	/**
	 * Return point saved before a jump. updateRange creates it, and so does locateMessage when
	 * keepRange is false. scrollToRange and finishLoad clear it, and clearRangeIfReached drops it
	 * once a message at or past its version arrives.
	 */
	private SyncState pendingRange;
	
	/**
	 * Guard for backward loading. loadOlderIfNeeded sets it and pullOldMessages clears it, on
	 * either the worker or the main handler, hence volatile.
	 */
	public volatile boolean isLoading = false;
	
	/**
	 * Guard for loadNewMessages. It is set before the worker starts and cleared on the main
	 * handler or on the worker's early return, so overlapping forward loads are dropped.
	 */
	public volatile boolean loading = false;
	/**
	 * pendingSize of the last loadNewMessages that ran. A repeat call with the same value is
	 * ignored until a reset path sets it back to 0.
	 */
	public int lastPendingSize = 0;
	/**
	 * minSeq as it was when the last delivered pullOldMessages began. loadOlderIfNeeded only pulls
	 * again when minSeq differs from it, so a pull that did not move minSeq stops further
	 * automatic pulls.
	 */
	public long cursorSeq = 0;
	/**
	 * Adapter size at the last loadOlderIfNeeded attempt. A second request with the same non-zero
	 * size is refused. The pull paths reset it to 0 when they reach the start or fail.
	 */
	public int retryCount = 0;
	/**
	 * Set when loading reaches MSG_START_SEQ or finds nothing older. stopRefresh then disables the
	 * swipe layout.
	 */
	public volatile boolean reachedStart = false;
	/**
	 * Set when a forward pull returns an empty page. resetLoadState clears it together with
	 * lastPendingSize.
	 */
	public volatile boolean isCompressing = false;
	public int chatType;
	public long chatId;
	/**
	 * Chat ids already handed to the view. Every loading path checks and fills it to drop
	 * duplicates, and the reload paths clear it first. It is a synchronized set because worker
	 * threads and the main handler both use it.
	 */
	public Set<Long> loadedIds = Collections.synchronizedSet(new HashSet<Long>());
	/**
	 * First unread sequence, which loadFirstPage uses to pick and position the first page.
	 * setBoundary supplies it. If it is still 0 when a sync brings messages, loadMessages sets it
	 * to baselineSeq + 1.
	 */
	public long boundary = 0;
	/**
	 * Sequence of the first message at or after boundary found while building the first page. It
	 * is passed to onMessagesPageLoaded.
	 */
	private long firstShowUnreadSeq = 0;
	/**
	 * Chat ids that loadMessages collects when a MessageActionListener is given. locateMessage
	 * moves them into loadedIds once it knows which list it keeps.
	 */
	private HashSet<Long> pendingIds = new HashSet<>();
	private FootProgress footProgress;
	/**
	 * Working range written by the loaders, often on worker threads. It becomes the committed
	 * range only when a main-handler step copies it into loadedMaxSeq and minSeq.
	 */
	private long batchMaxSeq, batchMinSeq;
	/**
	 * Committed range of what the view holds. Forward loads start from loadedMaxSeq + 1 and
	 * backward loads from minSeq - 1, and isAtLatest compares loadedMaxSeq with maxSeq.
	 */
	private long loadedMaxSeq, minSeq;
	/**
	 * Set by the onRead callback during locateMessage's server load, which fires when the target
	 * sequence comes back recalled. locateMessage then finishes without showing a list.
	 */
	private boolean isEnd = false;
	/**
	 * Holds the lowest page sequence reported through onDelete during locateMessage's server load.
	 * It becomes batchMinSeq of the located list.
	 */
	private long lastLoadedTime = 0;
	/**
	 * Number of messages the sync in loadFirstPage returned. A value of 0 with needSyncMsg makes
	 * onValue use startRefreshWithTimeout instead of stopping the spinner.
	 */
	private int loadState = 0;
	/**
	 * Wall-clock millis of the last delivered showMessages, 0 until then. loadFirstPage posts a
	 * preview list only while it is 0, and mergeLocalMessages waits when the preview was shown
	 * under one second ago.
	 */
	private long fromSeq = 0;
	/**
	 * The view. Every callback to it is posted to the main handler and skipped once disposed is
	 * set.
	 */
	private MessageCallbacks.MessageListener chatView = null;
	
	/**
	 * Picks ChatDataStore and MeetChatManager over ChatStore and ChatManager throughout, and turns
	 * off the group-only and share features.
	 */
	private boolean isAnonymous = false;
	
	public ChatMessageLoader(MessageCallbacks.MessageListener msgListener) {
		this.chatView = msgListener;
	}
	
	public ChatMessageLoader(MessageCallbacks.MessageListener msgListener, boolean isAnonymous) {
		this.chatView = msgListener;
		this.isAnonymous = isAnonymous;
	}
	
	/**
	 * Stores the target that sendPhotos, sendGift, notifyGroupState and loadRecentMessages read
	 * from the fields instead of taking it as arguments.
	 */
	public void setChatTarget(int type, long id) {
		this.chatType = type;
		this.chatId = id;
	}
	
	/**
	 * A firstId of 0 starts the range at loadedMaxSeq and sets the flag; any other value starts there
	 * instead.
	 */
	public void updateRange(long firstId) {
		pendingRange = new SyncState(minSeq, loadedMaxSeq, firstId == 0 ? loadedMaxSeq : firstId, firstId == 0);
	}
	
	public boolean hasRange() {
		return pendingRange != null;
	}
	
	public SyncState getRange() {
		return pendingRange;
	}
	
	public void clearRangeIfReached(ChatMessage msg) {
		// Drops the saved return point once the view receives a message at or past its version.
		// With version 1000500, a message with sequence 1000500 or 1000501 clears it, while
		// 1000499 keeps it.
		if (pendingRange != null && pendingRange.version <= msg.getSequence()) {
			pendingRange = null;
		}
	}
	
	/**
	 * footProgress is kept as a strong reference, unlike the layout, and dispose does not clear
	 * it.
	 */
	public void bindViews(SwipeRefreshLayout layout, FootProgress footProgress) {
		// 刷新控件以弱引用持有
		this.refreshLayout = new WeakReference<>(layout);
		this.footProgress = footProgress;
	}
	
	public void setBoundary(long boundaryId) {
		this.boundary = boundaryId;
	}
	
	private long anchorSeq = 0;
	
	/**
	 * A positive anchor makes loadFirstPage load around it through loadUnreadMessages, and makes
	 * onValue search for that exact sequence. When that yields nothing, the first page falls back
	 * to the latest messages and the anchor is reset to 0.
	 */
	public void setAnchorSeq(long anchor) {
		this.anchorSeq = anchor;
	}
	
	/**
	 * Records the server position and says whether the caller should load. The first call with
	 * loadNew fixes baselineSeq. maxSeq grows with larger sequences, but a seq of 0 resets it to
	 * 0. Loading is needed when nothing past the first sequence is loaded, when seq is already
	 * covered, or when it is at most 3 past loadedMaxSeq. With loadedMaxSeq 1000050, seq 1000053
	 * returns true and 1000054 returns false.
	 */
	public boolean shouldLoadMore(long seq, boolean loadNew) {
		if (loadNew && baselineSeq == 0) baselineSeq = seq;
		
		if (seq == 0 || seq > maxSeq) maxSeq = seq;
		
		if (loadedMaxSeq <= MSG_START_SEQ) {
			return true;
		}
		
		if (loadedMaxSeq >= seq) {
			return true;
		}
		
		if (seq - loadedMaxSeq <= 3) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only a gap of 2 to 4 past loadedMaxSeq is filled from the store. With loadedMaxSeq = 10, loaderSeq 12
	 * to 14 loads; 11 or 15 returns null.
	 */
	public List<ChatMessage> loadMissingMessages(long loaderSeq, ChatMessage singleMsg) {
		if (loaderSeq - loadedMaxSeq > 4 || loaderSeq - loadedMaxSeq <= 1) {
			return null;
		}
		// singleMsg is appended after the store rows, so it ends up last and goes through the same
		// duplicate filter. When the store returns nothing, singleMsg is not added and the null or
		// empty result is returned as it is. loadedMaxSeq is not moved here.
		List<ChatMessage> gapMessages;
		if (!isAnonymous) {
			gapMessages = ChatStore.getInstance().loadMessagesBetweenWithTypes(loadedMaxSeq, loaderSeq, chatType, chatId, true);
		} else {
			gapMessages = ChatDataStore.getInstance().loadMessagesBetweenExclusive(loadedMaxSeq, loaderSeq, chatType, chatId, true);
		}
		
		if (gapMessages != null && !gapMessages.isEmpty()) {
			// 补充其中的主消息
			gapMessages.add(singleMsg);
			Iterator<ChatMessage> iterator = gapMessages.iterator();
			while (iterator.hasNext()) {
				ChatMessage msg = iterator.next();
				// Each kept message is marked in loadedIds. A message already shown, including
				// singleMsg, is removed from the returned list.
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
	
	/**
	 * getCursor and getCurrentSeq both return the committed top, loadedMaxSeq.
	 */
	public long getCursor() {
		return loadedMaxSeq;
	}
	public long getMaxSeq() {
		return maxSeq;
	}
	
	public long getCurrentSeq() {
		return loadedMaxSeq;
	}
	
	/**
	 * Returns the working batchMinSeq, which can run ahead of the committed minSeq while a load is
	 * in progress.
	 */
	public long getOldestSeq() {
		return batchMinSeq;
	}
	
	/**
	 * True once the committed top has reached the server position that shouldLoadMore recorded.
	 * The send paths advance loadedMaxSeq only while this holds.
	 */
	public boolean isAtLatest() {
		return loadedMaxSeq >= maxSeq;
	}
	
	/**
	 * Distance from the committed top to the server position. For example, maxSeq 1000120 and
	 * loadedMaxSeq 1000100 give 20. The long difference is cast to int.
	 */
	public int getGap() {
		return (int) (maxSeq - loadedMaxSeq);
	}
	
	/**
	 * Returns true when the id was already present. Otherwise it records the id and returns false,
	 * the same answer updateSeq gives without the sequence update.
	 */
	public boolean checkAndMarkSeen(long chatId) {
		if (!loadedIds.contains(chatId)) {
			loadedIds.add(chatId);
			return false;
		}
		return true;
	}
	
	/**
	 * Keeps, in order, the messages whose chat ids are not yet in loadedIds, and records them. An
	 * id repeated inside the same list is kept only at its first position. A null or empty input
	 * returns null rather than an empty list.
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
	
	/**
	 * Highest sequence known to be synced from the server. shouldLoadMore sets it once, and every
	 * sync or history page raises it. Notices at or below it are ignored, and clearUnread does not
	 * report a read position below it.
	 */
	private long baselineSeq = 0;
	private long maxSeq = 0;
	
	/**
	 * A message reaches the view here only if it is type 1, its extra is a BannerMsg of type 2
	 * with a positive animationType, and its sequence is above baselineSeq.
	 */
	public void handleNotice(ChatMessage msg) {
		if (msg.getSequence() <= baselineSeq) {
			return;
		}
		
		if (msg.getMessageType() == 1 && msg.getExtra() != null) {
			BannerMsg bannerMsg = (BannerMsg) msg.getExtra();
			if (bannerMsg.type == 2 && bannerMsg.data != null && bannerMsg.data.animationType > 0) {
				if (!disposed) {
					chatView.onPageChanged(bannerMsg.data.animationType);
				}
			}
		}
	}
	
	/**
	 * Animation type of the latest qualifying banner met while loading. onValue and
	 * loadNewMessages report it through onPageChanged and reset it to 0.
	 */
	private int pendingCount = 0;
	
	public long lastReadSeq = 0;
	
	/**
	 * Walks from the end of the list, the newest message, and stops at the first qualifying
	 * banner. So only the newest banner above baselineSeq is reported, at most once per call.
	 * pendingCount is reset even when nothing is found.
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
				if (bannerMsg.type == 2 && bannerMsg.data != null && bannerMsg.data.animationType > 0) {
					if (!disposed) {
						chatView.onPageChanged(bannerMsg.data.animationType);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Touches the layout directly, so it expects the main thread. Worker code reaches it through
	 * posted Runnables, finishLoad or applyMessages.
	 */
	public void stopRefresh() {
		if (refreshLayout != null && refreshLayout.get() != null) {
			SwipeRefreshLayout layout = refreshLayout.get();
			layout.setRefreshing(false);
			// Once the start of the history is reached, the pull gesture is disabled because
			// nothing older can be fetched.
			if (reachedStart) {
				layout.setEnabled(false);
			}
		}
	}
	
	/**
	 * Posts to the main handler, so worker threads may call it. The footer is hidden only when it
	 * is showing.
	 */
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
	
	/**
	 * Posted, so the io thread of loadFirstPage can call it. Unlike startRefreshWithTimeout, it
	 * does not check disposed.
	 */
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
	
	/**
	 * Shows the spinner now and turns it off after 2000 ms if it is still on, skipping each step
	 * once disposed. loadFirstPage uses it when a sync was requested but returned nothing.
	 */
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
	 * Returns whether the id was already seen. loadedMaxSeq and batchMaxSeq only move forward.
	 */
	public boolean updateSeq(long seq, long chatId) {
		boolean contains = loadedIds.contains(chatId);
		if (!contains) {
			loadedIds.add(chatId);
		}
		
		// With loadedMaxSeq 1000100, seq 1000098 only marks the id, while seq 1000105 moves both
		// tops to 1000105.
		if (seq > loadedMaxSeq) {
			loadedMaxSeq = seq;
			batchMaxSeq = seq;
		}
		return contains;
	}
	
	public void markSeenId(long id) {
		loadedIds.add(id);
	}
	
	/**
	 * Forgets the loaded window only. maxSeq, baselineSeq, boundary, anchorSeq and pendingRange
	 * keep their values.
	 */
	public void reset() {
		loadedIds.clear();
		loadedMaxSeq = 0;
		batchMaxSeq = 0;
		minSeq = 0;
		batchMinSeq = 0;
	}
	
	/**
	 * The layout reference is dropped before super.dispose, so refresh Runnables still queued find
	 * nothing to touch.
	 */
	@Override
	public void dispose() {
		refreshLayout = null;
		super.dispose();
	}
	
	/**
	 * 加载指定用户的信息并回调给界面
	 *
	 * @param userId 用户ID
	 */
	public void loadUser(final long userId) {
		// Without isAnonymous, the user is fetched on the default pool. In anonymous chats, a
		// cached buddy that exists and is not isChecked is passed at once, on the caller's thread
		// and without the disposed check; otherwise the buddy is fetched. The view receives the
		// result in the matching slot of onUserBuddyLoaded, with the other slot left null.
		if (!isAnonymous) {
			AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Void, UserCache>() {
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
			if (buddy == null || buddy.isChecked()) {
				AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Void, MUserBuddy>() {
					@Override
					protected MUserBuddy doInBackground(Object... params) {
						return MeetUserManager.getInstance().getBuddyOrFetch(userId);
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
	 * Syncs from baselineSeq through the private or group sync call, blocking the calling thread;
	 * loadFirstPage calls it inside its io map. A null result means the request failed and is
	 * retried once after 2 s, while an empty list is accepted. A non-empty result is sorted, sets
	 * hasLoaded, fixes boundary if it is still 0, raises baselineSeq and marks the chat read
	 * without a receipt. Example: baselineSeq 1000100, boundary 0 and a last synced 1000120 give
	 * boundary 1000101 and baselineSeq 1000120.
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
			Collections.sort(messages);
			ChatMessage lastMsg = messages.get(messages.size() - 1);
			
			if (boundary == 0) {
				boundary = baselineSeq + 1;
			}
			baselineSeq = baselineSeq < lastMsg.getSequence() ? lastMsg.getSequence() : baselineSeq;
			markRead(chatType, chatId, lastMsg, baselineSeq, false);
		}
		
		return messages;
	}
	
	/**
	 * Becomes true after the first sync that returns messages. Until then, clearUnread with no
	 * unread count only posts a TypedEvent.
	 */
	private boolean hasLoaded = false;

    /**
     * Runs a two-step chain on Rx io. The first map picks the page: around anchorSeq, the latest
     * stored page when offline without sync, the unread run from boundary, or a fallback that may
     * sync and pull. The second map appends unsent and sending messages and repairs the
     * conversation preview. onValue then commits the working range on the main thread and hands
     * the list to onMessagesPageLoaded. Paths that may take long post an early list through
     * showMessages first.
     */
    public void loadFirstPage(final int type, final long id, final boolean needSyncMsg) {
        loadedIds.clear();// clear before load first page
        pendingCount = 0;
        // Login state is sampled once here, before any io work. It decides both the offline
        // shortcut and whether the fallback pulls newer messages from the server.
        boolean isLoggedIn = MiLinkClientAdapter.getInstance().isLoggedIn();

        // The empty string only starts the chain. Each map receives the previous step's result as
        // an Object and casts it.
        Observable.just("")
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return queryFirstPage((String) o);
                    }

                    public List<ChatMessage> queryFirstPage(String s) throws Exception {
                        FriendiumLog.warn("---getFirstPageMessage firstQueryUnreadSeq=" + boundary + ",needSyncMsg=" + needSyncMsg);
                        // With an anchor, the page comes from loadUnreadMessages. An empty result
                        // falls through to the latest-page fallback below, which clears the
                        // anchor.
                        if (anchorSeq > 0) {
                            // Case: 请求消息到 anchorSeq
                            List<ChatMessage> messages = loadUnreadMessages(type, id);
                            if (messages != null && messages.size() > 0) {
                                return messages;
                            }
                        } else if (!isLoggedIn && !needSyncMsg) {
                            List<ChatMessage> latestMessages;
                            if (!isAnonymous) {
                                latestMessages = ChatStore.getInstance()
                                        .loadLatestMessagesFiltered(type, id, 20);
                            } else {
                                latestMessages = ChatDataStore.getInstance().loadRecentMessagesExcludingTypes(type, id, 20);
                            }

                            if (latestMessages != null && !latestMessages.isEmpty()) {
                                batchMaxSeq = latestMessages.get(0).getSequence();
                                batchMinSeq = latestMessages.get(latestMessages.size() - 1).getSequence();
                                Collections.reverse(latestMessages);
                            }

                            return latestMessages;
                        } else if (boundary > 0) {
                            // Case: 首次分页拉取格子内消息
                            List<ChatMessage> messagesAfter;
                            if (!isAnonymous) {
                                messagesAfter = ChatStore.getInstance()
                                        .loadMessagesAfter(type, id, boundary, 20);
                            } else {
                                messagesAfter = ChatDataStore.getInstance().loadMessagesSince(type, id, boundary, 20);
                            }
                            if (messagesAfter != null && messagesAfter.size() > 0) {
                                // The page is trusted as the first screen only if it starts at the
                                // first unread message. With boundary 1000500, a first row of
                                // 1000501 qualifies and 1000503 does not.
                                boolean consistencyGuaranteed = false;
                                batchMinSeq = messagesAfter.get(0).getSequence();
                                if (batchMinSeq <= boundary + 1) {
                                    consistencyGuaranteed = true;
                                }
                                batchMaxSeq = messagesAfter.get(messagesAfter.size() - 1).getSequence();
                                List<ChatMessage> continuousMessages = new ArrayList<>();
                                boolean continuous = false;
                                long lastSeq = boundary;
                                int index = 0;
                                for (ChatMessage message : messagesAfter) {
                                    // Only the first message may sit at or before boundary + 1;
                                    // every later one must be exactly one above the previous. With
                                    // boundary 500, the run 500, 501, 502 is accepted, but 500,
                                    // 501, 503 stops before 503. Status 2 messages still advance
                                    // lastSeq and index, so they keep the chain unbroken even
                                    // though they are not shown.
                                    continuous = (index == 0 && message.getSequence() - lastSeq <= 1)
                                            || message.getSequence() - lastSeq == 1;
                                    if (continuous) {
                                        if (message.getStatus() != 2) {
                                            continuousMessages.add(message);
                                            // Banners at or after boundary set pendingCount. A
                                            // later banner overwrites an earlier one, so the last
                                            // banner in the run wins.
                                            if (message.getSequence() >= boundary && message.getMessageType()
                                                    == 1 && message.getExtra() != null) {
                                                BannerMsg bannerMsg = (BannerMsg) message.getExtra();
                                                if (bannerMsg.type == 2 &&
                                                        bannerMsg.data != null) {
                                                    if (bannerMsg.data.animationType > 0) {
                                                        pendingCount = bannerMsg.data.animationType;
                                                    }
                                                }
                                            }
                                        }
                                        lastSeq = message.getSequence();
                                        index++;
                                    } else {
                                        break;
                                    }
                                }
                                // 首页未读消息是否足够分页显示，同时保证数据连续
                                boolean needFallback;
                                // The run is returned directly only when it has at least 15
                                // messages starting at boundary + 1. A shorter run that used up
                                // the whole stored page needs no fallback unless a sync was
                                // requested. A run that broke off, or an empty one, always needs
                                // the fallback.
                                if (continuousMessages.size() > 0) {
                                    if (continuousMessages.size() >= 15) {
                                        if (consistencyGuaranteed) {
                                            firstShowUnreadSeq = continuousMessages.get(0).getSequence();
                                            return continuousMessages;
                                        }
                                        needFallback = true;
                                    } else if (index >= messagesAfter.size()) {
                                        needFallback = false;
                                    } else {
                                        // Case: 格子内消息不连续
                                        FriendiumLog.warn(
                                                "--第一页未读消息不连续 result.size=" + continuousMessages.size() + ",db.size=" + messagesAfter
                                                        .size());
                                        needFallback = true;
                                    }
                                } else {
                                    needFallback = true;
                                }
                                // Fallback. The ids are cleared because the preview below is not
                                // recorded. mergeLocalMessages later rebuilds loadedIds from
                                // whatever list this method finally returns.
                                if (needFallback || needSyncMsg) {
                                    // Fallback[格子内消息不足，补拉最新消息]
                                    loadedIds.clear();
                                    // With at least 10 continuous unread messages, the preview
                                    // starts at the first of them. Otherwise the latest stored
                                    // page is shown from its first message at or after boundary.
                                    if (continuousMessages.size() >= 10) {
                                        // 格子消息比较多，显示从分页最小seq开始
                                        long localMinSeq = continuousMessages.get(0).getSequence();
                                        showMessages(continuousMessages, localMinSeq, 0);
                                    } else {
                                        // 格子消息比较少，从数据库拉取最新一页，从第一条未读开始显示
                                        List<ChatMessage> latestMessages;
                                        if (!isAnonymous) {
                                            latestMessages = ChatStore.getInstance()
                                                    .loadLatestMessagesFiltered(type, id, 20);
                                        } else {
                                            latestMessages = ChatDataStore.getInstance()
                                                    .loadRecentMessagesExcludingTypes(type, id, 20);
                                        }
                                        if (latestMessages != null && !latestMessages.isEmpty()) {
                                            batchMaxSeq = latestMessages.get(0).getSequence();
                                            batchMinSeq = latestMessages.get(latestMessages.size() - 1).getSequence();
                                            Collections.reverse(latestMessages);
                                            // Finds the first message at or after boundary. If all
                                            // messages are older, the index stays -1 and the seq
                                            // stays 0. Example: boundary 1000110 with ascending
                                            // rows 1000101 to 1000120 gives index 9 and seq
                                            // 1000110.
                                            int showFromIndex = -1;
                                            long showFromSeq = 0L;
                                            for (int i = 0; i < latestMessages.size(); i++) {
                                                ChatMessage message = latestMessages.get(i);
                                                if (message.getSequence() < boundary) {
                                                    continue;
                                                }
                                                showFromIndex = i;
                                                showFromSeq = message.getSequence();
                                                break;
                                            }
                                            // Posted to the view before any network call, so
                                            // stored messages are on screen while the sync or
                                            // history request below runs.
                                            showMessages(latestMessages, showFromSeq, showFromIndex);
                                        }
                                    }
                                    // start refresh
                                    startRefresh();
                                    List<ChatMessage> historyMessages = null;
                                    // With needSyncMsg, the sync result only sets loadState and
                                    // historyMessages stays null. Otherwise one history page is
                                    // fetched starting at boundary through loadHistory.
                                    if (needSyncMsg) {
                                        List<ChatMessage> syncedMessages = loadMessages(type, id);
                                        loadState = syncedMessages == null ? 0 : syncedMessages.size();
                                    } else {
                                        // 先根据当前 boundary 加载一页
                                        historyMessages = loadHistory(type, id, boundary, baselineSeq);
                                    }
                                    // historyMessages is set only on the non-sync path. After a sync, or
                                    // when history is empty, the batch range resets to 0 and the
                                    // latest page below is loaded.
                                    if (historyMessages != null && historyMessages.size() > 0) {
                                        ChatMessage lastMessage = historyMessages.get(historyMessages.size() - 1);
                                        baselineSeq = baselineSeq < lastMessage.getSequence() ?
                                                lastMessage.getSequence() : baselineSeq;
                                        markRead(type, id, lastMessage, baselineSeq, false);
                                        // Only a history page of more than 12 messages is returned
                                        // here. A shorter one falls through to the latest stored
                                        // page below.
                                        if (historyMessages.size() > 12) {
                                            batchMinSeq = historyMessages.get(0).getSequence();
                                            batchMinSeq = historyMessages.get(historyMessages.size() - 1).getSequence();
                                            // Scans newest first and returns at the first banner
                                            // at or after boundary, so pendingCount holds the
                                            // newest banner's type. The list is returned either
                                            // way.
                                            for (int i = historyMessages.size() - 1; i >= 0; i--) {
                                                ChatMessage message = historyMessages.get(i);
                                                if (message.getSequence() >= boundary && message.getMessageType() == 1
                                                        && message.getExtra() != null) {
                                                    BannerMsg bannerMsg = (BannerMsg) message.getExtra();
                                                    if (bannerMsg.type == 2 && bannerMsg.data != null
                                                            && bannerMsg.data.animationType > 0) {
                                                        pendingCount = bannerMsg.data.animationType;
                                                        return historyMessages;
                                                    }
                                                }
                                            }
                                            return historyMessages;
                                        }
                                    } else {
                                        // With no history, or after a sync, the working range is
                                        // reset before the latest-page fallback fills it.
                                        batchMaxSeq = 0;
                                        batchMinSeq = 0;
                                    }
                                }
                            }
                        }

                        // Common fallback for every path that did not return. The anchor is
                        // dropped so onValue no longer searches for it, and the ids are cleared
                        // before the latest 20 stored messages are read.
                        anchorSeq = 0;
                        loadedIds.clear();
                        List<ChatMessage> messages;
                        if (!isAnonymous) {
                            messages = ChatStore.getInstance().loadLatestMessages(type, id, 20);
                        } else {
                            messages = ChatDataStore.getInstance().loadRecentMessages(type, id, 20);
                        }
                        // The store returns newest first, so index 0 is the top of the working
                        // range and the last row is its bottom.
                        if (messages != null && messages.size() > 0) {
                            batchMaxSeq = messages.get(0).getSequence();
                            batchMinSeq = messages.get(messages.size() - 1).getSequence();
                            // 消息连续性
                            List<ChatMessage> validMessages = new ArrayList<>();
                            boolean continuous = false;
                            long lastSeq = 0;
                            // The DB returns newest first, so continuity here means each seq is
                            // exactly one below the previous one. lastSeq == 0 marks the first
                            // item. Status 2 is checked only after continuity, so skipped messages
                            // still count toward the chain.
                            for (ChatMessage message : messages) {
                                if (lastSeq == 0) {
                                    continuous = true;
                                    lastSeq = message.getSequence();
                                } else {
                                    continuous = lastSeq - message.getSequence() == 1;
                                    lastSeq = message.getSequence();
                                }
                                if (!continuous) {
                                    break;
                                }
                                if (message.getStatus() == 2) {
                                    continue;
                                }
                                validMessages.add(message);
                            }
                            // If there are too few messages for a screen, a short unbroken store
                            // result is the whole history and is returned ascending. A full
                            // unbroken page not yet at MSG_START_SEQ is extended by the 20
                            // sequences below it. With batchMinSeq 1000081, that window runs from
                            // 1000080 down to 1000061, and any gap in it makes
                            // loadLocalMessagesBackward return nothing.
                            if (validMessages.size() < 15) {
                                if (validMessages.size() > 0 && messages.size() < 20 && continuous) {
                                    // 实际查出来的数据小于20，又连贯，查询完成
                                    Collections.reverse(validMessages);
                                    return validMessages;
                                } else if (messages.size() >= 20 && batchMinSeq > MSG_START_SEQ && continuous) {
                                    // 实际查出来的数据大于等于20，连贯， 继续往前多查一组
                                    long endSeq = batchMinSeq - 1;
                                    long startSeq = batchMinSeq - 20;
                                    List<ChatMessage> list = loadLocalMessagesBackward(type, id, endSeq, startSeq);
                                    for (ChatMessage chatMessage : list) {
                                        validMessages.add(chatMessage);
                                    }
                                }
                            }
                            // With under 12 messages, or a sync requested, the stored list is
                            // previewed (only if no preview was posted yet), the spinner starts,
                            // and the server is asked for more.
                            if (validMessages.size() < 12 || needSyncMsg) {
                                // start refresh
                                Collections.reverse(validMessages);
                                if (fromSeq == 0) {
                                    showMessages(validMessages, 0L, -1);
                                }
                                startRefresh();
                                // A copy of the ids is kept so the sync results can be
                                // deduplicated against the preview. loadedIds itself starts empty
                                // for loadOlderMessages below.
                                HashSet<Long> ids = new HashSet<>(loadedIds);
                                loadedIds.clear();
                                // The working bottom is raised to MSG_START_SEQ here if it is
                                // below it.
                                if (batchMinSeq < MSG_START_SEQ) {
                                    batchMinSeq = MSG_START_SEQ;
                                }
                                // Synced messages are appended after the stored ones only when
                                // their ids are new. loadState records how many the sync returned.
                                if (needSyncMsg) {
                                    messages = loadMessages(type, id);
                                    if (messages != null && !messages.isEmpty()) {
                                        loadState = messages.size();
                                        for (ChatMessage message : messages) {
                                            if (!ids.contains(message.getChatId())) {
                                                ids.add(message.getChatId());
                                                validMessages.add(message);
                                            }
                                        }
                                    }
                                }
                                // When logged in, a forward pull from baselineSeq replaces
                                // everything gathered so far if it returns anything. Offline, or
                                // when the pull returns nothing, the stored and synced list is
                                // returned.
                                List<ChatMessage> onePageMessages = isLoggedIn ? loadOlderMessages(type, id, baselineSeq,
                                        batchMaxSeq) : null;
                                if (onePageMessages == null || onePageMessages.isEmpty()) {
                                    return validMessages;
                                } else {
                                    return onePageMessages;
                                }
                            } else {
                                // With enough stored messages and no sync, the list is returned
                                // ascending with no network call.
                                Collections.reverse(validMessages);
                                return validMessages;
                            }
                        } else {
                            // start refresh
                            startRefresh();
                            // With nothing stored at all, history is requested from MSG_START_SEQ.
                            // A failed request becomes an empty list so that onValue still runs.
                            List<ChatMessage> history = loadHistory(type, id, MSG_START_SEQ, MSG_START_SEQ);
                            return history == null ? new ArrayList<ChatMessage>() : history;
                        }
                    }
                })
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return mergeLocalMessages((List<ChatMessage>) o);
                    }

                    // 合并未发送和正在发送的消息，并更新会话的最后一条消息
                    public List<ChatMessage> mergeLocalMessages(List<ChatMessage> list) throws Exception {
                        // loadedIds is rebuilt from the page chosen above, undoing every earlier
                        // clear. The additions below are therefore deduplicated against exactly
                        // what will be shown.
                        loadedIds.clear();
                        if (list == null) {
                            list = new ArrayList<>();
                        } else {
                            for (ChatMessage message : list) {
                                loadedIds.add(message.getChatId());
                            }
                        }
                        // 断层需要重新拉取
                        if (anchorSeq > 0 && batchMaxSeq < maxSeq) {
                            // An anchored page that ends below maxSeq is returned without unsent
                            // or sending messages and without the conversation repair below.
                            return list;
                        }
                        // 1.未发送的消息
                        List<ChatMessage> messages;
                        // Unsent messages are appended after the page, skipping ids already
                        // present.
                        if (!isAnonymous) {
                            messages = ChatStore.getInstance().loadUnsentMessages(type, id);
                        } else {
                            messages = ChatDataStore.getInstance().loadUnsentMessages(type, id);
                        }
                        if (messages != null && !messages.isEmpty()) {
                            for (ChatMessage message : messages) {
                                if (!loadedIds.contains(message.getChatId())) {
                                    loadedIds.add(message.getChatId());
                                    list.add(message);
                                }
                            }
                        }
                        // 2.正在发送的消息
                        if (!isAnonymous) {

                            // Messages the manager is still sending are appended too, filtered to
                            // this conversation by type and target and deduplicated the same way.
                            if (ChatManager.getInstance().pendingSends.size() > 0) {
                                for (Map.Entry<Long, ChatMessage> entry : ChatManager.getInstance().pendingSends.entrySet()) {
                                    ChatMessage message = entry.getValue();
                                    if (message != null && message.getConversationType() == type && message
                                            .getTargetId() == id && !loadedIds.contains(message.getChatId())) {
                                        loadedIds.add(message.getChatId());
                                        list.add(message);
                                    }
                                }
                            }
                        } else {
                            if (MeetChatManager.getInstance().pendingMessages.size() > 0) {
                                for (Map.Entry<Long, ChatMessage> entry : MeetChatManager.getInstance().pendingMessages
                                        .entrySet()) {
                                    ChatMessage message = entry.getValue();
                                    if (message != null && message.getConversationType() == type && message
                                            .getTargetId() == id && !loadedIds.contains(message.getChatId())) {
                                        loadedIds.add(message.getChatId());
                                        list.add(message);
                                    }
                                }
                            }
                        }
                        // fromSeq is 0 when no preview was delivered, so the difference is huge
                        // and no wait happens.
                        if (System.currentTimeMillis() - fromSeq < 1000) {
                            // 距上次展示不足1秒时稍候
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // 更新会话的最后一条消息
                        BuddyPair pair =
                                new BuddyPair(type, id);
                        // The conversation comes from the manager's cache first, then from the
                        // store.
                        ChatConversation chatConversation = null;
                        if (!isAnonymous) {
                            chatConversation = ChatManager.getInstance().conversations.get(pair);
                            if (chatConversation == null) {
                                chatConversation = ChatStore.getInstance().findConversation(type,
                                        id);
                            }
                        } else {
                            chatConversation = MeetChatManager.getInstance().conversations.get(id);
                            if (chatConversation == null) {
                                chatConversation = ChatDataStore.getInstance().findConversation(type,
                                        id);
                            }
                        }

                        if (chatConversation != null) {
                            ChatMessage conversationLastMessage = chatConversation.getMessage();
                            // The preview is rebuilt from the real last message only when the
                            // conversation's last message has a sequence and its stored copy now
                            // has status 2 (FLAG_RECALL). If no message is left, the old
                            // timestamp, send state 1 and an empty draft are used.
                            if (conversationLastMessage != null && conversationLastMessage.getSequence() != 0) {
                                ChatMessage messageInDB = null;

                                if (!isAnonymous) {
                                    messageInDB = ChatStore.getInstance().findMessage(DbManager.getInstance().getDaoSession().getChatMessageDao(),
                                            type, id, conversationLastMessage.getSequence());
                                } else {
                                    messageInDB = ChatDataStore.getInstance().findDuplicateMessage(DbManager.getInstance().getDaoSession().getMChatMessageDao(),
                                            type, id, conversationLastMessage.getSequence());
                                }
                                if (messageInDB != null && messageInDB.getStatus() == 2) {
                                    ChatMessage realLastMessage = null;
                                    if (!isAnonymous) {
                                        realLastMessage = ChatStore.getInstance().findLastMessage(
                                                type, id);
                                    } else {
                                        realLastMessage = ChatDataStore.getInstance().findLatestMessage(
                                                type, id);
                                    }
                                    chatConversation.setLastReadTime(realLastMessage == null ?
                                            conversationLastMessage.getTimestamp() : realLastMessage
                                            .getTimestamp());
                                    chatConversation.setSendState(realLastMessage == null ?
                                            1 : realLastMessage
                                            .getMessageType());
                                    chatConversation.setDraft(realLastMessage == null ? "" :
                                            realLastMessage.toJsonString());
                                    chatConversation.setMessage(realLastMessage);
                                    chatConversation.prefix = ChatMessageUtils.getSenderName
                                            (chatConversation, realLastMessage);
                                    chatConversation.setExtra(ChatMessageUtils
                                            .getMessagePreview(realLastMessage));

                                    // The repaired conversation is written to the store and the
                                    // cache, and a ConversationFlagEvent is posted for it.
                                    if (!isAnonymous) {
                                        ChatStore.getInstance().updateConversation(chatConversation);
                                        ChatManager.getInstance().putConversationByPair(pair, chatConversation);
                                    } else {
                                        ChatDataStore.getInstance().updateConversation(chatConversation);
                                        MeetChatManager.getInstance().putConversation(chatConversation);
                                    }
                                    // post update 渲染会话
                                    EventBus.getDefault().post(new EventParams.ConversationFlagEvent(chatConversation,
                                            isAnonymous));
                                }
                            }
                        }
                        return list;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())// Go back to main thread
                .subscribe(new DisposingObserver<List<ChatMessage>>() {
                    @Override
                    protected void onValue(List<ChatMessage> list) {
                        if (disposed) {
                            return;
                        }
                        // The working bottom is recomputed from the final list and takes the first
                        // non-zero sequence met. An unsent message at the front (sequence 0)
                        // leaves it at 0, so the next message sets it. The top only grows.
                        batchMinSeq = 0;
                        int firstShowIndex = -1;
                        if (list != null && !list.isEmpty()) {
                            int size = list.size();
                            for (int i = 0; i < size; i++) {
                                ChatMessage message = list.get(i);

                                if (batchMinSeq == 0) {
                                    batchMinSeq = message.getSequence();
                                }
                                if (batchMaxSeq < message.getSequence()) {
                                    batchMaxSeq = message.getSequence();
                                }

                                // 找到首条展示的消息位置
                                if (boundary > 0) {
                                    // boundary takes precedence over anchorSeq. With a boundary,
                                    // the first message at or after it is marked. With only an
                                    // anchor, exactly that sequence must be present, otherwise the
                                    // index stays -1.
                                    if (firstShowIndex == -1 && message.getSequence() >= boundary) {
                                        firstShowIndex = i;
                                        firstShowUnreadSeq = message.getSequence();
                                    }
                                } else if (anchorSeq > 0) {
                                    // get unread
                                    if (firstShowIndex == -1 && message.getSequence() == anchorSeq) {
                                        firstShowIndex = i;
                                    }
                                }
                            }
                            // 通知展示多少条未读
                            if (pendingCount > 0) {
                                chatView.onPageChanged(pendingCount);
                                pendingCount = 0;
                            }
                        }
                        // 需要同步但未拉取到消息时延长刷新等待
                        if (needSyncMsg && loadState == 0) {
                            startRefreshWithTimeout();
                        } else {
                            stopRefresh();
                        }
                        // The range is committed only here, after the list is final and on the
                        // main thread, as in the other delivery steps.
                        loadedMaxSeq = batchMaxSeq;
                        minSeq = batchMinSeq;

                        FriendiumLog.warn("first ,max=" + loadedMaxSeq + ",min="
                                + minSeq + ",firstShowUnreadSeq=" +
                                firstShowUnreadSeq + ",firstShowIndex=" + firstShowIndex + "serverMaxSeq=" + maxSeq);
                        chatView.onMessagesPageLoaded(list, firstShowUnreadSeq, firstShowIndex, false, anchorSeq,
                                baselineSeq);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the view gets a null list, index -1 and anchor 0, and the
                        // committed range is left as it was.
                        super.onError(e);
                        if (!disposed) {
                            // stop refresh
                            stopRefresh();
                            chatView.onMessagesPageLoaded(null, 0, -1, false, 0, baselineSeq);
                        }
                    }
                });
    }

    /**
     * Posts a preview list to the view without recording ids or moving the range. fromSeq is
     * stamped on the main thread when the list is delivered, and mergeLocalMessages reads it.
     */
    public void showMessages(List<ChatMessage> list, final long showFromSeq, final int showFromIndex) {
        if (!disposed && list != null && !list.isEmpty()) {
            final List<ChatMessage> result = list;
            //主线程刷新屏幕
            AppEnv.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    fromSeq = System.currentTimeMillis();
                    chatView.onMessagesRangeLoaded(result, showFromSeq, showFromIndex);
                }
            });
        }
    }

    /**
     * Collects about 20 visible messages around anchorSeq from the store. It first reads up to 5
     * windows of 20 forward; with anchor 1000500 these are 1000500–1000519, then 1000520–1000539,
     * and so on. It stops at an empty window or once it has 20 messages. With fewer than 18, it
     * reads up to 5 windows backward, first 1000499 down to 1000480, prepending each so the result
     * stays oldest first. Recalled (status 2) and already seen messages are skipped.
     */
    public List<ChatMessage> loadUnreadMessages(final int type, final long id) {
        List<ChatMessage> result = new ArrayList<>();
        // 先向后查询5*20=100条
        for (int i = 0; i < 5; i++) {
            List<ChatMessage> messages;
            if (!isAnonymous) {
                messages = ChatStore.getInstance().loadMessagesBetween(anchorSeq +
                                i * 20, anchorSeq - 1 + (i + 1) * 20,
                        type, id, 20);
            } else {
                messages = ChatDataStore.getInstance().loadMessagesBetween(anchorSeq +
                                i * 20, anchorSeq - 1 + (i + 1) * 20,
                        type, id, 20);
            }
            if (messages != null && !messages.isEmpty()) {
                // The bottom is set from the first forward window only if nothing set it before.
                // The top follows the last message of each window.
                if (batchMinSeq == 0) {
                    batchMinSeq = messages.get(0).getSequence();
                }
                batchMaxSeq = messages.get(messages.size() - 1).getSequence();

                for (ChatMessage message : messages) {
                    if (message.getStatus() != 2 &&
                            !loadedIds.contains(message.getChatId())) {
                        result.add(message);
                        loadedIds.add(message.getChatId());
                    }
                }
            } else {
                break;
            }
            if (result.size() >= 20) {
                break;
            }
        }
        if (result.size() < 18) {
            // 不足时向前补齐
            for (int i = 0; i < 5; i++) {
                List<ChatMessage> onceMessages = new ArrayList<>();
                List<ChatMessage> messages;
                if (!isAnonymous) {
                    messages = ChatStore.getInstance().loadMessageRange(anchorSeq - 1 -
                                    i * 20,
                            anchorSeq - (i + 1) * 20,
                            type, id, 20, true);
                } else {
                    messages = ChatDataStore.getInstance().loadMessagesInRange(anchorSeq - 1 -
                                    i * 20,
                            anchorSeq - (i + 1) * 20,
                            type, id, 20, true);
                }
                if (messages != null && !messages.isEmpty()) {
                    // Backward windows may lift the top when the forward pass found nothing, and
                    // each one moves the bottom to its index 0.
                    if (batchMaxSeq < messages.get(messages.size() - 1).getSequence()) {
                        batchMaxSeq = messages.get(messages.size() - 1).getSequence();
                    }
                    batchMinSeq = messages.get(0).getSequence();
                    for (ChatMessage message : messages) {
                        if (message.getStatus() != 2
                                && !loadedIds.contains(message.getChatId())) {
                            onceMessages.add(message);
                            loadedIds.add(message.getChatId());
                        }
                    }

                    result.addAll(0, onceMessages);
                    if (result.size() >= 20) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Fills the span between startSeq and endSeq on the executor, trying the store first through
     * loadOlderBatches. When that yields nothing, one server page is fetched at endSeq and the
     * refresh flag tells the view to replace its list. A stored result that does not reach down to
     * startSeq + 1 also replaces it; otherwise only unseen messages are appended. In both cases,
     * unread is cleared with maxSeq and the newest chat id, and the range is committed on the main
     * handler before onMessagesRefreshed.
     */
    public void loadMessagesInRange(final int type, final long id, final long startSeq, final long
            endSeq) {
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                // DB消息连续
                List<ChatMessage> messages = loadOlderBatches(type, id, endSeq, startSeq + 1);
                boolean refresh = false;
                if (messages.isEmpty()) {
                    // DB消息不连续，拉取指定范围消息
                    List<ChatMessage> pageMessages = loadHistoryPage(type, id, endSeq, endSeq, true);
                    if (pageMessages != null) {
                        messages.addAll(pageMessages);
                        refresh = true;
                    }
                } else {
                    Collections.reverse(messages);
                    // After the reverse the list is oldest first. A first sequence above startSeq
                    // + 1 means the stored run stopped short; for example, startSeq 1000100 with a
                    // first message of 1000140.
                    if (messages.get(0).getSequence() > startSeq + 1) {
                        refresh = true;
                    }
                }
                final List<ChatMessage> result = new ArrayList<>();
                final boolean refreshResult = refresh;
                if (!messages.isEmpty()) {
                    // A replacing list resets the anchor, the ids and the bottom, while an
                    // appended list keeps them.
                    if (refreshResult) {
                        anchorSeq = 0;
                        loadedIds.clear();
                        batchMinSeq = messages.get(0).getSequence();
                    }
                    batchMaxSeq = messages.get(messages.size() - 1).getSequence();
                    // Replacing mode adds every message, while appending mode adds only those
                    // whose ids were new.
                    for (ChatMessage message : messages) {
                        if (!loadedIds.contains(message.getChatId())) {
                            loadedIds.add(message.getChatId());
                            if (!refreshResult) {
                                result.add(message);
                            }
                        }
                        if (refreshResult) {
                            result.add(message);
                        }
                    }
                    // 刷新当前会话未读数
                    clearUnread(type, id, getMaxSeq(), messages.get(messages.size() - 1).getChatId(), false);
                }
                //主线程刷新屏幕
                AppEnv.getHandler()
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                if (!disposed && chatView != null) {
                                    loadedMaxSeq = batchMaxSeq;
                                    minSeq = batchMinSeq;

                                    chatView.onMessagesRefreshed(result, refreshResult);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Reads up to 5 stored batches of 50 going back from startSeq2 and returns them only if the
     * sequence run is unbroken. The lower bound is first limited to 50 below the top, so startSeq2
     * 1000300 with minSeq2 1000100 becomes 1000251. Batch i covers startSeq2 - 50i down to minSeq2
     * - 50i. The loop stops at an empty batch or once a batch reaches down to minSeq2.
     */
    private List<ChatMessage> loadOlderBatches(int chatType, long chatId, long startSeq2, long minSeq2) {
        long tempSeq = startSeq2 - minSeq2;
        if (tempSeq >= 50L) {
            minSeq2 = startSeq2 - 50L + 1L;
        }

        List<ChatMessage> temp = new ArrayList<>();
        int limit = 50;
        //最多加载 5 批
        for (int i = 0; i < 5; i++) {
            List<ChatMessage> list;
            if (!isAnonymous) {
                list = ChatStore.getInstance().loadMessageRange(
                        startSeq2 - i * limit, minSeq2 - i * limit, chatType, chatId, limit, false);
            } else {
                list = ChatDataStore.getInstance().loadMessagesInRange(
                        startSeq2 - i * limit, minSeq2 - i * limit, chatType, chatId, limit, false);
            }
            if (list != null && !list.isEmpty()) {
                long last = list.get(list.size() - 1).getSequence();
                // A full batch counts as unbroken. A short batch must descend one at a time from
                // startSeq2 - 50i; 1000300, 1000299, 1000297 has a gap. In that case everything
                // gathered so far is discarded and an empty list is returned.
                boolean hasMore = list.size() == limit;
                long cursor = startSeq2 - i * limit + 1;
                int distinct = 0;
                for (ChatMessage tmp : list) {
                    if (tmp.getStatus() != 2) {
                        // Calling getExtra parses the extra ahead of display, as loadLocalMessages
                        // does. Types 1 and 99 are skipped.
                        if (tmp.getMessageType() != 1 && tmp.getMessageType() != 99) {
                            tmp.getExtra();
                        }
                        temp.add(tmp);
                    }
                    if (!hasMore) {
                        if (cursor - tmp.getSequence() == 1L) {
                            distinct++;
                        }
                        cursor = tmp.getSequence();
                    }
                }
                if (!hasMore) {
                    hasMore = (distinct == list.size());
                }
                if (!hasMore) {
                    temp.clear();
                    break;
                }
                // last is the lowest sequence of this batch. Reaching minSeq2 means the requested
                // span is covered.
                if (last > 0 && last <= minSeq2) {
                    //到头了
                    break;
                }
            } else {
                break;
            }
        }
        return temp;
    }

    /**
     * 定位某条消息
     * @param useCache 是否允许使用db缓存的消息
     * @param lastTs 定位前的位置，传0时使用当前最大序号
     * @param version 要定位到哪一条消息
     * @param chatType 聊天类型
     * @param chatId 聊天对象
     * @param keepRange 是否保留当前范围
     */
    public void locateMessage(final boolean useCache, final long lastTs, final long version, final int chatType, final long chatId, final boolean keepRange) {
        // The foot progress is hidden and the forward-load flags are reset before the search.
        // Everything else runs on the executor, and results reach the view through applyMessages
        // or finishLoad.
        showFootProgress(false);
        resetLoadState();
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                FriendiumLog.warn("---开始查找 min="+minSeq+",max="+loadedMaxSeq);
                //如果当前范围不用保留，则记录当前范围
                if (!keepRange) {
                    // When lastTs is 0, the current loadedMaxSeq is used as the return point and the
                    // range is marked completed.
                    pendingRange = new SyncState(minSeq, loadedMaxSeq, lastTs == 0 ? loadedMaxSeq : lastTs, lastTs == 0);
                }
                // These three fields carry the MessageActionListener results of the server load
                // below and are reset for each search.
                isEnd = false;
                lastLoadedTime = 0;
                pendingIds.clear();
                boolean reloadBatch = true;

                //距离一批的消息位置距离
                int offerIndex = (int) (minSeq - version);
                if (offerIndex < 90 && offerIndex > 0) {
                    //在范围内，但不需要重新加载一批
                    reloadBatch = false;
                }
                // With keepRange, a target above minSeq is measured from loadedMaxSeq instead, and
                // anything within 90 after the top is appended. Without keepRange it stays a fresh
                // batch.
                if (offerIndex < 0 && keepRange) {
                    //晚于当前批次
                    offerIndex = (int) (loadedMaxSeq - version);
                    if (offerIndex > -90) {
                        reloadBatch = false;
                    }
                }

                // The store is tried first only when useCache allows it. A rejected stored list
                // falls through to the server with canUse set to false.
                boolean canUse = useCache;
                int selection = -1;
                if (canUse) {
                    List<ChatMessage> list;
                    // Ids of every row read, shown or not, later added to loadedIds when the
                    // stored run is used.
                    Set<Long> ids = new HashSet<>();

                    // Windows: gap fill is version - 5 to minSeq - 1 or loadedMaxSeq + 1 to version +
                    // 10; a fresh batch is version - 5 to version + 45 when older, or version - 40
                    // to version + 10 otherwise.
                    if (!reloadBatch) {
                        if (offerIndex > 0) {
                            if (!isAnonymous) {
                                list = ChatStore.getInstance().loadMessagesBetween(version - 5, minSeq - 1,
                                        chatType, chatId, 0);
                            } else {
                                list = ChatDataStore.getInstance().loadMessagesBetween(version - 5, minSeq - 1,
                                        chatType, chatId, 0);
                            }
                        } else {
                            if (!isAnonymous) {
                                list = ChatStore.getInstance().loadMessagesBetween(loadedMaxSeq + 1, version + 10,
                                        chatType, chatId, 0);
                            } else {
                                list = ChatDataStore.getInstance().loadMessagesBetween(loadedMaxSeq + 1, version + 10,
                                        chatType, chatId, 0);
                            }
                        }
                    } else {
                        if (offerIndex > 0) {
                            if (!isAnonymous) {
                                list = ChatStore.getInstance().loadMessagesBetween(version - 5,
                                        version + 45,
                                        chatType, chatId, 0);
                            } else {
                                list = ChatDataStore.getInstance().loadMessagesBetween(version - 5,
                                        version + 45,
                                        chatType, chatId, 0);
                            }
                        } else {
                            if (!isAnonymous) {
                                list = ChatStore.getInstance().loadMessagesBetween(version - 40,
                                        version + 10,
                                        chatType, chatId, 0);
                            } else {
                                list = ChatDataStore.getInstance().loadMessagesBetween(version - 40,
                                        version + 10,
                                        chatType, chatId, 0);
                            }
                        }
                    }
                    // Builds an unbroken run that contains the target. Before the run starts, rows
                    // below version are collected when the target is older, without fixing the
                    // start; the target or the first other row fixes it. After that, each row must
                    // be exactly one above the previous. A gap before the target, with fewer than
                    // 10 rows so far, restarts the run and marks a fresh batch; any other gap ends
                    // it.
                    if (list != null && list.size() > 0) {
                        int count = list.size();
                        long first = list.get(0).getSequence();
                        long last = list.get(count - 1).getSequence();
                        List<ChatMessage> msgList = new ArrayList<>();
                        long cursor = 0;
                        for (int i = 0; i < count; i++) {
                            ChatMessage msg = list.get(i);
                            ids.add(msg.getChatId());
                            if (cursor == 0) {
                                if (msg.getSequence() == version) {
                                    selection = msgList.size();
                                    cursor = version;
                                    msgList.add(msg);
                                } else if (offerIndex > 0 && msg.getSequence() < version) {
                                    //偏过的情况
                                    if (msg.getStatus() != 2) {
                                        msgList.add(msg);
                                    }
                                } else {
                                    cursor = msg.getSequence();
                                    if (msg.getStatus() != 2) {
                                        msgList.add(msg);
                                    }
                                }
                                continue;
                            }
                            if (msg.getSequence() - cursor == 1) {
                                if (selection == -1 && msg.getSequence() == version) {
                                    selection = msgList.size();
                                }
                                cursor = msg.getSequence();
                                if (msg.getStatus() != 2) {
                                    msgList.add(msg);
                                }
                            } else if (selection == -1 && msgList.size() < 10) {
                                cursor = msg.getSequence();
                                msgList.clear();
                                reloadBatch = true;
                            } else {
                                break;
                            }
                        }
                        //保证消息窗口完整
                        if (cursor >= version && (msgList.size() >= 15
                                || minSeq - last == 1 || first - loadedMaxSeq == 1)) {
                            // The stored run is used when it reaches the target and either holds
                            // at least 15 messages or touches the loaded window, e.g. minSeq
                            // 1000500 with a run ending at 1000499. A run that touches neither
                            // side replaces the window and the ids. A touching run only extends
                            // the matching side and adds its ids.
                            boolean isBetweenSeq = false;
                            if (minSeq - last != 1 && first - loadedMaxSeq != 1) {
                                isBetweenSeq = true;
                            }
                            if (offerIndex > 0) {
                                batchMinSeq = first;
                            } else {
                                batchMaxSeq = last;
                            }
                            if (isBetweenSeq) {
                                batchMinSeq = first;
                                batchMaxSeq = msgList.get(msgList.size() - 1).getSequence();
                                loadedIds.clear();
                                loadedIds.addAll(ids);
                            } else {
                                loadedIds.addAll(ids);
                            }
                            applyMessages(msgList, selection, isBetweenSeq);
                            return;
                        }
                        // The stored rows were not enough, so the server load below runs.
                        canUse = false;
                    }
                }
                if (!canUse) {
                    startRefresh();
                    //补一批
                    int limit;
                    long limitSeq;
                    // Server request size and start. An older target with a fresh batch asks for
                    // 50 from version + 45. A gap fill asks from minSeq - 1 for at least 50, and
                    // enough to reach version - 5; minSeq 1000500 and version 1000450 give 55 from
                    // 1000499. A newer target asks for 50 from version + 5 and always appends.
                    if (offerIndex > 0) {
                        if (reloadBatch) {
                            limit = 50;
                            limitSeq = version - 5 + 50;
                        } else {
                            limit = (int) (minSeq - (version - 5));
                            limitSeq = minSeq - 1;
                        }
                    } else {
                        limit = 50;
                        limitSeq = version + 5;
                        reloadBatch = false;
                    }
                    if (limit < 50) {
                        limit = 50;
                    }
                    // Pages backward from limitSeq with isScrolled true, so rows are not
                    // deduplicated and their ids collect in pendingIds. onRead fires if the target
                    // itself comes back recalled, and onDelete reports the lowest sequence of each
                    // page.
                    List<ChatMessage> messageList = loadMessages(chatType, chatId,
                            limitSeq, loadedMaxSeq, true, limit, version,
                            new MessageActionListener() {
                                @Override
                                public void onRead(long ts) {
                                    isEnd = true;
                                }

                                @Override
                                public void onDelete(long ts) {
                                    lastLoadedTime = ts;
                                }
                            });
                    // A recalled target ends the search through finishLoad(true, 0) without a
                    // list.
                    if (isEnd) {
                        isEnd = false;
                        lastLoadedTime = 0;
                        pendingIds.clear();
                        finishLoad(true, 0);
                        return;
                    }
                    // An empty or failed load ends through finishLoad(false, 0).
                    if (messageList == null || messageList.size() == 0) {
                        isEnd = false;
                        lastLoadedTime = 0;
                        pendingIds.clear();
                        finishLoad(false, 0);
                    } else {
                        List<ChatMessage> msgTmpList = new ArrayList<>();
                        int messageIndex = selection;
                        // Appending keeps only rows not yet shown and records the target's index
                        // in the full list. A fresh batch keeps the whole list and stops at the
                        // first row with the target sequence.
                        for (int i = 0; i < messageList.size(); i++) {
                            if (!reloadBatch && !loadedIds.contains(messageList.get(i).getChatId())) {
                                msgTmpList.add(messageList.get(i));
                            }
                            if (messageList.get(i).getSequence() == version) {
                                if (reloadBatch) {
                                    messageIndex = i;
                                    break;
                                }
                                messageIndex = i;
                            }
                        }
                        if (reloadBatch) {
                            msgTmpList.addAll(messageList);
                        }
                        if (messageIndex >= 0) {
                            boolean betweenSeq = reloadBatch;
                            // A fresh batch of fewer than 20 rows is applied like an appended one
                            // and keeps the current ids. Otherwise the ids are replaced by
                            // pendingIds and the top by the last row. In both cases the bottom
                            // becomes the sequence reported through onDelete.
                            if (betweenSeq && msgTmpList.size() < 20) {
                                betweenSeq = false;
                            }
                            if (betweenSeq) {
                                loadedIds.clear();
                                loadedIds.addAll(pendingIds);
                                batchMinSeq = lastLoadedTime;
                                batchMaxSeq = msgTmpList.get(msgTmpList.size() - 1).getSequence();
                            } else {
                                batchMinSeq = lastLoadedTime;
                                loadedIds.addAll(pendingIds);
                            }
                            pendingIds.clear();
                            applyMessages(msgTmpList, messageIndex, betweenSeq);
                        } else {
                            finishLoad(false, 0);
                        }
                    }
                }
            }
        });
    }

    /**
     * Posted. It clears the return point even when the loader is already disposed, then stops the
     * spinner and reports through onStatusChanged.
     */
    public void finishLoad(boolean hide, int count) {
        AppEnv.getHandler().post(new Runnable() {
            @Override
            public void run() {
                pendingRange = null;
                if (disposed) {
                    return;
                }
                stopRefresh();
                chatView.onStatusChanged(hide, count);
            }
        });
    }

    /**
     * 加载完数据并设置seq id
     * @param msgList
     */
    public void applyMessages(final List<ChatMessage> msgList, final int selection, final boolean betweenSeq) {

        // Posted so that the view, the spinner and the committed range change together on the main
        // thread. The working range set by locateMessage becomes the committed range only after
        // the view has the list.
        AppEnv.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                if (chatView != null) {
                    stopRefresh();
                    chatView.onMessagesLoaded(msgList, selection, betweenSeq);
                    loadedMaxSeq = batchMaxSeq;
                    minSeq = batchMinSeq;
                    FriendiumLog.warn("---跳转结束后 min="+minSeq+",max="+loadedMaxSeq);
                }
            }
        });
    }

    /**
     * Returns to a saved SyncState on the main thread, since it reads the RecyclerView. If the
     * version lies inside the committed window, the adapter is searched and a match is scrolled to
     * and highlighted, with index -1 when the range was completed. Otherwise a window around the
     * version is read from the store on the executor and replaces the list through
     * onMessagesInserted. pendingRange is cleared in both cases.
     */
    public void scrollToRange(final SyncState range, final RecyclerView view, final MessageChatAdapter adapter) {

        final boolean head = range.completed;
        resetLoadState();

        int index = -1;
        if (minSeq < range.version && loadedMaxSeq >= range.version) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
            if (layoutManager != null) {
                int first = layoutManager.findFirstVisibleItemPosition();
                int count = layoutManager.getItemCount();
                // Only positions from the first visible item to the end are searched. A match
                // above the viewport is missed, and the reload below runs instead.
                for (int i = first; i < count; i++) {
                    ChatMessage msg = adapter.getItem(i);
                    if (range.version == msg.getSequence()) {
                        index = i;
                        break;
                    }
                }
                if (index > -1) {
                    adapter.scrollToAndHighlight(layoutManager, range.completed ? -1 : index, view);
                    pendingRange = null;
                    return;
                }
            }
        }
        if (index == -1) {
            AsyncExecutor.submitTask(new Runnable() {
                @Override
                public void run() {
                    long sequence;
                    long sequenceMax;
                    List<ChatMessage> list;
                    // A saved window of at most 100 sequences is reloaded whole. A wider one is
                    // cut to 100 around the version, with at most 48 on the shorter side. For
                    // example, lastSequence 1001000, lastTime 1001400 and version 1001380 give add
                    // 20, so the window runs from 1001300 to 1001400.
                    if (range.lastTime - range.lastSequence <= 100) {
                        sequence = range.lastSequence;
                        sequenceMax = range.lastTime;
                        if (!isAnonymous) {
                            list = ChatStore.getInstance().loadMessagesBetweenWithTypes(range.lastSequence - 1, range.lastTime + 1, chatType, chatId, true);
                        } else {
                            list = ChatDataStore.getInstance().loadMessagesBetweenExclusive(range.lastSequence - 1, range.lastTime + 1, chatType, chatId, true);
                        }
                    } else {
                        int sub = (int) (range.version - range.lastSequence);
                        int add = (int) (range.lastTime - range.version);
                        if (sub >= add) {
                            if (add > 48) {
                                add = 48;
                            }
                            sequenceMax = range.version + add;
                            sequence = range.version - (100 - add);
                            if (sequence < range.lastSequence) {
                                sequence = range.lastSequence;
                            }
                        } else {
                            if (sub > 48) {
                                sub = 48;
                            }
                            sequence = range.version - sub;
                            sequenceMax = range.version + (100 - sub);
                            if (sequenceMax > range.lastTime) {
                                sequenceMax = range.lastTime;
                            }
                        }
                        if (!isAnonymous) {
                            list = ChatStore.getInstance().loadMessagesBetweenWithTypes(sequence - 1, sequenceMax + 1, chatType, chatId, true);
                        } else {
                            list = ChatDataStore.getInstance().loadMessagesBetweenExclusive(sequence - 1, sequenceMax + 1, chatType, chatId, true);
                        }
                    }
                    int selection = -1;
                    if (list != null && list.size() > 0) {
                        // The ids are replaced by the reloaded rows. The working range is set to
                        // the computed window, not to the rows' own first and last sequences. An
                        // empty result leaves ids and range unchanged but is still delivered and
                        // committed.
                        loadedIds.clear();
                        for (int i = 0; i < list.size(); i++) {
                            loadedIds.add(list.get(i).getChatId());
                            if (selection == -1 && list.get(i).getSequence() == range.version) {
                                selection = i;
                            }
                        }
                        batchMinSeq = sequence;
                        batchMaxSeq = sequenceMax;
                    }
                    final int finalSelection = selection;
                    final List<ChatMessage> found = list;
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            pendingRange = null;
                            if (disposed) {
                                return;
                            }
                            // A completed range passes -1 instead of the found index.
                            chatView.onMessagesInserted(found, head ? -1 : finalSelection);
                            minSeq = batchMinSeq;
                            loadedMaxSeq = batchMaxSeq;
                            FriendiumLog.warn("---原路返回 min="+minSeq+",max="+loadedMaxSeq+",index="+finalSelection);
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs on the serial executor and stores the server limit in MeetChatManager.sendMode when ret
     * is 0. A missing response or a parse error leaves the old value.
     */
    public void fetchAnonymousMsgLimit() {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {

                MiliaoChatMessage.GetNewAnonymousMsgLimitReq.Builder builder =
                        MiliaoChatMessage.GetNewAnonymousMsgLimitReq.newBuilder();
                builder.setUid(AccountManager3.getInstance().getUuid());

                PacketData packet = new PacketData();
                packet.setCommand("anonymous.chat.msgLimit");

                packet.setData(builder.build().toByteArray());

                PacketData response = MiLinkClientAdapter.getInstance().sendSync(packet);
                if (response != null) {
                    try {
                        MiliaoChatMessage.GetNewAnonymousMsgLimitRsp rsp = MiliaoChatMessage.GetNewAnonymousMsgLimitRsp.parseFrom(response.getData());
                        if (rsp != null && rsp.getRet() == 0) {
                            int sendLimit = rsp.getLimit();
                            MeetChatManager.getInstance().sendMode = sendLimit;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Reads a conversation's failed messages on the executor and hands the first to the view with
     * its AtMsg extra, or null when the extra is of another type. When there is more than one, the
     * entry at index 1 is removed from the unsent store.
     */
    public void showMessageAt(final int conversationType, final long targetId) {
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                List<ChatMessage> messages;
                if (!isAnonymous) {
                    messages = ChatStore.getInstance().loadFailedMessages(conversationType, targetId);
                } else {
                    messages = ChatDataStore.getInstance().loadFailedMessages(conversationType, targetId);
                }
                if (messages == null || messages.isEmpty()) {
                    return;
                }
                int count = messages.size();
                final ChatMessage message = messages.get(0);
                if (count > 1) {
                    if (!isAnonymous) {
                        ChatStore.getInstance().deleteUnsentMessage(messages.get(1).getChatId());
                    } else {
                        ChatDataStore.getInstance().deleteUnsentMessage(messages.get(1).getChatId());
                    }

                }
                ExtMessage extMsg = message.getExtra();
                if (extMsg == null || !(extMsg instanceof AtMsg)) {
                    extMsg = null;
                }
                final AtMsg extra = (AtMsg) extMsg;
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (disposed) {
                            return;
                        }
                        chatView.onMessageExtraUpdated(message, extra);
                    }
                });
            }
        });
    }

    /**
     * Type 26 message whose AudioMsg extra carries the audio of the meet card.
     */
    public ChatMessage createMeetMessage(int chatType, long id, MeetBean meetBean) {
        ChatMessage message = createMessage(chatType, id, 26, "", false);

        AudioMsg msg = new AudioMsg();
        msg.mimeType = meetBean.mimeType;
        msg.url = meetBean.url;
        msg.duration = meetBean.duration;
        msg.md5 = meetBean.md5;
        msg.size = meetBean.size;
        msg.fileName = meetBean.fileName;
        message.setExtra(msg);

        return message;
    }

    /**
     * Same as buildMessage with flag 0, so a disguised message also runs the counter there.
     */
    public static ChatMessage createMessage(int chatType, long id, int type, String content, boolean disguise) {
        return buildMessage(chatType, id, type, content, disguise, 0);
    }

    /**
     * Builds a local outgoing message with sequence 0 until the server assigns one, status 101 and
     * a time-based chat id. The content is used as both body and keywords, and disguise sets lock
     * type 2.
     */
    public static ChatMessage buildMessage(int chatType, long id, int type, String content, boolean disguise, int flag) {
        ChatMessage message = new ChatMessage();
        message.setConversationType(chatType);
        message.setTargetId(id);
        message.setMessageType(type);
        message.setSenderId(AccountManager3.getInstance().getUuid());
        message.setChatId(generateTimeBasedId());
        message.setSequence(0);
        message.setThemeStyle(ThemeUtils.getBubble());
        message.setStatus(101);
        message.setTimestamp(CalendarUtils.currentTimeMillis());
        message.setBody(content);
        message.setKeywords(content);
        message.setParsedContent((MessageDto) null);
        message.setMsgLockType(disguise ? 2 : 0);

        // For disguised messages with flag 0, a per-user counter advances on every message. For
        // types 1, 11 and 2, a value landing in 20–29 jumps to 30 and one in 100–109 jumps to 110,
        // and the message id is added to blockedIds. Example: stored 19 with type 1 gives 20,
        // which becomes 30; the same with type 5 stores 20 without blocking. Values above 110 are
        // no longer saved.
        if (disguise && flag == 0) {
            boolean useCounter = false;
            if (type == 1 || type == 11 || type == 2) {
                useCounter = true;
            }
            int counter = PreferenceUtils.getUserInt("secret_send_count", 0);
            counter++;

            if (useCounter) {
                if (counter >= 20 && counter <= 29) {
                    counter = 30;
                    ChatManager.getInstance().blockedIds.add(message.getChatId());
                } else if (counter >= 100 && counter <= 109) {
                    counter = 110;
                    ChatManager.getInstance().blockedIds.add(message.getChatId());
                }
            }
            if (counter <= 110) {
                PreferenceUtils.setUserInt("secret_send_count", counter);
            }
        }
        // Only group messages (type 1) carry the sender's avatar and display name.
        if (chatType == 1) {
            message.setSenderIcon(AccountManager3.getInstance().getAvatarUrl());
            message.setSenderName(AccountManager3.getInstance().getDisplayName());
        }
        // The flag is stored as the scene type. The send paths pass 1 when isAnonymous.
        message.setSceneType(flag);
        return message;
    }

    public void updateConversation(ChatMessage message) {
        if (!isAnonymous) {
            ChatManager.getInstance().updateConversation(message, message.getTargetId(), false, true);
        } else {
            MeetChatManager.getInstance().updateConversation(message, message.getTargetId(), false, true);
        }
    }

    /**
     * Sends a type 24 card with the current user's profile. If msg is not empty, the text is
     * queued 200 ms after the card.
     */
    public void sendGreeting(final int conversationType, final long targetId, final String msg) {
        UserInfo mUserInfo = new UserInfo();
        mUserInfo.uid = AccountManager3.getInstance().getUuid();
        mUserInfo.firstName = AccountManager3.getInstance().getFirstName();
        mUserInfo.lastName = AccountManager3.getInstance().getLastName();
        mUserInfo.phoneNum = AccountManager3.getInstance().getPhoneNumber();
        mUserInfo.region = AccountManager3.getInstance().getRegion();
        mUserInfo.avatar = AccountManager3.getInstance().getAvatarUrl();
        sendMessage(conversationType, targetId, 24, "", mUserInfo, false, null, false);
        if (!TextUtils.isEmpty(msg)) {
            AppEnv.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (disposed) {
                        return;
                    }
                    sendMessage(conversationType, targetId, 1, msg, null, false, null, false);
                }
            }, 200L);
        }
    }

    /**
     * anim is passed as the gift type and internalView as anonymousSend of the three-argument
     * sendGift. onGiftSent with the balance is reported only when internalView is false.
     */
    public void sendGift(Gift gift, int balance, boolean internalView, int anim) {
        if (chatView != null) {
            sendGift(gift, anim, internalView);
            if (!internalView) {
                chatView.onGiftSent(gift, balance);
            }
        }
    }

    public int anchorPosition = 0;

    public long anchorTime = 0L;

    private long lastLoadTime = 0L;

    /**
     * Builds, shows and sends one message on Rx io. matchAt becomes the disguise flag, and an
     * unsent copy is stored only when saveToDb is set. The send returns the server sequence on
     * success or a negative code. Anonymous chats send only private chats (type 0), so any other
     * type keeps -1, which matches none of the handled codes.
     */
    public void sendMessage(int chatType, long chatId, int type, String content, ExtMessage ext,
                            boolean saveToDb, MessageDto parsedContent, boolean matchAt) {

        Observable.just("").map(new Function<Object, ChatMessage>() {
            @Override
            public ChatMessage apply(Object o) throws Exception {

                final ChatMessage message = buildMessage(chatType, chatId, type, content, matchAt,
                        isAnonymous ? 1 : 0);
                message.setExtra(ext);

                message.setParsedContent(parsedContent);

                if (ext != null && ext instanceof BannerMsg && ((BannerMsg) ext).data != null) {
                    BannerMsg bannerMsg = (BannerMsg) ext;
                    // Only a banner whose animation type is 6 gets theme style 1047. Any other ext
                    // keeps the default style.
                    if (bannerMsg.data.animationType == 6) {
                        message.setThemeStyle(1047);
                    }
                }

                // The view gets the message before it is stored or sent.
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) {
                            chatView.onMessageAdded(message);
                        }
                    }
                });

                // The conversation preview is updated before the network call.
                updateConversation(message);

                if (saveToDb) {
                    if (!isAnonymous) {
                        ChatStore.getInstance().saveUnsentMessage(message);
                    } else {
                        ChatDataStore.getInstance().saveUnsentMessage(message);
                    }
                }

                long result = -1;
                if (!isAnonymous) {
                    if (chatType == 0) {
                        result = ChatManager.getInstance().sendChatMessage(message, false);
                    } else {
                        result = ChatManager.getInstance().sendGroupMessage(message, false);
                    }
                } else {
                    if (chatType == 0) {
                        result = MeetChatManager.getInstance().sendMessage(message, false);
                    }
                }

                FriendiumLog.debug("---result seq =" + result);

                // A positive result becomes the message's sequence. If the loader was disposed in
                // the meantime, a MessageDeleteEvent is posted instead of touching the view.
                if (result > 0) {
                    message.setSequence(result);
                    if (disposed) {
                        EventBus.getDefault().post(new EventParams.MessageDeleteEvent(message,
                                isAnonymous));
                    }
                } else if (result < 0) {
                    // Negative codes reach the view 200 ms later. -6014 calls
                    // onConversationRemoved and -6600 calls onMessageRead. -6101 refreshes the
                    // group from the server and reports onGroupMemberChanged(info, 0, 1). -6102
                    // marks the cached group muted, saves it and calls onRefreshFinished. Other
                    // codes are ignored.
                    final long errorCode = result;
                    AppEnv.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!disposed) {
                                if (errorCode == -6014L) {
                                    chatView.onConversationRemoved(message.getChatId());
                                } else if (errorCode == -6600L) {
                                    chatView.onMessageRead(message.getChatId());
                                } else if (errorCode == -6101L) {
                                    GroupManager.INSTANCE.getGroupInfoFromServer(chatId, null);
                                    GroupInfo info = GroupCacheManager.INSTANCE.getCachedGroupInfo(chatId);
                                    chatView.onGroupMemberChanged(info, 0, 1);
                                } else if (errorCode == -6102L) {
                                    GroupInfo info = GroupCacheManager.INSTANCE.getCachedGroupInfo(chatId);
                                    if (info != null) {
                                        info.setMuted(true);
                                    }
                                    GroupDbHelper.INSTANCE.updateGroup(info);
                                    chatView.onRefreshFinished();
                                }
                            }

                        }
                    }, 200);
                }

                return message;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposingObserver<ChatMessage>() {
            @Override
            protected void onValue(ChatMessage value) {
                if (!ChatMessageLoader.this.disposed) {
                    if (value != null && value.getSequence() > 0) {
                        chatView.onMessageSent(value.getSequence(), true, 0, value.getChatId());

                        // loadedMaxSeq and batchMaxSeq move together, and only while the view is at the
                        // latest messages. Otherwise the loaded range is left as it was.
                        if (isAtLatest()) {
                            loadedMaxSeq = value.getSequence();
                            batchMaxSeq = loadedMaxSeq;
                        }
                    }
                }
            }
        });
    }

    /**
     * While the view is at the latest message, the top follows this message. updateSeq then only
     * records its id, because loadedMaxSeq already equals the sequence. Otherwise only the view
     * changes.
     */
    public void addMessage(ChatMessage message) {
        if (!disposed) {
            chatView.onMessageAdded(message);
            if (isAtLatest()) {
                batchMaxSeq = message.getSequence();
                loadedMaxSeq = batchMaxSeq;

                updateSeq(message.getSequence(), message.getChatId());
            }
        }
    }

    /**
     * atType 2 marks the whole group and 1 the listed users. A null list becomes empty, and the
     * message is type 11.
     */
    public void sendRichText(int chatType, long chatId, String content, ArrayList<AtMsg.AtUser> atUsers, boolean atAll,
                             MessageDto parsedContent, boolean matchAt) {
        AtMsg atMsg = new AtMsg();
        atMsg.atType = atAll ? 2 : 1;
        atMsg.atUsers = atUsers == null ? new ArrayList<>() : atUsers;
        sendMessage(chatType, chatId, 11, content, atMsg, false, parsedContent, matchAt);
    }

    /**
     * Types 3 and above are shown only when anonymousSend is set, and types below 3 only when it
     * is not; type 1 normal is shown, type 4 normal is dropped. The message is a type 70 group
     * message to the loader's chatId and is only added to the view. Only type 1 outside anonymous
     * chats also updates the conversation.
     */
    public void sendGift(Gift gift, int type, boolean anonymousSend) {
        if (type >= 3 && !anonymousSend) {
            return;
        } else {
            if (anonymousSend && type < 3) {
                return;
            }
        }

        ChatMessage giftMsg = createMessage(1, chatId, 70, "", false);
        GiftMsg giftExtra = buildGiftExtra(gift);
        if (anonymousSend) {
            giftExtra.senderCount = 2;
        }
        giftMsg.setExtra(giftExtra);
        if (!disposed) {
            chatView.onMessageAdded(giftMsg);
            if (type == 1 && !isAnonymous) {
                ChatManager.getInstance().updateConversation(giftMsg, giftMsg.getTargetId(), false, true);
            }
        }
    }

    /**
     * Returns null for a null gift. When the gift has no localized message, the text is the send
     * string followed by the gift name.
     */
    public GiftMsg buildGiftExtra(Gift gift) {
        if (gift == null) {
            return null;
        }
        GiftMsg giftExtra = new GiftMsg();
        giftExtra.gift = gift;
        giftExtra.senderId = AccountManager3.getInstance().getUuid();
        giftExtra.senderName = AccountManager3.getInstance().getDisplayName();
        giftExtra.senderIcon = AccountManager3.getInstance().getAvatarUrl();
        giftExtra.giftId = gift.getGiftId();
        giftExtra.type = gift.getType();
        giftExtra.imgUrl = gift.getCoverUrl();
        giftExtra.giftName = gift.getLocalizedName();
        giftExtra.displayText = gift.getLocalizedMessage();
        if (TextUtils.isEmpty(giftExtra.displayText)) {
            giftExtra.displayText = AppEnv.getAppContext().getResources().getString(R.string.send) + giftExtra.giftName;
        }
        giftExtra.senderCount = 1;
        return giftExtra;
    }

    /**
     * Sends a file as a type 10 message on its own thread, stopping silently on an unknown mime
     * type. The upload task is registered in UploadManager.callbacks and marked running under the
     * chat id before the upload starts, so sendMessage and deleteMessages can find it. With a
     * target of 0, the message is only shown and is removed from the view when the upload
     * completes.
     */
    public void sendFile(final int chatType, final long chatId, final String path,
                         final File file, final MessageDto parsedContent, final boolean matchAt) {

        new Thread() {
            @Override
            public void run() {
                super.run();

                final ResourceMsg resource = new ResourceMsg();
                resource.localPath = path;
                resource.fileName = file.getName();
                resource.size = file.length();
                resource.mimeType = ChatMessageUtils.getMimeType(10, path);

                if (resource.mimeType == null) {
                    return;
                }

                final ChatMessage message = buildMessage(chatType, chatId, 10, "", matchAt,
                        isAnonymous ? 1 : 0);
                message.setParsedContent(parsedContent);
                message.setExt(resource.toJson());
                resource.cacheTime = message.getChatId();
                message.setExtra(resource);

                final TransferTask task = new TransferTask() {

                    @Override
                    public void onProgress(final long consumed, final long total, float percentage) {
                        // The fraction becomes a percent. When it reports 0 but the byte counts
                        // are known, the bytes decide; 512 of 2048 gives 25. The value is capped
                        // at 99 here, and only changes are posted.
                        int percent = (int) (percentage * 100.0F);
                        if (total == 0) {
                            percent = 0;
                        } else if (percent == 0) {
                            percent = (int) (100L * consumed / total);
                        }
                        if (percent > 99) {
                            percent = 99;
                        }
                        if (progress != percent) {
                            progress = percent;

                            final TransferListener transferListener = getListener();
                            final int current = percent;
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (transferListener != null) {
                                        transferListener.onProgress(consumed, total, current);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onComplete(String key, String md5) {
                        // After the upload, the url and md5 are written into the extra and the ext
                        // JSON, then the message is sent. Progress stays at 99, and filePath is
                        // what sendMessage later passes to onFinished.
                        progress = 99;
                        this.filePath = key;

                        final TransferListener transferListener = getListener();
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (transferListener != null) {
                                    transferListener.onProgress(0, 0, 99f);
                                }
                            }
                        });

                        resource.md5 = md5;
                        resource.url = key;

                        message.setExtWithExtra(resource.toJson(), resource);

                        if (chatId != 0) {
                            sendMessage(chatType, chatId, message, false);
                        } else {
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!disposed) {
                                        chatView.onMessageRemoved(message);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void start() {

                        final TransferListener transferListener = getListener();
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (transferListener != null) {
                                    transferListener.onStart();
                                }
                            }
                        });

                        // Status 102 is stored once the upload begins. With target 0, only the
                        // view is updated.
                        message.setStatus(102);
                        if (chatId != 0) {
                            if (!isAnonymous) {
                                ChatStore.getInstance().saveUnsentMessage(message);
                            } else {
                                ChatDataStore.getInstance().saveUnsentMessage(message);
                            }
                        } else {
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!disposed) {
                                        chatView.onMessageUpdated(message);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void pause() {

                    }

                    @Override
                    public void cancel() {

                    }
                };

                task.extraHelper = resource;
                task.message = message;
                UploadManager.callbacks.put(String.valueOf(message.getChatId()), task);
                UploadManager.markRunning(String.valueOf(message.getChatId()));

                UploadUtils.saveMessageUploadRecord(message);
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) {
                            chatView.onMessageAdded(message);
                        }
                    }
                });

                // The unsent copy and the conversation preview are written only for a real target.
                if (chatId != 0) {
                    if (!isAnonymous) {
                        ChatStore.getInstance().saveUnsentMessage(message);
                    } else {
                        ChatDataStore.getInstance().saveUnsentMessage(message);
                    }

                    updateConversation(message);
                }

                // The upload is keyed by cacheTime, which was set to the message's chat id above.
                UploadManager.uploadFile(resource.cacheTime, resource.localPath, task);
            }
        }.start();
    }

    /**
     * 发送语音消息
     */
    public void sendAudioFile(final int chatType, final long chatId, final int duration, final String path, final File file,
                              final MessageDto parsedContent, final boolean matchAt) {

        // Works like sendFile, but the message is shown before the task exists, no progress is
        // reported, and the task is not put into UploadManager.callbacks.
        new Thread() {
            @Override
            public void run() {
                super.run();

                final AudioMsg audio = new AudioMsg();
                audio.localPath = path;
                audio.duration = duration;
                audio.fileName = file.getName();
                audio.size = file.length();
                audio.mimeType = ChatMessageUtils.getMimeType(23, path);

                if (audio.mimeType == null) {
                    return;
                }

                final ChatMessage message = buildMessage(chatType, chatId, 23, "", matchAt,
                        isAnonymous ? 1 : 0);
                message.setParsedContent(parsedContent);
                audio.cacheTime = message.getChatId();
                message.setExtWithExtra(audio.toJson(), audio);

                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) {
                            chatView.onMessageAdded(message);
                        }
                    }
                });

                message.setStatus(101);

                if (chatId != 0) {
                    if (!isAnonymous) {
                        ChatStore.getInstance().saveUnsentMessage(message);
                    } else {
                        ChatDataStore.getInstance().saveUnsentMessage(message);
                    }

                    updateConversation(message);
                }

                TransferTask task = new TransferTask() {

                    @Override
                    public void onComplete(String key, String md5) {

                        audio.url = key;
                        audio.md5 = md5;

                        message.setExtWithExtra(audio.toJson(), audio);

                        if (chatId != 0) {
                            sendMessage(chatType, chatId, message, false);
                        } else {
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!disposed) {
                                        chatView.onMessageRemoved(message);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void start() {
                        message.setStatus(102);
                        if (chatId != 0) {
                            if (!isAnonymous) {
                                ChatStore.getInstance().saveUnsentMessage(message);
                            } else {
                                ChatDataStore.getInstance().saveUnsentMessage(message);
                            }
                        } else {
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!disposed) {
                                        chatView.onMessageUpdated(message);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onProgress(long consumed, long total, float percentage) {

                    }

                    @Override
                    public void pause() {

                    }

                    @Override
                    public void cancel() {

                    }
                };

                // Inside the task "message" is the task's own field, as in the file path above.
                task.message = message;
                UploadManager.uploadFile(audio.cacheTime, audio.localPath, task);
            }
        }.start();

    }

    public void sendPhotos(final ArrayList<PhotoPickerActivity.CursorItemData> items, final boolean sendHighQuality,
                           final MessageDto parsedContent, final boolean matchAt) {

        // Nothing is sent for a null or empty selection.
        if (items == null || items.size() < 1) {
            return;
        }

        final int count = items.size();
        // A single item is sent at once. Oversized items go as files, type 0 as an image from
        // source 2, and type 1 as a compressed video; other types are ignored.
        if (count == 1) {
            File file = new File(items.get(0).path);
            Uri uri = Uri.fromFile(file);
            if (items.get(0).overLimit) {
                sendFile(chatType, chatId, items.get(0).path, file, parsedContent, matchAt);
            } else {
                if (items.get(0).type == 0) {
                    sendMediaUri(chatType, chatId, sendHighQuality, uri, 2, 0, parsedContent, matchAt);
                } else if (items.get(0).type == 1) {
                    PhotoPickerActivity.CursorItemData data = items.get(0);
                    sendVideoAsync(chatType, chatId, uri, (int) data.duration, data.width, data.height, true,
                            parsedContent, matchAt);
                }
            }
        } else {

            // For several items, a thread prepares each one in order and queues images and videos,
            // while files upload on their own. It then reports onLoadFinished and dispatches the
            // first queued upload, and each upload's start() dispatches the next.
            if (multiSendQueue == null) {
                multiSendQueue = new CopyOnWriteArrayList<>();
            }
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    for (int i = 0; i < count; i++) {

                        File file = new File(items.get(i).path);
                        Uri uri = Uri.fromFile(file);

                        if (items.get(i).overLimit) {
                            sendFile(chatType, chatId, items.get(i).path, file, parsedContent, matchAt);
                        } else {
                            if (items.get(i).type == 0) {
                                // isAsync true suppresses the per-item loading callbacks, since
                                // onLoadFinished is reported once after the loop.
                                OutgoingMessage wrapper = sendImage(chatType, chatId, sendHighQuality, uri, 2, 0, parsedContent,
                                        matchAt, true);
                                if (wrapper != null) {
                                    multiSendQueue.add(wrapper);
                                }
                            } else if (items.get(i).type == 1) {
                                PhotoPickerActivity.CursorItemData data = items.get(i);
                                OutgoingMessage wrapper =
                                        sendVideo(chatType, chatId, uri, (int) data.duration, data.width, data.height, true,
                                                parsedContent, matchAt, true);
                                if (wrapper != null) {
                                    multiSendQueue.add(wrapper);
                                }
                            }
                        }
                    }

                    AppEnv.getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            if (!disposed) {
                                chatView.onLoadFinished();
                            }
                        }
                    });

                    if (sendHandler == null) {
                        sendHandler = new MultiSendHandler();
                    }
                    dispatchNextSend();
                }
            }.start();

        }
    }

    /**
     * what 1 is the only value MultiSendHandler acts on. Nothing happens before a multi-item send
     * has created the handler.
     */
    private void dispatchNextSend() {
        if (sendHandler != null) {
            Message message = sendHandler.newMessage();
            message.what = 1;
            sendHandler.sendMessage(message);
        }
    }

    /**
     * Prepares the image on a new thread and starts its upload at once, outside the multi-send
     * queue.
     */
    public void sendMediaUri(final int chatType, final long chatId, final boolean sendHighQuality, final Uri uri,
                             final int source, final int displayTime, final MessageDto parsedContent, final boolean matchAt) {

        new Thread() {
            @Override
            public void run() {
                super.run();
                OutgoingMessage wrapper =
                        sendImage(chatType, chatId, sendHighQuality, uri, source, displayTime, parsedContent, matchAt, false);
                if (wrapper != null) {
                    UploadManager.uploadImage(wrapper.receiverId, wrapper.text, wrapper.isGroup, wrapper.listener);
                }
            }
        }.start();
    }

    /*消息发送功能*/


    public OutgoingMessage sendImage(final int chatType, final long chatId, boolean compress, Uri uri, int from, int processTarget, MessageDto parsedContent, boolean isStrange, boolean isAsync){
        // Returns null when the path cannot be resolved or getTypeFromMime gives 5 or 0.
        // filePathInfo holds the path at index 0 and the mime type at index 1.
        OutgoingMessage outgoingMessage = null;
        String[] filePathInfo = ChatMessageUtils.getFilePathInfo(AppEnv.getAppContext(), from, uri);
        if (filePathInfo != null && !TextUtils.isEmpty(filePathInfo[0])) {
            boolean isGif = false;
            boolean isOriginal = false;//表示是否为原图
            // A GIF turns compression off, and its bounds are read again further down.
            if (!TextUtils.isEmpty(filePathInfo[1]) && filePathInfo[1].startsWith("image/gif")) {
                compress = false;
                isGif = true;
            }

            int fileType = ChatMessageUtils.getTypeFromMime(filePathInfo[1]);
            if (!(fileType != 5 && fileType != 0)) {
                return outgoingMessage;
            }

            final ImageMsg imageMsg = new ImageMsg();

            File extFile = new File(filePathInfo[0]);
            final String fileName = extFile.getName();
            if(!isAsync){
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) {
                            chatView.onStartLoading();
                        }
                    }
                });
            }

            // Handles JPEGs whose EXIF orientation is 90, 180 or 270 and that are within the
            // bitmap size limit. They are decoded as RGB_565, rotated and saved beside the
            // original as path + _rotate.jpg, at quality 70 when compressing or 100 otherwise. On
            // success, the message points at the rotated file and its size. Any failure, including
            // running out of memory, keeps the original.
            try {
                // rotate the picture to the correct orientation if possible
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true; // 只获得纯图的宽高等属性
                BitmapFactory.decodeFile(filePathInfo[0], opt);
                imageMsg.width = opt.outWidth; imageMsg.height = opt.outHeight;
                if(filePathInfo[1].endsWith("jpg") || filePathInfo[1].endsWith("jpeg")){
                    final ExifInterface exifInterface = GalleryData.createExifInterface(filePathInfo[0]);
                    if(exifInterface != null){
                        int orientation = GalleryData.toRotationDegrees(exifInterface);
                        if ((orientation == 90 || orientation == 180 || orientation == 270) && !BitmapUtils.isOverMaxBitmapSize(opt.outWidth, opt.outHeight)) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate((float) orientation);
                            opt.inJustDecodeBounds = false;
                            opt.inPreferredConfig = Bitmap.Config.RGB_565;
                            Bitmap sourceBitmap = BitmapFactory.decodeFile(filePathInfo[0], opt);
                            if (sourceBitmap != null) {
                                Bitmap rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, opt.outWidth, opt.outHeight, matrix, true);
                                if (rotatedBitmap != null) {
                                    sourceBitmap.recycle();
                                    if(BitmapUtils.saveBitmap(rotatedBitmap, filePathInfo[0]+"_rotate.jpg", Bitmap.CompressFormat.JPEG, compress?70:100)){
                                        filePathInfo[0] = filePathInfo[0]+"_rotate.jpg";
                                        extFile = new File(filePathInfo[0]);
                                        imageMsg.width = rotatedBitmap.getWidth(); imageMsg.height = rotatedBitmap.getHeight();
                                    }
                                    rotatedBitmap.recycle();
                                }
                            }
                        }
                    }

                }
            }catch (OutOfMemoryError e){
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // fileName was taken before rotation. A rotated image keeps the original file name,
            // while its size and path refer to the rotated file.
            imageMsg.mimeType = filePathInfo[1];
            imageMsg.fileName = fileName;
            imageMsg.size = extFile.length();
            imageMsg.localPath = filePathInfo[0];

            // The source code from becomes the message type; sendPhotos passes 2.
            final ChatMessage chatMessage = buildMessage(chatType, chatId, from, "", isStrange, isAnonymous ? 1 : 0);
            chatMessage.setParsedContent(parsedContent);
            chatMessage.setExt(imageMsg.toJson());
            imageMsg.cacheTime = chatMessage.getChatId();
            imageMsg.needCompress = compress;
            chatMessage.setExtra(imageMsg);

            // With compression, ImageCompressor processes the attachment. An IOException leaves
            // the attachment as it was, still marked not original.
            if(compress) {
                try {
                    ImageCompressor.processAttachment(imageMsg , from, processTarget);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                imageMsg.isOriginal = false;
            }else {
                imageMsg.isOriginal = true;
            }
            TransferTask fileCallback = new TransferTask() {

                @Override
                public void onProgress(final long current, final long total, float percent) {
                    int percentValue = (int) (percent * 100.0F);
                    if(total == 0){
                        percentValue = 0;
                    }else if(percentValue == 0){
                        percentValue = (int) (100L * current / total);
                    }
                    if(percentValue > 99)
                        percentValue = 99;
                    if(progress != percentValue) {
                        progress = percentValue;
                        final TransferListener listener = getListener();
                        final int finalPercent = percentValue;
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onProgress(current, total, finalPercent);
                                }
                            }
                        });
                    }

                }

                @Override
                public void onComplete(String url, String md5) {
                    this.progress = 99;
                    this.filePath = url;
                    final TransferListener listener = getListener();
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onProgress(0, 0, 99f);
                            }
                        }
                    });
                    imageMsg.url = url;
                    imageMsg.md5 = md5;
                    chatMessage.setExtWithExtra(imageMsg.toJson(), imageMsg);
                    if(chatId != 0L){
                        sendMessage(chatType, chatId, chatMessage, false);
                    }else{
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!disposed) {
                                    chatView.onMessageRemoved(chatMessage);
                                }
                            }
                        });
                    }
                }
                @Override
                public void start() {
                    final TransferListener listener = getListener();
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onStart();
                            }
                        }
                    });

                    // Starting this upload dispatches the next queued item, which keeps a
                    // multi-item send moving one start at a time.
                    ChatMessageLoader.this.dispatchNextSend();

                    chatMessage.setStatus(102);
                    if(chatId != 0L){
                        if(!isAnonymous){
                            ChatStore.getInstance().saveUnsentMessage(chatMessage);
                        }else{
                            ChatDataStore.getInstance().saveUnsentMessage(chatMessage);
                        }
                    }else{
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!disposed) {
                                    chatView.onMessageUpdated(chatMessage);
                                }
                            }
                        });
                    }
                    if (getListener() != null) {
                        getListener().onStart();
                    }
                }

                @Override
                public void pause() {

                }
                @Override
                public void cancel() {

                }



            };
            // Starting at 1 makes the first reported percent, even 0, count as a change in
            // onProgress.
            fileCallback.progress = 1;
            // Registered under the chat id so that sendMessage can find the task and call
            // onFinished when the send completes.
            UploadManager.callbacks.put(String.valueOf(chatMessage.getChatId()), fileCallback);

            UploadUtils.saveMessageUploadRecord(chatMessage);

            AppEnv.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!disposed) {
                        chatView.onMessageAdded(chatMessage);
                    }
                }
            });
            // A message is stored only for a real chat id, and sent once its upload completes (with
            // its url and md5). With chat id 0 it is only shown in the view and left to the
            // multi-send queue.
            if(chatId != 0L){
                if(!isAnonymous){
                    ChatStore.getInstance().saveUnsentMessage(chatMessage);
                }else{
                    ChatDataStore.getInstance().saveUnsentMessage(chatMessage);
                }
            }

            if(isGif){
                BitmapFactory.Options gifBounds = new BitmapFactory.Options();
                gifBounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageMsg.localPath, gifBounds);
                // The width and height are kept from before unless the GIF reports positive values.
                if (gifBounds.outWidth > 0 && gifBounds.outHeight > 0) {
                    imageMsg.width = gifBounds.outWidth;
                    imageMsg.height = gifBounds.outHeight;
                }
            }

            if(!isAsync) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) {
                            chatView.onLoadFinished();
                        }
                    }
                });
            }

            // The fourth argument is true when the image was not compressed and false otherwise.
            // The caller starts the upload, either directly or through the queue.
            return new OutgoingMessage(false, imageMsg.cacheTime, imageMsg.localPath, !compress?true:isOriginal, chatMessage, imageMsg, null, fileCallback);
        }

        return outgoingMessage;
    }

    /**
     * Prepares a video message. Its size comes from the arguments or the file's metadata, and a
     * thumbnail saved as path + thumb.jpg becomes the cover. The task is registered and its upload
     * started; with compress, the file is compressed afterwards. Returns null when the path cannot
     * be resolved.
     */
    public OutgoingMessage sendVideo(final int chatType, final long chatId, Uri uri, int duration, int width, int height, boolean compress, final MessageDto parsedContent, boolean isStrange, boolean isAsync){
        OutgoingMessage outgoingMessage = null;
        String[] filePathInfo = ChatMessageUtils.getFilePathInfo(AppEnv.getAppContext(), 5, uri);
        if (filePathInfo != null && !TextUtils.isEmpty(filePathInfo[0])) {
            File extFile = new File(filePathInfo[0]);
            final String fileName = extFile.getName();

            VideoMsg videoMsg = new VideoMsg();
            videoMsg.mimeType = filePathInfo[1];
            videoMsg.fileName = fileName;
            videoMsg.size = extFile.length();
            videoMsg.localPath = filePathInfo[0];
            videoMsg.duration = duration;
            if(width == 0 || height == 0) {
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(filePathInfo[0]);
                    String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    if (!TextUtils.isEmpty(w)) {
                        videoMsg.width = Integer.valueOf(w);
                    }
                    if (!TextUtils.isEmpty(h)) {
                        videoMsg.height = Integer.valueOf(h);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                videoMsg.width = width;
                videoMsg.height = height;
            }
            // the video thumbnail is saved next to the video as its cover
            String cover = videoMsg.localPath+"thumb.jpg";
            boolean coverGened = false;
            try {
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoMsg.localPath, MediaStore.Images.Thumbnails.MINI_KIND);
                if (thumb == null) {
                    coverGened = false;
                }else{
                    // With compression, the width and height are reordered to match the
                    // thumbnail's orientation. Metadata of 1920×1080 with a portrait thumbnail
                    // becomes width 1080 and height 1920.
                    if (compress) {
                        FriendiumLog.warn("---w=" + thumb.getWidth() + ",h=" + thumb.getHeight());
                        boolean needSwap = thumb.getWidth() < thumb.getHeight();
                        int maxLen = Math.max(videoMsg.width, videoMsg.height);
                        int minLen = Math.min(videoMsg.width, videoMsg.height);
                        if (needSwap) {
                            videoMsg.width = minLen;
                            videoMsg.height = maxLen;
                        } else {
                            videoMsg.width = maxLen;
                            videoMsg.height = minLen;
                        }
                    }
                    if(thumb == null){
                        coverGened = false;
                    }else{
                        coverGened = BitmapUtils.saveBitmap(thumb, cover, Bitmap.CompressFormat.JPEG, 80);
                    }
                    if(coverGened){
                        videoMsg.coverLocalPath = cover;
                    }
                    thumb.recycle();
                }
            }catch (OutOfMemoryError e){
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            final ChatMessage chatMessage = buildMessage(chatType, chatId, 5, "", isStrange, isAnonymous ? 1 : 0);
            chatMessage.setParsedContent(parsedContent);
            chatMessage.setExt(videoMsg.toJson());
            videoMsg.cacheTime = chatMessage.getChatId();
            chatMessage.setExtra(videoMsg);
            String fileCoverName = null;
            ImageMsg coverMsg = null;
            // A cover ImageMsg is built only when the thumbnail was saved and resolves to a path.
            // It uses the message's chat id as its cacheTime.
            if(coverGened) {
                File coverFile = null;
                Uri coverUri = null;
                if(!TextUtils.isEmpty(cover)){
                    coverFile = new File(cover);
                    coverUri = Uri.fromFile(coverFile);
                }
                if(coverUri != null && coverFile.exists()) {
                    String[] filePathInfoCover = ChatMessageUtils.getFilePathInfo(AppEnv.getAppContext(), 2, coverUri);
                    if (filePathInfoCover != null && !TextUtils.isEmpty(filePathInfoCover[0])) {
                        fileCoverName = coverFile.getName();
                        coverMsg = new ImageMsg();
                        coverMsg.mimeType = filePathInfoCover[1];
                        coverMsg.fileName = fileCoverName;
                        coverMsg.size = coverFile.length();
                        coverMsg.localPath = cover;
                        coverMsg.cacheTime = chatMessage.getChatId();
                    }
                }
            }

            TransferTask coverTask = new TransferTask() {
                @Override
                public void onProgress(final long current, final long total, float percent) {
                    int percentValue = (int) (percent * 100.0F);
                    if(total == 0){
                        percentValue = 0;
                    }else if(percentValue == 0){
                        percentValue = (int) (100L * current / total);
                    }
                    // With cancelled set, as it is for this task below, the percent is remapped to
                    // 10 + 0.9p while paused is set and to 0.1p otherwise. A raw 50 becomes 55 or
                    // 5.
                    if (cancelled) {
                        if (paused) {
                            percentValue = (int) (percentValue * 0.9) + 10;
                        } else {
                            percentValue = (int) (percentValue * 0.1);
                        }
                    }
                    if(percentValue > 99)
                        percentValue = 99;
                    if(progress != percentValue) {
                        progress = percentValue;
                        final TransferListener listener = getListener();
                        final int finalPercent = percentValue;
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onProgress(current, total, finalPercent);
                                }
                            }
                        });
                    }

                }

                @Override
                public void onComplete(String url, String md5) {
                    this.progress = 99;
                    this.filePath = url;
                    final TransferListener listener = getListener();
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onProgress(0, 0, 99f);
                            }
                        }
                    });
                    videoMsg.url = url;
                    videoMsg.md5 = md5;
                    chatMessage.setExtWithExtra(videoMsg.toJson(), videoMsg);
                    if(chatId != 0L){
                        sendMessage(chatType, chatId, chatMessage, false);
                    }else{
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!disposed) {
                                    chatView.onMessageRemoved(chatMessage);
                                }
                            }
                        });
                    }
                }
                @Override
                public void start() {
                    final TransferListener listener = getListener();
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onStart();
                            }
                        }
                    });

                    ChatMessageLoader.this.dispatchNextSend();

                    chatMessage.setStatus(102);
                    if(chatId != 0L){
                        if(!isAnonymous){
                            ChatStore.getInstance().saveUnsentMessage(chatMessage);
                        }else{
                            ChatDataStore.getInstance().saveUnsentMessage(chatMessage);
                        }
                    }else{
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!disposed) {
                                    chatView.onMessageUpdated(chatMessage);
                                }
                            }
                        });
                    }
                }

                @Override
                public void pause() {

                }
                @Override
                public void cancel() {

                }

            };
            coverTask.cancelled = true;
            coverTask.loader = videoMsg;
            coverTask.message = chatMessage;
            UploadManager.callbacks.put(String.valueOf(chatMessage.getChatId()), coverTask);
            UploadManager.markRunning(String.valueOf(chatMessage.getChatId()));

            if(chatId != 0L){
                if(!isAnonymous){
                    ChatStore.getInstance().saveUnsentMessage(chatMessage);
                }else{
                    ChatDataStore.getInstance().saveUnsentMessage(chatMessage);
                }
            }

            // Sent once its upload completes (coverTask.onComplete), with its url and md5.
            // Upload starts before compression below. Compression replaces localPath and size only
            // after this call.
            UploadManager.startUpload(String.valueOf(chatMessage.getChatId()));


            AppEnv.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!disposed) {
                        chatView.onMessageAdded(chatMessage);
                    }
                }
            });
            if (compress) {
                if(!isAsync) {
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!disposed) {
                                chatView.onStartLoading();
                            }
                        }
                    });
                }
                // The compressed copy goes to openAppDir under a timestamped name. The message
                // switches to it only when compression returned a path, and the upload record is
                // saved either way.
                String dest = StoragePaths.openAppDir + System.currentTimeMillis() + "compress.mp4";
                String destPath =  VideoCompressor.compress(AppEnv.getAppContext(), videoMsg.localPath, dest, null);
                if(!TextUtils.isEmpty(destPath)) {
                    videoMsg.localPath = destPath;
                    videoMsg.size = new File(videoMsg.localPath).length();
                    chatMessage.setExtra(videoMsg);
                }
                UploadUtils.saveMessageUploadRecord(chatMessage);
                if(!isAsync) {
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!disposed) {
                                chatView.onLoadFinished();
                            }
                        }
                    });
                }
            }

            outgoingMessage = new OutgoingMessage(true, chatMessage.getChatId(), null, false, chatMessage, coverMsg, videoMsg, coverTask);
        }

        return outgoingMessage;
    }

    /**
     * Runs sendVideo on a new thread with isAsync false, so the loading callbacks fire, and starts
     * the video upload directly.
     */
    public void sendVideoAsync(final int chatType, final long chatId, final Uri uri, final int duration, final int width, final int height, final boolean compress, final MessageDto parsedContent, final boolean isStrange){
        new Thread(){
            @Override
            public void run() {
                super.run();

                OutgoingMessage outgoingMessage = sendVideo(chatType, chatId, uri, duration, width, height, compress, parsedContent, isStrange, false);
                if(outgoingMessage != null){
                    UploadManager.uploadVideo(outgoingMessage.extra, outgoingMessage.callback, outgoingMessage.message, outgoingMessage.listener);
                }
            }
        }.start();
    }

    /**
     * Type 6 card from a local contact, sent through sendMessage without an unsent copy. The
     * display name comes from AppUtils.getDisplayName.
     */
    public void sendContactUserCard(int chatType, long chatId, ContactCache contactCache, MessageDto parsedContent, boolean isStrange) {
        String name = AppUtils.getDisplayName(contactCache);
        ExtUserCardMsg extMessage = new ExtUserCardMsg();
        extMessage.name = name;
        extMessage.uid = contactCache.getUuid();
        extMessage.icon = contactCache.getSortName();
        extMessage.phone = contactCache.getLastName();
        extMessage.firstName = contactCache.getAvatar();
        extMessage.lastName = contactCache.getRegion();
        sendMessage(chatType, chatId, 6, "", extMessage, false, parsedContent, isStrange);
    }

    /**
     * Type 6 card from a cached user, with the alias from AppUtils in the phone field. It is sent
     * without reply content and is not disguised.
     */
    public void sendUserCardFromCache(int chatType, long chatId, UserCache userCache) {
        String name = AppUtils.getDisplayName(userCache);
        ExtUserCardMsg extMessage = new ExtUserCardMsg();
        extMessage.name = name;
        extMessage.uid = userCache.getUuid();
        extMessage.icon = userCache.getAvatar();
        extMessage.phone = AppUtils.getUserAlias(userCache);
        extMessage.firstName = userCache.getFirstName();
        extMessage.lastName = userCache.getLastName();
        sendMessage(chatType, chatId, 6, "", extMessage, false, null, false);
    }

    /**
     * Type 9 contact card with a single phone entry; a null value becomes an empty string.
     */
    public void sendContactCard(int chatType, long chatId, ContactCache contactCache, MessageDto parsedContent, boolean isStrange) {
        String name = AppUtils.getDisplayName(contactCache);
        ExtContactCard extMessage = new ExtContactCard();
        extMessage.name = name;
        extMessage.phones = new String[]{StringUtils.emptyIfNull(contactCache.getLastName())};
        extMessage.firstName = contactCache.getAvatar();
        extMessage.lastName =  contactCache.getRegion();
        sendMessage(chatType, chatId, 9, "", extMessage, false, parsedContent, isStrange);
    }

    /**
     * Type 7 location message. A null caption becomes empty, and title and detail go into the
     * extra.
     */
    public void sendLocation(int chatType, long chatId, LatLng latLng, String content, MessageDto parsedContent, String title, String detail, boolean isStrange){
        ExtLocationMsg extLocationMsg = new ExtLocationMsg();
        extLocationMsg.sender = "google";
        extLocationMsg.longitude = latLng.longitude;
        extLocationMsg.latitude = latLng.latitude;
        extLocationMsg.locationName = title;
        extLocationMsg.locationDetail = detail;
        sendMessage(chatType, chatId, 7, StringUtils.emptyIfNull(content), extLocationMsg, false, parsedContent, isStrange);
    }

    /**
     * Type 61 sticker message. isOpen is passed as the disguise flag and replyMessage as the
     * parsed content.
     */
    public void sendEmoji(final int chatType, final long buddyId, final Animemoji webbie,
            final MessageDto replyMessage, boolean isOpen) {
        ExtStickeyMsg extem = new ExtStickeyMsg();
        extem.stickerId = webbie.getId();
        extem.name = webbie.getName();
        extem.packageId = webbie.getPid();
        extem.stickerUrl = webbie.getUrl();
        extem.thumbnailUrl = webbie.getThumbPath();
        extem.width = webbie.getWidth();
        extem.bigLocalPath = webbie.getLocalPath();
        extem.height = webbie.getHeight();
        sendMessage(chatType, buddyId, 61, "", extem, false, replyMessage, isOpen);
    }

    /**
     * Builds a type 1 template and forwards it to the given conversations through sendMessages.
     */
    public void sendText(final int chatType, final long buddyId, String text, List<ChatConversation> conversations){
        ChatMessage message = buildMessage(chatType,buddyId,1,text,false,isAnonymous ? 1:0);
        sendMessages(chatType,buddyId, Arrays.asList(message),conversations);
    }

    /**
      * 发送多条消息
      */
    public void sendMessages(final int chatType, final long buddyId, final List<ChatMessage> messages, final List<ChatConversation> conversations) {
        // Forwards messages to several conversations on the serial executor. A null conversation
        // list does nothing.
        if(conversations == null){
            return;
        }
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override public void run() {
                // Messages are sorted so they go out in order.
                if(messages.size() > 1){
                    Collections.sort(messages);
                }

                // The open conversation is moved to the front, so its copies are sent and shown
                // first.
                int swapPos = -1;
                for(int i = 0;i<conversations.size();i++){
                    ChatConversation conversation = conversations.get(i);
                    if(conversation.getConversationType() == chatType && conversation.getTargetId() == buddyId){
                        if(i > 0) {
                            swapPos = i;
                        }
                        break;
                    }
                }
                if(swapPos > 0) {
                    Collections.swap(conversations, 0, swapPos);
                }


                for (ChatConversation conversation : conversations) {
                    boolean showUI = conversation.getConversationType() == chatType
                                    && conversation.getTargetId() == buddyId;
                    for (final ChatMessage message : messages) {

                        // Only messages that have a server sequence, or are text (type 1), are
                        // forwarded. An unsent image with sequence 0 is skipped, while an unsent
                        // text is sent.
                        if (message.getSequence() != 0L || message.getMessageType() == 1) {
                            ChatMessage imessage = buildMessage(conversation.getConversationType(), conversation.getTargetId(), message.getMessageType(), message.getBody(), false, isAnonymous?1:0);
                            // A fresh message is built for each conversation. Type 11 copies only
                            // get status 1, while other types re-parse the source's ext.
                            if (imessage.getMessageType() == 11){
                                imessage.setStatus(1);
                            }else {
                                ExtMessage extra = ChatMessageUtils.parseExtra(message.getExt(), message.getMessageType());
                                if (extra != null && imessage.getMessageType() == 5) {
                                    VideoMsg videoMsg = (VideoMsg) extra;
                                    String videoPath = null;
                                    // A forwarded video keeps its local file if it still exists.
                                    // Otherwise it uses the cached copy named after the source
                                    // chat id, or no local path if that is missing too.
                                    if(!TextUtils.isEmpty(videoMsg.localPath) && new File(videoMsg.localPath).exists()){
                                        videoPath = videoMsg.localPath;
                                    }else {
                                        videoPath = StoragePaths.videoCacheDir + message.getChatId() + ".mp4";
                                        if (!new File(videoPath).exists()){
                                            videoPath = null;
                                        }
                                    }
                                    videoMsg.localPath = videoPath;
                                    imessage.setExtWithExtra(videoMsg.toJson(), videoMsg);
                                }else if(extra != null && imessage.getMessageType() == 10){
                                    ResourceMsg resourceMsg = (ResourceMsg)extra;
                                    File resourceFile = null;
                                    // A forwarded file likewise uses its local path when that is
                                    // an existing file. Otherwise it uses the copy in fileDir
                                    // named after the chat id with its extension, or none.
                                    if (!TextUtils.isEmpty(resourceMsg.localPath)) {
                                        resourceFile = new File(resourceMsg.localPath);
                                    }
                                    String resourcePath = null;
                                    if (resourceFile != null && resourceFile.exists() && resourceFile.isFile()) {
                                        resourcePath = resourceMsg.localPath;
                                    } else {
                                        String candidatePath = StoragePaths.fileDir + message.getChatId() + "." + ChatMessageUtils.getFileExtension(resourceMsg);
                                        if(new File(candidatePath).exists()){
                                                resourcePath = candidatePath;
                                        }
                                    }
                                    resourceMsg.localPath = resourcePath;
                                    imessage.setExtWithExtra(resourceMsg.toJson(), resourceMsg);
                                }else {
                                    imessage.setExtWithExtra(message.getExt(), extra);
                                }
                            }
                            // Except for stickers, a copy is marked forwarded when the source was
                            // already forwarded or was sent by someone else.
                            if (imessage.getMessageType() != 61) {
                                if (message.getIsForward() == 1) {
                                    imessage.setIsForward(1);
                                } else if (message.getSenderId() != AccountManager3.getInstance().getUuid()) {
                                    imessage.setIsForward(1);
                                }
                            }

                            if (showUI) { // 更新
                                AppEnv.getHandler().post(new Runnable() {
                                    @Override public void run() {
                                        if (!disposed) {
                                            chatView.onMessageAdded(imessage);
                                        }
                                    }
                                });
                                // The open conversation is sent synchronously; inside this branch
                                // showUI is true, so the mode argument is 0. A positive sequence
                                // updates the view, or posts a MessageSelectEvent when disposed.
                                long retSeq = -1;
                                switch (imessage.getMessageType()) {
                                    default:
                                        if (isAnonymous) {
                                            if (conversation.getConversationType() == 0){
                                                retSeq = MeetChatManager.getInstance().sendMessageSync(imessage, false, false, showUI ? 0 : 2);
                                            }
                                        }else {
                                            if (conversation.getConversationType() == 0) {
                                                retSeq = ChatManager.getInstance().sendChatMessage(imessage, false, false, showUI ? 0 : 2);
                                            } else {
                                                retSeq = ChatManager.getInstance().sendGroupMessage(imessage, false, false, showUI ? 0 : 2);
                                            }
                                        }
                                        break;
                                }
                                final long finalRet = retSeq;
                                if (finalRet > 0) {
                                    imessage.setSequence(finalRet);
                                    if (disposed) {
                                        EventBus.getDefault().post(new EventParams.MessageSelectEvent(imessage, isAnonymous));
                                    }else {
                                        AppEnv.getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!disposed) {
                                                    chatView.onMessageSent(imessage.getSequence(), true, 0, imessage.getChatId());
                                                    if (isAtLatest()) {
                                                        batchMaxSeq = imessage.getSequence();
                                                        loadedMaxSeq = batchMaxSeq;
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            } else { // 不显示UI
                                // Other conversations are sent asynchronously with mode 2 and no
                                // callback.
                                switch (imessage.getMessageType()) {
                                    default:
                                        if (isAnonymous) {
                                            if (conversation.getConversationType() == 0) {
                                                MeetChatManager.getInstance().sendMessageAsync(imessage, false, false, 2, true, null);
                                            } else {
                                                ChatManager.getInstance().sendGroupMessage(imessage, false, false, 2, true, null);
                                            }
                                        }else {
                                            if (conversation.getConversationType() == 0) {
                                                ChatManager.getInstance().sendChatMessage(imessage, false, false, 2, true, null);
                                            } else {
                                                ChatManager.getInstance().sendGroupMessage(imessage, false, false, 2, true, null);
                                            }
                                        }
                                        break;
                                }
                            }

                            // Each forwarded message waits 400 ms before the next.
                            try {
                                Thread.sleep(400);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                // The success toast is shown once all sends were issued, regardless of their
                // results.
                AppEnv.getHandler().post(new Runnable() {
                    @Override public void run() {
                        ToastUtils.showShortToast(R.string.send_success);
                    }
                });
            }
        });
    }

    public void sendMessage(final int chatType, final long buddyId, final ChatMessage message,
            boolean shouldDelay) {
        // Sends an already built message; the upload tasks call it when their upload completes. A
        // message whose local id was deleted is dropped, but the next queued upload is still
        // dispatched.
        if (ChatManager.getInstance().deletedLocalIds.contains(message.getChatId())) {
            dispatchNextSend();
            return;
        }

        // shouldDelay adds the message to the view first. The upload paths pass false because they
        // have already shown it.
        if (shouldDelay) {
            AppEnv.getHandler().post(new Runnable() {
                @Override public void run() {
                    chatView.onMessageAdded(message);
                }
            });
        }

        Observable.just("").map(new Function<String, Long>() {
            @Override public Long apply(String imMsg) throws Exception {
                long retSeq = -1;

                if (isAnonymous){
                    if (chatType == 0) {
                        retSeq = MeetChatManager.getInstance().sendMessage(message, false);
                    }
                }else {
                    if (chatType == 0) {
                        retSeq = ChatManager.getInstance().sendChatMessage(message, false);
                    } else {
                        retSeq = ChatManager.getInstance().sendGroupMessage(message, false);
                    }
                }
                // The next queued upload is dispatched as soon as the send returns, whatever the
                // result.
                dispatchNextSend();

                if (retSeq > 0) {
                    message.setSequence(retSeq);
                    if (disposed) {
                        EventBus.getDefault().post(new EventParams.MessageDeleteEvent(message, isAnonymous));
                    }
                }
                return retSeq;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposingObserver<Long>() {
                    @Override
                    protected void onValue(Long retSeq) {
                    //完成文件发送
                    if (message.getMessageType() == 2 || message.getMessageType() == 5 || message.getMessageType() == 10) {
                        // Before the disposed check, image, video and file messages tell their
                        // upload listener the send finished, using the filePath the task stored on
                        // completion.
                        TransferTask task = UploadManager.callbacks.get(String.valueOf(message.getChatId()));
                        if (task != null && task.getListener() != null) {
                            task.getListener().onFinished(task.filePath);
                        }
                    }

                    if (!ChatMessageLoader.this.disposed) {
                        // Success moves the top with the message while the view is at the latest
                        // message. The negative codes map as in the other sendMessage, except that
                        // -6102 reports onGroupInfoUpdated here and nothing is delayed.
                        if (retSeq > 0) { // success
                            chatView.onMessageSent(retSeq, true, 0, message.getChatId());
                            if (isAtLatest()) {
                                batchMaxSeq = message.getSequence();
                                loadedMaxSeq = batchMaxSeq;
                            }
                        } else if (retSeq == -6014L) {
                            chatView.onConversationRemoved(message.getChatId());
                        } else if (retSeq == -6600L) {
                            chatView.onMessageRead(message.getChatId());
                        } else if (retSeq == -6101L) {
                            GroupManager.INSTANCE.getGroupInfoFromServer(buddyId, null);
                            chatView.onGroupMemberChanged(GroupCacheManager.INSTANCE.getCachedGroupInfo(buddyId), 0, 1);
                        } else if (retSeq == -6102L) {
                            GroupInfo groupInfo = GroupCacheManager.INSTANCE.getCachedGroupInfo(buddyId);
                            if (groupInfo != null) groupInfo.setMuted(true);
                            GroupDbHelper.INSTANCE.updateGroup(groupInfo);
                            chatView.onGroupInfoUpdated(groupInfo);
                        }
                    }
                    }

                @Override
                public void onError(Throwable t) {
                    super.onError(t);
                    // A failed send still dispatches the next queued upload, so the queue
                    // continues.
                    dispatchNextSend();
                }
            });
    }

    public void sendComposing(final int chatType, final long buddyId) {
        // Typing notices are sent only for private chats, using the anonymous command in anonymous
        // chats.
        if (chatType == 1) return;

        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override public void run() {
                if (MiLinkClientAdapter.getInstance() == null) {
                    return;
                }
                MiliaoChatMessage.SendComposingMessageRequest.Builder builder =
                        MiliaoChatMessage.SendComposingMessageRequest.newBuilder();
                try {
                    builder.setFrom(AccountManager3.getInstance().getUuid());
                    builder.setTo(buddyId);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                PacketData packetData = new PacketData();
                if (!isAnonymous){
                    packetData.setCommand("miliao.chat.composing");
                }else {
                    packetData.setCommand("anonymous.chat.composing");
                }
                packetData.setData(builder.build().toByteArray());
                MiLinkClientAdapter.getInstance().sendSync(packetData);
            }
        });
    }

    public void clearMessages(final int chatType_, final long buddyId_) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override public void run() {
                // Asks the server to clear the private or group chat, and clears it locally only
                // when the mns code is 0. Normal chats delete the stored messages and reset the
                // conversation and cache. Anonymous chats delete the messages, empty the draft,
                // zero the unread count and move the read position to the top. The view gets the
                // outcome through onVisibilityChanged.
                boolean success = false;
                PacketData retData = null;
                if (chatType_ == 0) {
                    MiliaoChatMessage.ClearChatMessageRequest.Builder builder = MiliaoChatMessage.ClearChatMessageRequest.newBuilder();
                    builder.setUid(AccountManager3.getInstance().getUuid());
                    builder.setPeer(buddyId_);

                    PacketData packetData = new PacketData();
                    if (!isAnonymous){
                        packetData.setCommand("miliao.chat.clearMsg");
                    }else {
                        packetData.setCommand("anonymous.chat.clearMsg");
                    }
                    packetData.setData(builder.build().toByteArray());

                    retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
                } else {
                    MiliaoGroupMessage.ClearGroupMessageRequest.Builder builder = MiliaoGroupMessage.ClearGroupMessageRequest.newBuilder();
                    builder.setFrom(AccountManager3.getInstance().getUuid());
                    builder.setGroupId(buddyId_);
                    PacketData packetData = new PacketData();
                    packetData.setCommand("miliao.group.clearMsg");
                    packetData.setData(builder.build().toByteArray());

                    retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
                }
                if (retData != null && retData.getMnsCode() == 0) {
                    success = true;
                }
                if (success) {
                    if (!isAnonymous){
                        ChatStore.getInstance().deleteMessages(chatType_, buddyId_);
                        ChatStore.getInstance().resetConversation(chatType_, buddyId_);
                        ChatManager.getInstance().clearChatCache(chatType_, buddyId_);
                    }else {
                        ChatDataStore.getInstance().deleteMessages(chatType_, buddyId_);
                        ChatConversation conversation = ChatDataStore.getInstance().findConversation(chatType_, buddyId_);
                        if (conversation != null) {
                            conversation.setDraft("");
                            conversation.setUnreadCount(0);
                            conversation.setMyReadMsgSeq(conversation.getMaxMsgSeq());
                            ChatDataStore.getInstance().updateConversation(conversation);
                        }
                        MeetChatManager.getInstance().clearConversation(chatType_, buddyId_);
                    }
                }

                final boolean finished = success;
                AppEnv.getHandler().post(new Runnable() {
                    @Override public void run() {
                        if (!disposed) {
                            chatView.onVisibilityChanged(finished);
                        }
                    }
                });
            }
        });
    }

    public void deleteMessages(final int chatType, final long buddyId,
                                                          final ArrayList<ChatMessage> messages) {
        if (messages == null) {
            return;
        }

        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override public void run() {
                // Deletes selected messages. Unsent ones (sequence 0) are removed locally,
                // cancelling their running upload unless they are text. Sent ones are deleted on
                // the server and then kept in the store with status 2. Local deletions happen only
                // if the server part succeeded or was not needed.
                BuddyPair pair = new BuddyPair(chatType, buddyId);
                ChatConversation conversation;
                if (!isAnonymous){
                    conversation = ChatManager.getInstance().conversations.get(pair);
                    if (conversation == null) conversation = ChatStore.getInstance().findConversation(chatType, buddyId);
                }else {
                    conversation = MeetChatManager.getInstance().conversations.get(buddyId);
                    if (conversation == null) conversation = ChatDataStore.getInstance().findConversation(chatType,buddyId);
                }
                ChatMessage lastMessage = conversation != null ? conversation.getMessage() : null;

                boolean success = true;
                ArrayList<Long> serverMsgIds = new ArrayList<>();
                ArrayList<Long> localMsgIds = new ArrayList<>();
                ArrayList<ChatMessage> serverMsgs = new ArrayList<>();
                ArrayList<ChatMessage> audioMsgs = new ArrayList<>();

                // Tracks whether the conversation's last message is among those deleted: by chat
                // id for unsent messages, by sequence for sent ones. With a last sequence of
                // 1000200, deleting 1000200 sets it and deleting 1000150 does not. It can only
                // become true when a conversation with a last message was found.
                boolean isLastReqSeq = false;
                for (ChatMessage msg : messages) {
                    if (!isLastReqSeq && lastMessage != null) {
                        if (msg.getSequence() == 0) {
                            isLastReqSeq = lastMessage.getChatId() == msg.getChatId();
                        } else {
                            isLastReqSeq = lastMessage.getSequence() <= msg.getSequence();
                        }
                    }

                    if (msg.getSequence() == 0) {
                        localMsgIds.add(msg.getChatId());
                        String ossJobId = String.valueOf(msg.getChatId());
                        if (msg.getMessageType() != 1 && UploadManager.isRunning(ossJobId)) {
                            UploadManager.cancelUpload(ossJobId);
                        }
                        continue;
                    }

                    serverMsgs.add(msg);
                    serverMsgIds.add(msg.getSequence());

                    // Unheard voice messages (types 3 and 23) from others are collected so that
                    // AudioPlayHandler can drop them after a successful delete.
                    if ((msg.getMessageType() == 3 ||
                                    msg.getMessageType() == 23) && msg.getSenderId() != AccountManager3.getInstance().getUuid()
                                    && msg.getAudioListened() == 0) {
                        audioMsgs.add(msg);
                    }
                }

                if (serverMsgs.size() > 0) {
                    PacketData retData = null;
                    if (chatType == 0) {
                        MiliaoChatMessage.DeleteChatMessageRequest.Builder builder =
                                MiliaoChatMessage.DeleteChatMessageRequest.newBuilder();
                        builder.addAllSeqArr(serverMsgIds);
                        builder.setUid(AccountManager3.getInstance().getUuid());
                        builder.setPeer(buddyId);
                        PacketData packetData = new PacketData();
                        if (!isAnonymous){
                            packetData.setCommand("miliao.chat.deleteMsg");
                        }else {
                            packetData.setCommand("anonymous.chat.deleteMsg");
                        }
                        packetData.setData(builder.build().toByteArray());
                        retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
                    } else {
                        MiliaoGroupMessage.DelGroupMessageRequest.Builder builder = MiliaoGroupMessage.DelGroupMessageRequest.newBuilder();
                        builder.setGroupId(buddyId);
                        builder.setUid(AccountManager3.getInstance().getUuid());
                        builder.addAllSeqs(serverMsgIds);
                        PacketData packetData = new PacketData();
                        packetData.setCommand("miliao.group.delMsg");
                        packetData.setData(builder.build().toByteArray());
                        retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
                    }
                    // A missing response or a non-zero mns or business code fails the whole
                    // delete, and the local messages are then kept.
                    if (retData == null
                            || retData.getMnsCode() != 0
                            || retData.getBusiCode() != 0) {
                        FriendiumLog.d("--deleteMessage retData !=null " + (retData != null));
                        success = false;
                    } else {
                        for (ChatMessage msg : serverMsgs) msg.setStatus(2);
                        if (!isAnonymous){
                            ChatStore.getInstance().updateMessages(serverMsgs);
                        }else {
                            ChatDataStore.getInstance().updateMessages(serverMsgs);
                        }
                    }
                }

                if (success && localMsgIds.size() > 0) {
                    for (Long localId : localMsgIds) {
                        if (!isAnonymous){
                            ChatStore.getInstance().deleteMessage(localId);
                        }else {
                            DbManager.getInstance().getDaoSession().getMChatMessageDao().deleteByKey(localId);
                        }
                    }
                    // Deleted local ids are recorded, and sendMessage checks this set, so an
                    // upload finishing later does not send the message.
                    ChatManager.getInstance().deletedLocalIds.addAll(localMsgIds);
                }

                if (success) {
                    if (!audioMsgs.isEmpty()) {
                        AudioPlayHandler.getInstance().removeMessages(audioMsgs);
                    }
                    //update conversation
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    // When the last message was deleted, the conversation is rebuilt from the
                    // newest remaining one. With none left, it keeps the old timestamp with send
                    // state 1. stateFlag is 1 only when the new last message is the user's own.
                    if (isLastReqSeq) {
                        ChatMessage newLastMessage;
                        if (!isAnonymous){
                            newLastMessage = ChatStore.getInstance().findLastMessage(chatType, buddyId);
                        }else {
                            newLastMessage = ChatDataStore.getInstance().findLatestMessage(chatType,buddyId);
                        }
                        if (newLastMessage == null) {
                            conversation.setMsgTimestamp(lastMessage.getTimestamp());
                            conversation.setSendState(1);
                        } else {
                            conversation.setMsgTimestamp(newLastMessage.getTimestamp());
                            conversation.setSendState(newLastMessage.getMessageType());
                        }
                        conversation.setExtra(newLastMessage == null ? "" : newLastMessage.getBody());
                        conversation.setMessage(newLastMessage);

                        if (newLastMessage == null) {
                            conversation.setStateFlag(0);
                        } else if (newLastMessage.getSenderId() == AccountManager3.getInstance().getUuid()) {
                            conversation.setStateFlag(1);
                        } else {
                            conversation.setStateFlag(0);
                        }

                        conversation.prefix = ChatMessageUtils.getSenderName(conversation, newLastMessage);
                        conversation.setExtra(ChatMessageUtils.getMessagePreview(newLastMessage));

                        if (!isAnonymous){
                            ChatStore.getInstance().saveConversation(conversation);
                            ChatManager.getInstance().updateConversation(pair, conversation);
                        }else {
                            ChatDataStore.getInstance().saveConversation(conversation);
                            MeetChatManager.getInstance().putConversation(conversation);
                        }
                        EventBus.getDefault()
                                .post(new EventParams.ConversationOptionEvent(conversation, true, isAnonymous));
                    }
                }

                final boolean succeeded = success;
                AppEnv.getHandler().post(new Runnable() {
                    @Override public void run() {
                        if (!disposed) {
                            chatView.onSelectionChanged(succeeded, serverMsgIds, localMsgIds, 0);
                        }
                    }
                });
            }
        });
    }

    /**
     * Deletes the group's threads on the server; anonymous chats are skipped. When ret is 0, it
     * zeroes the unread count, posts an ItemIdEvent, and removes the local messages and
     * conversation. The view gets the result through onTargetChanged.
     */
    public void deleteGroupThreads(final long groupId, List<Long> threadIds) {
        if (isAnonymous){
            return;
        }
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override public void run() {
                MiliaoGroupMessage.DeleteGroupThreadRequest.Builder builder = MiliaoGroupMessage.DeleteGroupThreadRequest.newBuilder();
                builder.setFrom(AccountManager3.getInstance().getUuid());
                builder.setGroupId(groupId);
                PacketData packetData = new PacketData();
                packetData.setCommand("miliao.group.deleteGroupThread");
                packetData.setData(builder.build().toByteArray());
                PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
                boolean success = false;
                if (retData != null) {
                    try {
                        MiliaoGroupMessage.DeleteGroupThreadResponse response =
                                MiliaoGroupMessage.DeleteGroupThreadResponse.parseFrom(retData.getData());
                        if (response != null && response.getRet() == 0) {
                            success = true;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                }
                if (success) {
                    ChatManager.getInstance().unreadCounts.put(new BuddyPair(1, groupId), 0);
                    EventBus.getDefault().post(new EventParams.ItemIdEvent(groupId));

                    ChatStore.getInstance().deleteMessages(chatType, groupId);
                    ChatStore.getInstance().resetConversation(chatType, groupId);
                    ChatStore.getInstance().deleteConversation(1, groupId);
                }

                final boolean succeeded = success;
                AppEnv.getHandler().post(new Runnable() {
                    @Override public void run() {
                        if (!disposed) {
                            chatView.onTargetChanged(succeeded, groupId);
                        }
                    }
                });
            }
        });
    }

    // ======================================================
    // Recall & Selection
    // ======================================================

    /**
     * 撤回消息
     *
     * @param type     会话类型，0 为单聊，其余为群聊
     * @param targetId 对方ID或群ID
     * @param messages 选中消息列表
     */
    public void recallMessages(final int type, final long targetId, Collection<ChatMessage> messages) {
        if (messages == null) {
            return;
        }
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                BuddyPair buddyPair = new BuddyPair(type, targetId);
                boolean result = false;
                int busiCode = 0;
                ChatConversation mCurConv;
                if (!isAnonymous) {
                    mCurConv = ChatManager.getInstance().conversations.get(buddyPair);
                    if (mCurConv == null) {
                        mCurConv = ChatStore.getInstance().findConversation(type, targetId);
                    }
                } else {
                    mCurConv = MeetChatManager.getInstance().conversations.get(targetId);
                    if (mCurConv == null) {
                        mCurConv = ChatDataStore.getInstance().findConversation(type, targetId);
                    }
                }

                ChatMessage backupMsg = null;
                if (mCurConv != null) {
                    backupMsg = mCurConv.getMessage();
                }

                // shouldFix becomes true at the first sent message whose sequence is at or after
                // the conversation's last message, and then stays true. Only sequenced messages
                // are sent for recall, so a selection of unsent messages sends nothing and reports
                // failure.
                ArrayList<Long> seqArr = new ArrayList<>();
                boolean shouldFix = false;
                for (ChatMessage message : messages) {
                    if (!shouldFix) {
                        if (backupMsg == null || message.getSequence() == 0) {
                        } else {
                            if (backupMsg.getSequence() > message.getSequence()) {
                                shouldFix = false;
                            } else {
                                shouldFix = true;
                            }
                        }
                    }
                    if (message.getSequence() > 0) {
                        seqArr.add(message.getSequence());
                    }
                }

                if (seqArr.size() > 0) {
                    PacketData retData = null;
                    if (type == 0) {
                        MiliaoChatMessage.RecallChatMessageRequest.Builder builder = MiliaoChatMessage.RecallChatMessageRequest.newBuilder();
                        builder.setUid(AccountManager3.getInstance().getUuid());
                        builder.setPeer(targetId);
                        builder.addAllSeqArr(seqArr);
                        PacketData recallData = new PacketData();
                        if (!isAnonymous) {
                            recallData.setCommand("miliao.chat.recallMsg");
                        } else {
                            recallData.setCommand("anonymous.chat.recallMsg");
                        }
                        recallData.setData(builder.build().toByteArray());
                        retData = MiLinkClientAdapter.getInstance().sendSync(recallData);
                    } else {
                        MiliaoGroupMessage.RecallGroupMessageRequest.Builder builder = MiliaoGroupMessage.RecallGroupMessageRequest
                                .newBuilder();
                        builder.setFrom(AccountManager3.getInstance().getUuid());
                        builder.setGroupId(targetId);
                        builder.addAllSeqArr(seqArr);
                        PacketData recallData = new PacketData();
                        recallData.setCommand("miliao.group.recallMsg");
                        recallData.setData(builder.build().toByteArray());
                        retData = MiLinkClientAdapter.getInstance().sendSync(recallData);
                    }

                    // Success marks the sent messages status 2 and writes the whole selection
                    // back. Failure reports the business code, or 0 when there was no response.
                    if (retData != null && retData.getMnsCode() == 0 && retData.getBusiCode() == 0) {
                        for (ChatMessage message : messages) {
                            if (message.getSequence() > 0) {
                                message.setStatus(2);
                            }
                        }
                        if (!isAnonymous) {
                            ChatStore.getInstance().updateMessages(messages);
                        } else {
                            ChatDataStore.getInstance().updateMessages(messages);
                        }
                        result = true;
                    } else {
                        result = false;
                        busiCode = retData == null ? 0 : retData.getBusiCode();
                        FriendiumLog.warn("--rebackMsgForEveryOne retData !=null " + (retData != null));
                    }
                }

                if (result) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // When the last message was recalled, the conversation preview is rebuilt from
                    // the newest remaining message, as deleteMessages does.
                    if (shouldFix) {
                        ChatMessage message = null;
                        if (!isAnonymous) {
                            message = ChatStore.getInstance().findLastMessage(type, targetId);
                        } else {
                            message = ChatDataStore.getInstance().findLatestMessage(type, targetId);
                        }
                        mCurConv.setLastReadTime(message == null ? backupMsg.getTimestamp() : message.getTimestamp());
                        mCurConv.setSendState(message == null ? 1 : message.getMessageType());
                        mCurConv.setDraft(message == null ? "" : message.toJsonString());
                        mCurConv.setMessage(message);
                        if (message == null) {
                            mCurConv.setStateFlag(0);
                        } else {
                            mCurConv.setStateFlag(message.getSenderId() == AccountManager3.getInstance().getUuid() ? 1
                                    : 0);
                        }
                        mCurConv.prefix = ChatMessageUtils.getSenderName(mCurConv, message);
                        String msgPreview = ChatMessageUtils.getMessagePreview(message);
                        mCurConv.setExtra(msgPreview);

                        // topTime moves to the highest recalled sequence when the recalled set
                        // starts right after it or contains it. With topTime 1000100, recalling
                        // 1000101 and 1000103 moves it to 1000103, while recalling only 1000105
                        // leaves it.
                        if (seqArr.size() > 0) {
                            if (seqArr.size() > 1) {
                                Collections.sort(seqArr);
                            }
                            long min = seqArr.get(0);
                            long max = seqArr.get(seqArr.size() - 1);
                            if (mCurConv.getTopTime() < max && (min - mCurConv.getTopTime() == 1 || seqArr.contains(mCurConv.getTopTime()))) {
                                mCurConv.setTopTime(max);
                            }
                        }

                        if (!isAnonymous) {
                            ChatStore.getInstance().updateConversation(mCurConv);
                            ChatManager.getInstance().putConversationByPair(buddyPair, mCurConv);
                        } else {
                            ChatDataStore.getInstance().updateConversation(mCurConv);
                            MeetChatManager.getInstance().putConversation(mCurConv);
                        }
                        EventBus.getDefault().post(new EventParams.ConversationOptionEvent(mCurConv, true, isAnonymous));
                    }
                }

                final boolean successCopy = result;
                final int busiCodeCopy = busiCode;
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) {
                            chatView.onSelectionChanged(successCopy, seqArr, null, busiCodeCopy);
                        }
                    }
                });

            }
        });
    }

    /**
     * 添加到收藏
     */
    public void addCollect(ChatMessage selectedMessage) {
        // Only sticker messages are collected; other messages do nothing. A sticker id of 0
        // reports 1003, and a sticker already collected reports 1002, through onTabSelected
        // without a request. Otherwise the view shows progress while the sticker is added on the
        // serial executor, and the result code is reported.
        if (selectedMessage == null) {
            return;
        }
        ExtMessage extMessage = selectedMessage.getExtra();
        if (extMessage != null && extMessage instanceof ExtStickeyMsg) {
            final ExtStickeyMsg sticker = (ExtStickeyMsg) extMessage;
            if (sticker.stickerId == 0) {
                chatView.onTabSelected(1003);
                return;
            }

            if (AnimeItemRepository.getInstance().isCollected(sticker.stickerId)) {
                chatView.onTabSelected(1002);
                return;
            }
            chatView.onRefreshStart();

            AsyncExecutor.submitTaskSerial(new Runnable() {
                @Override
                public void run() {

                    AnimeInfo.AnimeItem animeItem = new AnimeInfo.AnimeItem();
                    animeItem.setId(sticker.stickerId);
                    animeItem.setUrl(sticker.thumbnailUrl);
                    animeItem.setGifUrl(sticker.stickerUrl);
                    animeItem.setSize((long) sticker.size);
                    animeItem.setWidth(sticker.width);
                    animeItem.setHeight(sticker.height);
                    animeItem.setType(sticker.type);
                    animeItem.setSrc(sticker.src);
                    final int result = StickerYplayUtils.addCollectAndCache(animeItem);
                    EventBus.getDefault().post(new EventParams.AnimeSelectEvent(1, -1));
                    FriendiumLog.warn("ChatMsgPresenter" + "addCollect " + "  mViewControl " + " result = " + result + " , isDestoryed" +
                            " = " + disposed);
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!disposed) {
                                chatView.onTabSelected(result);
                            }
                        }
                    });
                }
            });

        }

    }

    /**
     * 解析群链接并打开对应的群
     */
    public void openGroupLink(Activity activity, String url) {
        // Resolves a group link; anonymous chats are skipped. The callback checks disposed and
        // whether the activity is finishing before posting. The current group opens its info
        // screen and another group opens its chat. A failure shows an invalid-link toast, or a
        // no-network toast when offline.
        if (isAnonymous) {
            return;
        }
        GroupManager.INSTANCE.checkGroupUrlCode(url, new MessageCallback() {

            @Override
            public void callBack(@NotNull Message message) {
                if (disposed || activity.isFinishing()) {
                    return;
                }
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (message.what == 0 && message.obj != null
                                && message.obj instanceof GroupInfo) {
                            GroupInfo info = (GroupInfo) message.obj;
                            if (info.getGroupId() == chatId) {
                                Intent intent = new Intent(activity, GroupInfoActivity.class);
                                intent.putExtra("group_id", info.getGroupId());
                                activity.startActivity(intent);
                            } else {
                                MessageChatActivity
                                        .startChat(activity, 1, info.getGroupId());
                            }
                        } else {
                            if (NetworkStateUtil.isNetworkAvailable()) {
                                ToastUtils.showShortToast(R.string.muc_link_invalid);
                            } else {
                                ToastUtils.showShortToast(R.string.network_unavailable);
                            }
                        }
                    }
                });
            }
        });
    }

    public void enterGroup(final int type, final long groupId) {
        // Checks the group when a group chat is opened. A group already in ignoredIds is handled
        // from cache. memberLimit -1 reports notifyGroupState(info, 0), the user's state is
        // checked for muting, and the info is shown. Otherwise the group is fetched from the
        // server. Success adds it to ignoredIds, clears the view for groupType 2 and above, and
        // checks the user's state.
        if (type == 0) {
            return;
        }

        AsyncExecutor.submitTask(new Runnable() {

            @Override
            public void run() {
                if (ChatManager.getInstance().ignoredIds.contains(groupId)) {
                    GroupInfo groupInfo = GroupCacheManager.INSTANCE.getGroupInfo(groupId);
                    if (groupInfo != null) {
                        if (groupInfo.getMemberLimit() == -1) {
                            notifyGroupState(groupInfo, 0);
                        }
                        GroupManager.INSTANCE.checkCurrentUserStateInGroupInfo(groupId, new MessageCallback() {
                            @Override
                            public void callBack(@NotNull Message message) {
                                if (message.obj != null && message.obj instanceof GroupInfo) {
                                    GroupInfo checkedInfo = (GroupInfo) message.obj;
                                    FriendiumLog.warn("---checkIsGroupEnable1 --," + checkedInfo.getMemberLimit() +
                                            ",isCurrentUserShutUp=" + checkedInfo.isMuted());
                                    if (checkedInfo.isMuted()) {
                                        notifyMuted();
                                    }
                                }
                            }
                        });
                        notifyGroupInfo(groupInfo);
                    }
                } else {
                    FriendiumLog.warn("---第一次进入群 --" + groupId);
                    GroupManager.INSTANCE.getGroupInfoFromServer(groupId, new MessageCallback() {
                        @Override
                        public void callBack(@NotNull Message message) {
                            if (message.what == 0) {
                                if (message.obj instanceof GroupInfo) {
                                    ChatManager.getInstance().ignoredIds.add(groupId);
                                    GroupInfo info = (GroupInfo) message.obj;
                                    if (info.getGroupType() >= 2 && !disposed) {

                                        AppEnv.getHandler().post(new Runnable() {

                                            @Override
                                            public void run() {
                                                chatView.onClearAll();
                                            }
                                        });

                                    }
                                    notifyGroupInfo(info);
                                }

                                GroupManager.INSTANCE.checkCurrentUserStateInGroupInfo(groupId, new MessageCallback() {
                                    @Override
                                    public void callBack(@NotNull Message message) {
                                        if (message.obj != null && message.obj instanceof GroupInfo) {
                                            GroupInfo checkedInfo = (GroupInfo) message.obj;
                                            FriendiumLog.warn("---checkIsGroupEnable2 --," + checkedInfo.getMemberLimit() +
                                                    ",isCurrentUserShutUp=" + checkedInfo.isMuted());
                                            if (checkedInfo.getMemberLimit() == -1) {
                                                notifyGroupState(checkedInfo, 0);
                                            } else if (checkedInfo.isMuted()) {
                                                notifyMuted();
                                            }
                                        }
                                    }
                                });


                            } else if (message.obj instanceof Integer
                                    && ((Integer) message.obj).intValue() == 30009) {
                                // Code 30009 marks the cached group, if any, with memberLimit -1,
                                // adds it to ignoredIds and reports notifyGroupState(null, 30009).
                                // Other failures fall back to the cached info and the state check.
                                GroupInfo cachedGroup = GroupCacheManager.INSTANCE.getCachedGroupInfo(groupId);
                                if (cachedGroup != null) {
                                    cachedGroup.setMemberLimit(-1);
                                    ChatManager.getInstance().ignoredIds.add(groupId);

                                }
                                notifyGroupState(null, 30009);
                            } else {
                                GroupInfo cachedGroup = GroupCacheManager.INSTANCE.getGroupInfo(groupId);
                                if (cachedGroup != null) {
                                    GroupManager.instance
                                            .checkCurrentUserStateInGroupInfo(groupId, new MessageCallback() {
                                                @Override
                                                public void callBack(@NotNull Message message) {
                                                    if (message.obj != null && message.obj instanceof GroupInfo) {
                                                        GroupInfo checkedInfo = (GroupInfo) message.obj;
                                                        FriendiumLog
                                                                .warn("---checkIsGroupEnable1 --," + checkedInfo.getMemberLimit()
                                                                        + ",isCurrentUserShutUp=" + checkedInfo.isMuted());
                                                        if (checkedInfo.getMemberLimit() == -1) {
                                                            notifyGroupState(checkedInfo, 0);
                                                        } else if (checkedInfo.isMuted()) {
                                                            notifyMuted();
                                                        }
                                                    }
                                                }
                                            });
                                    notifyGroupInfo(cachedGroup);
                                }
                            }

                        }
                    });
                }
            }
        });
    }

    /**
     * Posts the info to the view if the loader is not disposed at the time of the call.
     */
    private void notifyGroupInfo(final GroupInfo info) {
        if (!disposed) {
            AppEnv.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    chatView.onGroupInfoUpdated(info);
                    FriendiumLog.error(
                            "---callBackGroupInfo notice=" + (info.getAvatarUrl() == null ? false : true) + ",ext=" +
                                    info.getExt());
                }
            });
        }
    }

    /**
     * Counts stored messages with countMessagesFiltered(1, chatId, 30) on the calling thread, then
     * posts the count with the info and type to onGroupMemberChanged.
     */
    private void notifyGroupState(final GroupInfo info, final int messageType) {
        if (!disposed) {
            final long localSeq = ChatStore.getInstance().countMessagesFiltered(1, chatId, 30);
            AppEnv.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    chatView.onGroupMemberChanged(info, messageType, (int) localSeq);
                }
            });
        }
    }

    /**
     * Muting is reported through onRefreshFinished.
     */
    private void notifyMuted() {
        if (!disposed) {
            AppEnv.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    chatView.onRefreshFinished();
                }
            });
        }
    }

    public void saveFileToDownloads(final View view, final ChatMessage message) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                // Copies a received file into the Downloads folder on the serial executor. If the
                // cached copy named by chat id and extension is missing, nothing happens.
                ExtMessage extMessage = message.getExtra();
                if (extMessage != null && extMessage instanceof ResourceMsg) {
                    ResourceMsg resourceMsg = (ResourceMsg) extMessage;

                    String fileSrc = StoragePaths.fileDir + message.getChatId()
                            + "." + ChatMessageUtils.getFileExtension(resourceMsg);
                    final File fileSrcObj = new File(fileSrc);
                    if (!fileSrcObj.exists()) {
                        return;
                    }
                    final File dirDownload = new File(Environment.getExternalStorageDirectory().getPath() +
                            "/" + Environment.DIRECTORY_DOWNLOADS);
                    String fileSuffix = "temp";
                    String fileName = "";
                    // The saved name is the sanitized original base name plus the chat id and the
                    // original suffix. report.pdf with chat id 1700000000123 becomes
                    // report_1700000000123.pdf. A name without a dot becomes the chat id with the
                    // suffix temp.
                    if (!TextUtils.isEmpty(resourceMsg.fileName) && resourceMsg.fileName.contains(".")) {
                        int suffixPos = resourceMsg.fileName.lastIndexOf(".");
                        fileSuffix = resourceMsg.fileName.substring(suffixPos + 1);
                        fileName = resourceMsg.fileName.substring(0, suffixPos);
                        fileName = fileName == null ? "" : MediaFileUtils.sanitizeFileName(fileName);
                        fileName += "_" + message.getChatId() + "." + fileSuffix;
                    } else {
                        fileName = message.getChatId() + "." + fileSuffix;
                    }

                    String fileDstStr = dirDownload.getAbsolutePath() + "/" + fileName;
                    final String fileDstStrCopy = fileDstStr;
                    File fileDst = new File(fileDstStr);
                    boolean success = false;

                    if (fileSrcObj.exists()) {
                        try {
                            IOUtils.copyFile(fileSrcObj, fileDst);
                            success = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (!TextUtils.isEmpty(resourceMsg.url)) {
                        success = DownloadUtils.downloadFile(resourceMsg.url, fileDst);
                    }
                    final boolean successCoopy = success;
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // On success, the given view is shown with a snackbar offering to open
                            // the file and hidden again after 3 s. A failure shows a toast.
                            if (successCoopy) {
                                if (!disposed && view != null) {
                                    view.setVisibility(View.VISIBLE);
                                    Snackbar.make(view,
                                            AppEnv.getAppContext().getResources().getString(R.string.save_image_succeeded)
                                                    + dirDownload.getAbsolutePath(), Snackbar.LENGTH_LONG)
                                            .setAction(AppEnv.getAppContext().getResources().getString(R.string.open_file),
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            FileOpener.openFile(fileDstStrCopy);
                                                        }
                                                    })
                                            .setActionTextColor(AppEnv.getAppContext().getResources().getColor(R.color.link_color))
                                            .setDuration(3000)
                                            .show();
                                }
                                AppEnv.getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (view != null && !disposed) {
                                            view.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }, 3000);


                            } else {
                                ToastUtils.showShortToast(R.string.download_file_failed);
                            }
                        }
                    });

                }

            }
        });
    }

    /**
     * Starts an automatic backward load. If a load is already running, this only stops the
     * spinner. A request with the same adapter size as the last one is refused: 40 after 40 is
     * ignored, 60 after 40 goes ahead. The pull runs only when minSeq is known and differs from
     * cursorSeq; otherwise the flags are reset.
     */
    public void loadOlderIfNeeded(int chatType, long chatId, int adapterSize) {
        if (isLoading) {
            stopRefresh();
            return;
        }

        if (retryCount > 0 && retryCount == adapterSize) {
            FriendiumLog.warn("同一个size已经拉过了 size =" + adapterSize);
            isLoading = false;
            stopRefresh();
            return;

        }

        isLoading = true;
        retryCount = adapterSize;

        if (minSeq != 0 && cursorSeq != minSeq) {
            FriendiumLog.warn("loadMoreOldAuto adapterSize =" + adapterSize);
            pullOldMessages(chatType, chatId, 0, 0);

        } else {
            isLoading = false;
            retryCount = 0;
            long tempSeq = minSeq;

            stopRefresh();

        }
    }

    public void pullOldMessages(final int chatType, final long chatId,
                                final long maxSeq2, final long minSeq2) {
        // minSeq at the moment of the call, stored into cursorSeq once results are delivered.
        final long startMinSeq = minSeq;

        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                List<ChatMessage> result = new ArrayList<>();

                // At the first sequence there is nothing older. An empty result is delivered,
                // which sets reachedStart.
                if (minSeq == MSG_START_SEQ) {
                    reachedStart = true;
                } else {
                    int limit = 50;
                    // Reads up to 50 stored sequences below minSeq. The fast reader stops after
                    // the first unbroken page that has a visible message.
                    List<ChatMessage> chatMessages = loadLocalMessagesFast(chatType, chatId, minSeq - 1, minSeq - limit);
                    if (chatMessages.size() < 1) {
                        // Only when the local store has nothing in that window is older history
                        // fetched through loadHistory, from minSeq - 1 with the current loadedMaxSeq.
                        result = loadHistory(chatType, chatId, minSeq - 1, loadedMaxSeq);
                    } else {
                        // Reversed to oldest first, then filtered to unseen ids.
                        Collections.reverse(chatMessages);
                        for (ChatMessage msg : chatMessages) {
                            if (!loadedIds.contains(msg.getChatId())) {
                                loadedIds.add(msg.getChatId());
                                result.add(msg);
                            }
                        }
                        if (result.size() > 0) {
                            FriendiumLog.warn("pull Old 从数据库中得到条数:" + result.size());
                        } else {
                            // When all stored rows were already shown, minSeq and the working
                            // bottom jump to the oldest of them. The load ends without a view
                            // update, so the next request continues below them.
                            if (chatMessages.size() > 0) {
                                minSeq = batchMinSeq = chatMessages.get(0).getSequence();
                                retryCount = 0;
                                isLoading = false;
                                AppEnv.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopRefresh();
                                    }
                                });
                                showFootProgress(false);
                                return;
                            } else {
                                result = null;
                            }
                        }
                    }
                }

                final List<ChatMessage> finalResult = result;
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-empty result extends the view and commits the range, and cursorSeq
                        // then holds the old minSeq. With minSeq 1000500 before and a batch down
                        // to 1000450, the two differ and the next automatic load proceeds. An
                        // empty result keeps minSeq equal to cursorSeq and stops further loads. A
                        // null result from a failed fetch only resets retryCount.
                        if (finalResult != null && !disposed) {
                            if (finalResult.size() == 0) {
                                reachedStart = true;
                                retryCount = 0;
                            } else {
                                chatView.onMessagesAdded(finalResult);
                                loadedMaxSeq = batchMaxSeq;
                                minSeq = batchMinSeq;
                                FriendiumLog.warn("pullOld ,max=" + loadedMaxSeq + ",min=" + minSeq);
                            }
                            cursorSeq = startMinSeq;
                        } else {
                            retryCount = 0;
                        }
                        isLoading = false;
                        stopRefresh();
                        showFootProgress(false);
                    }
                });
            }
        });
    }

    /**
     * Clears the forward-load state: isCompressing and the repeat guard lastPendingSize.
     */
    public void resetLoadState() {
        isCompressing = false;
        lastPendingSize = 0;
    }

    /**
     * Most pages loadMessages requests in one call.
     */
    private static final int RETRY_MAX = 5;

    /**
     * Page size for local forward reads and for the sync requests.
     */
    private static final int PAGE_LIMIT = 20;

    /**
     * Page size for server pulls and backward store reads.
     */
    private static final int PAGE_SIZE = 50;

    /**
     * Sequence of a conversation's first message. Loaders stop going back when they reach it.
     */
    private static final long MSG_START_SEQ = 1000001L;

    /**
     * Status value of a recalled message.
     */
    private static final int FLAG_RECALL = 2;

    /**
     * Message type checked for banners.
     */
    private static final int FLAG_OFFICIAL_BANNER = 1;

    /**
     * BannerMsg type whose animationType is reported through onPageChanged.
     */
    private static final int BANNER_TYPE_BACK_2_NEXT = 2;

    public void loadNewMessages(int chatType, long chatId, long pullSeq, long pullEndSeq, int pendingSize){
        if(loading)
            return;
        // The same pendingSize twice in a row is dropped as a repeat. Every path below except a
        // successful load resets lastPendingSize to 0, so the same size can be retried after a
        // failure.
        if(lastPendingSize == pendingSize){
            FriendiumLog.warn("相同的 itemCount 已经拉取过一次了");
            showFootProgress(false);
            return;
        }

        lastPendingSize = pendingSize;
        loading = true;
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                // Up to 20 stored messages after the committed top are tried first. When they do
                // not form an unbroken run, the server is asked from loadedMaxSeq + 1. A server
                // result marks the chat read up to the new top, with a receipt.
                List<ChatMessage> localList = loadLocalMessages(chatType, chatId, loadedMaxSeq + 1L, loadedMaxSeq + 20L);
                List<ChatMessage> syncList = new ArrayList<>();
                if(localList.isEmpty()){
                    syncList = loadOlderMessages(chatType, chatId, loadedMaxSeq + 1L, loadedMaxSeq);
                    if(syncList != null && !syncList.isEmpty()){
                        ChatMessage chatMessage = syncList.get(syncList.size() - 1);
                        markRead(chatType, chatId, chatMessage, batchMaxSeq, true);
                    }
                } else {
                    for(ChatMessage chatMessage : localList){
                        if(!loadedIds.contains(chatMessage.getChatId())){
                            loadedIds.add(chatMessage.getChatId());
                            syncList.add(chatMessage);
                        }
                    }
                    // If all stored rows were already shown, the committed top moves to the last
                    // of them and the load ends quietly, so the next call starts after them.
                    if(syncList.size() <= 0){
                        if(localList.size() > 0){
                            loadedMaxSeq = batchMaxSeq = localList.get(localList.size() -1).getSequence();
                            lastPendingSize = 0;
                            loading = false;
                            showFootProgress(false);
                            return;
                        }
                        syncList = null;
                    }
                }
                List<ChatMessage> newMessages = syncList;
                // loadedMaxSeq, minSeq and pendingCount are applied on the main handler, after the
                // batch fields were written by the worker.
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(!disposed){
                            // An empty result from the server pull, as opposed to a failure, also
                            // sets isCompressing. New messages go to onMessagesRemoved; the
                            // working range is then committed and any pending banner reported.
                            if(newMessages != null){
                                if(newMessages.size() == 0) {
                                    isCompressing = true;
                                    lastPendingSize = 0;
                                } else {
                                    chatView.onMessagesRemoved(newMessages);
                                    loadedMaxSeq = batchMaxSeq;
                                    minSeq = batchMinSeq;
                                    FriendiumLog.warn("pullNew ,max="+loadedMaxSeq+",min="+minSeq);
                                    if(pendingCount > 0) {
                                        chatView.onPageChanged(pendingCount);
                                        pendingCount = 0;
                                    }
                                }
                            } else {
                                lastPendingSize = 0;
                            }
                        } else {
                            lastPendingSize = 0;
                        }
                        loading = false;
                        showFootProgress(false);
                    }
                });
            }
        });
    }

    /**
     * Advances the conversation's read state only when readSeq is above its current max sequence.
     * Max 1000100 with readSeq 1000120 updates it, and a second call with 1000120 does nothing. It
     * zeroes the unread counters, drops the pin, caches and updates the conversation, and sends a
     * read receipt on the executor when asked.
     */
    public void markRead(int chatType, long chatId, ChatMessage chatMessage, long readSeq, boolean sendReadReceipt){
        ChatConversation conversation;
        BuddyPair chatPair = new BuddyPair(chatType, chatId);
        if(!isAnonymous){
            conversation = ChatManager.getInstance().conversations.get(chatPair);
            if(conversation == null){
                conversation = ChatStore.getInstance().findConversation(chatType, chatId);
            }
        } else{
            conversation = MeetChatManager.getInstance().conversations.get(chatId);
            if(conversation == null){
                conversation = ChatDataStore.getInstance().findConversation(chatType, chatId);
            }

        }

        if(conversation != null && conversation.getMaxMsgSeq() < readSeq) {
            conversation.setMaxMsgSeq(readSeq);
            conversation.setMyReadMsgSeq(readSeq);
            conversation.setSortWeight(0);

            if(!isAnonymous){
                ChatManager.getInstance().unreadCounts.put(chatPair, 0);
                ChatManager.getInstance().lastUnreadCounts.put(chatPair, 0);

                ChatManager.getInstance().conversations.put(chatPair, conversation);
                ChatManager.getInstance().pinnedPairs.remove(chatPair);

                ChatManager.getInstance().updateConversation(chatMessage, chatId, true, false);
            } else{
                MeetChatManager.getInstance().unreadCounts.put(chatId, 0);
                MeetChatManager.getInstance().typedUnreadCounts.put(chatId, 0);
                MeetChatManager.getInstance().conversations.put(chatId, conversation);
                MeetChatManager.getInstance().updateConversation(chatMessage, chatId, true, false);
            }
            if(sendReadReceipt){
                AsyncExecutor.submitTask(new Runnable() {
                    @Override
                    public void run() {
                        if(!isAnonymous){
                            ChatManager.getInstance().sendReadReceipt(chatType, chatId, readSeq, 0L);
                        } else {
                            MeetChatManager.getInstance().sendReadReceipt(chatType, chatId, readSeq, 0L);
                        }
                    }
                });
            }
        }
    }

    public void clearUnread(int chatType, long chatId, long readSeq, long readCid, boolean fromResume) {
        // Clears the unread state on the serial executor. A conversation that cannot be found is
        // left alone.
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                ChatConversation conversation;
                BuddyPair chatPair = new BuddyPair(chatType, chatId);

                if(!isAnonymous){
                    conversation = ChatManager.getInstance().conversations.get(chatPair);
                    if(conversation == null){
                        conversation = ChatStore.getInstance().findConversation(chatType, chatId);
                    }
                } else {
                    conversation = MeetChatManager.getInstance().conversations.get(chatId);
                    if(conversation == null){
                        conversation = ChatDataStore.getInstance().findConversation(chatType, chatId);
                    }

                }

                if(conversation == null) {
                    return;
                }

                Integer unreadCount;
                // Conversations with notifyMode 1 use the last-unread counter instead of the
                // unread one.
                if(!isAnonymous){
                    if(conversation.getNotifyMode() == 1){
                        unreadCount = ChatManager.getInstance().lastUnreadCounts.get(chatPair);
                    } else{
                        unreadCount = ChatManager.getInstance().unreadCounts.get(chatPair);
                    }
                } else{
                    unreadCount = MeetChatManager.getInstance().unreadCounts.get(chatId);
                }

                // Before any sync has returned messages, and when not called on resume, a
                // conversation without unread only gets a TypedEvent. For normal chats it also
                // loses sortWeight 1 and its pin.
                if (!hasLoaded && !fromResume && (unreadCount == null || unreadCount <= 0)) {
                    EventBus.getDefault().post(new TypedEvent(chatType, chatId, isAnonymous));
                    if (!isAnonymous && conversation.getSortWeight() == 1) {
                        conversation.setSortWeight(0);
                        ChatManager.getInstance().setPinned(conversation, false);
                    }
                    return;
                }
                // 已读位置不早于 baselineSeq
                long currentSeq = readSeq;
                // readSeq 1000090 with baselineSeq 1000100 reports 1000100.
                if (readSeq <= baselineSeq) {
                    currentSeq = baselineSeq;
                }

                conversation.setDraftState(0);
                conversation.setMyReadMsgSeq(currentSeq);
                conversation.setVisibility(0);
                conversation.setSortWeight(0);

                // The conversation is saved, the counters are zeroed, a ScheduledEvent is posted,
                // and a read receipt is sent with readCid.
                if(!isAnonymous){
                    ChatStore.getInstance().saveConversation(conversation);

                    ChatManager.getInstance().unreadCounts.put(chatPair, 0);
                    ChatManager.getInstance().lastUnreadCounts.put(chatPair, 0);
                    ChatManager.getInstance().pinnedPairs.remove(chatPair);

                    if(!ChatManager.getInstance().conversations.containsKey(chatPair)){
                        ChatManager.getInstance().putConversation(conversation);
                    }
                    EventBus.getDefault().post(new ScheduledEvent(chatType, chatId, currentSeq, isAnonymous));

                    ChatManager.getInstance().sendReadReceipt(chatType, chatId, currentSeq, readCid);
                } else{
                    ChatDataStore.getInstance().saveConversation(conversation);

                    MeetChatManager.getInstance().unreadCounts.put(chatId, 0);
                    MeetChatManager.getInstance().typedUnreadCounts.put(chatId, 0);
                    if(!MeetChatManager.getInstance().conversations.containsKey(chatId)){
                        MeetChatManager.getInstance().putConversation(conversation);
                    }
                    EventBus.getDefault().post(new ScheduledEvent(chatType, chatId, currentSeq, isAnonymous));
                    MeetChatManager.getInstance().sendReadReceipt(chatType, chatId, currentSeq, readCid);
                }

            }
        });
    }

    /**
     * Creates a group from the chosen users; anonymous chats are skipped. Success opens the new
     * group's chat. Failure shows a network toast or a generic toast, depending on
     * HostResolver.isOnline.
     */
    public void shareMessages(List<UserCache> userCaches, Activity activity){
        if(isAnonymous){
            return;
        }
        CreateGroupPresenter createGroupPresenter = new CreateGroupPresenter(new ChatCallbacks.ConversationCallback() {
            @Override
            public void onRefresh() {
                if(!disposed && chatView != null){
                    chatView.onStartLoading();
                }
            }

            @Override
            public void onConversationChanged(boolean success, GroupInfo groupInfo, ChatConversation conversation) {
                if(disposed || activity == null || activity.isFinishing())
                    return;

                chatView.onLoadFinished();
                if (success && groupInfo != null) {
                    MessageChatActivity.startChat(activity, 1, groupInfo.getGroupId());
                } else if (!HostResolver.isOnline()) {
                    ToastUtils.showShortToast(R.string.unstable_network_plz_try_later);
                } else {
                    ToastUtils.showShortToast(R.string.handle_failure);
                }
            }
        });
        createGroupPresenter.createGroup(userCaches);
    }

    /**
     * Reads up to 5 stored windows of 20 forward from startSeq and returns them only if unbroken.
     * A full window counts as unbroken. A short one must rise by exactly one from startSeq + 20i -
     * 1, so 1000101, 1000102, 1000104 discards everything and returns empty. It stops after the
     * first unbroken window holding a visible message, and sets pendingCount from banners above
     * baselineSeq.
     */
    private List<ChatMessage> loadLocalMessages(int chatType, long chatId, long startSeq, long endSeq) {
        List<ChatMessage> localList = new ArrayList<>();
        pendingCount = 0;
        int limit = PAGE_LIMIT;

        int readCount = 0;
        for(int i = 0; i < 5; i++)  {
            List<ChatMessage> list;
            if(!isAnonymous){
                list = ChatStore.getInstance().loadMessagesBetween(startSeq + i*PAGE_LIMIT, endSeq + i*PAGE_LIMIT, chatType, chatId, limit);
            } else {
                list = ChatDataStore.getInstance().loadMessagesBetween(startSeq + i*PAGE_LIMIT, endSeq + i*PAGE_LIMIT, chatType, chatId, limit);
            }
            if(list == null || list.isEmpty())
                break;
            // batchMaxSeq follows the last row of each window, even a window later discarded for a
            // gap.
            batchMaxSeq = list.get(list.size() - 1).getSequence();

            // 一页取满视为连续，否则逐条检查 seq 是否连续
            boolean continusSeq = list.size() == limit;
            long lastSeq = startSeq + (i*PAGE_LIMIT) - 1;
            int includeSize = 0;
            for(ChatMessage chatItemMessage : list){
                if(chatItemMessage.getStatus() != FLAG_RECALL){
                    if(chatItemMessage.getMessageType() != 99){
                        // 提前解析附加数据
                        chatItemMessage.getExtra();
                    }
                    readCount += 1;
                    localList.add(chatItemMessage);
                    if(chatItemMessage.getSequence() > baselineSeq &&
                            chatItemMessage.getMessageType() == FLAG_OFFICIAL_BANNER &&
                            chatItemMessage.getExtra() != null){
                        BannerMsg current = (BannerMsg) chatItemMessage.getExtra();
                        if(current.type == BANNER_TYPE_BACK_2_NEXT && current.data != null && current.data.animationType > 0){
                            pendingCount = current.data.animationType;
                        }
                    }
                }

                if(!continusSeq){
                    if(chatItemMessage.getSequence() - lastSeq == 1L){
                        includeSize++;
                    }
                    lastSeq = chatItemMessage.getSequence();
                }
            }

            if(!continusSeq){
                continusSeq = includeSize == list.size();
            }

            if(!continusSeq){
                localList.clear();
                pendingCount = 0;
                break;
            }
            if(continusSeq && readCount >= 1)
                break;
        }

        return localList;
    }

    /**
     * Backward server load that deduplicates against loadedIds and moves batchMinSeq.
     */
    public List<ChatMessage> loadHistory(int chatType, long chatId, long startSeq, long endSeq) {
        return loadHistoryPage(chatType, chatId, startSeq, endSeq, false);
    }

    /**
     * Backward server page of PAGE_SIZE with no ack target and no listener.
     */
    public List<ChatMessage> loadHistoryPage(int chatType, long chatId, long maxSeq, long minSeq, boolean isScrolled) {
        return loadMessages(chatType, chatId, maxSeq, minSeq, isScrolled, PAGE_SIZE, 0L, null);
    }

    /**
     * Pulls older messages from the server, starting at maxSequence and moving down batchLimit per
     * page, for at most RETRY_MAX pages. It continues while a page is nearly full (at least
     * batchLimit - 1 rows) and fewer than 40 visible messages were gathered. With 50 per page, a
     * full page with 30 visible asks for the next 50 below. Visible rows are saved in one batch at
     * the end and returned oldest first. Recalled rows are saved one by one and not returned.
     */
    public List<ChatMessage> loadMessages(int chatType, long chatId, long maxSequence, long minSequence, boolean isScrolled,
                                                 int batchLimit, long ackSeq, MessageActionListener historyView) {
        List<ChatMessage> pendingList = new ArrayList<>();

        int attempts = 0;
        int page = 0;
        boolean shouldRemove = false;
        while(page < RETRY_MAX) {
            attempts++;
            List<ChatMessage> newMessages;

            if(chatType == 0) {
                newMessages = pullOldChat(chatType, chatId, maxSequence - (batchLimit*page), minSequence, batchLimit);
            } else {
                newMessages = pullOldGroup(chatId, maxSequence - (page*batchLimit), minSequence, batchLimit);
            }

            // A failed request (null) sets the failure flag. Either way, paging stops.
            if (newMessages == null || newMessages.isEmpty()) {
                if (newMessages == null) {
                    shouldRemove = true;
                }
                break;
            }
            // The lowest sequence of each page becomes batchMinSeq, or is reported through
            // onDelete when isScrolled. Pages that arrive oldest first are reversed, so every page
            // is newest first.
            if(newMessages.size() == 1){
                if(!isScrolled) {
                    batchMinSeq = newMessages.get(0).getSequence();
                } else{
                    if(historyView != null){
                        historyView.onDelete(newMessages.get(0).getSequence());
                    }
                }
            } else {
                long beginGroupSeq = newMessages.get(0).getSequence();
                long endGroupSeq = newMessages.get(newMessages.size() - 1).getSequence();
                if(beginGroupSeq > endGroupSeq) {
                    if(!isScrolled) {
                        batchMinSeq = endGroupSeq;
                    } else {
                        if(historyView != null){
                            historyView.onDelete(endGroupSeq);
                        }
                    }
                } else {
                    if(!isScrolled) {
                        batchMinSeq = beginGroupSeq;
                    } else {
                        if(historyView != null){
                            historyView.onDelete(beginGroupSeq);
                        }
                    }

                    Collections.reverse(newMessages);

                }
            }
            reachedStart = batchMinSeq == MSG_START_SEQ;
            for (ChatMessage newMessage : newMessages) {
                if (newMessage == null)
                    continue;
                // With a listener, all visible rows are kept and their ids go to pendingIds.
                // Without one, only non-scrolled loads skip ids already shown.
                if (newMessage.getStatus() != FLAG_RECALL) {
                    if (historyView != null) {
                        pendingIds.add(newMessage.getChatId());
                        pendingList.add(newMessage);
                    } else {
                        if(!isScrolled){
                            if(!loadedIds.contains(newMessage.getChatId())){
                                loadedIds.add(newMessage.getChatId());
                                pendingList.add(newMessage);
                            }
                        } else{
                            pendingList.add(newMessage);
                        }
                    }
                } else {
                    // A recalled row at the ack sequence is reported to the listener through
                    // onRead.
                    if (ackSeq > 0L && newMessage.getSequence() == ackSeq && historyView != null) {
                        historyView.onRead(ackSeq);
                    }
                    if(!isAnonymous){
                        ChatStore.getInstance().saveMessage(newMessage);
                    } else {
                        ChatDataStore.getInstance().saveMessage(newMessage);
                    }
                }
            }

            if (newMessages.size() >= batchLimit - 1 && pendingList.size() < 40) {
                page++;
                continue;
            }

            break;
        }
        // The list the store returns is used from here on. With nothing visible, the result is
        // null after a failed request or when at least 4 pages were tried, and an empty list
        // otherwise.
        if (!pendingList.isEmpty()) {
            if(!isAnonymous){
                pendingList = ChatStore.getInstance().saveMessages(pendingList);
            } else {
                pendingList = ChatDataStore.getInstance().saveMessageList(pendingList);
            }
        } else if (shouldRemove || attempts >= 4) {
            return null;
        }
        // Pages were collected newest first, so reversing gives oldest first.
        if(pendingList.size() > 1){
            Collections.reverse(pendingList);
        }
        return pendingList;
    }

    /**
     * Pulls newer messages from the server in pages of PAGE_SIZE from startSeq, for up to 4 pages.
     * It continues while a page has at least 49 rows and fewer than 20 new messages were gathered.
     * batchMaxSeq follows the highest row and pages are put oldest first. Unseen visible rows are
     * kept and saved, recalled rows are stored, and pendingCount picks up banners above
     * baselineSeq. It returns null after a failure with nothing gathered, and an empty page sets
     * isCompressing.
     */
    public List<ChatMessage> loadOlderMessages(int chatType, long chatId, long startSeq, long pullStartSeq) {
        List<ChatMessage> pendingList = new ArrayList<>();
        pendingCount = 0;
        int retry = 0;
        boolean shouldRemove = false;
        while(retry < 4) {
            long seq = startSeq + (PAGE_SIZE * retry);
            List<ChatMessage> newMessages;
            if(chatType == 0) {
                newMessages = pullNewChat(chatId, seq, PAGE_SIZE);
            } else {
                newMessages = pullNewGroup(chatId, seq, PAGE_SIZE);
            }
            if (newMessages == null) {
                shouldRemove = true;
                break;
            }
            if (newMessages.isEmpty()) {
                isCompressing = true;
                break;
            }
            if(newMessages.size() == 1){
                batchMaxSeq = newMessages.get(0).getSequence();
            } else {
                long beginGroupSeq = newMessages.get(0).getSequence();
                long endGroupSeq = newMessages.get(newMessages.size() - 1).getSequence();
                if(beginGroupSeq > endGroupSeq) {
                    batchMaxSeq = beginGroupSeq;
                    Collections.reverse(newMessages);
                } else {
                    batchMaxSeq = endGroupSeq;
                }
            }
            for (ChatMessage newMessage : newMessages) {
                if (newMessage == null)
                    continue;
                if (newMessage.getStatus() != FLAG_RECALL) {
                    if(!loadedIds.contains(newMessage.getChatId())){
                        loadedIds.add(newMessage.getChatId());
                        pendingList.add(newMessage);
                    }
                    if(newMessage.getSequence() > baselineSeq &&
                            newMessage.getMessageType() == FLAG_OFFICIAL_BANNER &&
                            newMessage.getExtra() != null){
                        BannerMsg current = (BannerMsg) newMessage.getExtra();
                        if(current.type == BANNER_TYPE_BACK_2_NEXT && current.data != null && current.data.animationType > 0){
                            pendingCount = current.data.animationType;
                        }
                    }
                } else {
                    if(!isAnonymous){
                        ChatStore.getInstance().saveMessage(newMessage);
                    } else {
                        ChatDataStore.getInstance().saveMessage(newMessage);
                    }

                }
            }
            if (newMessages.size() >= PAGE_SIZE - 1 && pendingList.size() < 20) {
                retry++;
                continue;
            }
            break;
        }

        if(!pendingList.isEmpty()) {
            if(!isAnonymous){
                pendingList = ChatStore.getInstance().saveMessages(pendingList);
            } else {
                pendingList = ChatDataStore.getInstance().saveMessageList(pendingList);
            }
        } else if (shouldRemove) {
            return null;
        }

        return pendingList;
    }

    /**
     * Sends one sync request for up to PAGE_LIMIT messages from maxSeq. Recalled messages are
     * added first with status 2, then regular ones, and all are saved. Returns null on a missing
     * response, a non-zero ret or a parse error, and an empty list when there is nothing new. The
     * caller sorts the result.
     */
    private List<ChatMessage> syncPrivateMessages(long peer, long maxSeq) {
        MiliaoChatMessage.SyncChatMessageRequest.Builder builder = MiliaoChatMessage.SyncChatMessageRequest.newBuilder();
        builder.setUid(AccountManager3.getInstance().getUuid());
        builder.setPeer(peer);
        builder.setLimit(PAGE_LIMIT);
        builder.setMaxSeq(maxSeq);
        PacketData sendData = new PacketData();
        if(!isAnonymous){
            sendData.setCommand("miliao.chat.syncMsg");
        } else{
            sendData.setCommand("anonymous.chat.syncMsg");
        }
        sendData.setData(builder.build().toByteArray());
        PacketData retData = MiLinkClientAdapter.getInstance().sendSync(sendData);
        if (retData == null) {
            FriendiumLog.error("ChatMsgPresentersyncChatMessage fail , retData == null");
            return null;
        }
        try {
            MiliaoChatMessage.SyncChatMessageResponse rspData = MiliaoChatMessage.SyncChatMessageResponse.parseFrom(retData.getData());
            if (rspData != null && rspData.getRet() == 0) {
                List<ChatMessage> chatMessages = new ArrayList<>();
                List<MiliaoChatMessage.ChatMessage> chatItemMessages = rspData.getChatMessageList();
                List<MiliaoChatMessage.ChatMessage> recallItemMessages = rspData.getRecallMessageList();
                if (recallItemMessages != null && !recallItemMessages.isEmpty()) {
                    for (MiliaoChatMessage.ChatMessage item : recallItemMessages) {
                        ChatMessage chatMessage;
                        if(!isAnonymous){
                            chatMessage = ChatManager.getInstance().convertChatMessage(item);
                        } else{
                            chatMessage = MeetChatManager.getInstance().parseMessage(item);
                        }
                        if (chatMessage != null) {
                            chatMessage.setStatus(FLAG_RECALL);
                            chatMessages.add(chatMessage);
                        }
                    }
                }
                if(chatItemMessages != null && !chatItemMessages.isEmpty()) {
                    for(MiliaoChatMessage.ChatMessage item : chatItemMessages) {
                        ChatMessage message;
                        if(!isAnonymous){
                            message = ChatManager.getInstance().convertChatMessage(item);
                        } else{
                            message = MeetChatManager.getInstance().parseMessage(item);
                        }
                        if (message != null) {
                            chatMessages.add(message);
                        }
                    }
                }

                if(!chatMessages.isEmpty()) {
                    if(!isAnonymous){
                        ChatStore.getInstance().saveMessages(chatMessages);
                    } else {
                        ChatDataStore.getInstance().saveMessageList(chatMessages);
                    }
                }

                return chatMessages;
            } else {
                FriendiumLog.error("ChatMsgPresentersyncChatMessage fail , rspData == "  + (rspData == null ? "null" : rspData.getRet()));
                return null;
            }
        } catch (InvalidProtocolBufferException e) {
            FriendiumLog.error("ChatMsgPresentersyncChatMessage InvalidProtocolBufferException:" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Group version of the sync. Anonymous chats get null, and the result is saved to ChatStore.
     */
    private List<ChatMessage> syncGroupMessages(long groupId, long maxSeq) {
        if(isAnonymous) return null;
        MiliaoGroupMessage.SyncGroupMessageRequest.Builder builder = MiliaoGroupMessage.SyncGroupMessageRequest.newBuilder();
        builder.setFrom(AccountManager3.getInstance().getUuid());
        builder.setGroupId(groupId);
        builder.setLimit(PAGE_LIMIT);
        builder.setMaxSeq(maxSeq);
        builder.setCid(0L);
        PacketData sendData = new PacketData();
        sendData.setCommand("miliao.group.syncMsg");
        sendData.setData(builder.build().toByteArray());
        PacketData retData = MiLinkClientAdapter.getInstance().sendSync(sendData);
        if (retData == null) {
            FriendiumLog.error("ChatMsgPresentersyncChatMessage fail , retData == null");
            return null;
        }
        try {
            MiliaoGroupMessage.SyncGroupMessageResponse rspData = MiliaoGroupMessage.SyncGroupMessageResponse.parseFrom(retData.getData());
            if (rspData != null && rspData.getRet() == 0) {
                List<ChatMessage> receivedMessages = new ArrayList<>();
                List<MiliaoGroupMessage.GroupMessage> messageList = rspData.getGroupMessageList();
                List<MiliaoGroupMessage.GroupMessage> recallItemMessages = rspData.getRecallMessageList();
                if (recallItemMessages != null && !recallItemMessages.isEmpty()) {
                    for (MiliaoGroupMessage.GroupMessage item : recallItemMessages) {
                        ChatMessage chatMessage = ChatManager.getInstance().convertGroupMessage(item);
                        if (chatMessage != null) {
                            chatMessage.setStatus(FLAG_RECALL);
                            receivedMessages.add(chatMessage);
                        }
                    }
                }
                if(messageList != null && !messageList.isEmpty()) {
                    for(MiliaoGroupMessage.GroupMessage groupMessage : messageList) {
                        ChatMessage chatMessage = ChatManager.getInstance().convertGroupMessage(groupMessage);
                        if (chatMessage != null) {
                            receivedMessages.add(chatMessage);
                        }
                    }
                }

                if(!receivedMessages.isEmpty()) {
                    ChatStore.getInstance().saveMessages(receivedMessages);
                }

                return receivedMessages;
            } else {
                FriendiumLog.error("ChatMsgPresentersyncChatMessage fail , rspData == "  + (rspData == null ? "null" : rspData.getRet()));
                return null;
            }
        } catch (InvalidProtocolBufferException e) {
            FriendiumLog.error("ChatMsgPresentersyncChatMessage InvalidProtocolBufferException:" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    // 快速加载本地消息时每页的数量
    private static final int INITIAL_LOCAL_LIMIT = 50;

    // 条件匹配的消息不足一屏幕，按照15条计算
    private static final int MIN_VALID_LOCAL_LIMIT = 15;

    // 分页最大迭代次数
    private static final int MAX_PAGE_ITERATIONS = 5;

    // 会话第一条消息的序列号
    private static final long MIN_SEQ_VALUE = 1000001L;

    // 访客身份加入的群id
    public long visitorGroupId = 0;

    /**
     * 快速加载本地消息，拿到一条有效消息就停止
     */
    private List<ChatMessage> loadLocalMessagesFast(int chatType, long chatId, long anchor, long endSeq) {
        List<ChatMessage> results = new ArrayList<>();
        int filteredCount = 0;

        // Same walk as loadLocalMessagesBackward, but with pages of INITIAL_LOCAL_LIMIT and a cap of 4
        // pages, so it covers at most 200 sequences.
        for (int i = 0; i < 4; i++) {
            List<ChatMessage> page;
            if (!isAnonymous) {
                page = ChatStore.getInstance().loadMessageRange(
                        anchor - i * INITIAL_LOCAL_LIMIT,
                        endSeq - i * INITIAL_LOCAL_LIMIT,
                        chatType, chatId,
                        INITIAL_LOCAL_LIMIT, false);
            } else {
                page = ChatDataStore.getInstance().loadMessagesInRange(
                        anchor - i * INITIAL_LOCAL_LIMIT,
                        endSeq - i * INITIAL_LOCAL_LIMIT,
                        chatType, chatId,
                        INITIAL_LOCAL_LIMIT, false);
            }
            if (page == null || page.isEmpty()) {
                break;
            }
            // Pages come newest first, so the last row is the lowest and becomes the working
            // bottom.
            batchMinSeq = page.get(page.size() - 1).getSequence();
            // 本页从会话第一条消息开始
            reachedStart = page.get(0).getSequence() == MIN_SEQ_VALUE;
            boolean isValid = page.size() == INITIAL_LOCAL_LIMIT;
            // In a short page, the first row must be the anchor of its page and each next row
            // exactly one lower. Anchor 1000499 with rows 1000499, 1000498, 1000496 fails and
            // returns an empty list.
            long expectedSeq = anchor - i * INITIAL_LOCAL_LIMIT + 1;
            int validCount = 0;
            for (ChatMessage msg : page) {
                if (msg.getStatus() != 2) {
                    filteredCount++;
                    if (msg.getMessageType() != 99) {
                        msg.getExtra();
                    }
                    results.add(msg);
                }
                if (!isValid) {
                    // 检查连续性：期望的序列号与实际序列号相差1
                    if (expectedSeq - msg.getSequence() == 1) {
                        validCount++;
                    }
                    expectedSeq = msg.getSequence();
                }
            }

            if (!isValid) {
                isValid = validCount == page.size();
            }

            if (!isValid) {
                // 如果不连续，清空结果并退出
                results.clear();
                return results;
            } else if (isValid && filteredCount >= 1) {
                // 如果连续，并且结果限制够了 退出分页请求
                break;
            }
        }
        return results;
    }

    /**
     * 拉取新的聊天消息(私聊)
     */
    private List<ChatMessage> pullNewChat(long peerUid, long start, int limit) {
        // Private forward pull with flag 1. A peer of 0 returns null without a request. Null also
        // means a failed or unparseable response, while ret 0 with no data gives an empty list.
        if (peerUid == 0) {
            return null;
        }
        List<ChatMessage> messageJsonData = new ArrayList<>();
        MiliaoChatMessage.PullNewChatMessageRequest.Builder builder = MiliaoChatMessage.PullNewChatMessageRequest.newBuilder();
        builder.setUid(AccountManager3.getInstance().getUuid());

        builder.setPeer(peerUid);
        builder.setStartSeq(start);
        builder.setLimit(limit);
        builder.setFlag(1);
        PacketData packetData = new PacketData();
        if (!isAnonymous) {
            packetData.setCommand("miliao.chat.pullNew");
        } else {
            packetData.setCommand("anonymous.chat.pullNew");
        }
        packetData.setData(builder.build().toByteArray());
        PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (retData == null) {
            FriendiumLog.error("ChatMsgPresenter" + "pullNewChat fail , retData == null");
            return null;
        }
        MiliaoChatMessage.PullNewChatMessageResponse rspData = null;
        try {
            rspData = MiliaoChatMessage.PullNewChatMessageResponse.parseFrom(retData.getData());
            if (rspData != null && rspData.getRet() == 0) {
                List<MiliaoChatMessage.ChatMessage> messageList = rspData.getChatMessageList();
                if (messageList != null && !messageList.isEmpty()) {
                    for (MiliaoChatMessage.ChatMessage message : messageList) {
                        ChatMessage msg = null;
                        if (!isAnonymous) {
                            msg = ChatManager.getInstance().convertChatMessage(message);
                        } else {
                            msg = MeetChatManager.getInstance().parseMessage(message);
                        }
                        if (msg != null) {
                            messageJsonData.add(msg);
                        }
                    }
                } else {
                    FriendiumLog.error("ChatMsgPresenter" + "pullNewChat no data");
                }
            } else {
                FriendiumLog.error("ChatMsgPresenter" + "pullNewChat fail , rspData == " + (rspData == null ? "null" : rspData.getRet()));
                return null;
            }
            return messageJsonData;
        } catch (InvalidProtocolBufferException e) {
            FriendiumLog.error("ChatMsgPresenter" + "pullNewChat InvalidProtocolBufferException:" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 拉取新的群聊消息
     */
    private List<ChatMessage> pullNewGroup(long gid, long startSeq, int limit) {
        // The group request is sent with startSeq - 1, unlike the private pull, which sends start
        // as it is.
        if (gid == 0 || isAnonymous) {
            return null;
        }

        List<ChatMessage> messageJsonData = new ArrayList<>();
        MiliaoGroupMessage.PullNewGroupMessageRequest.Builder builder = MiliaoGroupMessage.PullNewGroupMessageRequest.newBuilder();
        builder.setFrom(AccountManager3.getInstance().getUuid());
        builder.setGroupId(gid);
        builder.setStartSeq(startSeq - 1);
        builder.setLimit(limit);
        PacketData packetData = new PacketData();
        packetData.setCommand("miliao.group.pullNew");
        packetData.setData(builder.build().toByteArray());
        PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (retData == null) {
            FriendiumLog.error("ChatMsgPresenter" + "pullNewGroup fail,  retData = null ");
            return null;
        }
        MiliaoGroupMessage.PullNewGroupMessageResponse rspData = null;
        try {
            rspData = MiliaoGroupMessage.PullNewGroupMessageResponse.parseFrom(retData.getData());
            if (rspData != null && rspData.getRet() == 0) {
                List<MiliaoGroupMessage.GroupMessage> messageList = rspData.getGroupMessageList();
                if (messageList != null && !messageList.isEmpty()) {
                    for (MiliaoGroupMessage.GroupMessage message : messageList) {
                        ChatMessage msg = ChatManager.getInstance().convertGroupMessage(message);
                        if (msg != null) {
                            messageJsonData.add(msg);
                        }
                    }
                } else {
                    FriendiumLog.error("ChatMsgPresenter" + "pullNewGroup,  no data ");
                }
            } else {
                FriendiumLog.error("ChatMsgPresenter" + "pullNewGroup fail,  rspData = " + (rspData == null ? " null " : rspData.getRet()));
                return null;
            }
            return messageJsonData;
        } catch (InvalidProtocolBufferException e) {
            FriendiumLog.error("ChatMsgPresenter" + "pullNewGroup,  InvalidProtocolBufferException: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 拉取旧的聊天消息(私聊)
     */
    private List<ChatMessage> pullOldChat(int chatType, long peerUid, long start, long end, int limit) {
        // Private backward pull from start with flag 1. Null and empty results mean the same as in
        // pullNewChat.
        if (peerUid == 0) {
            return null;
        }
        List<ChatMessage> messageJsonData = new ArrayList<>();
        MiliaoChatMessage.PullOldChatMessageRequest.Builder builder = MiliaoChatMessage.PullOldChatMessageRequest.newBuilder();
        builder.setUid(AccountManager3.getInstance().getUuid());
        builder.setPeer(peerUid);
        builder.setStartSeq(start);
        int direction = 1;
        builder.setFlag(direction);
        builder.setLimit(limit);
        PacketData packetData = new PacketData();
        if (!isAnonymous) {
            packetData.setCommand("miliao.chat.pullOld");
        } else {
            packetData.setCommand("anonymous.chat.pullOld");
        }
        packetData.setData(builder.build().toByteArray());
        PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (retData == null) {
            FriendiumLog.error("ChatMsgPresenter" + "pullOldChat fail , retData == null");
            return null;
        }
        MiliaoChatMessage.PullOldChatMessageResponse rspData = null;
        try {
            rspData = MiliaoChatMessage.PullOldChatMessageResponse.parseFrom(retData.getData());
            if (rspData != null && rspData.getRet() == 0) {
                List<MiliaoChatMessage.ChatMessage> messageList = rspData.getChatMessageList();
                if (messageList != null && !messageList.isEmpty()) {
                    for (MiliaoChatMessage.ChatMessage message : messageList) {
                        ChatMessage msg = null;
                        if (!isAnonymous) {
                            msg = ChatManager.getInstance().convertChatMessage(message);
                        } else {
                            msg = MeetChatManager.getInstance().parseMessage(message);
                        }
                        if (msg != null) {
                            messageJsonData.add(msg);
                        }
                    }
                } else {
                    FriendiumLog.error("ChatMsgPresenter" + "pullOldChat no data");
                }
            } else {
                FriendiumLog.error("ChatMsgPresenter" + "pullOldChat fail , rspData == " + (rspData == null ? "null" : rspData.getRet()));
                return null;
            }
            return messageJsonData;
        } catch (InvalidProtocolBufferException e) {
            FriendiumLog.error("ChatMsgPresenter" + "pullOldChat InvalidProtocolBufferException:" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 拉取旧的群聊消息
     */
    private List<ChatMessage> pullOldGroup(long gid, long startSeq, long endSeq, int limit) {
        // Group backward pull from startSeq with flag 1. Anonymous chats and group 0 get null.
        if (gid == 0 || isAnonymous) {
            return null;
        }
        List<ChatMessage> messageJsonData = new ArrayList<>();
        MiliaoGroupMessage.PullOldGroupMessageRequest.Builder builder = MiliaoGroupMessage.PullOldGroupMessageRequest.newBuilder();
        builder.setFrom(AccountManager3.getInstance().getUuid());
        builder.setGroupId(gid);
        builder.setStartSeq(startSeq);
        int direction = 1;
        builder.setFlag(direction);
        builder.setLimit(limit);
        PacketData packetData = new PacketData();
        packetData.setCommand("miliao.group.pullOld");
        packetData.setData(builder.build().toByteArray());
        PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (retData == null) {
            FriendiumLog.error("ChatMsgPresenter" + "pullOldGroup fail,  retData = null ");
            return null;
        }
        MiliaoGroupMessage.PullOldGroupMessageResponse rspData = null;
        try {
            rspData = MiliaoGroupMessage.PullOldGroupMessageResponse.parseFrom(retData.getData());
            if (rspData != null && rspData.getRet() == 0) {
                List<MiliaoGroupMessage.GroupMessage> messageList = rspData.getGroupMessageList();
                if (messageList != null && !messageList.isEmpty()) {
                    for (MiliaoGroupMessage.GroupMessage message : messageList) {
                        ChatMessage msg = ChatManager.getInstance().convertGroupMessage(message);
                        if (msg != null) {
                            messageJsonData.add(msg);
                        }
                    }
                } else {
                    FriendiumLog.error("ChatMsgPresenter" + "pullOldGroup,  no data ");
                }
            } else {
                FriendiumLog.error("ChatMsgPresenter" + "pullOldGroup fail,  rspData = " + (rspData == null ? " null " : rspData.getRet()));
                return null;
            }
            return messageJsonData;
        } catch (InvalidProtocolBufferException e) {
            FriendiumLog.error("ChatMsgPresenter" + "pullOldGroup,  InvalidProtocolBufferException: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 以秒级时间戳乘以1000再加上随机数生成的id
     */
    public static long generateTimeBasedId() {
        // Takes the current time in whole seconds times 1000 and adds 0 to 998. At 1700000000123
        // ms the id is 1700000000000 plus the random part.
        return CalendarUtils.currentTimeMillis() / 1000L * 1000L + random.nextInt(999);
    }

    /**
     * 访客加入群聊
     */
    public void visitJoinGroup(long groupId, final int type) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            public void run() {
                // Joins as a visitor on the serial executor. On success, if not disposed, the
                // group id is remembered here and in ChatManager.pendingSeq, and recent messages
                // are loaded with the given type. loadRecentMessages acts only on type 0.
                GroupC2S.VisitorJoinGroupReq.Builder builder = GroupC2S.VisitorJoinGroupReq.newBuilder();
                builder.setGid(groupId);
                builder.setUid(AccountManager3.getInstance().getUuid());
                PacketData packetData = new PacketData();
                packetData.setCommand("mixchat.groupmanage.visitorJoinGroup");
                packetData.setData(builder.build().toByteArray());
                PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
                GroupC2S.VisitorJoinGroupRsp rspData = null;
                if (retData == null || retData.getMnsCode() != 0 || retData.getBusiCode() != 0) {
                    FriendiumLog.error("ChatMsgPresenter" + "visitJoinGroup fail , retData == " + (retData == null ? "null" : retData.getBusiCode()));
                    return;
                }
                try {
                    rspData = GroupC2S.VisitorJoinGroupRsp.parseFrom(retData.getData());
                    if (rspData != null && rspData.getRetCode() == 0) {
                        //加入群聊成功
                        if (!disposed) {
                            visitorGroupId = groupId;
                            ChatManager.getInstance().pendingSeq = visitorGroupId;
                            loadRecentMessages(type);
                        }
                    } else {
                        FriendiumLog.error("ChatMsgPresenter" + "visitJoinGroup fail , rspData == " + (rspData == null ? "null" : rspData.getRetCode()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 访客退出群聊
     */
    public void visitExitGroup(long groupId) {
        // Nothing to leave unless visitJoinGroup succeeded. pendingSeq is cleared at once on the
        // calling thread, while visitorGroupId is reset only after the server confirms.
        if (visitorGroupId == 0) {
            return;
        }
        AsyncExecutor.submitTaskSerial(new Runnable() {
            public void run() {
                GroupC2S.VisitorExitGroupReq.Builder builder = GroupC2S.VisitorExitGroupReq.newBuilder();
                builder.setGid(groupId);
                builder.setUid(AccountManager3.getInstance().getUuid());
                PacketData packetData = new PacketData();
                packetData.setCommand("mixchat.groupmanage.visitorExitGroup");
                packetData.setData(builder.build().toByteArray());
                PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
                GroupC2S.VisitorExitGroupRsp rspData = null;
                if (retData == null || retData.getMnsCode() != 0 || retData.getBusiCode() != 0) {
                    FriendiumLog.error("ChatMsgPresenter" + "visitExitGroup fail , retData == " + (retData == null ? "null" : retData.getBusiCode()));
                } else {
                    try {
                        rspData = GroupC2S.VisitorExitGroupRsp.parseFrom(retData.getData());
                        if (rspData != null && rspData.getRetCode() == 0) {
                            //退出群聊成功
                            if (!disposed) {
                                visitorGroupId = 0;
                            }
                        } else {
                            FriendiumLog.error("ChatMsgPresenter" + "visitExitGroup fail , rspData == " + (rspData == null ? "null" : rspData.getRetCode()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        ChatManager.getInstance().pendingSeq = 0;
    }

    public void enterGroup(final long groupId) {
        // Joins the group as a member. Success posts a ChatFlagEvent, refreshes the view and
        // leaves the visitor state. Failure code 30005 shows muc_setting_member_is_full, and any
        // other failure shows handle_failure.
        GroupManager.INSTANCE.joinGroupBySelf(groupId, new MessageCallback() {
            @Override
            public void callBack(@NotNull Message message) {
                switch (message.what) {
                    case 0:
                        if (message.obj instanceof GroupInfo) {
                            EventBus.getDefault().post(new ChatFlagEvent(groupId, true));

                            if (!disposed) {
                                AppEnv.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        chatView.onDataChanged();
                                    }
                                });
                            }
                            visitExitGroup(groupId);
                        }
                        break;
                    case 1:
                        if (message.obj instanceof Integer && (Integer) message.obj == 30005) {
                            ToastUtils.showShortToast(R.string.muc_setting_member_is_full);
                        } else {
                            ToastUtils.showShortToast(R.string.handle_failure);
                        }
                        break;
                }
            }
        });
    }

    public void loadRecentMessages(final int type) {
        // Only type 0 loads anything: 50 messages of the loader's chatId through the visitor pull,
        // sorted. They are passed to onMessagesUpdated even when the pull failed and the list is
        // null.
        AsyncExecutor.submitTaskSerial(new Runnable() {
            public void run() {
                if (type == 0) {
                    final List<ChatMessage> list = pullVisitorOldGroup(chatId, 50);
                    if (list != null && list.size() > 1) {
                        Collections.sort(list);
                    }

                    if (!disposed) {
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                chatView.onMessagesUpdated(list);
                            }
                        });
                    }
                }
            }
        });
    }

    private List<ChatMessage> pullVisitorOldGroup(long gid, int limit) {
        // Visitor pull from sequence 0 with flag 0. Recalled messages are skipped, and the rest
        // are marked readState 1 and deduplicated against loadedIds.
        if (gid == 0 || isAnonymous) {
            return null;
        }
        List<ChatMessage> messageJsonData = new ArrayList<>();
        MiliaoGroupMessage.PullOldGroupMessageRequest.Builder builder = MiliaoGroupMessage.PullOldGroupMessageRequest.newBuilder();
        builder.setFrom(AccountManager3.getInstance().getUuid());
        builder.setGroupId(gid);
        builder.setStartSeq(0);
        int direction = 0;
        builder.setFlag(direction);
        builder.setLimit(limit);
        PacketData packetData = new PacketData();
        packetData.setCommand("miliao.group.visitorPullOld");
        packetData.setData(builder.build().toByteArray());
        PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (retData == null) {
            FriendiumLog.error("ChatMsgPresenter" + "visitPullOldGroup fail,  retData = null ");
            return null;
        }
        MiliaoGroupMessage.PullOldGroupMessageResponse rspData = null;
        try {
            rspData = MiliaoGroupMessage.PullOldGroupMessageResponse.parseFrom(retData.getData());
            if (rspData != null && rspData.getRet() == 0) {
                List<MiliaoGroupMessage.GroupMessage> messageList = rspData.getGroupMessageList();
                if (messageList == null || messageList.isEmpty()) {
                    FriendiumLog.error("ChatMsgPresenter" + "visitPullOldGroup,  no data ");
                } else {
                    ChatMessage msg;
                    for (MiliaoGroupMessage.GroupMessage message : messageList) {
                        msg = ChatManager.getInstance().convertGroupMessage(message);
                        if (msg != null && msg.getStatus() != 2) {
                            msg.readState = 1;
                            if (!loadedIds.contains(msg.getChatId())) {
                                messageJsonData.add(msg);
                                loadedIds.add(msg.getChatId());
                            }
                        }
                    }
                }
            } else {
                FriendiumLog.error("ChatMsgPresenter" + "visitPullOldGroup fail,  rspData = " + (rspData == null ? " null " : rspData.getRet()));
                return null;
            }
            return messageJsonData;
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 过滤掉没有序列号或 readState 为0的消息后存储
     */
    public void storeMessages(final List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }

        // Works on a copy, so the caller's list is not changed. The range fields are written from
        // the executor thread.
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                List<ChatMessage> msgs = new ArrayList<>(messages);
                Iterator<ChatMessage> iterator = msgs.iterator();
                while (iterator.hasNext()) {
                    ChatMessage message = iterator.next();
                    if (message.getSequence() == 0 || message.readState == 0) {
                        iterator.remove();
                    }
                }
                if (!msgs.isEmpty()) {
                    if (minSeq <= MIN_SEQ_VALUE) {
                        // Takes the first element as the minimum and the last as the maximum,
                        // which holds only when the list is sorted by ascending sequence. For
                        // example, [1000005, 1000009] gives minSeq 1000005 and loadedMaxSeq 1000009. A
                        // later batch [1000010..1000012] keeps minSeq and moves loadedMaxSeq to
                        // 1000012.
                        minSeq = msgs.get(0).getSequence();
                    }
                    loadedMaxSeq = msgs.get(msgs.size() - 1).getSequence();
                    ChatStore.getInstance().saveMessages(msgs);
                }
            }
        });
    }

    /**
     * 分批加载本地消息，序列号不连续时返回空列表
     */
    private List<ChatMessage> loadLocalMessagesBackward(int chatType, long chatId, long anchor, long endSeq) {
        List<ChatMessage> results = new ArrayList<>();
        int filteredCount = 0;

        // Walks back from the anchor in steps of PAGE_LIMIT, at most MAX_PAGE_ITERATIONS times,
        // so it covers at most 100 sequences. An anchor of 1000200 gives windows starting at
        // 1000200, 1000180, …, 1000120.
        for (int i = 0; i < MAX_PAGE_ITERATIONS; i++) {
            List<ChatMessage> page;
            if (!isAnonymous) {
                page = ChatStore.getInstance().loadMessageRange(
                        anchor - i * PAGE_LIMIT,
                        endSeq - i * PAGE_LIMIT,
                        chatType, chatId,
                        PAGE_SIZE, false);
            } else {
                page = ChatDataStore.getInstance().loadMessagesInRange(
                        anchor - i * PAGE_LIMIT,
                        endSeq - i * PAGE_LIMIT,
                        chatType, chatId,
                        PAGE_SIZE, false);
            }
            if (page == null || page.isEmpty()) {
                break;
            }
            batchMinSeq = page.get(page.size() - 1).getSequence();
            // A full page of PAGE_SIZE counts as unbroken. A short page must start at the anchor
            // of its window and fall by one each row, so 1000200, 1000199, 1000197 clears
            // everything. Paging stops once 15 visible messages are gathered.
            boolean isValid = page.size() == PAGE_SIZE;
            long expectedSeq = anchor - i * PAGE_LIMIT + 1;
            int validCount = 0;
            for (ChatMessage msg : page) {
                if (msg.getStatus() != 2) {
                    filteredCount++;
                    results.add(msg);
                }
                if (!isValid) {
                    // 检查连续性：期望的序列号与实际序列号相差1
                    if (expectedSeq - msg.getSequence() == 1) {
                        validCount++;
                    }
                    expectedSeq = msg.getSequence();
                }
            }

            if (!isValid) {
                isValid = validCount == page.size();
            }

            if (!isValid) {
                // 如果不连续，清空结果并退出
                results.clear();
                return results;
            } else if (isValid && filteredCount >= MIN_VALID_LOCAL_LIMIT) {
                // 如果连续，并且结果限制够了 退出分页请求
                break;
            }
        }
        return results;
    }
}
