package com.cyvabex.im.chat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.base.HeaderFooterAdapter;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.MessageKey;
import com.cyvabex.im.chat.extra.BannerMsg;
import com.cyvabex.im.chat.fragment.ConverListFragment;
import com.cyvabex.im.chat.holder.ConversationHolder;
import com.cyvabex.im.chat.holder.ConversationViewHolder;
import com.cyvabex.im.chat.holder.GroupConversationHolder;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.notification.NotificationHelper;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.CalendarUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 会话列表适配
 */
public class ConversationListAdapter extends HeaderFooterAdapter<ChatConversation> {

    // 置顶会话的排序键
    public List<MessageKey> pinnedPairs = new ArrayList<>();

    // Fragment引用
    public WeakReference<ConverListFragment> fragmentRef;

    // 待刷新的position集合
    public HashSet<Integer> pendingPositions = new HashSet<>();

    // 是否需要整体刷新
    public boolean needsFullRefresh = false;

    // 会话是否处于编辑模式
    public boolean selectionMode = false;

    // 选中项列表
    public HashMap<Integer, ChatConversation> selectedItems = new HashMap<>();

    public ConversationListAdapter(Context context) {
        super(context);
    }

    public void setFragment(ConverListFragment fragment) {
        if (fragment == null) {
            fragmentRef = null;
        } else {
            fragmentRef = new WeakReference<>(fragment);
        }
    }

    /**
     * 如有挂起的整体刷新则执行
     */
    public void applyPendingRefresh() {
        if (!needsFullRefresh) {
            return;
        }
        needsFullRefresh = false;
        notifyDataSetChanged();
        pendingPositions.clear();
    }

