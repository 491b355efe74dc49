/*
 * Runs a keyword search over app contacts, phone-book contacts, groups, group members, a server
 * user lookup, group invite links and chat messages, and gives the matches to a list as
 * SearchBuddy rows. search() records the keyword, cancels the running SearchTask and starts a new
 * one on a private three-thread executor. Its background pass picks sources by searchType, removes
 * duplicates, filters against buddyPairs and memberPairs, and sets section headers. The UI thread
 * shows a result only while its query still equals keyword, and in type 0 a MessageSearchTask then
 * appends message rows to a copy of that list. getView binds each row's avatar and click action by
 * matchUserType; outside types 0 and 6 a click hands the row back as the activity result.
 */
package com.cyvabex.im.main.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.base.views.FontTextView;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.MemberPair;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.contact.ContactManager;
import com.cyvabex.im.contact.ContactManager2;
import com.cyvabex.im.contact.UserInfoHelper;
import com.cyvabex.im.contact.model.UserBuddy;
import com.cyvabex.im.group.GroupDbHelper;
import com.cyvabex.im.group.GroupManager;
import com.cyvabex.im.group.GroupUtil;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.bean.GroupMember;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.voip.VoipUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GlobalSearchAdapter extends BaseAdapter{
    /**
     * Both avatar sides are 46dp converted to pixels once per adapter and then applied to every
     * newly inflated row in getView.
     */
    private int avatarWidth = DisplayUtils.dpToPxDefault(46.0F);
    private int avatarHeight = DisplayUtils.dpToPxDefault(46.0F);
    /**
     * The dimension resource is a float in pixels and is truncated to int here. getView uses it as
     * the fixed height of each row's item view.
     */
    private int itemHeight = (int)(AppEnv.getAppContext().getResources().getDimension(R.dimen.setting_item_height));
    
    /**
     * Stays null until addBuddyPairs receives a non-empty list. While it is null, queryAll applies
     * no whitelist to userCache, groupInfo or contactBuddy rows.
     */
    private List<BuddyPair> buddyPairs;
    /**
     * Stays null until addMemberPairs receives a non-empty list. Once set, queryAll keeps only
     * member rows whose (group id, user id) pair is listed, and only outside type 0.
     */
    private List<MemberPair> memberPairs;
    /**
     * Holds the most recent task started by search(). cancelSearch acts only on this task, so
     * tasks started earlier are stopped only through the keyword check.
     */
    private SearchTask searchTask;

    /**
     * Returns the same SearchBuddy as getSearchBuddy. While SearchTask.onPreExecute has cleared
     * searchResults, this gives null.
     */
    public Object getItem(int i) {
        return getSearchBuddy(i);
    }

    /**
     * Parcelable holder for an id and a count. Its only constructor is private, so other classes
     * get instances through CREATOR.
     */
    public static final class SearchResultPair implements Parcelable{
        public long id;
        public int count;

        /**
         * Reads the long first and then the int, the same order writeToParcel writes them.
         * Changing one order without the other would mix up the fields.
         */
        private SearchResultPair(Parcel in) {
            this.id = in.readLong();
            this.count = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flag) {
            dest.writeLong(this.id);
            dest.writeInt(this.count);
        }

        /**
         * Android looks up this static CREATOR field by name when it rebuilds a SearchResultPair,
         * or an array of them, from a Parcel.
         */
        public static final Parcelable.Creator<SearchResultPair> CREATOR = new Creator<SearchResultPair>() {

            public SearchResultPair[] newArray(int size) {
                return new SearchResultPair[size];
            }

            public SearchResultPair createFromParcel(Parcel source) {
                return new SearchResultPair(source);
            }
        };
    }

    /**
     * Gathers every row except message matches for one query. The UI stage then hands the list to
     * MessageSearchTask.
     */
    class SearchTask extends AsyncTask<Void, Object, List<SearchBuddy>> {
        public final String query;

        /**
         * Set by onCancelled, by cancelSearch and by a child MessageSearchTask's onCancelled.
         * queryAll, showResults and MessageSearchTask read it to stop work or drop results.
         */
        public boolean cancelled = false;
        public boolean fullSearch = false;
        
        /**
         * Handed to the adapter's resultsByKey by showResults when this task's result is accepted.
         */
        Map<Long, List<SearchResultPair>> resultMap = new HashMap<Long, List<SearchResultPair>>();

        SearchTask(String query, boolean fullSearch) {
            this.query = query;
            this.fullSearch = fullSearch;
        }

        protected void onCancelled() {
            super.onCancelled();
            cancelled = true;
        }

        /**
         * Runs on the UI thread before the background work. Clearing searchResults makes getCount
         * return 0, so old rows disappear while this query loads.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            searchResults = null;
            notifyDataSetChanged();
            resultIndex = 0;
            if (listener != null) {
                listener.onLoadingChanged(true, fullSearch);
            }
        }
        
        /**
         * Runs on a background thread. Sources are appended in a fixed order: contacts, phone-book
         * contacts, groups, group members, server user, invite-link group. The dedupe pass keeps
         * the first row for each id, so this order decides which row survives.
         */
        protected List<SearchBuddy> queryAll(Void... voids) {
            List<SearchBuddy> buddies = new ArrayList<SearchBuddy>();
            // Both the task's own flag and AsyncTask's cancel state are checked, so a cancel
            // through either path returns an empty list before any lookup runs.
            if (cancelled || TextUtils.isEmpty(query)) {
                return buddies;
            }
            if (isCancelled()) {
                return buddies;
            }


            List<SearchBuddy> userBuddies;
            List<GroupMember> groupMembers;
            List<SearchBuddy> members = new ArrayList<SearchBuddy>();

            // Contact rows feed every type except 4. For type 3 they are not shown; only rows with
            // matchUserType == 0 are kept, to be expanded into group members below.
            if (GlobalSearchAdapter.this.searchType == 0 ||
                    GlobalSearchAdapter.this.searchType == 1 ||
                    GlobalSearchAdapter.this.searchType == 2 ||
                    GlobalSearchAdapter.this.searchType == 5 ||
                    GlobalSearchAdapter.this.searchType == 3 ||
                    GlobalSearchAdapter.this.searchType == 6) {
                userBuddies = ContactManager2.searchBuddies(query);
                if (userBuddies != null && !userBuddies.isEmpty()) {
                    if (GlobalSearchAdapter.this.searchType == 3) {
                        for (SearchBuddy buddy : userBuddies) {
                            if (buddy.matchUserType == 0) {
                                members.add(buddy);
                            }
                        }
                    } else {
                        buddies.addAll(userBuddies);
                    }
                    FriendiumLog.debug("GlobalSearchAdapter , searchUser  size = " + (userBuddies.size()));
                } else {
                    FriendiumLog.warn("GlobalSearchAdapter , searchUser  no data!!");
                }
            }
            // Type 5 appends phone-book matches after the app-contact rows added above.
            if (GlobalSearchAdapter.this.searchType == 5) {
                //搜索通讯录联系人
                userBuddies = ContactManager.searchContacts(query);
                if (userBuddies != null && !userBuddies.isEmpty()) {
                    FriendiumLog.debug("GlobalSearchAdapter , searchContact  size = " + userBuddies.size());
                    buddies.addAll(userBuddies);
                } else {
                    FriendiumLog.warn("GlobalSearchAdapter , searchContact  no data!!");
                }
            }

            if (GlobalSearchAdapter.this.searchType == 0 ||
                    GlobalSearchAdapter.this.searchType == 2 ||
                    GlobalSearchAdapter.this.searchType == 4) {
                // search groups
                List<GroupInfo> groups = GroupDbHelper.INSTANCE.searchGroupInfo(query);
                // groups.size() is called without a null check, so searchGroupInfo has to return a
                // list; a null would throw here.
                FriendiumLog.debug("GlobalSearchAdapter , searchGroupInfo  size = " + groups.size());
                for (GroupInfo info : groups) {
                    // addOnly is false, so the row is type 4 when the custom name contains the
                    // trimmed query and type 5 otherwise.
                    SearchBuddy buddy = buildGroupResult(info, query, false);
                    if (buddy != null) {
                        buddies.add(buddy);
                    }
                }
            }

            // groupMemberMap is keyed by MemberPair(getGroupId(), getUserId()), so a member reached through a
            // matching contact is not added again by the name search below. The contact-derived
            // row is added first and is the one kept.
            if (GlobalSearchAdapter.this.searchType == 0 ||
                    GlobalSearchAdapter.this.searchType == 3) {
                Map<MemberPair, GroupMember> groupMemberMap = new HashMap<MemberPair, GroupMember>();
                if (!members.isEmpty()) {
                    for (SearchBuddy buddy : members) {
                        // Each contact with matchUserType 0 is looked up by uuid as a member
                        // across all stored groups. buildMemberResultFromBuddy reuses the
                        // contact's highlight text for the member row.
                        groupMembers = GroupDbHelper.INSTANCE.searchGroupMemberByUin(buddy.userCache.getUuid());
                        if (!groupMembers.isEmpty()) {
                            for (GroupMember member : groupMembers) {
                                MemberPair pair = new MemberPair(member.getGroupId(), member.getUserId());
                                if (!groupMemberMap.containsKey(pair)) {
                                    groupMemberMap.put(pair, member);
                                    SearchBuddy res = buildMemberResultFromBuddy(member ,buddy, query);
                                    if (res != null) {
                                        buddies.add(res);
                                    }
                                }
                            }
                        }
                        FriendiumLog.warn("GlobalSearchAdapter , searchGroupMember  搜群成员备租 size = " + groupMembers.size());
                    }
                }
                // After the contact-derived members, members are also matched by name. This list
                // also must be non-null, since size() and the loop use it directly.
                groupMembers = GroupDbHelper.INSTANCE.searchGroupMember(query);
                FriendiumLog.warn("GlobalSearchAdapter , searchGroupMember  搜群成员 size = " + groupMembers.size());
                for (GroupMember member : groupMembers) {
                    MemberPair pair = new MemberPair(member.getGroupId(), member.getUserId());
                    if (!groupMemberMap.containsKey(pair)) {
                        groupMemberMap.put(pair, member);
                        SearchBuddy res = buildMemberResult(member, query);
                        if (res != null) {
                            buddies.add(res);
                        }
                    }
                }
            }
            // Only a full search in type 0 asks UserInfoHelper. Its row is flagged canAdd, which later
            // gives it the add_search_person header.
            if ((fullSearch) && GlobalSearchAdapter.this.searchType == 0) {
                // 搜索全服个人信息 按全名字搜索, 可搜索到from服务器的个人
                UserBuddy buddy = UserInfoHelper.searchUser(-1L, query);
                FriendiumLog.debug("GlobalSearchAdapter , searchUserName  userBuddy = " + (buddy == null ? "null" : buddy.getUuid()));
                if (buddy != null) {
                    // Flag 2 makes buildUserResult highlight the found user's user name in the
                    // subtitle.
                    SearchBuddy searchBuddy = buildUserResult(buddy, 2, query);
                    if (searchBuddy != null) {
                        searchBuddy.canAdd = true;
                        buddies.add(searchBuddy);
                    }
                }
            }

            if (fullSearch && GlobalSearchAdapter.this.searchType == 0) {
                // 通过检查邀请连接，搜索到群
                String link = query;
                // link starts as the raw query. It becomes the extracted link name only when the
                // query contains one of the listed markers, the current storage path or a word
                // flagged by containsBannedWord, and also starts with one of the http prefixes.
                if (!TextUtils.isEmpty(query) && (query.contains("msg.gl/") || query.contains("frd.im/")
                        || (StoragePaths.currentPath != null && query.contains(StoragePaths.currentPath))
                        || ChatMessageUtils.containsBannedWord(query))) {
                    if (query.startsWith("https:") || query.startsWith("Https:") ||
                            query.startsWith("http")  || query.startsWith("Http")) {
                        link = GroupUtil.extractLinkName(query);
                    }
                }

                // This lookup runs on the background thread of doInBackground. Its result, when
                // not null, becomes one more canAdd row.
                GroupInfo groupInfo = GroupManager.instance.checkGroupLinkSync(link);
                FriendiumLog.debug("GlobalSearchAdapter , checkGroupLinkSync  groupInfo = " + (groupInfo == null ? "null" : groupInfo.getGroupId()));
                if (groupInfo != null) {
                    // addOnly is true here, so buildGroupResult always gives this row matchUserType == 4, and
                    // it gets the add_search_group header.
                    SearchBuddy searchBuddy = buildGroupResult(groupInfo, link, true);
                    if (searchBuddy != null) {
                        searchBuddy.canAdd = true;
                        buddies.add(searchBuddy);
                    }
                }
            }

            // Dedupe pass: rows with matchUserType 0 to 3 are unique by userCache uuid, rows with 4 or 5
            // by groupInfo id. The first occurrence wins, so the order in which sources were added above
            // decides which row survives.
            if (!buddies.isEmpty()) {
                // Seen ids are kept in lists, so each contains call is a linear scan.
                List<Long> uins = new ArrayList<Long>();
                List<Long> gids = new ArrayList<Long>();
                for (Iterator<SearchBuddy> ite = buddies.iterator(); ite.hasNext();) {
                    SearchBuddy buddy = ite.next();
                    // Rows of types 0 to 3 read userCache here, so each must carry one. Example: a
                    // contact row and a server row with the same uuid 42 leave only the contact
                    // row, because it was added first. Member rows (7) and message rows (10) skip
                    // both dedupe checks.
                    if (buddy.matchUserType == 0 || buddy.matchUserType == 1 || 
                            buddy.matchUserType == 2 || buddy.matchUserType == 3) {
                        if (!uins.contains(buddy.userCache.getUuid())) {
                            uins.add(buddy.userCache.getUuid());
                        } else if (uins.contains(buddy.userCache.getUuid())) {
                            ite.remove();
                            continue;
                        }
                    }
                    
                    if (buddy.matchUserType == 4 || buddy.matchUserType == 5) {
                        if (!gids.contains(buddy.groupInfo.getGroupId())) {
                            gids.add(buddy.groupInfo.getGroupId());
                        } else if (gids.contains(buddy.groupInfo.getGroupId())) {
                            ite.remove();
                            continue;
                        }
                    }
                    
                    // Outside type 0, a non-null buddyPairs list restricts results to listed
                    // entries: kind 0 with the user uuid, kind 1 with the group id, kind 2 with the contact's
                    // userName parsed as a
                    // long. Member rows carry groupInfo and no userCache, so they are checked by their group id.
                    // If parsing fails, the row is kept. A row with none of userCache, groupInfo or contactBuddy is kept.
                    if (buddyPairs != null && GlobalSearchAdapter.this.searchType != 0) {
                        if (buddy.userCache != null) {
                            BuddyPair pair = new BuddyPair(0, buddy.userCache.getUuid());
                            if (!buddyPairs.contains(pair)) {
                                ite.remove();
                                continue;
                            }
                        } else if (buddy.groupInfo != null) {
                            BuddyPair pair = new BuddyPair(1, buddy.groupInfo.getGroupId());
                            if (!buddyPairs.contains(pair)) {
                                ite.remove();
                                continue;
                            }
                        } else if (buddy.contactBuddy != null) {
                            try {
                                BuddyPair pair = new BuddyPair(2, Long.valueOf(buddy.contactBuddy.getUserName()));
                                if (!buddyPairs.contains(pair)) {
                                    ite.remove();
                                    continue;
                                }
                            } catch (Exception e) {}
                        }
                    }
                    
                    // A non-null memberPairs list further restricts rows that carry groupMember to listed
                    // (group id, user id) pairs. Rows without groupMember are not affected.
                    if (memberPairs != null && GlobalSearchAdapter.this.searchType != 0) {
                        if (buddy.groupMember != null) {
                            MemberPair pair = new MemberPair(buddy.groupMember.getGroupId(), buddy.groupMember.getUserId());
                            if (!memberPairs.contains(pair)) {
                                // This is the last check in the loop body, so no continue is
                                // needed after the remove.
                                ite.remove();
                            }
                        }
                    }
                }
            }

            // Headers in type 0: the first row gets the chat header unless it is flagged canAdd. Every
            // row flagged canAdd gets its own add header, so a found user and a found group each start
            // a section.
            if ((!buddies.isEmpty()) && GlobalSearchAdapter.this.searchType == 0) {
                // Example: contact, group, found user (canAdd) and link group (canAdd) get the
                // chat header, no header, add_search_person and add_search_group.
                for (int i = 0; i < buddies.size(); i++) {
                    if (i == 0) {
                        if (buddies.get(0).canAdd) {
                            if (buddies.get(0).matchUserType == 4) {
                                buddies.get(0).header = GlobalSearchAdapter.this.activity.getString(R.string.add_search_group);
                            } else {
                                buddies.get(0).header = GlobalSearchAdapter.this.activity.getString(R.string.add_search_person);
                            }
                        } else {
                            buddies.get(0).header = GlobalSearchAdapter.this.activity.getString(R.string.buddy_message_search_chat_title);
                        }
                    } else {
                        if (buddies.get(i).canAdd) {
                            if (buddies.get(i).matchUserType == 4) {
                                buddies.get(i).header = GlobalSearchAdapter.this.activity.getString(R.string.add_search_group);
                            } else {
                                buddies.get(i).header = GlobalSearchAdapter.this.activity.getString(R.string.add_search_person);
                            }
                        }
                    }
                }
            }

            return buddies;
        }

        /**
         * Runs on the UI thread. The guards drop the result if the activity is finishing, the task
         * was cancelled, the result is null, or a newer search changed keyword.
         */
        protected void showResults(List<SearchBuddy> buddies) {
            if (activity.isFinishing()) {
                return;
            }
            if (cancelled) {
                return;
            }
            if (buddies == null) {
                return;
            }
            // A mismatch means search() was called again after this task started, so this list is
            // stale. Only when both strings are empty does this task itself report that loading
            // ended; otherwise the newer task reports it.
            if (
                    TextUtils.isEmpty(query) || !query.equals(keyword)) {
                if (TextUtils.isEmpty(query) && TextUtils.equals(query, keyword) && listener != null) {
                    listener.onLoadingChanged(false, fullSearch);
                }
                return;
            }

            // searchResults and the list given to MessageSearchTask start with the same rows. The
            // message stage works on its own copy, so appending to it does not change the rows on
            // screen until it replaces searchResults.
            searchResults = buddies;
            resultsByKey = resultMap;

            notifyDataSetChanged();

            if (listener != null) {
                listener.onLoadingChanged(false, fullSearch);
            }

            if (GlobalSearchAdapter.this.searchType == 0) {
                List<SearchBuddy> oldBuddies = new ArrayList<SearchBuddy>(buddies);
                // Uses the same three-thread executor, so the message stage can queue behind other
                // searches already running.
                new MessageSearchTask(this, oldBuddies, fullSearch).executeOnExecutor(executor);
            }
        }

        @Override
        protected List<SearchBuddy> doInBackground(Void... voids) {
            return queryAll(voids);
        }

        @Override
        protected void onPostExecute(List<SearchBuddy> result) {
            showResults(result);
        }

    }

    /**
     * Second stage, started only in type 0. It searches chat messages for the parent task's query
     * and appends one row per conversation after the stage-one rows.
     */
    class MessageSearchTask extends AsyncTask<Void, Object, List<SearchBuddy>> {
        /**
         * The parent task supplies the query and the cancelled flag, and this stage both reads and
         * sets that flag.
         */
        final SearchTask task;
        final List<SearchBuddy> buddies;
        boolean fullSearch = false;

        MessageSearchTask(SearchTask task, List<SearchBuddy> oldBuddies, boolean fullSearch) {
            this.task = task;
            this.buddies = oldBuddies;
            this.fullSearch = fullSearch;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (task == null || buddies == null) {
                cancel(true);
            }
            if (listener != null) {
                listener.onLoadingChanged(true, fullSearch);
            }
        }
        
        protected List<SearchBuddy> queryMessages(Void... voids) {
            List<SearchBuddy> results = new ArrayList<SearchBuddy>();
            if (!task.cancelled) {
                // The message store is searched with the parent's query and not with the current
                // keyword. showMessageResults later drops the result if the two differ.
                List<ChatMessage> msgList = ChatStore.getInstance().searchMessages(task.query);
                FriendiumLog.debug("GlobalSearchAdapter , searchMsg , msgList = " + (msgList == null ? "null" : msgList.size()));
                Map<Long, SearchBuddy> resultMap = new HashMap<Long, SearchBuddy>();
                if (msgList != null && !msgList.isEmpty()) {
                    // Messages are grouped by target id: the first one builds the row with matchType = 1,
                    // and each later one is appended to messages and raises matchType. For example,
                    // three hits in one chat give one row with matchType = 3 and three messages. If
                    // the first message yields no row, the next one with the same target tries again.
                    for (ChatMessage message : msgList) {
                        if (resultMap.containsKey(message.getTargetId())) {
                            resultMap.get(message.getTargetId()).messages.add(message);
                            resultMap.get(message.getTargetId()).matchType ++;
                            continue;
                        } else {
                            SearchBuddy buddy = buildMessageResult(message, task.query);
                            if (buddy != null) {
                                resultMap.put(message.getTargetId(), buddy);
                            }
                        }
                    }
                }
                if (!resultMap.isEmpty()) {
                    // HashMap iteration order is unspecified, so message rows come in no
                    // guaranteed order. The header then goes to whichever row comes first.
                    results.addAll(resultMap.values());
                }
            }
            if (!results.isEmpty()) {
                // Only the first message row gets a header, which opens the message section after
                // the stage-one rows.
                results.get(0).header = GlobalSearchAdapter.this.activity.getString(R.string.buddy_message_search_message_title);
            }
            return results;
        }

        protected void showMessageResults(List<SearchBuddy> buddies) {
            if (activity.isFinishing()) {
                return;
            }
            if (task.cancelled) {
                return;
            }
            if (buddies == null) {
                return;
            }
            // Applies the same staleness test as showResults, but returns without reporting
            // loading finished.
            if (TextUtils.isEmpty(task.query) ||
                    !task.query.equals(keyword) ) {
                return;
            }

            // Appends to the copy made in showResults and makes it the shown list, so stage-one
            // rows stay first and message rows follow.
            this.buddies.addAll(buddies);

            searchResults = this.buddies;
            notifyDataSetChanged();
            if (listener != null) {
                listener.onLoadingChanged(false, fullSearch);
            }
        }

        @Override
        protected List<SearchBuddy> doInBackground(Void... voids) {
            return queryMessages(voids);
        }

        @Override
        protected void onPostExecute(List<SearchBuddy> result) {
            showMessageResults(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancelling the message stage also marks the parent cancelled, so later checks of
            // task.cancelled see it.
            task.cancelled = true;
        }
    }

    /**
     * Holds a row's child views and is stored as the row's tag, so a recycled row is bound without
     * calling findViewById again.
     */
    private class ViewHolder {
        public TextView header;
        LinearLayout headerLayout;
        MLDraweeView avatar;
        FontTextView nameView;
        TextView subtitle;
        View itemView;
        ImageView rightIcon; 
        ImageView rightIcon2;
    }

    /**
     * Gives string resources, the finishing check, activity results and the context for opening
     * chats and calls.
     */
    protected Activity activity = null;

    /**
     * The string from the latest search() call. A task's rows are shown only while its query still
     * equals this.
     */
    private String keyword = "";
    int resultIndex = 0;

    private ThreadPoolExecutor executor;

    private List<SearchBuddy> searchResults;

    final int maxCount = 40;
    /**
     * Replaced with the finishing task's resultMap each time showResults accepts a result.
     */
    Map<Long, List<SearchResultPair>> resultsByKey = new HashMap<Long, List<SearchResultPair>>();

    protected SearchCallback listener = null;

    /**
     * Picks which sources queryAll searches, whether the pair filters and the message stage apply,
     * and how a click acts. Zero is the default and is the only type with headers and message
     * results.
     */
    private int searchType = 0;
    /**
     * Read only when searchType is 3, to keep only member rows from this group. It stays -1 until
     * setGroupId is called.
     */
    private long groupId = -1;

    public interface SearchCallback {
        void onLoadingChanged(boolean isLoading, boolean fullSearch);
    }

    public GlobalSearchAdapter(Activity activity, SearchCallback callback) {
        // Three core and three maximum threads with an unbounded queue. At most three search or
        // message tasks run at once, and any others wait in order.
        this.executor = new ThreadPoolExecutor(3, 3, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
        this.activity = activity;
        this.searchResults = new ArrayList<SearchBuddy>();
        this.listener = callback;
    }
    
    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }
    
    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }
    
    /**
     * Each call appends to the existing list, so pairs from repeated calls accumulate and
     * duplicates are kept. Nothing in this class clears the list.
     */
    public void addBuddyPairs(List<BuddyPair> buddies) {
        if (buddies == null || buddies.isEmpty()) {
            return;
        }
        if (buddyPairs == null) {
            buddyPairs = new ArrayList<BuddyPair>();
        }
        buddyPairs.addAll(buddies);
    }
    
    public void addMemberPairs(List<MemberPair> buddies) {
        if (buddies == null || buddies.isEmpty()) {
            return;
        }
        if (memberPairs == null) {
            memberPairs = new ArrayList<MemberPair>();
        }
        memberPairs.addAll(buddies);
    }

    /**
     * The flag is set even when the task already finished. A MessageSearchTask started from that
     * task then drops its results, because it checks task.cancelled. Returns true only when the
     * task had not finished.
     */
    public boolean cancelSearch(boolean mayInterruptIfRunning) {
        if (searchTask != null) {
            searchTask.cancelled = true;
            if (AsyncTask.Status.FINISHED != searchTask.getStatus()) {
                searchTask.cancel(mayInterruptIfRunning);
                return true;
            }
        }
        return false;
    }

    public void search(String key) {
        search(key, false);
    }

    /**
     * keyword is updated before the old task is cancelled, so any old result that still arrives
     * fails the keyword check in showResults.
     */
    public void search(String key, boolean fullSearch) {
        keyword = key;
        cancelSearch(true);
        searchTask = new SearchTask(key, fullSearch);
        searchTask.executeOnExecutor(executor);
    }

    /**
     * Returns 0 while searchResults is null, as it is between onPreExecute and showResults.
     */
    public int getCount() {
        if (searchResults != null) {
            return searchResults.size();
        }
        return 0;
    }

    public SearchBuddy getSearchBuddy(int i) {
        if (searchResults != null) {
            // No bounds check is made, so i must be below getCount.
            return searchResults.get(i);
        }
        return null;
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int i) {
        return 0;
    }

    public View getView(final int position, View v, ViewGroup vg) {

        ViewHolder viewHolder = null;
        if (v == null) {
            v = LayoutInflater.from(AppEnv.getAppContext()).inflate(R.layout.search_list_item, null);
            ViewHolder holder = new ViewHolder();
            holder.header = (TextView) v.findViewById(R.id.header);
            holder.headerLayout = (LinearLayout) v.findViewById(R.id.header_layout);
            holder.avatar = (MLDraweeView) v.findViewById(R.id.avatar);
            RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) holder.avatar.getLayoutParams();
            // The avatar's params come from its RelativeLayout parent in the inflated layout. New
            // ones are created only if none exist.
            if (llp != null) {
                llp.width = avatarWidth;
                llp.height = avatarHeight;
            } else {
                llp = new RelativeLayout.LayoutParams(avatarWidth, avatarHeight);
            }
            holder.avatar.setLayoutParams(llp);
            holder.nameView = (FontTextView) v.findViewById(R.id.buddy_name_view);
            holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
            holder.itemView = v.findViewById(R.id.friend_list_item);
            holder.rightIcon = (ImageView) v.findViewById(R.id.item_clickable_right_iv);
            holder.rightIcon2 = (ImageView) v.findViewById(R.id.item_clickable_right_iv2);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.itemView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = itemHeight;
            } else {
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            }
            holder.itemView.setLayoutParams(layoutParams);
            v.setTag(holder);
            viewHolder = holder;
        }
        // A recycled view already carries its holder as a tag from the inflate branch.
        if (viewHolder == null) {
            viewHolder = (ViewHolder) v.getTag();
        }

        // Reset on every bind so a recycled row starts with a plain, non-clickable header.
        viewHolder.header.setBackgroundDrawable(null);
        viewHolder.header.setClickable(false);

        final SearchBuddy buddy = getSearchBuddy(position);
        
        if (!TextUtils.isEmpty(buddy.header)) {
            viewHolder.header.setText(buddy.header);
            viewHolder.headerLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.headerLayout.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(buddy.highlightText)) {
            // highlightText comes from StringUtils.highlightKeyword and is parsed as HTML before
            // emoji rendering.
            EmojiUtils.setEmojiText(Html.fromHtml(buddy.highlightText), viewHolder.subtitle);
            viewHolder.subtitle.setVisibility(View.VISIBLE);
        } else {
            viewHolder.subtitle.setVisibility(View.GONE);
        }

        // Type 3 rows show a phone number subtitle, so they are forced to left-to-right direction.
        if (buddy.matchUserType == 3) {
            viewHolder.subtitle.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        EmojiUtils.setEmojiText(buddy.displayName, viewHolder.nameView);
        
        // 设置头像
        switch (buddy.matchUserType) {
            case 0:
            case 1:
            case 2:
            case 3:
                FrescoUtils.loadUserAvatar(buddy.userCache, viewHolder.avatar);
                break;
            case 4:
            case 5:
                FrescoUtils.loadGroupAvatar(buddy.groupInfo, viewHolder.avatar);
                break;
            // A member row shows the member's own avatar in type 3 and its group's avatar
            // otherwise. This matches the displayName chosen in the member builders.
            case 7:
                if (searchType == 3) {
                    FrescoUtils.loadMemberAvatar(buddy.groupMember, viewHolder.avatar);
                } else {
                    FrescoUtils.loadGroupAvatar(buddy.groupInfo, viewHolder.avatar);
                }
                break;
            case 11:
                // Contact-book rows load their avatar at a fixed 40dp target size.
                FrescoUtils.loadBuddyAvatar(buddy.contactBuddy, viewHolder.avatar, DisplayUtils.dpToPxDefault(40.0F));
                break;
            case 10:
                // messages always holds at least one message, because buildMessageResult creates it with
                // the matching message.
                ChatMessage message = buddy.messages.get(0);
                if (message.getConversationType() == 1) {
                    FrescoUtils.loadGroupAvatar(buddy.groupInfo, viewHolder.avatar);
                } else {
                    FrescoUtils.loadUserAvatar(buddy.userCache, viewHolder.avatar);
                }
                break;
        }

        // 点击事件
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (searchType != 0) {
                    if (searchType == 6) {
                        return;
                    }
                    // In types 1 and 2, rows of a blocked user show a toast and are not
                    // returned.
                    if (buddy.userCache != null && buddy.userCache.isBlocked() && (searchType == 1 || searchType == 2)) {
                        ToastUtils.showShortToast(R.string.blocked_user_cannot_send_msg_toast);
                        return;
                    }
                    // The whole SearchBuddy goes back as an extra together with the search type,
                    // and the activity then finishes. The caller reads the row from the result
                    // data.
                    Intent data = new Intent();
                    data.putExtra("result_search_data", buddy);
                    data.putExtra("result_search_type", searchType);
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                    return;
                }
                // 进入聊天界面
                switch (buddy.matchUserType) {
                    case 10:
                        // Opens the chat at the first matching message of that conversation. Its type
                        // picks kind 0 or 1, and any other value opens nothing.
                        ChatMessage message = buddy.messages.get(0);
                        if (message.getConversationType() == 0) {
                            MessageChatActivity.startSearchChatAtSequence(activity, 0, message.getTargetId(), message.getSequence());
                        } else if (message.getConversationType() == 1) {
                            MessageChatActivity.startSearchChatAtSequence(activity, 1, message.getTargetId(), message.getSequence());
                        }
                        break;
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // Kind 0 opens a one-to-one chat with the user's uuid.
                        MessageChatActivity.startSearchChat(activity, 0, buddy.userCache.getUuid());
                        break;
                    case 4:
                    case 5:
                        // Kind 1 opens the group chat. Member rows below use the member's group id
                        // instead.
                        MessageChatActivity.startSearchChat(activity, 1, buddy.groupInfo.getGroupId());
                        break;
                    case 7:
                        MessageChatActivity.startSearchChat(activity, 1, buddy.groupMember.getGroupId());
                        break;
                }
            }
        });
        
        // Type 6 rows show two call buttons. Each passes the row's user to VoipUtils.startCall,
        // with true for the call icon and false for the video icon. Rows without a userCache do
        // nothing.
        if (searchType == 6) {
            // 打电话
            viewHolder.rightIcon.setVisibility(View.VISIBLE);
            viewHolder.rightIcon.setImageResource(R.drawable.action_call_blue_svg);
            viewHolder.rightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (buddy.userCache == null) {
                        return;
                    }
                    List<UserCache> userCaches = new ArrayList<UserCache>();
                    userCaches.add(buddy.userCache);
                    VoipUtils.startCall(activity, userCaches, true);
                }
            });
            
            viewHolder.rightIcon2.setVisibility(View.VISIBLE);
            viewHolder.rightIcon2.setImageResource(R.drawable.action_video_blue_svg);
            viewHolder.rightIcon2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (buddy.userCache == null) {
                        return;
                    }
                    List<UserCache> userCaches = new ArrayList<UserCache>();
                    userCaches.add(buddy.userCache);
                    VoipUtils.startCall(activity, userCaches, false);
                }
            });
        } else {
            // Hidden buttons also lose their listeners, so a recycled row keeps no handler bound
            // to another row's buddy.
            viewHolder.rightIcon.setVisibility(View.GONE);
            viewHolder.rightIcon2.setVisibility(View.GONE);
            viewHolder.rightIcon.setOnClickListener(null);
            viewHolder.rightIcon2.setOnClickListener(null);
        }

        // Colors are set again on every bind because a recycled row may have been bound under the
        // other theme.
        if (ThemeUtils.isNightMode()) {
            viewHolder.header.setTextColor(activity.getResources().getColor(R.color.theme_color_night_list_header));
            viewHolder.nameView.setTextColor(activity.getResources().getColor(R.color.theme_color_night_list_title));
            viewHolder.subtitle.setTextColor(activity.getResources().getColor(R.color.theme_color_night_list_sub));
        } else {
            viewHolder.header.setTextColor(activity.getResources().getColor(R.color.theme_color_blue_list_header));
            viewHolder.nameView.setTextColor(activity.getResources().getColor(R.color.theme_color_blue_list_title));
            viewHolder.subtitle.setTextColor(activity.getResources().getColor(R.color.theme_color_blue_list_sub));
        }
        
        return v;
    }

    /**
     * The cached UserCache is reused and passed the fetched data when one exists; otherwise the
     * UserBuddy is wrapped. The subtitle comes from the original phone and phone number for flag 3 and from the user
     * name for flag
     * 2. Any other flag leaves it empty.
     */
    protected SearchBuddy buildUserResult(UserBuddy cache, int flag, String query) {
        if (cache == null) {
            return null;
        }

        SearchBuddy buddy = new SearchBuddy();
        buddy.matchUserType = flag;
        buddy.keyword = query;

        // When the user is already cached, that object is updated in place from the fetched buddy,
        // so other holders of the cache see the new data too.
        UserCache user = UserCacheManager.getOrLoad(cache.getUuid());
        if (user != null) {
            user.updateFromBuddy(cache);
        } else {
            user = new UserCache(cache);
        }
        buddy.userCache = user;
        buddy.displayName = AppUtils.getDisplayName(user);
        buddy.avatar = user.getAvatar();

        switch (flag) {
            case 3: {
                String s = user.getOriginalPhone() + " " + user.getPhoneNumber();
                buddy.highlightText = StringUtils.highlightKeyword(s, query);
            }
            break;
            case 2: {
                String s = user.getUserName();
                buddy.highlightText = StringUtils.highlightKeyword(s, query);
            }
            break;
        }

        return buddy;
    }

    /**
     * Conversation type 0 resolves the target as a user and 1 as a group. Any other value, or a missing cache
     * entry, drops the message by returning null.
     */
    private SearchBuddy buildMessageResult(ChatMessage msg, String query){
        if (msg == null) {
            return null;
        }
        SearchBuddy buddy = new SearchBuddy();

        List<ChatMessage> msgList = new ArrayList<ChatMessage>();
        msgList.add(msg);
        buddy.messages = msgList;
        buddy.keyword = query;
        buddy.matchUserType = 10;
        buddy.matchType = 1;
        // The subtitle highlights the query inside the message's keyword text.
        buddy.highlightText = StringUtils.highlightKeyword(msg.getKeywords(), query);

        if (msg.getConversationType() == 0) {
            UserCache user = UserCacheManager.getOrLoad(msg.getTargetId());
            if (user != null) {
                buddy.displayName = AppUtils.getDisplayName(user);
                buddy.userCache = user;
                buddy.avatar = (user != null ? user.getAvatar() : "");
            } else {
                return null;
            }
        } else if (msg.getConversationType() == 1) {
            GroupInfo groupInfo = GroupCacheManager.INSTANCE.getGroupInfo(msg.getTargetId());
            if (groupInfo != null) {
                buddy.displayName = groupInfo.getDisplayGroupName();
                buddy.groupInfo = groupInfo;
                buddy.avatar = groupInfo.getIntroduction();
            } else {
                return null;
            }
        } else {
            return null;
        }
        return buddy;
    }

    /**
     * info must be non-null. The row gets matchUserType 4, highlighting the custom name, when that
     * contains the trimmed query or addOnly is set. Otherwise it gets 5, highlighting the group name.
     */
    private SearchBuddy buildGroupResult(GroupInfo info, String query, boolean addOnly) {
        SearchBuddy buddy = new SearchBuddy();
        buddy.groupInfo = info;
        buddy.keyword = query;
        buddy.displayName = info.getDisplayGroupName();
        buddy.matchType = 1;
        String origin = info.getDisplayGroupName();
        String name = info.getCustomName();
        // contains is case-sensitive and uses the trimmed query. Example: custom name "Team Alpha"
        // with query " alpha " does not match "alpha", so the row is type 5 and highlights the
        // display name. highlightKeyword is still given the untrimmed query.
        if ((!TextUtils.isEmpty(name) && name.contains(query.trim())) || addOnly) {
            buddy.matchUserType = 4;
            buddy.highlightText = StringUtils.highlightKeyword(name, query);
        } else {
            buddy.matchUserType = 5;
            buddy.highlightText = StringUtils.highlightKeyword(origin, query);
        }
        // avatar is set to the group's introduction string only when that string is non-empty;
        // otherwise it is left unset.
        if (!TextUtils.isEmpty(info.getIntroduction())) {
            buddy.avatar = info.getIntroduction();
        }
        return buddy;
    }

    /**
     * A member is skipped when its cached user has a first or last remark, or when its group is
     * not cached. In type 3 only members of groupId are kept; with the default -1, only a group
     * whose id is -1 would pass.
     */
    private SearchBuddy buildMemberResult(GroupMember member, String query) {
        SearchBuddy buddy = new SearchBuddy();
        buddy.groupMember = member;
        buddy.keyword = query;
        buddy.matchType = 1;
        buddy.matchUserType = 7;
        // The highlight is computed before the skip checks, so it is discarded whenever the member
        // is dropped.
        buddy.highlightText = StringUtils.highlightKeyword(member.getCachedName(), query);
        GroupInfo groupInfo = GroupCacheManager.INSTANCE.getGroupInfo(member.getGroupId());
        UserCache user = UserCacheManager.getOrLoad(member.getUserId());
        if (user != null && (!TextUtils.isEmpty(user.getFirstRemark()) || !TextUtils.isEmpty(user.getLastRemark()))) {
            return null;
        }
        if (groupInfo != null) {
            if (searchType == 3 && groupInfo.getGroupId() != groupId) {
                return null;
            }
            if (searchType == 3) {
                buddy.displayName = member.getCachedName();
                buddy.avatar = member.getAvatarUrlFromCache();
            } else {
                buddy.displayName = groupInfo.getDisplayGroupName();
                buddy.avatar = groupInfo.getIntroduction();
            }
            buddy.groupInfo = groupInfo;
            return buddy;
        }
        return null;
    }
    
    /**
     * Works like buildMemberResult but takes its highlight from the matching contact row and has
     * no remark check. A member reached through a remarked contact is therefore still listed, and
     * only a missing cached group or, in type 3, another group drops it.
     */
    private SearchBuddy buildMemberResultFromBuddy(GroupMember member, final SearchBuddy groupBuddy, String query) {
        SearchBuddy buddy = new SearchBuddy();
        buddy.groupMember = member;
        buddy.keyword = query;
        buddy.matchType = 1;
        buddy.matchUserType = 7;
        buddy.highlightText = groupBuddy.highlightText;
        GroupInfo groupInfo = GroupCacheManager.INSTANCE.getGroupInfo(member.getGroupId());
        if (groupInfo != null) {
            if (searchType == 3 && groupInfo.getGroupId() != groupId) {
                return null;
            }
            if (searchType == 3) {
                buddy.displayName = member.getCachedName();
                buddy.avatar = member.getAvatarUrlFromCache();
            } else {
                buddy.displayName = groupInfo.getDisplayGroupName();
                buddy.avatar = groupInfo.getIntroduction();
            }
            buddy.groupInfo = groupInfo;
            return buddy;
        }
        return null;
    }
}
