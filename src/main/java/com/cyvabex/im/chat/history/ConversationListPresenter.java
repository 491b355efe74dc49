/*
 * Keeps the conversation list view and the shared chat state in step. Most methods do their store
 * or network work off the calling thread through AsyncExecutor, update the singleton maps of
 * ChatManager or MeetChatManager, and then hand one result to the view through post, which drops
 * it once this presenter is disposed. The isMeet flag, fixed at construction, picks the store and
 * manager for loading, deleting and unread counting, while pinning always uses ChatManager and
 * ChatStore. loadConversations is the path here that fills the in-memory maps from the store.
 */
package com.cyvabex.im.chat.history;

import android.os.Message;
import android.text.TextUtils;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.DisposableHolder;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ItemList;
import com.cyvabex.im.chat.bean.ShareInfo;
import com.cyvabex.im.chat.listener.ConversationCallbacks;
import com.cyvabex.im.chat.listener.ProgressCallbacks;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.live.LiveSignalManager;
import com.cyvabex.im.main.app.AccountLogin;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.proto.LiveSquare;
import com.cyvabex.im.proto.MixchatAccount;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.MessageCallback;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Presenter of the conversation list (ConverListFragment, and MeetConverListActivity with isMeet):
 * loads the conversations from the store into ChatManager (or MeetChatManager), and deletes, pins
 * and mutes them. Results go to the view on the main thread.
 */
public class ConversationListPresenter extends DisposableHolder {

    /**
     * Receives every result, through post in all methods except queryLiveRoomStates, which calls
     * it directly.
     */
    private final ConversationCallbacks.ConversationListener view;
    /**
     * Meet conversations are keyed by target id alone; the others are keyed by a BuddyPair of
     * conversation type and target id.
     */
    private final boolean isMeet;

    public ConversationListPresenter(ConversationCallbacks.ConversationListener view, boolean isMeet) {
        this.view = view;
        this.isMeet = isMeet;
    }