    public synchronized void setSelectionMode(boolean selectionMode, int oldPosition, ChatConversation oldOne) {
        if (this.selectionMode && selectionMode) {
            return; // 已经是编辑模式
        }

        this.selectionMode = selectionMode;

        if (selectionMode) {
            selectedItems.clear();

            // 首次选中的项
            selectedItems.put(oldPosition, oldOne);

            if (fragmentRef != null && fragmentRef.get() != null) {
                fragmentRef.get().enterMultiSelectMode();
            }

            // 显示选择界面
            notifySelectionChanged();
        } else {
            selectedItems.clear();

            ConverListFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
            RecyclerView recyclerView = fragment != null ? fragment.mListView : null;
            if (recyclerView == null) {
                return;
            }

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }

            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

            // 通知可见项退出选择状态
            int itemCount = layoutManager.getItemCount();
            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                if (i >= 0 && i < itemCount) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                    if (holder != null && holder instanceof ConversationHolder) {
                        ((ConversationHolder)holder).hideTopStatus();
                    }
                }
            }

            // 刷新可见范围前后各三项
            for (int i = 1; i <= 3; i++) {
                int prePosition = firstVisibleItem - i;
                if (prePosition >= getHeaderCount()) {
                    notifyItemChanged(prePosition);
                }
                int nextPosition = lastVisibleItem + i;
                if (nextPosition < itemCount) {
                    notifyItemChanged(nextPosition);
                }
            }
        }
    }

    /**
     * 更新选择按钮状态，并判断是否可以取消编辑态
     * @return true=选中，false=取消
     */
    public boolean toggleSelection(int position, ChatConversation conversation) {
        if (selectedItems.containsKey(position)) {
            selectedItems.remove(position);

            if (selectedItems.size() == 0) {
                selectionMode = false;

                if (fragmentRef != null && fragmentRef.get() != null) {
                    fragmentRef.get().applyPendingUpdates(false);
                }
            } else {
                // 数量变化 选择界面更新
                notifySelectionChanged();
            }

            return false;
        } else {
            selectedItems.put(position, conversation);

            // 显示选择界面
            notifySelectionChanged();

            return true;
        }
    }

    /**
     * 将选中项通知给Fragment
     */
    public void notifySelectionChanged() {
        if (fragmentRef != null && fragmentRef.get() != null) {
            fragmentRef.get().onSelectionChanged(selectedItems.values());
        }
    }

    /**
     * 选中项取消置顶处理，有未读时只清除未读
     * @return 是否做了取消置顶处理
     */
    public synchronized boolean unpinSelected() {
        if (selectedItems.size() == 1) {
            ChatConversation conversation = selectedItems.values().iterator().next();

            // 清除指定消息通知
            NotificationHelper.removeNotification(conversation.getConversationType(), conversation.getTargetId());

            boolean result = true;
            int position;
            BuddyPair pair = new BuddyPair(conversation.getConversationType(), conversation.getTargetId());
            Integer unreadCount = conversation.getNotifyMode() == 1 ? ChatManager.getInstance().lastUnreadCounts.get(pair) :
                    ChatManager.getInstance().unreadCounts.get(pair);
            if (unreadCount != null && unreadCount > 0) {
                // 有未读数时只清除未读
                ChatManager.getInstance().resetUnreadCount(pair, false);
                position = -1;
                result = false;
            } else {
                // 取消置顶处理
                ChatManager.getInstance().setPinned(conversation, false);
                position = selectedItems.keySet().iterator().next();
            }

            selectedItems.clear();
            selectionMode = false;

            // 刷新该项
            if (position > -1) {
                notifyItemChanged(toAdapterPosition(position));
            }

            if (fragmentRef != null && fragmentRef.get() != null) {
                fragmentRef.get().applyPendingUpdates(false);
            }

            return result;
        } else {
            return false;
        }
    }

    /**
     * 被选与会话项的置顶处理
     */
    public void pinSelected() {
        if (selectedItems.size() == 1) {
            ChatConversation selectedConversation = selectedItems.values().iterator().next();
            int position = selectedItems.keySet().iterator().next();

            selectedConversation.setSortWeight(1);

            ChatManager.getInstance().setPinned(selectedConversation, true);

            selectedItems.clear();
            selectionMode = false;

            // 刷新该项
            if (position > -1) {
                ChatConversation oldConversation = getItem(position);
                if (oldConversation != null) {
                    oldConversation.setSortWeight(1);
                    notifyItemChanged(toAdapterPosition(position));
                }
            }

            if (fragmentRef != null && fragmentRef.get() != null) {
                fragmentRef.get().applyPendingUpdates(false);
            }
        }
    }

    /**
     * 取出唯一选中项并退出编辑模式
     */
    public ChatConversation takeSelected() {
        if (selectedItems.size() == 1) {
            ChatConversation selected = selectedItems.values().iterator().next();
            selectedItems.clear();
            selectionMode = false;

            if (fragmentRef != null && fragmentRef.get() != null) {
                fragmentRef.get().applyPendingUpdates(false);
            }

            return selected;
        } else {
            selectedItems.clear();
            selectionMode = false;

            if (fragmentRef != null && fragmentRef.get() != null) {
                fragmentRef.get().applyPendingUpdates(false);
            }

            return null;
        }
    }

    @Override
    public void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        ConversationHolder itemHolder = (ConversationHolder) holder;

        ChatConversation item = items.get(position);
        itemHolder.bindItem(item, position);
    }

    @Override
    protected int getDataViewType(int position) {
        ChatConversation item = getItem(position);
        if (item == null) {
            return 0;
        }

        // 区分会话类型，创建对应ViewHolder
        if (item.getConversationType() == 1) {
            return 102;
        } else {
            return 101;
        }
    }

    @Override
    public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder qrViewHolder = null;
        switch (viewType) {
        case 102:
            qrViewHolder = new GroupConversationHolder(context, inflater, parent, this);
            break;
        case 101:
            qrViewHolder = new ConversationViewHolder(context, inflater, parent, this);
            break;
        default:
            // 未知类型的容错处理
            TextView textView = new TextView(context);
            qrViewHolder = new RecyclerView.ViewHolder(textView) {};
        }
        return qrViewHolder;
    }

    /**
     * 查找卡片用户不在给定列表中的会话
     */
    public List<ChatConversation> findUnlistedChats(List<Integer> listedUids) {
        int dataCount = getDataCount();
        List<ChatConversation> sheets = new ArrayList<>();
        for (int i = 0; i < dataCount; i++) {
            ChatConversation item = getItem(i);
            if (item.getTargetId() != 10000L &&
                    item.getConversationType() == 0 &&
                    item.getMsgTimestamp() == 2L) {

                // 最后一条消息为卡片类消息
                ChatMessage msg = item.getMessage();
                BannerMsg bannerMsg = msg != null && msg.getMessageType() == 1 ?
                        (BannerMsg) msg.getExtra() : null;
                if (bannerMsg != null && bannerMsg.category == 3 && bannerMsg.card != null &&
                    !listedUids.contains(bannerMsg.card.uid)) {
                    sheets.add(item);
                }
            }
        }

        return sheets;
    }

    public synchronized int indexOfConversation(ChatConversation conversation) {
        int dataCount = getDataCount();
        for (int i = 0; i < dataCount; i++) {
            ChatConversation item = getItem(i);
            if (item.getConversationType() == conversation.getConversationType() &&
                item.getTargetId() == conversation.getTargetId()) {
                return i;
            }
        }

        return -1;
    }

    public synchronized int indexOfConversationById(int convType, long targetId) {
        int dataCount = getDataCount();
        for (int i = 0; i < dataCount; i++) {
            ChatConversation item = getItem(i);
            if (item.getConversationType() == convType &&
                item.getTargetId() == targetId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 插入或更新一条会话
     */
    public boolean addOrUpdate(ChatConversation conversation, boolean fullRefresh) {
        int dataCount = getDataCount();
        if (!fullRefresh) {
            final boolean addNew = insertOrUpdate(conversation, false);
            if (dataCount == 0) {
                notifyListChanged();
            }
            return addNew;
        }

        int index = indexOfConversation(conversation);
        if (index == -1) {
            items.add(conversation.copy());
        } else {
            ChatConversation oldOne = items.get(index);
            copyFrom(oldOne, conversation);
        }

        // 排序
        Collections.sort(items);

        // 更新置顶会话的位置索引
        this.pinnedPairs.clear();

        for (ChatConversation oneConverse : items) {
            // 遇到普通会话，说明所有置顶会话都已找到
            if (oneConverse.getTopLevel() != 1) {
                break;
            }

            MessageKey mp = new MessageKey(oneConverse.getTargetId(), oneConverse.getLastReadTime());
            pinnedPairs.add(mp);
        }

        notifyDataSetChanged();
        if (dataCount == 0) {
            notifyListChanged();
        }
        return true;
    }

    // 按排序位置插入或更新一条会话
    public boolean insertOrUpdate(ChatConversation conversation, boolean fullRefresh) {
        if (items.isEmpty()) {
            addItem(conversation);
            return false;
        }

        // 置顶会话在置顶列表中定位
        int insertOrUpdateIndex;
        if (conversation.getTopLevel() == 1) {
            MessageKey mp = new MessageKey(conversation.getTargetId(), conversation.getLastReadTime());
            if (!pinnedPairs.contains(mp)) {
                // 新的置顶会话，直接插入
                pinnedPairs.add(mp);
            } else {
                // 会话已在置顶列表，替换
                int idx = pinnedPairs.indexOf(mp);
                pinnedPairs.set(idx, mp);
            }

            // 重新排序并获取最新索引
            Collections.sort(pinnedPairs);
            insertOrUpdateIndex = pinnedPairs.indexOf(mp);
        } else {
            // 在普通会话中按时间查找插入位置，找不到时为0
            int start = pinnedPairs.size();
            if (getDataCount() < start) {
                // 特殊情况
                insertOrUpdateIndex = 0;
            } else {
                insertOrUpdateIndex = 0;
                int totalCnt = 0;
                for (int i = start; i < getDataCount(); i++) {
                    totalCnt++;
                    ChatConversation oldOne = getItem(i);
                    if (conversation.getLastReadTime() >= oldOne.getLastReadTime()) {
                        insertOrUpdateIndex = i;

                        FriendiumLog.info("---insertOrUpdate 新会话的插入索引=" + insertOrUpdateIndex);

                        if (totalCnt > 1) {
                            FriendiumLog.info("---insertOrUpdate 时间顺序不一致 target=" +
                                    conversation.getTargetId() + "," + conversation.getSourceName() + ","
                                    + conversation.getLastReadTime() + ",tryCount=" + totalCnt);
                        }

                        break;
                    }
                }
            }
        }

        int pos = indexOfConversation(conversation);

        FriendiumLog.info("---oldIndex= " + pos + ",insertOrUpdateIndex=" + insertOrUpdateIndex);

        if (pos == -1) {
            // 新会话
            boolean isFirst = getDataCount() == 0;
            if (isFirst) {
                addItem(conversation.copy());
            } else {
                insertItem(insertOrUpdateIndex, conversation.copy());
            }

            if (!isListShown()) {
                needsFullRefresh = true;
            }
            return true;
        }

        if (pos == insertOrUpdateIndex) {
            if (items.get(pos) != conversation) {
                ChatConversation item = items.get(pos);
                copyFrom(item, conversation);
            }

            if (needsFullRefresh) {
                notifyDataSetChanged();
            } else {
                notifyItemChanged(toAdapterPosition(pos));
            }
            return false;
        } else if (pos > insertOrUpdateIndex) {
            // 向上移动
            items.remove(pos);
            notifyItemRemoved(toAdapterPosition(pos));
            insertItem(insertOrUpdateIndex, conversation.copy());

            if (!isListShown()) {
                needsFullRefresh = true;
            }
            return true;
        } else {
            // 向下移动
            items.remove(pos);
            ChatConversation newRef = conversation.copy();
            items.add(insertOrUpdateIndex - 1, newRef);

            notifyDataChanged();

            if (!isListShown()) {
                needsFullRefresh = true;
            }
            return true;
        }
    }

    // 会话更新
    public synchronized void updateConversation(ChatConversation conversation) {
        if (items.isEmpty()) {
            addItem(conversation);
            return;
        }

        int index = indexOfConversation(conversation);

        if (index > -1) {
            if (items.get(index) != conversation) {
                ChatConversation item = items.get(index);
                copyFrom(item, conversation);
            }

            if (needsFullRefresh) {
                notifyDataSetChanged();
            } else {
                notifyItemChanged(toAdapterPosition(index));
            }
        }
    }

    public boolean isListShown() {
        if (fragmentRef == null) {
            return false;
        }

        ConverListFragment fragment = fragmentRef.get();
        return fragment != null && fragment.isVisible();
    }

    public synchronized void addOrUpdateAll(Collection<ChatConversation> conversations) {
        int dataCount = getDataCount();

        if (conversations.size() > 4) {
            // 数量较多时整体刷新
            Iterator<ChatConversation> iterator = conversations.iterator();
            while (iterator.hasNext()) {
                ChatConversation conversation = iterator.next();
                iterator.remove();

                int index = indexOfConversation(conversation);
                if (index == -1) {
                    items.add(conversation.copy());
                } else {
                    ChatConversation oldOne = items.get(index);
                    copyFrom(oldOne, conversation);
                }
            }

            // 排序
            Collections.sort(items);

            // 更新置顶会话的位置索引
            this.pinnedPairs.clear();

            for (ChatConversation oneConverse : items) {
                // 遇到普通会话，说明所有置顶会话都已找到
                if (oneConverse.getTopLevel() != 1) {
                    break;
                }

                MessageKey mp = new MessageKey(oneConverse.getTargetId(), oneConverse.getLastReadTime());
                pinnedPairs.add(mp);
            }

            FriendiumLog.warn("---insertOrUpdateList 列表整体刷新 size=" + conversations.size());

            notifyDataSetChanged();
        } else {
            // 逐条插入或更新
            if (conversations.size() > 0) {
                Iterator<ChatConversation> iterator = conversations.iterator();
                while (iterator.hasNext()) {
                    ChatConversation conversation = iterator.next();

                    insertOrUpdate(conversation, false);
                    iterator.remove();
                }
            } else {
                if (conversations != null) {
                    setItems((List<ChatConversation>) conversations);
                }
            }
        }

        if (dataCount == 0) {
            notifyListChanged();
        }
    }

    public void copyFrom(ChatConversation oldOne, ChatConversation conversation) {
        oldOne.setSendState(conversation.getSendState());
        oldOne.setLastReadTime(conversation.getLastReadTime());
        oldOne.setDraftState(conversation.getDraftState());
        oldOne.setMaxMsgSeq(conversation.getMaxMsgSeq());
        oldOne.setMyReadMsgSeq(conversation.getMyReadMsgSeq());
        oldOne.setTopTime(conversation.getTopTime());
        oldOne.setUnreadCount(conversation.getUnreadCount());
        oldOne.setTopLevel(conversation.getTopLevel());
        oldOne.setAtTime(conversation.getAtTime());
        oldOne.setNotifyMode(conversation.getNotifyMode());
        oldOne.setVisibility(conversation.getVisibility());
        oldOne.setDraft(conversation.getDraft());
        oldOne.setMsgTimestamp(conversation.getMsgTimestamp());
        oldOne.setLastActive(conversation.getLastActive());

        // 名称和头像非空时才覆盖
        if (!TextUtils.isEmpty(conversation.getSourceName())) {
            oldOne.setSourceName(conversation.getSourceName());
        }
        if (!TextUtils.isEmpty(conversation.getHeadImage())) {
            oldOne.setHeadImage(conversation.getHeadImage());
        }

        oldOne.setExtra(conversation.getExtra());
        oldOne.setMessage(conversation.getMessage());

        oldOne.setStateFlag(conversation.getStateFlag());
        oldOne.prefix = conversation.prefix;
        oldOne.dirty = conversation.dirty;
    }

    /**
     * 更新会话时间
     */
    public synchronized void updateTimestamp(int convType, long targetId, long curTime) {
        int dataCount = getDataCount();
        if (dataCount == 0) {
            return;
        }

        for (int i = 0; i < dataCount; i++) {
            ChatConversation item = getItem(i);
            if (item.getConversationType() == convType && item.getTargetId() == targetId) {
                // 仅在时间更新时处理
                if (item.getStateFlag() != 0 && curTime > item.getTopTime()) {
                    item.setTopTime(curTime);

                    if (needsFullRefresh) {
                        notifyDataSetChanged();
                    } else {
                        notifyItemChanged(toAdapterPosition(i));
                    }
                }
                break;
            }
        }
    }

    /**
     * 后台加载群会话最后一条消息的发送者昵称，再刷新列表
     */
    public void loadNicknames() {
        if (getDataCount() == 0) {
            return;
        }

        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                Iterator<ChatConversation> convItr = items.iterator();
                final LinkedHashMap<BuddyPair, String> nicknames = new LinkedHashMap<>();

                try {
                    while (convItr.hasNext()) {
                        ChatConversation conversation = convItr.next();

                        if (conversation.getConversationType() != 1) {
                            continue;
                        }

                        ChatMessage msg = conversation.getMessage();
                        if (msg == null) {
                            continue;
                        }

                        nicknames.put(new BuddyPair(1, conversation.getTargetId()),
                                ChatMessageUtils.getSenderName(conversation, msg));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!nicknames.isEmpty()) {
                                for (ChatConversation conversation: items) {
                                    if (conversation.getConversationType() != 1) {
                                        continue;
                                    }

                                    BuddyPair pair = new BuddyPair(1, conversation.getTargetId());
                                    if (!nicknames.containsKey(pair)) {
                                        continue;
                                    }

                                    String nickname = nicknames.get(pair);

                                    conversation.prefix = nickname;
                                }
                            }

                            notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * 标注读取状态，阅读后去除置顶状态
     */
    public synchronized void markRead(int convType, long targetId, long readSeq) {
        int dataCount = getDataCount();
        if (dataCount == 0) {
            return;
        }

        for (int i = 0; i < dataCount; i++) {
            ChatConversation item = getItem(i);
            if (item.getConversationType() == convType && item.getTargetId() == targetId) {
                // 最新的消息序号
                item.setMyReadMsgSeq(readSeq);

                // 置顶标志去除
                item.setSortWeight(0);
                ChatManager.getInstance().pinnedPairs.remove(new BuddyPair(item.getConversationType(), item.getTargetId()));

                if (needsFullRefresh) {
                    notifyDataSetChanged();
                } else {
                    hideBadgesAt(i);
                }

                break;
            }
        }
    }

    /**
     * 去除会话的置顶标志并刷新该项
     */
    public synchronized void updateTopState(int convType, long targetId) {
        int dataCount = getDataCount();
        if (dataCount == 0) {
            return;
        }

        for (int i = 0; i < dataCount; i++) {
            ChatConversation item = getItem(i);
            if (item.getConversationType() == convType && item.getTargetId() == targetId) {
                // 置顶标志去除
                if (item.getSortWeight() == 1) {
                    ChatManager.getInstance().pinnedPairs.remove(new BuddyPair(item.getConversationType(), item.getTargetId()));
                    item.setSortWeight(0);
                }

                hideBadgesAt(i);

                break;
            }
        }
    }

    public void hideBadgesAt(int i) {
        ConverListFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
        RecyclerView recyclerView = fragment != null ? fragment.mListView : null;
        if (recyclerView == null) {
            return;
        }

        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(i));
        if (holder != null && holder instanceof ConversationHolder) {
            ((ConversationHolder)holder).hideBadges();
        }
    }

    @Override
    public synchronized void setItems(List<ChatConversation> newItems) {
        if (newItems != null && !newItems.isEmpty()) {
            if (newItems.size() > 1) {
                Collections.sort(newItems);
            }

            // 更新置顶会话的位置索引
            this.pinnedPairs.clear();

            for (ChatConversation oneConverse : newItems) {
                // 遇到普通会话，说明所有置顶会话都已找到
                if (oneConverse.getTopLevel() != 1) {
                    break;
                }

                MessageKey mp = new MessageKey(oneConverse.getTargetId(), oneConverse.getLastReadTime());
                pinnedPairs.add(mp);
            }

            // 变更会话列表
            items.clear();
            items.addAll(newItems);

            // 异步保存会话
            saveConversations(newItems);
        }

        notifyDataSetChanged();
    }

    public void saveConversations(Collection<ChatConversation> newItems) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                ChatManager.getInstance().putConversations(newItems);
            }
        });
    }

    public synchronized void addOrUpdateList(List<ChatConversation> newItems) {
        final int dataCount = getDataCount();

        if (items.isEmpty()) {
            setItems(newItems);
        } else {
            // 新增和修改处理
            if (newItems.size() <= 5) {
                Iterator<ChatConversation> iterator = newItems.iterator();
                while (iterator.hasNext()) {
                    ChatConversation conversation = iterator.next();

                    insertOrUpdate(conversation, false);
                    iterator.remove();
                }
            } else {
                addOrUpdateAll(newItems);
            }
        }

        if (dataCount == 0) {
            notifyListChanged();
        }
    }

    public synchronized ArrayList<String> getFirstUserIds() {
        if (items == null || items.size() == 0) {
            return null;
        }

        ArrayList<String> uids = new ArrayList<>();
        Iterator<ChatConversation> itr = items.iterator();

        try {
            while (itr.hasNext()) {
                ChatConversation conversation = itr.next();
                if (conversation.getConversationType() != 1) {
                    continue;
                }

                uids.add(String.valueOf(conversation.getTargetId()));
                if (uids.size() >= 20) {
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return uids;
    }

    // 通知Fragment列表数据变化
    public void notifyListChanged() {
        ConverListFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
        if (fragment != null) {
            fragment.onListChanged();
        }
    }

    public synchronized void unmarkConversation(int convType, long targetId) {
        int idx = indexOfConversationById(convType, targetId);
        if (idx >= 0) {
            BuddyPair pair = new BuddyPair(convType, targetId);
            ChatManager.getInstance().unreadCounts.put(pair, 0);
            ChatManager.getInstance().lastUnreadCounts.put(pair, 0);

            removeItem(idx);

            if (!isListShown()) {
                needsFullRefresh = true;
            }
        }
    }

    /**
     * 更新会话通知模式
     */
    public synchronized void setConversationStatus(int convType, long targetId, int stateFlag) {
        int dataCount = getDataCount();
        if (dataCount == 0) {
            return;
        }

        for (int i = 0; i < dataCount; i++) {
            ChatConversation item = getItem(i);
            if (item.getConversationType() == convType && item.getTargetId() == targetId) {
                item.setNotifyMode(stateFlag);

                if (needsFullRefresh) {
                    notifyDataSetChanged();
                } else {
                    notifyItemChanged(toAdapterPosition(i));
                }
                break;
            }
        }
    }

    /**
     * 更新会话置顶级别并重新定位
     */
    public synchronized void updateMuteState(int convType, long targetId, int topLevel) {
        int dataCount = getDataCount();
        if (dataCount == 0) {
            return;
        }

        for (int i = 0; i < dataCount; i++) {
            ChatConversation item = getItem(i);
            if (item.getConversationType() == convType && item.getTargetId() == targetId) {
                item.setTopLevel(topLevel);

                if (topLevel == 0) {
                    item.setAtTime(0L);
                    resortAndRefresh();
                } else {
                    item.setAtTime(CalendarUtils.currentTimeMillis());
                    insertOrUpdate(item, false);
                }

                // 保存会话
                ChatManager.getInstance().putConversation(item.copy());
                break;
            }
        }
    }

    public synchronized void resortAndRefresh() {
        // 再次排序刷新消息
        Collections.sort(items);

        // 更新置顶会话的位置索引
        this.pinnedPairs.clear();

        for (ChatConversation oneConverse : items) {
            // 遇到普通会话，说明所有置顶会话都已找到
            if (oneConverse.getTopLevel() != 1) {
                break;
            }

            MessageKey mp = new MessageKey(oneConverse.getTargetId(), oneConverse.getLastReadTime());
            pinnedPairs.add(mp);
        }

        notifyDataSetChanged();
    }

    public synchronized void refreshUserItem(long targetId) {
        int dataCount = getDataCount();
        if (dataCount == 0) {
            return;
        }

        for (int i = 0; i < dataCount; i++) {
            ChatConversation conversation = getItem(i);
            if (conversation.getConversationType() != 1 || conversation.getTargetId() != targetId) {
                continue;
            }

            if (needsFullRefresh) {
                notifyDataSetChanged();
            } else {
                notifyItemChanged(toAdapterPosition(i));
            }
            break;
        }
    }

    public synchronized void refreshFriendItem(long targetId) {
        int dataCount = getDataCount();
        if (dataCount == 0) {
            return;
        }

        for (int i = 0; i < dataCount; i++) {
            ChatConversation conversation = getItem(i);
            if (conversation.getConversationType() != 1 || conversation.getTargetId() != targetId) {
                continue;
            }

            if (needsFullRefresh) {
                notifyDataSetChanged();
            } else {
                notifyItemChanged(toAdapterPosition(i));
            }
            break;
        }
    }

    public synchronized void refreshHolder(long targetId) {
        int dataCount = getDataCount();
        if (dataCount == 0) {
            return;
        }

        ConverListFragment fragment = fragmentRef != null ? fragmentRef.get() : null;

        RecyclerView recyclerView = fragment != null ? fragment.mListView : null;
        if (recyclerView == null) {
            return;
        }

        for (int i = 0; i < dataCount; i++) {
            ChatConversation conversation = getItem(i);
            if (conversation.getConversationType() != 1 ||
                    conversation.getTargetId() != targetId) {
                continue;
            }

            int position = toAdapterPosition(i);
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
            if (viewHolder != null && viewHolder instanceof GroupConversationHolder) {
                GroupConversationHolder convHolder = (GroupConversationHolder) viewHolder;
                convHolder.applyThemeColors();
            }
            break;
        }
    }

    public synchronized void updateUserInfo(long userId, UserCache userCache) {
        int dataCount = getDataCount();
        if (dataCount == 0 || userCache == null) {
            return;
        }

        for (int i = 0; i < dataCount; i++) {
            ChatConversation conversation = getItem(i);
            if (conversation.getConversationType() != 0 ||
                    conversation.getTargetId() != userId) {
                continue;
            }

            conversation.setSourceName(userCache.getDisplayName());
            conversation.setHeadImage(userCache.getAvatar());

            if (needsFullRefresh) {
                notifyDataSetChanged();
            } else {
                notifyItemChanged(toAdapterPosition(i));
            }

            // store
            AsyncExecutor.submitTask(new Runnable() {
                @Override
                public void run() {
                    ChatStore.getInstance().updateConversation(conversation);
                }
            });
            break;
        }
    }
}
