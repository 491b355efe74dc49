/*
 * Backs a contact-picker list whose rows come from one of four sources chosen by an integer mode:
 * users, phone contacts, chat conversations or group members. The data setters replace a source
 * list (sorted, except group members), clear the shared selection of BuddyPair keys and decide
 * whether a permission hint row sits on top. getItemCount, getItemViewType, onBindViewHolder and
 * getSectionTitle then apply the same offset arithmetic to map adapter positions past the optional
 * hint and header rows onto that list. Taps and search hits either hand one choice straight back
 * to the owning ContactSelectActivity or add or toggle a BuddyPair in the selection, capped by
 * maxCount, and report the new count so the activity can update its title and buttons; the
 * getSelected methods turn the selection back into data objects.
 */
package com.cyvabex.im.contact.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.SimpleViewHolder;
import com.cyvabex.im.base.views.FPermissionBar;
import com.cyvabex.im.base.views.FontTextView;
import com.cyvabex.im.base.views.fastscroll.views.FRecyclerView;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.cache.contact.ContactCache;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.MemberPair;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.contact.ContactRelationApi;
import com.cyvabex.im.contact.model.ContactBuddy;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.bean.GroupMember;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.pinyin.PinyinUtils;
import com.cyvabex.im.main.ui.search.GlobalSearchActivity;
import com.cyvabex.im.main.ui.search.SearchBuddy;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.voip.VoipUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Also serves as the fast-scroll section indexer for FRecyclerView, so getSectionTitle and
 * getPositionForProgress have to follow the same row layout as getItemCount.
 */
public class ContactSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements FRecyclerView.SectionIndexer2{
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Sorted user rows, used when the mode is not 2, 3 or the group-member value 4; replaced as a
     * whole by setUsersWithExcluded.
     */
    private List<UserCache> users = new ArrayList<>();
    /**
     * Phone-contact rows for mode 2, sorted by ContactCache's natural ordering.
     */
    private List<ContactCache> mContacts = new ArrayList<>();
    /**
     * Conversation rows for mode 3. Row i sits at adapter position i+1, or i+2 while the hint row
     * shows, because a create header comes first.
     */
    private List<ChatConversation> conversations = new ArrayList<>();
    /**
     * Group-member rows for mode 4, kept in the order the caller gives; the other lists are
     * sorted.
     */
    private List<GroupMember> groupMembers = new ArrayList<>();
    /**
     * Stays -1 until setGroupMembers supplies a group. The all-members header and the member
     * search intent read it.
     */
    private long groupId = -1L;
    /**
     * In group-member mode, true adds an all-members header row before the members and shifts
     * every member index by one.
     */
    private boolean isEditMemberNickname;
    /**
     * Shared multi-select state. Users and group members are keyed as type 0 with their user id,
     * conversations by their conversation type and target id. Membership tests go through
     * List.contains and so BuddyPair.equals. The list keeps the order in which items were picked.
     */
    private List<BuddyPair> mSelectedBuddyPairs = new ArrayList<>();
    /**
     * User ids shown as disabled rows with an already-in-the-group subtitle. A search hit on one
     * of them is refused with a toast.
     */
    private List<Long> mExistingIds = new ArrayList<>();
    /**
     * When true, a tap returns one item to the activity at once instead of toggling it in
     * mSelectedBuddyPairs.
     */
    private boolean singleSelect = false;
    /**
     * Row-layout mode; the code compares it against 0, 1, 2, 3, 4 and 8. The view-type constants
     * TYPE_SINGLE_SELECT (0) and TYPE_GROUP_MEMBER (4) are also used as mode values in those
     * comparisons.
     */
    private int mode = TYPE_SINGLE_SELECT;
    /**
     * Held weakly, so each callback checks both the reference and its target before calling the
     * activity. If setActivity has not run, those calls are skipped without notice.
     */
    private WeakReference<ContactSelectActivity> activityRef;
    /**
     * Means no limit until setMaxCount is called. A new pick is refused once the selection size
     * reaches this value.
     */
    private int maxCount = Integer.MAX_VALUE;
    /**
     * View types returned by getItemViewType and turned into holders by onCreateViewHolder.
     */
    private static final int TYPE_CREATE = 3;
    private static final int TYPE_SINGLE_SELECT = 0;
    private static final int TYPE_CHOICE = 1;
    private static final int TYPE_CONV = 2;
    private static final int TYPE_GROUP_MEMBER = 4;
    private static final int TYPE_EMPTY_HINT = 5;

    /**
     * When true, a permission-bar row takes position 0 and pushes every other row down by one.
     */
    private boolean showEmptyHint = false;

    /**
     * Set to true once the permission bar is closed, so later data setters no longer bring the
     * hint back even if the system check still fails.
     */
    private boolean permissionGranted = false;