    /**
     * The disposed flag is checked when the runnable runs on the handler, not when it is posted,
     * so work that finishes after disposal has already changed the stores and maps but its result
     * never reaches the view.
     */
    private void post(Runnable runnable) {
        AppEnv.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * A null from either store becomes a new empty ArrayList, so callers can loop over the result
     * without a null check.
     */
    private List<ChatConversation> loadFromStore() {
        List<ChatConversation> list = isMeet ? ChatDataStore.getInstance().loadAllConversations()
                : ChatStore.getInstance().loadAllConversations();
        return list == null ? new ArrayList<ChatConversation>() : list;
    }

    /** Loads the stored conversations and their unread counts into memory. */
    public void loadConversations() {
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                final List<ChatConversation> list = loadFromStore();
                for (ChatConversation conversation : list) {
                    if (isMeet) {
                        MeetChatManager.getInstance().putConversation(conversation);
                        // The meet path stores the unread count as it is and applies no muting or
                        // pinning; continue skips the pair logic below.
                        MeetChatManager.getInstance().unreadCounts.put(conversation.getTargetId(), conversation.getUnreadCount());
                        continue;
                    }
                    BuddyPair pair = new BuddyPair(conversation.getConversationType(), conversation.getTargetId());
                    ChatManager.getInstance().putConversationByPair(pair, conversation);
                    // A muted conversation shows no badge: with 5 unread, unreadCounts gets 0 and
                    // lastUnreadCounts keeps the 5.
                    if (conversation.getNotifyMode() == 1) {
                        ChatManager.getInstance().unreadCounts.put(pair, 0);
                        ChatManager.getInstance().lastUnreadCounts.put(pair, conversation.getUnreadCount());
                    } else {
                        ChatManager.getInstance().unreadCounts.put(pair, conversation.getUnreadCount());
                    }
                    // Pairs are only added to pinnedPairs here, so a pair pinned before this load
                    // stays in the set even if its stored weight is no longer 1.
                    if (conversation.getSortWeight() == 1) {
                        ChatManager.getInstance().pinnedPairs.add(pair);
                    }
                }
                // Only the normal chat manager is marked initialized and given the current account
                // uuid; the meet manager has no such flags set here.
                if (!isMeet) {
                    ChatManager.getInstance().initialized = true;
                    ChatManager.getInstance().activePeer = AccountManager3.getInstance().getUuid();
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        view.onConversationsLoaded(list);
                    }
                });
            }
        });
    }

    /**
     * The server keeps no list of threads for the client to pull (no such command exists), so the
     * 1:1 threads are taken again from the store, which pushes and sends keep up to date.
     */
    public void syncChatThreads(boolean firstLogin) {
        // Both sync methods ignore firstLogin and differ only in the conversation type they pass,
        // 0 here and 1 for groups.
        syncThreads(0);
    }

    public void syncGroupThreads(boolean firstLogin) {
        syncThreads(1);
    }

    private void syncThreads(final int type) {
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                final List<ChatConversation> list = loadFromStore();
                // Keeps only entries of the requested type: a store holding types 0, 1, 0 leaves
                // two conversations for syncThreads(0).
                Iterator<ChatConversation> iterator = list.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getConversationType() != type) {
                        iterator.remove();
                    }
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Type 0 reports through onConversationsRefreshed and any other type
                        // through onConversationsDeleted, both with success true.
                        if (type == 0) {
                            view.onConversationsRefreshed(true, list);
                        } else {
                            view.onConversationsDeleted(true, list);
                        }
                    }
                });
            }
        });
    }

    /** Deletes the conversation and its messages from this device. */
    public void deleteConversation(final int type, final long targetId) {
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                // Stored rows and messages are removed before the in-memory entries, so a reload
                // running at the same time cannot bring the deleted rows back into memory
                // afterwards.
                if (isMeet) {
                    ChatDataStore.getInstance().deleteConversation(type, targetId);
                    ChatDataStore.getInstance().deleteMessages(type, targetId);
                    // The meet maps are keyed by target id only, so type is used for the store
                    // calls but not here.
                    MeetChatManager.getInstance().conversations.remove(targetId);
                    MeetChatManager.getInstance().unreadCounts.remove(targetId);
                } else {
                    ChatStore.getInstance().deleteConversation(type, targetId);
                    ChatStore.getInstance().deleteMessages(type, targetId);
                    BuddyPair pair = new BuddyPair(type, targetId);
                    ChatManager.getInstance().conversations.remove(pair);
                    ChatManager.getInstance().unreadCounts.remove(pair);
                    ChatManager.getInstance().lastUnreadCounts.remove(pair);
                    // Clearing all four structures means a later conversation with the same pair
                    // starts with no stale count or pin.
                    ChatManager.getInstance().pinnedPairs.remove(pair);
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Success is always reported as true, since the store calls return nothing
                        // that is checked; type 1 goes to onConversationStateChanged, any other
                        // type to onConversationDeleted.
                        if (type == 1) {
                            view.onConversationStateChanged(true, targetId);
                        } else {
                            view.onConversationDeleted(true, targetId);
                        }
                    }
                });
            }
        });
    }

    /** Puts the conversation on top of the list (topLevel 1) or back in its place (0). */
    public void setTopStatus(final int type, final long targetId, final int topLevel) {
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                // Looks in memory first and falls back to the store; a conversation found only in
                // the store is updated there but not put into the in-memory map.
                ChatConversation conversation = ChatManager.getInstance().conversations.get(new BuddyPair(type, targetId));
                if (conversation == null) {
                    conversation = ChatStore.getInstance().findConversation(type, targetId);
                }
                // When neither memory nor store has the conversation, nothing is written and the
                // view is told false.
                final boolean result = conversation != null;
                if (result) {
                    conversation.setTopLevel(topLevel);
                    // The top time is the current time only for topLevel 1; any other level, such
                    // as 0, stores 0.
                    conversation.setTopTime(topLevel == 1 ? System.currentTimeMillis() : 0);
                    ChatStore.getInstance().updateConversation(conversation);
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        view.onBadgeChanged(result, type, targetId, topLevel);
                    }
                });
            }
        });
    }

    /** Mutes (notifyMode 1) or unmutes (0) the conversation, on the server and here. */
    public void notifyUnreadChanged(final int type, final long targetId, final int notifyMode) {
        // The chatType, chatId and muteStatus the helper reports are ignored; the view gets the
        // arguments of this call together with the success flag.
        new MuteSettingHelper(new ProgressCallbacks.ProgressListener() {
            @Override
            public void onProgressChanged(final boolean success, int chatType, long chatId, int muteStatus) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        view.onUnreadChanged(success, type, targetId, notifyMode);
                    }
                });
            }
        }).updateMuteSetting(false, type, targetId, notifyMode);
    }

    /**
     * In meet mode the per-target counts are summed with null taken as 0, so counts 3, null and 2
     * give 5; otherwise ChatManager computes the total.
     */
    public int getUnreadCount() {
        if (isMeet) {
            int total = 0;
            for (Integer count : MeetChatManager.getInstance().unreadCounts.values()) {
                total += count == null ? 0 : count;
            }
            return total;
        }
        return ChatManager.getInstance().getUnreadCount();
    }

    /** The live groups of the user, shown above the list. */
    public void loadLiveRoomList() {
        // Group type 0 is requested; the callback may come on another thread, so the view is
        // reached through post.
        LiveSignalManager.INSTANCE.getUserLiveGroup(0, new MessageCallback() {
            @Override
            public void callBack(@NotNull Message message) {
                final List<ItemList.Item> items = new ArrayList<>();
                // Any other what or obj leaves the list empty, and the view still receives that
                // empty list.
                if (message.what == 0 && message.obj instanceof List) {
                    for (Object o : (List<?>) message.obj) {
                        LiveSquare.LiveGroup group = (LiveSquare.LiveGroup) o;
                        ItemList.Item item = new ItemList.Item();
                        item.id = group.getGroupId();
                        item.name = group.getName();
                        item.avatar = group.getIcon();
                        item.role = group.getGroupCategory();
                        items.add(item);
                        // Ids are only added, never cleared here, so repeated loads add to the ids
                        // already held.
                        ChatManager.getInstance().liveGroupIds.add(group.getGroupId());
                    }
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        view.onSummariesLoaded(items);
                    }
                });
            }
        });
    }

    /**
     * Does the same work as loadLiveRoomList.
     */
    public void fetchActivityList() {
        loadLiveRoomList();
    }

    /**
     * Live state of the users at the top of the list. No command in the client asks the server
     * for it, so the list is left as it is.
     */
    public void queryLiveRoomStates(List<String> userIds) {
        // userIds is not read; the view is called at once on the caller's thread with an empty id
        // list, without the disposal check that post makes.
        view.onConversationIdsChanged(true, new ArrayList<Long>(), false);
    }

    /** Shows a notice above the list when the server offers a newer version. */
    public void checkVersionUpdate() {
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                MixchatAccount.UpdateVersionRsp rsp = AccountLogin.checkVersion();
                // A missing response, a non-zero return code, or an empty title or content ends
                // the check without telling the view.
                if (rsp == null || rsp.getRetCode() != 0 || TextUtils.isEmpty(rsp.getTitle())
                        || TextUtils.isEmpty(rsp.getContent())) {
                    FriendiumLog.verbose("checkVersionUpdate no update");
                    return;
                }
                // The share-info fields carry the notice: url holds the content text, desc repeats
                // the title and imageUrl holds the label of the update button from resources.
                final ShareInfo info = new ShareInfo();
                info.type = 1;
                info.title = rsp.getTitle();
                info.url = rsp.getContent();
                info.desc = rsp.getTitle();
                info.imageUrl = AppEnv.getAppContext().getString(R.string.update_btn);
                post(new Runnable() {
                    @Override
                    public void run() {
                        view.onConversationUpdated(info, false);
                    }
                });
            }
        });
    }
}