    /**
     * The mode given here fixes the row layout. singleSelect stays false until setMode is called.
     */
    public ContactSelectAdapter(Context context, int mode) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.mode = mode;
    }

    /**
     * The close flag set by the permission bar wins over the system check. Otherwise
     * PermissionHelper is asked with the code 16.
     */
    private boolean hasContactPermission() {
        if (permissionGranted) {
            return true;
        }
        return PermissionHelper.hasPermission(mContext, 16);
    }

    /**
     * These getters hand out the live backing lists. Changes made through them skip sorting and
     * only show after a notify call.
     */
    public List<UserCache> getUsers() {
        return users;
    }

    public List<ChatConversation> getConversations() {
        return conversations;
    }

    public List<GroupMember> getGroupMembers() {
        return groupMembers;
    }

    public List<ContactCache> getContacts() {
        return mContacts;
    }

    /**
     * Lets callers tell whether the list starts with the permission row.
     */
    public boolean isShowEmptyHint() {
        return showEmptyHint;
    }

    /**
     * Drops one pick and redraws every row, so highlights and the create header's enabled state
     * follow.
     */
    public void removePair(BuddyPair pair) {
        mSelectedBuddyPairs.remove(pair);
        notifyDataSetChanged();
    }

    public void setActivity(ContactSelectActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Same as setUsersWithExcluded with no disabled ids.
     */
    public void setUserData(List<UserCache> users, List<UserCache> existing) {
        setUsersWithExcluded(users, existing, null);
    }

    /**
     * Rebuilds the user list and the selection together. Each user in existing becomes a
     * preselected type-0 pair, and excludeIds become disabled rows. existing and excludeIds may be
     * null, but users may not, because addAll on null throws. Example: 3 users with one of them in
     * existing gives 3 rows, one highlighted.
     */
    public void setUsersWithExcluded(List<UserCache> users, List<UserCache> existing, List<Long> excludeIds) {
        this.users.clear();
        // Selection and disabled ids are reset before reloading, so picks from an earlier data set
        // do not carry over.
        mSelectedBuddyPairs.clear();
        mExistingIds.clear();
        if (existing != null && !existing.isEmpty()) {
            for (UserCache userCache : existing) {
                mSelectedBuddyPairs.add(new BuddyPair(0, userCache.getUuid()));
            }
        }
        this.users.addAll(users);
        // Uses UserCache's natural ordering. bindUserItem and getSectionTitle index into this
        // sorted order.
        Collections.sort(this.users);
        // 有权限的时候，即使为空也不显示空页面
        showEmptyHint = this.users.isEmpty() && !hasContactPermission();

        if (excludeIds != null) {
            mExistingIds.addAll(excludeIds);
        }
        // A single full refresh covers both the new rows and the preselected highlights.
        notifyDataSetChanged();
    }

    /**
     * Replaces the phone-contact list and clears the selection, but leaves mExistingIds unchanged.
     * A tap on a contact row returns it alone, so this list builds no selection.
     */
    public void setContacts(List<ContactCache> contacts) {
        this.mContacts.clear();
        mSelectedBuddyPairs.clear();
        this.mContacts.addAll(contacts);
        Collections.sort(mContacts);
        // 有权限的时候，即使为空也不显示空页面
        showEmptyHint = this.mContacts.isEmpty() && !hasContactPermission();
        notifyDataSetChanged();
    }

    /**
     * A null or empty list returns before anything is cleared, so the earlier conversations,
     * selection and hint state stay as they were.
     */
    public void setConversations(List<ChatConversation> conversations) {
        if (conversations == null || conversations.isEmpty()) {
            return;
        }
        this.conversations.clear();
        mSelectedBuddyPairs.clear();
        this.conversations.addAll(conversations);
        // The position-to-index mapping in binding and section titles relies on this sorted order
        // staying fixed until the next set.
        Collections.sort(this.conversations);
        // 有权限的时候，即使为空也不显示空页面
        showEmptyHint = this.conversations.isEmpty() && !hasContactPermission();
        notifyDataSetChanged();
    }

    /**
     * As with setConversations, a null or empty list changes nothing, not even groupId or
     * isEditMemberNickname. Members keep the caller's order.
     */
    public void setGroupMembers(long groupId, boolean isEditMemberNickname, List<GroupMember> groupMembers) {
        if (groupMembers == null || groupMembers.isEmpty()) {
            return;
        }
        this.groupId = groupId;
        this.isEditMemberNickname = isEditMemberNickname;
        this.groupMembers.clear();
        mSelectedBuddyPairs.clear();
        this.groupMembers.addAll(groupMembers);
        // 有权限的时候，即使为空也不显示空页面
        showEmptyHint = this.groupMembers.isEmpty() && !hasContactPermission();
        notifyDataSetChanged();
    }

    /**
     * Changes the row layout without notifying. A data setter or a notify call must follow before
     * the list lays out again.
     */
    public void setMode(int mode, boolean singleSelect) {
        this.mode = mode;
        this.singleSelect = singleSelect;
    }

    /**
     * Applies a hit from the global search screen. The mode argument is the search type (1
     * friends, 2 conversations, 3 group members, 5 friends and phone contacts), not the adapter
     * mode. Each case first checks that the hit is in this adapter's list. In single-select the
     * hit goes straight back to the activity. Otherwise it becomes a BuddyPair that is added
     * unless it is already picked or listed in mExistingIds.
     */
    public void setSearchData(int mode, SearchBuddy searchBuddy) {
        if (searchBuddy == null) {
            FriendiumLog.error("setSearchData  searchBuddy == null");
            return;
        }
        final BuddyPair searchBuddyPair;
        Object selected;
        // A chip view for the hit's avatar; the matching case below fills it in.
        View chooseItem = mInflater.inflate(R.layout.select_contact_choose_item, null, false);
        MLDraweeView avatar = chooseItem.findViewById(R.id.select_contact_choose_avatar);
        UserCache userCache;
        GroupInfo groupInfo;
        GroupMember groupMember;
        boolean inAdapter = false;
        // The cases differ only in how a hit is matched against the loaded rows and how its key is
        // built.
        switch (mode){
            case 1: // friends
                userCache = searchBuddy.userCache;
                if (userCache == null) {
                    FriendiumLog.error("setSearchData  TYPE_FRIEND ,userCache== null");
                    return;
                }
                // Matches on uuid against the loaded users. A friend who is not in this list is
                // logged and ignored.
                for (UserCache user : users) {
                    FriendiumLog.error("setSearchData  TYPE_FRIEND , user = "+user.getUuid()+"   userCache = "+userCache.getUuid());
                    if (user.getUuid() == userCache.getUuid()) {
                        inAdapter = true;
                        break;
                    }
                }
                if (!inAdapter) {
                    FriendiumLog.error("setSearchData  TYPE_FRIEND ,inAdapter = false");
                    return;
                }
                if (!singleSelect) {
                    FrescoUtils.loadUserAvatarSized(userCache, avatar, DisplayUtils.dpToPxDefault(46.0F));
                    searchBuddyPair = new BuddyPair(0, userCache.getUuid());
                    selected = userCache;
                } else {
                    // Single-select hands the user straight back and leaves the selection
                    // unchanged.
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().returnUserCache(userCache);
                    }
                    return;
                }
                break;
            case 2: // conversations
                userCache = searchBuddy.userCache;
                groupInfo = searchBuddy.groupInfo;
                if (userCache == null && groupInfo == null) {
                    FriendiumLog.error("setSearchData  TYPE_CONV ,userCache == null && groupInfo == null");
                    return;
                }
                // A user hit looks up the one-to-one conversation (type 0) and a group hit the
                // group conversation (type 1). The user side wins when both are set.
                ChatConversation conv = null;
                if (userCache != null) {
                    conv = ChatStore.getInstance().findConversation(0, userCache.getUuid());
                } else if (groupInfo != null) {
                    conv = ChatStore.getInstance().findConversation(1, groupInfo.getGroupId());
                }
                if (conv == null) {
                    FriendiumLog.error("setSearchData  TYPE_CONV ,ChatConversation == null");
                    return;
                }
                // A conversation counts as present only when both target id and type match, so a
                // user and a group that share a numeric id stay apart.
                for (ChatConversation c : conversations) {
                    if (conv.getTargetId() == c.getTargetId() && conv.getConversationType() == c.getConversationType()) {
                        inAdapter = true;
                        break;
                    }
                }
                if (!inAdapter) {
                    FriendiumLog.error("setSearchData  TYPE_CONV ,inAdapter = false");
                    return;
                }
                // The pair's type follows the lookup: 0 with the user's uuid, or 1 with the group
                // id. These are the same keys bindConversationItem builds.
                if (!singleSelect) {
                    if (userCache != null) {
                        FrescoUtils.loadUserAvatarSized(userCache, avatar, DisplayUtils.dpToPxDefault(46.0F));
                        searchBuddyPair = new BuddyPair(0, userCache.getUuid());
                        selected = userCache;
                    } else {
                        FrescoUtils.loadGroupAvatar(groupInfo, avatar);
                        searchBuddyPair = new BuddyPair(1, groupInfo.getGroupId());
                        selected = groupInfo;
                    }
                } else {
                    // Returns the conversation found in ChatStore, not the matching entry from the
                    // adapter's list.
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().returnConversation(conv);
                    }
                    return;
                }
                break;
            case 5: // friends and phone contacts
                userCache = searchBuddy.userCache;
                ContactBuddy contactBuddy = searchBuddy.contactBuddy;
                if (userCache == null && contactBuddy == null) {
                    FriendiumLog.error("setSearchData  TYPE_FRIEND_AND_CONTACT ,userCache == null && contactBuddy == null");
                    return;
                }
                //分类处理
                ContactCache contactCache;
                // Wrapping the hit as a ContactCache lets it be compared with the loaded
                // phone-contact rows on the same fields.
                if (userCache != null) {
                    contactCache = new ContactCache(userCache);
                } else {
                    contactCache = new ContactCache(contactBuddy);
                }
                // Matches on an equal positive uuid, or on an equal non-empty first name. Example:
                // a phone-only contact with uuid 0 and first name "Ann" matches a row whose first
                // name is also "Ann".
                for (ContactCache c : mContacts) {
                    if ((contactCache.getUuid() == c.getUuid() && contactCache.getUuid() > 0)
                            || (TextUtils.equals(contactCache.getFirstName(), c.getFirstName())
                            && !TextUtils.isEmpty(contactCache.getFirstName()))) {
                        inAdapter = true;
                        break;
                    }
                }
                if (!inAdapter) {
                    FriendiumLog.error("setSearchData  TYPE_FRIEND_AND_CONTACT ,inAdapter = false");
                    return;
                }
                // In multi-select this case leaves the pair null, so the checks below return
                // before anything is selected.
                if (!singleSelect) {
                    searchBuddyPair = null;
                    selected = null;
                } else {
                    // Returns the ContactCache built from the hit, not the matching row from
                    // mContacts.
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().returnContactCache(contactCache);
                    }
                    return;
                }
                break;

            case 3: // group members
                groupMember = searchBuddy.groupMember;
                if (groupMember == null) {
                    FriendiumLog.error("setSearchData  TYPE_GROUP_MEMBER ,groupMember == null");
                    return;
                }
                // Group ids and user ids are compared as objects with equals. An exception during
                // the scan is logged, and inAdapter keeps whatever value it had reached.
                try {
                    for (GroupMember member : groupMembers) {
                        if (groupMember.getGroupId().equals(member.getGroupId())
                                && groupMember.getUserId().equals(member.getUserId())) {
                            inAdapter = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    FriendiumLog.error("setSearchData  TYPE_GROUP_MEMBER ,Exception == " + e.getMessage());
                }
                if (!inAdapter) {
                    FriendiumLog.error("setSearchData  TYPE_GROUP_MEMBER ,inAdapter = false");
                    return;
                }
                if (!singleSelect) {
                    FrescoUtils.loadMemberAvatarSized(groupMember, avatar, DisplayUtils.dpToPxDefault(46.0F));
                    // Members are keyed by user id with type 0, the same key bindGroupMemberItem
                    // and getSelectedGroupMembers build.
                    searchBuddyPair = new BuddyPair(0, groupMember.getUserId());
                    selected = groupMember;
                } else {
                    // Returns the search hit's GroupMember as given.
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().returnGroupMember(groupMember);
                    }
                    return;
                }
                break;
            default:
                return;
        }

        if (searchBuddyPair == null) {
            return;
        }
        // Picking a hit that is already selected is ignored without a message; it does not toggle
        // it off.
        if (mSelectedBuddyPairs.contains(searchBuddyPair)) {
            return;
        }
        // Only user-keyed pairs are checked against the disabled ids, so a group conversation hit
        // that shares a numeric id is not refused.
        if (searchBuddyPair.getBuddyType() == 0
                && mExistingIds.contains(searchBuddyPair.getUuid())) {
            ToastUtils.showShortToast(R.string.already_in_the_group);
            return;
        }

        // Tapping the chip removes this pair again and reports the smaller count to the activity.
        chooseItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedBuddyPairs.remove(searchBuddyPair);
                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().updateTitleAndButtons(mSelectedBuddyPairs.size(), maxCount, searchBuddyPair);
                }
                notifyDataSetChanged();
            }
        });

        // Added before the activity callback so updateTitleAndButtons sees the new size. The full
        // refresh then redraws the highlight and the create header.
        mSelectedBuddyPairs.add(searchBuddyPair);

        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().updateTitleAndButtons(mSelectedBuddyPairs.size(), maxCount, selected);
        }
        notifyDataSetChanged();
    }

    /**
     * Applies from the next pick onward. Picks already made above a lower new limit are kept.
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * Results follow the sorted user list, not the order of picking. Any selected pair without a
     * matching user in the list is left out. Example: picks made as C then A come back as A, C.
     */
    public List<UserCache> getSelectedUsers() {
        List<UserCache> users = new ArrayList<>();
        for (UserCache user : this.users) {
            BuddyPair pair = new BuddyPair(0, user.getUuid());
            if (mSelectedBuddyPairs.contains(pair)) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Same walk over groupMembers, matching each member's user id as a type-0 pair.
     */
    public List<GroupMember> getSelectedGroupMembers() {
        List<GroupMember> list = new ArrayList<>();
        for (GroupMember member : this.groupMembers) {
            BuddyPair pair = new BuddyPair(0, member.getUserId());
            if (mSelectedBuddyPairs.contains(pair)) {
                list.add(member);
            }
        }
        return list;
    }

    /**
     * Each key is built from the conversation's type and target id, so user and group
     * conversations are matched separately.
     */
    public List<ChatConversation> getSelectedConversations() {
        List<ChatConversation> convs = new ArrayList<>();
        for (ChatConversation conv : this.conversations) {
            BuddyPair pair = new BuddyPair(conv.getConversationType(), conv.getTargetId());
            if (mSelectedBuddyPairs.contains(pair)) {
                convs.add(conv);
            }
        }
        return convs;
    }

    /**
     * Rows per mode after an optional hint row: modes 0, 3 and 8 put a create header next, and
     * mode 4 with nickname editing puts an all-members header next. Every other row is
     * TYPE_CHOICE. In mode 2 and the other user modes the first free slot is already data, so it
     * is TYPE_CHOICE too.
     */
    @Override
    public int getItemViewType(int position) {
        if (showEmptyHint) {
            if (position == 0) {
                return TYPE_EMPTY_HINT;
            } else if (position == 1) {
                if (mode == 3 || mode == TYPE_SINGLE_SELECT || mode == 8) {
                    return TYPE_CREATE;
                } else if (mode == TYPE_GROUP_MEMBER && isEditMemberNickname) {
                    return TYPE_GROUP_MEMBER;
                } else {
                    return TYPE_CHOICE;
                }
            } else {
                return TYPE_CHOICE;
            }
        } else {
            if (position == 0) {
                if (mode == 3 || mode == TYPE_SINGLE_SELECT || mode == 8) {
                    return TYPE_CREATE;
                } else if (mode == TYPE_GROUP_MEMBER && isEditMemberNickname) {
                    return TYPE_GROUP_MEMBER;
                } else {
                    return TYPE_CHOICE;
                }
            } else {
                return TYPE_CHOICE;
            }
        }
    }

    /**
     * Builds a holder for each view type it knows. The hint row wraps an FPermissionBar built in
     * code rather than inflated from a layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        Log.w("SelectTest", "onCreateViewHolder    viewType = " + viewType);
        switch (viewType) {
            case TYPE_CHOICE:
                holder = new ContactHolder(mInflater.inflate(R.layout.select_contact_item, parent, false));
                break;
            case TYPE_CONV:
                holder = new ChooseHolder(mInflater.inflate(R.layout.select_contact_choose, parent, false));
                break;
            case TYPE_CREATE:
                holder = new CreateHolder(mInflater.inflate(R.layout.select_contact_create, parent, false));
                break;
            case TYPE_GROUP_MEMBER:
                holder = new AllMembersHolder(mInflater.inflate(R.layout.select_contact_item, parent, false));
                break;
            case TYPE_EMPTY_HINT:
                FPermissionBar bar = new FPermissionBar(mContext);
                // Closing the bar sets permissionGranted and hides the hint, which moves every row
                // up by one, so the whole list is redrawn.
                bar.setOnPermissionBarListener(new FPermissionBar.PermissionBarListener() {
                    @Override
                    protected void onClose() {
                        permissionGranted = true;
                        showEmptyHint = false;
                        notifyDataSetChanged();
                    }
                });
                holder = SimpleViewHolder.create(mContext, bar);
                break;
        }
        return holder;
    }

    /**
     * Dispatches on the holder class, which follows from the view type.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ChooseHolder) {
            ChooseHolder chooseHolder = (ChooseHolder) holder;
            // The search button opens GlobalSearchActivity with a search type whose values match
            // the cases of setSearchData. It passes the keys of every loaded row as extras: users
            // and conversations as BuddyPairs, group members as MemberPairs together with the
            // group id.
            chooseHolder.searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mContext, GlobalSearchActivity.class);
                    switch (mode) {
                        case 0:
                        case 1:
                            i.putExtra("extra_search_type", 1);
                            List<BuddyPair> userPairs = new ArrayList<>();
                            for (UserCache userCache : users) {
                                userPairs.add(new BuddyPair(0, userCache.getUuid()));
                            }
                            i.putParcelableArrayListExtra("extra_buddy_pair", (ArrayList<BuddyPair>) userPairs);
                            break;
                        case 3:
                            i.putExtra("extra_search_type", 2);
                            List<BuddyPair> buddyPairs = new ArrayList<>();
                            for (ChatConversation conv : conversations) {
                                buddyPairs.add(new BuddyPair(conv.getConversationType(), conv.getTargetId()));
                            }
                            i.putParcelableArrayListExtra("extra_buddy_pair", (ArrayList<BuddyPair>) buddyPairs);
                            break;
                        case 2:
                            i.putExtra("extra_search_type", 5);
                            List<BuddyPair> newBuddyPairs = new ArrayList<>();
                            // Contacts with a positive uuid go as type-0 pairs. The rest go as
                            // type 2 keyed by their first name parsed as a long, and a first name
                            // that does not parse is skipped.
                            for (ContactCache contactCache : mContacts) {
                                if (contactCache.getUuid() > 0) {
                                    newBuddyPairs.add(new BuddyPair(0, contactCache.getUuid()));

                                } else if (!TextUtils.isEmpty(contactCache.getFirstName())) {
                                    try {
                                        long pUin = Long.valueOf(contactCache.getFirstName());
                                        newBuddyPairs.add(new BuddyPair(2, pUin));
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            i.putParcelableArrayListExtra("extra_buddy_pair", (ArrayList<BuddyPair>) newBuddyPairs);
                            break;
                        case 4:
                            i.putExtra("extra_search_type", 3);
                            i.putExtra("extra_group_id", groupId);
                            List<MemberPair> memberPairs = new ArrayList<>();
                            for (GroupMember member : groupMembers) {
                                memberPairs.add(new MemberPair(member.getGroupId().longValue(), member.getUserId().longValue()));
                            }
                            i.putParcelableArrayListExtra("extra_member_pair", (ArrayList<MemberPair>) memberPairs);
                            break;
                    }
                    ((Activity) mContext).startActivityForResult(i, 0);
                    ((Activity) mContext).overridePendingTransition(0, 0);
                }
            });
        } else if (holder instanceof ContactHolder) {
            final ContactHolder contactHolder = (ContactHolder) holder;
            // Each mode subtracts the offset that getItemCount added. Example: mode 3 with the
            // hint and 4 conversations gives 6 rows, and position 2 maps to conversations.get(0).
            // An out-of-range index returns without binding.
            if (mode == 3) {
                int index = showEmptyHint ? position - 2 : position - 1;
                if (index >= conversations.size() || index < 0) {
                    return;
                }
                bindConversationItem(contactHolder, conversations.get(index));
            } else if (mode == 2) {
                int index = showEmptyHint ? position - 1 : position;
                if (index >= mContacts.size() || index < 0) {
                    return;
                }
                bindContactItem(contactHolder, mContacts.get(index));
            } else if (mode == TYPE_GROUP_MEMBER) {
                // The all-members header exists only when isEditMemberNickname is set, so the
                // offset runs from 0 to 2 depending on both flags.
                int index;
                if (showEmptyHint) {
                    index = isEditMemberNickname ? position - 2 : position - 1;
                } else {
                    index = isEditMemberNickname ? position - 1 : position;
                }
                if (index >= groupMembers.size() || index < 0) {
                    return;
                }
                bindGroupMemberItem(contactHolder, groupMembers.get(index));
            } else if (mode == TYPE_SINGLE_SELECT || mode == 8) {
                int index = showEmptyHint ? position - 2 : position - 1;
                if (index >= users.size() || index < 0) {
                    return;
                }
                bindUserItem(contactHolder, users.get(index));
            } else {
                int index = showEmptyHint ? position - 1 : position;
                if (index >= users.size() || index < 0) {
                    return;
                }
                bindUserItem(contactHolder, users.get(index));
            }

            // theme 5: night
            if(ThemeUtils.isNightMode()){
                // Colours are applied after the bind because they read itemView.isEnabled(), which
                // bindUserItem sets from mExistingIds. Disabled rows get dimmed title and subtitle
                // text.
                if(contactHolder.itemView.isEnabled()) {
                    contactHolder.title.setTextColor(mContext.getResources().getColor(R.color.theme_color_night_list_title));
                    contactHolder.subtitle.setTextColor(mContext.getResources().getColor(R.color.theme_color_night_list_sub));
                }else {
                    contactHolder.title.setTextColor(mContext.getResources().getColor(R.color.white_60_transparent));
                    contactHolder.subtitle.setTextColor(mContext.getResources().getColor(R.color.white_60_transparent));
                }
                // The right-side label keeps the subtitle colour whether or not the row is
                // enabled.
                contactHolder.rightText.setTextColor(mContext.getResources().getColor(R.color.theme_color_night_list_sub));
            }else {
                if(contactHolder.itemView.isEnabled()) {
                    contactHolder.title.setTextColor(mContext.getResources().getColor(R.color.theme_color_blue_list_title));
                    contactHolder.subtitle.setTextColor(mContext.getResources().getColor(R.color.theme_color_blue_list_sub));
                }else {
                    contactHolder.title.setTextColor(mContext.getResources().getColor(R.color.color_7f7f7f));
                    contactHolder.subtitle.setTextColor(mContext.getResources().getColor(R.color.color_7f7f7f));
                }
                contactHolder.rightText.setTextColor(mContext.getResources().getColor(R.color.theme_color_blue_list_sub));
            }
        } else if (holder instanceof CreateHolder) {
            // In mode 8 the header opens a nested picker with select_type 1 that excludes the
            // signed-in user. In any other mode it opens a group-creation picker with select_type
            // 6. Both start for a result with request code 0.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mode == 8) {
                        List<Long> excludeList = new ArrayList<>();
                        excludeList.add(AccountManager3.getInstance().getUuid());
                        Intent intent = new Intent(mContext, ContactSelectActivity.class);
                        intent.putExtra("select_type", 1);
                        intent.putExtra("select_exclude", (Serializable) excludeList);
                        intent.putExtra("select_title", mContext.getString(R.string.add_participants));
                        intent.putExtra("select_limit", 3);//最多可选择数量
                        ((Activity) mContext).startActivityForResult(intent, 0);
                    } else {
                        Intent intent = new Intent(mContext, ContactSelectActivity.class);
                        intent.putExtra("select_type", 6);
                        intent.putExtra("select_title", mContext.getResources().getString(R.string.group_creat));
                        ((Activity) mContext).startActivityForResult(intent, 0);
                    }
                }
            });

            CreateHolder createHolder = (CreateHolder) holder;
            boolean nightMode = ThemeUtils.isNightMode();
            createHolder.recentText.setTextColor(mContext.getResources().getColor(nightMode ? R.color.white_30_transparent : R.color.black_35_transparent));

            // The header can be used only while nothing is selected. Once a pick exists, its icon
            // switches to the grey variant, its text dims and the row is disabled.
            // bindConversationItem redraws this row when the selection moves between empty and
            // non-empty.
            if (mSelectedBuddyPairs.isEmpty()) {
                if (mode == 8) {
                    createHolder.icon.setImageResource(R.drawable.select_creat_call);
                } else {
                    createHolder.icon.setImageResource(R.drawable.select_creat_group);
                }
                createHolder.text.setTextColor(mContext.getResources().getColor(nightMode ? R.color.white : R.color.msg_text_color));
                holder.itemView.setEnabled(true);
            } else {
                if (mode == 8) {
                    createHolder.icon.setImageResource(R.drawable.select_creat_call_grey);
                } else {
                    createHolder.icon.setImageResource(R.drawable.select_creat_group_grey);
                }
                createHolder.text.setTextColor(mContext.getResources().getColor(nightMode ? R.color.white_30_transparent : R.color.black_35_transparent));
                holder.itemView.setEnabled(false);
            }
            // Mode 8 labels the header for a group call, mode 0 for creating a group from friends,
            // and any other mode shows the recent-contacts caption with group creation.
            if (mode == 8) {
                createHolder.recentText.setText(mContext.getString(R.string.choose_friend));
                createHolder.text.setText(mContext.getString(R.string.start_group_call));
            } else if (mode == TYPE_SINGLE_SELECT) {
                createHolder.recentText.setText(mContext.getString(R.string.choose_friend));
                createHolder.text.setText(mContext.getString(R.string.group_creat));
            } else {
                createHolder.recentText.setText(mContext.getString(R.string.lastest_contact));
                createHolder.text.setText(mContext.getString(R.string.group_creat));
            }
        } else if (holder instanceof AllMembersHolder) {
            // The all-members row shows the group's cached avatar. A tap highlights it and returns
            // the group id to the activity without touching the selection.
            final AllMembersHolder allMembersHolder = (AllMembersHolder) holder;
            GroupInfo groupInfo = GroupCacheManager.INSTANCE.getCachedGroupInfo(groupId);
            FrescoUtils.loadGroupAvatar(groupInfo, allMembersHolder.avatar);
            allMembersHolder.title.setText(R.string.all_members);
            allMembersHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    allMembersHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.msg_selected_bg));
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().returnMemberAll(groupId);
                    }
                }
            });
            boolean nightMode = ThemeUtils.isNightMode();
            allMembersHolder.title.setTextColor(mContext.getResources().getColor(nightMode ? R.color.white : R.color.msg_text_color));
        }
    }

    /**
     * Counts mirror getItemViewType. Example: mode 0 with 3 users and the hint gives 3 + 2 = 5
     * rows: hint, create header, then users at positions 2 to 4. Without the hint, mode 2 with 3
     * contacts gives exactly 3.
     */
    @Override
    public int getItemCount() {
        if (showEmptyHint) {
            if (mode == 2) {
                return mContacts.size() + 1;
            } else if (mode == 3) {
                return conversations.size() + 2;
            } else if (mode == TYPE_GROUP_MEMBER) {
                return isEditMemberNickname ? groupMembers.size() + 2 : groupMembers.size() + 1;
            } else if (mode == TYPE_SINGLE_SELECT || mode == 8) {
                return users.size() + 2;
            } else {
                return users.size() + 1;
            }
        } else {
            if (mode == 2) {
                return mContacts.size();
            } else if (mode == 3) {
                return conversations.size() + 1;
            } else if (mode == TYPE_GROUP_MEMBER) {
                return isEditMemberNickname ? groupMembers.size() + 1 : groupMembers.size();
            } else if (mode == TYPE_SINGLE_SELECT || mode == 8) {
                return users.size() + 1;
            } else {
                return users.size();
            }
        }
    }

    /**
     * Binds a user row. Each visibility, background and listener is set on both branches because
     * ContactHolder instances are recycled across users. Highlight and block icon come from the
     * selection and the cached blocked flag; mExistingIds decides enabled state and subtitle.
     */
    private void bindUserItem(final ContactHolder holder, final UserCache userCache) {
        EmojiUtils.setEmojiText(AppUtils.getDisplayName(userCache), holder.title);
        FrescoUtils.loadUserAvatar(userCache, holder.avatar);

        if (userCache.getUuid() == AccountManager3.getInstance().getUuid()) {
            holder.rightText.setVisibility(View.VISIBLE);
            holder.rightText.setText(R.string.you);
        } else {
            holder.rightText.setVisibility(View.GONE);
        }

        // Mode 8 shows two call buttons on each row.
        if (mode == 8) {
            holder.rightButton.setVisibility(View.VISIBLE);
            holder.rightButton2.setVisibility(View.VISIBLE);
        } else {
            holder.rightButton.setVisibility(View.GONE);
            holder.rightButton2.setVisibility(View.GONE);
        }
        final BuddyPair buddyPair = new BuddyPair(0, userCache.getUuid());
        // A selected row hides the check icon and takes the selected background. An unselected
        // blocked user shows the block icon instead.
        if (mSelectedBuddyPairs.contains(buddyPair)) {
            holder.check.setVisibility(View.GONE);
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.msg_selected_bg));
        } else {
            if (userCache.isBlocked()) {
                holder.check.setImageResource(R.drawable.action_block_png);
                holder.check.setVisibility(View.VISIBLE);
                holder.itemView.setBackground(DisplayUtils.getSelectableItemBackground());
            } else {
                holder.check.setVisibility(View.GONE);
                holder.itemView.setBackground(DisplayUtils.getSelectableItemBackground());
            }
        }
        if (mExistingIds.contains(userCache.getUuid())) {
            holder.itemView.setEnabled(false);
            holder.subtitle.setText(R.string.already_in_the_group);
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.itemView.setEnabled(true);
            holder.subtitle.setVisibility(View.GONE);
        }

        // In mode 8 the row itself takes no taps. Each button starts a call with this one user;
        // they differ only in the boolean passed to VoipUtils.startCall.
        if (mode == 8) {
            holder.itemView.setOnClickListener(null);
            holder.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<UserCache> list = new ArrayList<>();
                    list.add(userCache);
                    VoipUtils.startCall((Activity) mContext, list, true);
                }
            });
            holder.rightButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<UserCache> list = new ArrayList<>();
                    list.add(userCache);
                    VoipUtils.startCall((Activity) mContext, list, false);
                }
            });
        } else {
            // Clearing the button listeners stops a recycled row from keeping call actions from an
            // earlier mode-8 bind.
            holder.rightButton.setOnClickListener(null);
            holder.rightButton2.setOnClickListener(null);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A blocked user cannot be picked. A click only offers to unblock, and the
                    // callback clears the local flag and icon once the unblock succeeds.
                    if (userCache.isBlocked()) {
                        // 要解除屏蔽
                        new AlertDialog.Builder(mContext)
                                .setTitle(R.string.remove_from_blacklist)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ContactRelationApi.unblockUserAsync((Activity) mContext, userCache.getUuid(),
                                                new ContactRelationApi.ResultCallback() {
                                                    @Override
                                                    public void onResult(boolean success) {
                                                        if (success) {
                                                            userCache.setBlocked(false);
                                                            holder.check.setVisibility(View.GONE);
                                                        }
                                                    }
                                                });
                                    }
                                }).setNegativeButton(R.string.cancel, null)
                                .show();
                    } else if(singleSelect){
                        // Single-select returns the user at once without changing highlight or
                        // selection.
                        if (activityRef != null && activityRef.get() != null) {
                            activityRef.get().returnUserCache(userCache);
                        }
                    } else {
                        // Tapping a selected row deselects it. The count passed back is taken
                        // after the change.
                        if (mSelectedBuddyPairs.contains(buddyPair)) {
                            mSelectedBuddyPairs.remove(buddyPair);
                            holder.itemView.setBackground(DisplayUtils.getSelectableItemBackground());
                            if (activityRef != null && activityRef.get() != null) {
                                activityRef.get().updateTitleAndButtons(mSelectedBuddyPairs.size(), maxCount, userCache);
                            }
                        } else {
                            // Example: with maxCount 3 and three picks, a fourth tap only shows
                            // the limit toast. Group-member mode uses a different message text
                            // from the other modes.
                            if (mSelectedBuddyPairs.size() >= maxCount) {
                                if (mode == TYPE_GROUP_MEMBER) {
                                    ToastUtils.showShortText(String.format(mContext.getString(R.string.select_muc_member_none_left), String.valueOf(20)));
                                } else {
                                    ToastUtils.showShortText(String.format(mContext.getString(R.string.member_count_limit_hint), maxCount));
                                }
                                return;
                            }

                            // A chip view is built with a handler whose click undoes this pick and
                            // restores the row background.
                            View chooseItem = mInflater.inflate(R.layout.select_contact_choose_item, null, false);
                            MLDraweeView avatar = (MLDraweeView) chooseItem.findViewById(R.id.select_contact_choose_avatar);
                            ImageView cancel = (ImageView) chooseItem.findViewById(R.id.select_contact_choose_cancel);
                            final BuddyPair buddyPair = new BuddyPair(0, userCache.getUuid());

                            FrescoUtils.loadUserAvatarSized(userCache, avatar, DisplayUtils.dpToPxDefault(46.0F));

                            chooseItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mSelectedBuddyPairs.remove(buddyPair);
                                    holder.itemView.setBackground(DisplayUtils.getSelectableItemBackground());
                                    if (activityRef != null && activityRef.get() != null) {
                                        activityRef.get().updateTitleAndButtons(mSelectedBuddyPairs.size(), maxCount, userCache);
                                    }
                                }
                            });

                            // The selection is updated before updateTitleAndButtons so the
                            // activity sees the new size.
                            mSelectedBuddyPairs.add(buddyPair);
                            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.msg_selected_bg));
                            if (activityRef != null && activityRef.get() != null) {
                                activityRef.get().updateTitleAndButtons(mSelectedBuddyPairs.size(), maxCount, userCache);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Phone-contact rows have no multi-select: a tap highlights the row and returns the contact.
     * The check icon is hidden and the subtitle shows getLastName.
     */
    private void bindContactItem(final ContactHolder holder, final ContactCache contactCache) {
        EmojiUtils.setEmojiText(AppUtils.getDisplayName(contactCache), holder.title);
        //手机通讯录的头像 比默认的头像小些
        ViewGroup.LayoutParams deviderLayoutParams = holder.avatar.getLayoutParams();
        // These sizes are written into the avatar's own LayoutParams object in place.
        deviderLayoutParams.width = DisplayUtils.dpToPxDefault(50.0F);
        deviderLayoutParams.height = DisplayUtils.dpToPxDefault(50.0F);
        FrescoUtils.loadContactAvatar(contactCache, holder.avatar, DisplayUtils.dpToPxDefault(50.0F));
        holder.check.setVisibility(View.GONE);
        holder.itemView.setBackground(DisplayUtils.getSelectableItemBackground());
        holder.subtitle.setText(contactCache.getLastName());
        holder.subtitle.setVisibility(View.VISIBLE);
        // Forced left-to-right so the subtitle keeps its character order in right-to-left layouts.
        holder.subtitle.setTextDirection(View.TEXT_DIRECTION_LTR);
        if (contactCache.getUuid() == AccountManager3.getInstance().getUuid()) {
            holder.rightText.setVisibility(View.VISIBLE);
            holder.rightText.setText(R.string.you);
        } else {
            holder.rightText.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.msg_selected_bg));
                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().returnContactCache(contactCache);
                }
            }
        });
    }

    /**
     * Binds a conversation row. The title prefers the cached user's display name for type 0, or
     * the cached group's display name otherwise, and falls back to the stored source name. The
     * block icon shows only for one-to-one conversations whose cached user is blocked.
     */
    private void bindConversationItem(final ContactHolder holder, final ChatConversation conversation) {
        String avatar = conversation.getHeadImage();
        String name = TextUtils.isEmpty(conversation.getSourceName()) ? "#" : conversation.getSourceName().substring(0, 1);
        String groupName = conversation.getSourceName();
        Log.w("bindConv", "uin = " + conversation.getTargetId() + "   avatar = " + avatar + "   simpleName = " + name);

        UserCache userCache = null;
        boolean blocked = false;
        if (conversation.getConversationType() == 0) {
            userCache = UserCacheManager.getCached(conversation.getTargetId());
            if (userCache != null) {
                groupName = AppUtils.getDisplayName(userCache);
                blocked = userCache.isBlocked();
            }
            FrescoUtils.loadUserAvatar(userCache, holder.avatar);
        } else {
            GroupInfo groupInfo = GroupCacheManager.INSTANCE.getCachedGroupInfo(conversation.getTargetId());
            if (groupInfo != null) {
                groupName = groupInfo.getDisplayGroupName();
            }
            FrescoUtils.loadGroupAvatar(groupInfo, holder.avatar);
        }
        EmojiUtils.setEmojiText(groupName, holder.title);

        // The "you" label appears only for a one-to-one conversation with the signed-in user.
        if (conversation.getConversationType() == 0 && conversation.getTargetId() == AccountManager3.getInstance().getUuid()) {
            holder.rightText.setVisibility(View.VISIBLE);
            holder.rightText.setText(R.string.you);
        } else {
            holder.rightText.setVisibility(View.GONE);
        }

        final BuddyPair buddyPair = new BuddyPair(conversation.getConversationType(), conversation.getTargetId());
        if (mSelectedBuddyPairs.contains(buddyPair)) {
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.msg_selected_bg));
        } else {
            holder.itemView.setBackground(DisplayUtils.getSelectableItemBackground());
        }

        if (conversation.getConversationType() == 0 && blocked) {
            holder.check.setImageResource(R.drawable.action_block_png);
            holder.check.setVisibility(View.VISIBLE);
        } else {
            holder.check.setVisibility(View.GONE);
        }

        // Copied into an effectively final local so the click listener can capture the blocked
        // state seen at bind time.
        boolean finalBlocked = blocked;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalBlocked) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.remove_from_blacklist)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ContactRelationApi.unblockUserAsync((Activity) mContext, conversation.getTargetId(),
                                            new ContactRelationApi.ResultCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                    // The whole list is redrawn whatever the result, so
                                                    // this row is bound again and reads the blocked flag
                                                    // afresh from the user cache.
                                                    notifyDataSetChanged();
                                                }
                                            });
                                }
                            }).setNegativeButton(R.string.cancel, null)
                            .show();
                } else if (singleSelect) {
                    holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.msg_selected_bg));
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().returnConversation(conversation);
                    }
                } else {
                    // Deselect path. When the last pick is removed, the create header row
                    // (position 1 with the hint, else 0) is redrawn so it becomes enabled again.
                    if (mSelectedBuddyPairs.contains(buddyPair)) {
                        mSelectedBuddyPairs.remove(buddyPair);
                        holder.itemView.setBackground(DisplayUtils.getSelectableItemBackground());
                        if (activityRef != null && activityRef.get() != null) {
                            activityRef.get().updateTitleAndButtons(mSelectedBuddyPairs.size(), maxCount, conversation);
                        }
                        if(mSelectedBuddyPairs.isEmpty()){
                            notifyItemChanged(showEmptyHint?1:0);
                        }
                    } else {
                        // Same cap and messages as on user rows.
                        if (mSelectedBuddyPairs.size() >= maxCount) {
                            if (mode == TYPE_GROUP_MEMBER) {
                                ToastUtils.showShortText(String.format(mContext.getString(R.string.select_muc_member_none_left), String.valueOf(20)));
                            } else {
                                ToastUtils.showShortText(String.format(mContext.getString(R.string.member_count_limit_hint), maxCount));
                            }
                            return;
                        }

                        View chooseItem = mInflater.inflate(R.layout.select_contact_choose_item, null, false);
                        MLDraweeView avatar = (MLDraweeView) chooseItem.findViewById(R.id.select_contact_choose_avatar);
                        ImageView cancel = (ImageView) chooseItem.findViewById(R.id.select_contact_choose_cancel);
                        // The chip avatar comes from the user cache for type 0 and from the group
                        // cache for type 1.
                        if (conversation.getConversationType() == 0) {
                            UserCache userCache = UserCacheManager.getCached(conversation.getTargetId());
                            FrescoUtils.loadUserAvatarSized(userCache, avatar, DisplayUtils.dpToPxDefault(46.0F));
                        } else if (conversation.getConversationType() == 1) {
                            GroupInfo groupInfo = GroupCacheManager.INSTANCE.getCachedGroupInfo(conversation.getTargetId());
                            FrescoUtils.loadGroupAvatar(groupInfo, avatar);
                        }
                        chooseItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mSelectedBuddyPairs.remove(buddyPair);
                                holder.itemView.setBackground(DisplayUtils.getSelectableItemBackground());
                                if (activityRef != null && activityRef.get() != null) {
                                    activityRef.get().updateTitleAndButtons(mSelectedBuddyPairs.size(), maxCount, conversation);
                                }
                            }
                        });
                        mSelectedBuddyPairs.add(buddyPair);
                        holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.msg_selected_bg));
                        if (activityRef != null && activityRef.get() != null) {
                            activityRef.get().updateTitleAndButtons(mSelectedBuddyPairs.size(), maxCount, conversation);
                        }
                        // The header is redrawn only on the step from zero to one pick, because
                        // onBindViewHolder disables it as soon as the selection is non-empty.
                        if(mSelectedBuddyPairs.size()==1){
                            notifyItemChanged(showEmptyHint?1:0);
                        }
                    }
                }
            }
        });
    }

    /**
     * Binds a member row titled with the member's sort key. Selection uses a type-0 pair with the
     * user id; unlike user rows, there is no block handling and no disabled state.
     */
    private void bindGroupMemberItem(final ContactHolder holder, final GroupMember groupMember) {
        EmojiUtils.setEmojiText(groupMember.getSortKey(), holder.title);
        FrescoUtils.loadMemberAvatarSized(groupMember, holder.avatar, DisplayUtils.dpToPxDefault(46.0F));
        final BuddyPair buddyPair = new BuddyPair(0, groupMember.getUserId());
        if (mSelectedBuddyPairs.contains(buddyPair)) {
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.msg_selected_bg));
        } else {
            holder.itemView.setBackground(DisplayUtils.getSelectableItemBackground());
        }

        // getUserId is unboxed here to compare it with the signed-in uuid.
        if (groupMember.getUserId().longValue() == AccountManager3.getInstance().getUuid()) {
            holder.rightText.setVisibility(View.VISIBLE);
            holder.rightText.setText(R.string.you);
        } else {
            holder.rightText.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (singleSelect) {
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().returnGroupMember(groupMember);
                    }
                } else {
                    if (mSelectedBuddyPairs.contains(buddyPair)) {
                        mSelectedBuddyPairs.remove(buddyPair);
                        holder.itemView.setBackground(DisplayUtils.getSelectableItemBackground());
                        if (activityRef != null && activityRef.get() != null) {
                            activityRef.get().updateTitleAndButtons(mSelectedBuddyPairs.size(), maxCount, groupMember);
                        }
                    } else {
                        if (mSelectedBuddyPairs.size() >= maxCount) {
                            if (mode == TYPE_GROUP_MEMBER) {
                                ToastUtils.showShortText(String.format(mContext.getString(R.string.select_muc_member_none_left), String.valueOf(20)));
                            } else {
                                ToastUtils.showShortText(String.format(mContext.getString(R.string.member_count_limit_hint), maxCount));
                            }
                            return;
                        }

                        View chooseItem = mInflater.inflate(R.layout.select_contact_choose_item, null, false);
                        MLDraweeView avatar = (MLDraweeView) chooseItem.findViewById(R.id.select_contact_choose_avatar);
                        ImageView cancel = (ImageView) chooseItem.findViewById(R.id.select_contact_choose_cancel);
                        // The chip uses the member's cached avatar URL, or the default user image
                        // when that URL is empty or null.
                        if (TextUtils.isEmpty(groupMember.getAvatarUrlFromCache())) {
                            FrescoUtils.setAvatarResource(R.drawable.all_avatar_user_default, avatar);
                        } else {
                            FrescoUtils.loadAvatarUrl(groupMember.getAvatarUrlFromCache(), avatar);
                        }
                        chooseItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mSelectedBuddyPairs.remove(buddyPair);
                                holder.itemView.setBackground(DisplayUtils.getSelectableItemBackground());
                                if (activityRef != null && activityRef.get() != null) {
                                    activityRef.get().updateTitleAndButtons(mSelectedBuddyPairs.size(), maxCount, groupMember);
                                }
                            }
                        });
                        mSelectedBuddyPairs.add(buddyPair);
                        holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.msg_selected_bg));
                        if (activityRef != null && activityRef.get() != null) {
                            activityRef.get().updateTitleAndButtons(mSelectedBuddyPairs.size(), maxCount, groupMember);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the fast-scroll letter for a row using the same offsets as onBindViewHolder. Hint
     * and header rows are not TYPE_CHOICE and get the empty string, as do out-of-range indexes.
     */
    @Override
    public String getSectionTitle(int position) {
        String pinyin = "";
        int type = getItemViewType(position);
        if (type == TYPE_CHOICE) {
            if (mode == 2) {
                int index = showEmptyHint ? position - 1 : position;
                if (index < mContacts.size() && index >= 0) {
                    pinyin = PinyinUtils.toSectionTitle(AppUtils.getDisplayName(mContacts.get(index)));
                }
            } else if (mode == 3) {
                int index = showEmptyHint ? position - 2 : position - 1;
                if (index < conversations.size() && index >= 0) {
                    ChatConversation conv = conversations.get(index);
                    // The name is resolved the way bindConversationItem does it, so the section
                    // letter matches the visible title.
                    String displayName = conv.getSourceName();
                    if (conv.getConversationType() == 0) {
                        UserCache userCache = UserCacheManager.getCached(conv.getTargetId());
                        if (userCache != null) {
                            displayName = AppUtils.getDisplayName(userCache);
                        }
                    } else {
                        GroupInfo groupInfo = GroupCacheManager.INSTANCE.getCachedGroupInfo(conv.getTargetId());
                        if (groupInfo != null) {
                            displayName = groupInfo.getDisplayGroupName();
                        }
                    }
                    pinyin = PinyinUtils.toSectionTitle(displayName);
                }
            } else if (mode == TYPE_GROUP_MEMBER) {
                int index;
                if (showEmptyHint) {
                    index = isEditMemberNickname ? position - 2 : position - 1;
                } else {
                    index = isEditMemberNickname ? position - 1 : position;
                }
                if (index < groupMembers.size() && index >= 0) {
                    pinyin = PinyinUtils.toSectionTitle(groupMembers.get(index).getSortKey());
                }
            } else {
                int index;
                if (mode == TYPE_SINGLE_SELECT || mode == 8) {
                    // these modes show the create header above the users
                    index = showEmptyHint ? position - 2 : position - 1;
                } else {
                    index = showEmptyHint ? position - 1 : position;
                }
                if (index < users.size() && index >= 0) {
                    pinyin = PinyinUtils.toSectionTitle(users.get(index).getSortKey());
                }
            }
        }
        return pinyin;
    }

    /**
     * Maps a scroll fraction to an adapter position by truncation. Example: 10 rows at progress
     * 0.55 give (int) 5.5 = 5; progress 1.0 gives 10, one past the last row.
     */
    @Override
    public int getPositionForProgress(float progress) {
        return (int) (getItemCount() * progress);
    }

    /**
     * Holds the horizontal chip strip and the search button; onCreateViewHolder creates it for
     * TYPE_CONV.
     */
    public static class ChooseHolder extends RecyclerView.ViewHolder {
        HorizontalScrollView scrollView;
        LinearLayout chooseLayout;
        LinearLayout searchButton;

        public ChooseHolder(View view) {
            super(view);
            scrollView = (HorizontalScrollView) view.findViewById(R.id.select_contact_choose_scroll);
            chooseLayout = (LinearLayout) view.findViewById(R.id.select_contact_choose_layout);
            searchButton = (LinearLayout) view.findViewById(R.id.select_contact_choose_search);
        }
    }

    /**
     * Views of the create header: icon, main text and the caption above it.
     */
    public static class CreateHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView text;
        TextView recentText;
        View line;

        public CreateHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.select_creat_img);
            text = (TextView) view.findViewById(R.id.select_creat_txt);
            recentText = (TextView) view.findViewById(R.id.select_creat_recent);
            line = view.findViewById(R.id.select_creat_line);
        }
    }

    /**
     * Shared by user, contact, conversation and member rows, so each bind method must set any view
     * state it relies on. rightButton and rightButton2 are the call buttons shown in mode 8.
     */
    public static class ContactHolder extends RecyclerView.ViewHolder {
        MLDraweeView avatar;
        FontTextView title;
        ImageView check;
        FontTextView subtitle;
        TextView rightText;
        ImageView rightButton;
        ImageView rightButton2;

        public ContactHolder(View view) {
            super(view);
            avatar = (MLDraweeView) view.findViewById(R.id.select_contact_item_avatar);
            title = (FontTextView) view.findViewById(R.id.select_contact_item_title);
            check = (ImageView) view.findViewById(R.id.select_contact_item_check);
            subtitle = (FontTextView) view.findViewById(R.id.select_contact_item_sub);
            rightText = (TextView) view.findViewById(R.id.select_contact_item_right);
            rightButton = (ImageView) view.findViewById(R.id.select_contact_item_right_btn);
            rightButton2 = (ImageView) view.findViewById(R.id.select_contact_item_right_btn2);
        }
    }

    /**
     * Inflates the same layout as ContactHolder, but the all-members header binds only its avatar
     * and title.
     */
    public static class AllMembersHolder extends RecyclerView.ViewHolder {
        MLDraweeView avatar;
        FontTextView title;
        ImageView check;
        FontTextView subtitle;

        public AllMembersHolder(View view) {
            super(view);
            avatar = (MLDraweeView) view.findViewById(R.id.select_contact_item_avatar);
            title = (FontTextView) view.findViewById(R.id.select_contact_item_title);
            check = (ImageView) view.findViewById(R.id.select_contact_item_check);
            subtitle = (FontTextView) view.findViewById(R.id.select_contact_item_sub);
        }
    }
}
