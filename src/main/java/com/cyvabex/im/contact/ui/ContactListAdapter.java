/*
 * Backs a contact list screen with a RecyclerView adapter that also supplies section letters and
 * scroll positions to a fast-scroll bar. Rows are laid out by offset rather than stored: an
 * optional permission bar, a search row, one row per friend, and a friend-count row, with further
 * view types for unregistered contacts and a trailing count row. The cached hasPermission flag
 * decides whether the permission bar is present, and every position offset depends on it.
 * setFriends and setUnregisteredContacts replace the data and re-read that flag; closing the
 * permission bar sets permissionRequested, which forces the flag true and removes the bar row.
 */
package com.cyvabex.im.contact.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.SimpleViewHolder;
import com.cyvabex.im.base.views.FPermissionBar;
import com.cyvabex.im.base.views.FontTextView;
import com.cyvabex.im.base.views.fastscroll.views.FRecyclerView;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.contact.model.ContactBuddy;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.pinyin.PinyinUtils;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.search.GlobalSearchActivity;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The row mapping in getItemViewType, the offsets in onBindViewHolder and getSectionTitle, and
 * getItemCount must all agree, so change them together.
 */
public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>

        implements FRecyclerView.SectionIndexer2 {

    /**
     * Deduplicated by uuid and kept sorted by setFriends; bind offsets index straight into this
     * list.
     */
    List<UserCache> friends = new ArrayList<>();
    /**
     * Sorted copy of the list given to setUnregisteredContacts, read by the contact and count
     * rows.
     */
    List<ContactBuddy> unregisteredContacts = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;

    /**
     * Cached rather than re-queried on every call so the layout stays stable between
     * notifications. checkPermission only uses AppEnv.getAppContext(), so it works here before the
     * constructor has assigned context.
     */
    private boolean hasPermission = checkPermission();
    /**
     * Once true, checkPermission reports true without asking PermissionHelper, so the bar stays
     * hidden after the user closes it.
     */
    private boolean permissionRequested = false;


    public ContactListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * Re-reads the flag and rebinds everything, since adding or removing the bar row shifts every
     * other position by one.
     */
    public void refreshPermission() {
        hasPermission = checkPermission();
        notifyDataSetChanged();
    }

    /**
     * Returns the permission state, or true once the bar has been dismissed.
     */
    private boolean checkPermission() {
        if (permissionRequested) {
            return true;
        }
        return PermissionHelper.hasPermission(AppEnv.getAppContext(), 16);
    }

    /**
     * A null or empty list is ignored, so the previous friends stay shown; an empty list cannot
     * clear them. Duplicates by uuid keep only the first occurrence. For input A(1), B(2), A'(1),
     * the result holds A and B.
     */
    public void setFriends(final List<UserCache> friendList) {
        if (friendList == null || friendList.isEmpty()) {
            return;
        }
        hasPermission = checkPermission();
        friends.clear();
        // The contains check on a list makes deduplication quadratic in the list size.
        List uins = new ArrayList();
        for (UserCache user : friendList) {
            if (!uins.contains(user.getUuid())) {
                friends.add(user);
                uins.add(user.getUuid());
            }
        }
        // Uses UserCache's own ordering; the section-letter headers assume equal letters end up
        // adjacent.
        Collections.sort(friends);
        notifyDataSetChanged();
    }

    /**
     * Same contract as setFriends: null or empty input leaves the current contacts untouched. The
     * list is copied into the field before sorting, so the caller's list is not reordered.
     */
    public void setUnregisteredContacts(final List<ContactBuddy> contactList) {
        if (contactList == null || contactList.isEmpty()) {
            return;
        }
        hasPermission = checkPermission();
        unregisteredContacts.clear();
        unregisteredContacts.addAll(contactList);
        Collections.sort(unregisteredContacts);
        notifyDataSetChanged();
    }

    /**
     * With permission: 0 search, 1 friend, 2 count, 3 contact, 4 last row. Without permission, row
     * 0 is the bar (5) and everything else shifts down by one. Example with 3 friends and
     * permission: position 0 is search, positions 1 to 3 are friends, and position 4
     * (friends.size()+1) is the count row.
     */
    @Override
    public int getItemViewType(int position) {
        if (hasPermission) {
            if (position == 0) {
                return 0;
            } else if (position < friends.size() + 1) {
                return 1;
            } else if (position == friends.size() + 1) {
                return 2;
            } else if (position < getItemCount() - 1) {
                return 3;
            } else {
                return 4;
            }
        } else {
            // The permission bar takes position 0, so the search row moves to 1 and friends start
            // at 2.
            if (position == 0) {
                return 5;
            } else if (position == 1) {
                return 0;
            }else if (position < friends.size() + 2) {
                return 1;
            } else if (position == friends.size() + 2) {
                return 2;
            } else if (position < getItemCount() - 1) {
                return 3;
            } else {
                return 4;
            }
        }

    }

    /**
     * Holders are recycled, so every branch re-applies theme colours and listeners rather than
     * relying on what the view already holds.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int themeId = ThemeUtils.getThemeId();
        if (holder instanceof SearchViewHolder) {
            holder.itemView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // Requires context to be an Activity, since it is cast for
                    // startActivityForResult. The zero transitions that follow turn off the open
                    // animation.
                    Intent i = new Intent(context, GlobalSearchActivity.class);
                    i.putExtra("extra_search_type",1);
                    ((Activity)context).startActivityForResult(i,0);
                    ((Activity)context).overridePendingTransition(0,0);
                }
            });


            // Colours are chosen per bind so a theme switch shows up on the next rebind.
            if(themeId == ThemeUtils.THEME_NIGHT){
                //夜间展示
                ((SearchViewHolder) holder).searchIcon.setImageDrawable(ThemeUtils.getTintedDrawable(R.drawable.action_search_svg,R.color.white));
                ((SearchViewHolder) holder).searchText.setTextColor(context.getResources().getColor(R.color.theme_color_night_list_sub));
            }else{
                //白天展示
                ((SearchViewHolder) holder).searchIcon.setImageDrawable(ThemeUtils.getTintedDrawable(R.drawable.action_search_svg,R.color.theme_color_green_user_icon));
                ((SearchViewHolder) holder).searchText.setTextColor(context.getResources().getColor(R.color.theme_color_blue_list_sub));
            }



        }else if (holder instanceof FriendViewHolder) {
            // Converts the adapter position to a friend index by removing the search row, plus the
            // bar row when shown. Example without permission: position 2 becomes friend 0.
            int realPos = -1;
            if (hasPermission) {
                realPos = position - 1;
            } else {
                realPos = position - 2;
            }

            FriendViewHolder friendViewHolder = (FriendViewHolder) holder;
            UserCache friend = friends.get(realPos);

            String disPlayName = AppUtils.getDisplayName(friend);
            String sectionTitle = PinyinUtils.getSectionLetter(disPlayName);
            EmojiUtils.setEmojiText(disPlayName,friendViewHolder.nameText);

            friendViewHolder.indexText.setText(sectionTitle);
            if (TextUtils.isEmpty(friend.getAvatar())) {
                FrescoUtils.setAvatarResource(R.drawable.all_avatar_user_default, friendViewHolder.avatarView);
            } else {
                FrescoUtils.loadUrl(friend.getAvatar(), friendViewHolder.avatarView);
            }

            // Marks the signed-in user's own entry with the "you" label. Other rows hide it as
            // INVISIBLE, which keeps the layout width.
            if (friend.getUuid() == AccountManager3.getInstance().getUuid()) {
                friendViewHolder.rightText.setText(R.string.you);
                friendViewHolder.rightText.setVisibility(View.VISIBLE);
            } else {
                friendViewHolder.rightText.setVisibility(View.INVISIBLE);
            }

            friendViewHolder.itemView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Intent intent = new Intent(context, ActivityUserInfo.class);
                    intent.putExtra("key_uin", friend.getUuid());
                    context.startActivity(intent);
                }
            });

            // The letter header is visible only when it differs from the previous friend's letter.
            // Example: for names Amy, Alan, Bob, only Amy and Bob show a header. The first friend
            // (realPos 0) falls to the else branch and always shows one.
            if (realPos - 1 >= 0 && realPos - 1 < friends.size()) {
                String preSectionTitle = PinyinUtils.getSectionLetter(AppUtils.getDisplayName(friends.get(realPos - 1)));
                if (TextUtils.equals(preSectionTitle, sectionTitle)) {
                    friendViewHolder.indexText.setVisibility(View.INVISIBLE);
                } else {
                    friendViewHolder.indexText.setVisibility(View.VISIBLE);
                }
            } else {
                if (realPos - 1 == -1) {
                    friendViewHolder.indexText.setVisibility(View.VISIBLE);
                }
            }

            // Index, name, sub and right texts are all recoloured, because a recycled holder may
            // still carry the other theme's colours.
            if(themeId == ThemeUtils.THEME_NIGHT){
                //夜间展示
                friendViewHolder.indexText.setTextColor(context.getResources().getColor(R.color.theme_color_night_list_index));
                friendViewHolder.nameText.setTextColor(context.getResources().getColor(R.color.theme_color_night_list_title));
                friendViewHolder.subText.setTextColor(context.getResources().getColor(R.color.theme_color_night_list_sub));
                friendViewHolder.rightText.setTextColor(context.getResources().getColor(R.color.theme_color_night_list_sub));
            }else{
                //白天展示
                friendViewHolder.indexText.setTextColor(context.getResources().getColor(R.color.theme_color_blue_list_index));
                friendViewHolder.nameText.setTextColor(context.getResources().getColor(R.color.theme_color_blue_list_title));
                friendViewHolder.subText.setTextColor(context.getResources().getColor(R.color.theme_color_blue_list_sub));
                friendViewHolder.rightText.setTextColor(context.getResources().getColor(R.color.theme_color_blue_list_sub));
            }


        } else if (holder instanceof FriendCountViewHolder) {
            FriendCountViewHolder friendCountViewHolder =
                    (FriendCountViewHolder) holder;
            // The friend count is both the plural quantity and the format argument. For example, 1
            // friend picks the singular form.
            friendCountViewHolder.friendCountText.setText(
                    AppEnv.getAppContext()
                            .getResources()
                            .getQuantityString(
                                    R.plurals.contact_count_plurals,
                                    friends.size(),
                                    friends.size()));

            friendCountViewHolder.contactCountText.setText(AppEnv.getAppContext()
                    .getString(R.string.add_phone_contact));

            if(themeId == ThemeUtils.THEME_NIGHT){
                //夜间展示
                friendCountViewHolder.friendCountText.setTextColor(context.getResources().getColor(R.color.theme_color_night_list_sub));
                friendCountViewHolder.contactCountText.setTextColor(context.getResources().getColor(R.color.theme_color_night_list_sub));
            }else{
                //白天展示
                friendCountViewHolder.friendCountText.setTextColor(context.getResources().getColor(R.color.theme_color_blue_list_sub));
                friendCountViewHolder.contactCountText.setTextColor(context.getResources().getColor(R.color.theme_color_blue_list_sub));
            }

        } else if (holder instanceof ContactViewHolder) {
            ContactViewHolder contactViewHolder = (ContactViewHolder) holder;

            // Contact index is the position minus the friends, the search row and the count row,
            // plus one more for the bar when shown. Example with 3 friends and permission:
            // position 5 maps to contact 0.
            int realPos = -1;
            if (hasPermission) {
                realPos = position - friends.size() - 2;
            } else {
                realPos = position - friends.size() - 3;
            }

            // Out-of-range positions skip binding, leaving whatever the recycled view last showed,
            // but the colours below are still applied.
            if (realPos >= 0 && realPos < unregisteredContacts.size()) {
                final ContactBuddy buddy = unregisteredContacts.get(realPos);
                contactViewHolder.nameText.setText(AppUtils.getDisplayName(buddy));
                contactViewHolder.avatarText.setText(
                        AppUtils.getInitialLetter(buddy));
                contactViewHolder.subText.setText(buddy.getLastName());
                contactViewHolder.itemView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        // The invite SMS is addressed with the same getLastName value that is
                        // shown as the sub text.
                        AppUtils.sendInviteSms(context, buddy.getLastName());
                    }
                });
            }
            if(themeId == ThemeUtils.THEME_NIGHT){
                //夜间展示
                contactViewHolder.nameText.setTextColor(context.getResources().getColor(R.color.theme_color_night_list_title));
                contactViewHolder.subText.setTextColor(context.getResources().getColor(R.color.theme_color_night_list_sub));
            }else{
                //白天展示
                contactViewHolder.nameText.setTextColor(context.getResources().getColor(R.color.theme_color_blue_list_title));
                contactViewHolder.subText.setTextColor(context.getResources().getColor(R.color.theme_color_blue_list_sub));
            }

        } else if (holder instanceof MoreViewHolder) {
            MoreViewHolder moreViewHolder = (MoreViewHolder) holder;

            // Fills the unregistered_count format string with the number of unregistered contacts.
            moreViewHolder.moreText.setText(String.format(AppEnv.getAppContext().getString(R.string.unregistered_count), unregisteredContacts.size()));

            if(themeId == ThemeUtils.THEME_NIGHT){
                //夜间展示
                moreViewHolder.moreText.setTextColor(context.getResources().getColor(R.color.theme_color_night_list_sub));
            }else{
                //白天展示
                moreViewHolder.moreText.setTextColor(context.getResources().getColor(R.color.theme_color_blue_list_sub));
            }

        }
    }

    /**
     * Counts the friends plus fixed rows: search and count, plus the bar when permission is
     * missing. Example: 3 friends give 5 rows with permission and 6 without.
     */
    @Override
    public int getItemCount() {
        if (hasPermission) {
            return friends.size()
                    + 1 // 1 search
                    + 1;
        } else {
            return friends.size()
                    + 2 // 1 permission bar + 1 search
                    + 1;
        }

    }

    /**
     * View type ids here must match those returned by getItemViewType. Any other id leaves the
     * holder null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 0:
                View searchItem = inflater.inflate(R.layout.search_layout, parent, false);
                viewHolder = new SearchViewHolder(searchItem);
                break;
            case 1:
                View friendItem =
                        inflater.inflate(R.layout.contact_list_friend_item, parent, false);
                viewHolder = new FriendViewHolder(friendItem);
                break;

            case 2:
                View friendCountItem = inflater.inflate(R.layout.contact_list_friendcount_item,
                        parent, false);
                viewHolder = new FriendCountViewHolder(friendCountItem);
                break;

            case 3:
                View contactItem =
                        inflater.inflate(R.layout.contact_list_contact_item, parent, false);
                viewHolder = new ContactViewHolder(contactItem);
                break;

            case 4:
                View more = inflater.inflate(R.layout.contact_list_contact_more, parent, false);
                viewHolder = new MoreViewHolder(more);
                break;
            // The bar is built in code rather than inflated, then wrapped by SimpleViewHolder.
            case 5:
                FPermissionBar permissionBar = new FPermissionBar(context);
                permissionBar.setOnPermissionBarListener(new FPermissionBar.PermissionBarListener() {
                    @Override
                    public void onClose() {
                        // Set before refreshing so checkPermission returns true, which drops the
                        // bar row and shifts every row up by one.
                        permissionRequested = true;
                        refreshPermission();
                    }
                });
                viewHolder = SimpleViewHolder.create(context, permissionBar);
                break;
            default:
                break;
        }
        return viewHolder;
    }

    /**
     * Gives the fast-scroll bar a letter per row. The bar and search rows borrow the first
     * friend's letter, and the count row the last friend's. Friend rows use their own name with
     * the same offsets as binding, and any other row, or an empty list, yields "".
     */
    @Override
    public String getSectionTitle(int position) {
        UserCache title = null;
        if (getItemViewType(position) == 5) {
            title = !friends.isEmpty() ? friends.get(0) : null;
        } else if (getItemViewType(position) == 0) {
            title = !friends.isEmpty() ? friends.get(0) : null;
        }else if (getItemViewType(position) == 2) {
            title=!friends.isEmpty() ? friends.get(friends.size() - 1) : null;
        }  else if(!hasPermission){
            if (position-2 >= 0 && position-2 < friends.size()) {
                title=friends.get(position-2);
            }else {
                title=null;
            }
        }else{
            if (position-1 >= 0 && position-1 < friends.size()) {
                title=friends.get(position-1);
            }else {
                title=null;
            }
        }

        if (title != null) {
            // Takes the letter from UserCache's getDisplayName, while binding uses
            // AppUtils.getDisplayName.
            return PinyinUtils.getSectionLetter(title.getDisplayName());
        }

        return "";
    }

    /**
     * Scales the scroll fraction by the row count and truncates. Example: progress 0.5 with 5 rows
     * gives position 2.
     */
    @Override
    public int getPositionForProgress(float progress) {
        return (int) (getItemCount() * progress);
    }

    /**
     * Search row holder; the adapter's bind replaces the placeholder listener with one that opens
     * global search.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        ImageView searchIcon;
        TextView searchText;
        /**
         * Holds the same view passed to super.
         */
        View itemView;
        public SearchViewHolder(View itemView) {
            super(itemView);
            this.itemView=itemView;
            // Swallows clicks until the adapter sets the real listener
            this.itemView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {

                }
            });
            searchIcon=(ImageView)itemView.findViewById(R.id.search_icon);
            searchText=(TextView) itemView.findViewById(R.id.search_text);
        }
    }

    /**
     * Views for a friend row. subText is only recoloured here, never given text by this adapter.
     */
    public static class FriendViewHolder extends RecyclerView.ViewHolder {
        TextView indexText;
        MLDraweeView avatarView;
        FontTextView nameText;
        FontTextView subText;
        TextView rightText;

        public FriendViewHolder(View itemView) {
            super(itemView);
            indexText = (TextView) itemView.findViewById(R.id.contact_list_friend_index);
            avatarView = (MLDraweeView) itemView.findViewById(R.id.contact_list_friend_avatar);
            nameText = (FontTextView) itemView.findViewById(R.id.contact_list_friend_name);
            subText = (FontTextView) itemView.findViewById(R.id.contact_list_friend_sub);
            rightText = (TextView) itemView.findViewById(R.id.contact_list_friend_right_text);
        }
    }

    /**
     * Views for the row under the friends showing the friend count and the add-contact label.
     */
    public static class FriendCountViewHolder extends RecyclerView.ViewHolder {
        TextView friendCountText;
        TextView contactCountText;

        public FriendCountViewHolder(View itemView) {
            super(itemView);
            friendCountText =
                    (TextView) itemView.findViewById(R.id.contact_list_friendcount_fcount);
            contactCountText =
                    (TextView) itemView.findViewById(R.id.contact_list_friendcount_ccount);
        }
    }

    /**
     * Views for one unregistered contact: initial letter, name, sub text and an invite label.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView avatarText;
        FontTextView nameText;
        FontTextView subText;
        TextView inviteText;

        public ContactViewHolder(View itemView) {
            super(itemView);
            avatarText = (TextView) itemView.findViewById(R.id.contact_list_contact_avatar);
            nameText = (FontTextView) itemView.findViewById(R.id.contact_list_contact_name);
            subText = (FontTextView) itemView.findViewById(R.id.contact_list_contact_sub);
            inviteText = (TextView) itemView.findViewById(R.id.contact_list_contact_invite);

        }
    }

    /**
     * Single text view for the row showing how many unregistered contacts there are.
     */
    public static class MoreViewHolder extends RecyclerView.ViewHolder {
        TextView moreText;

        public MoreViewHolder(View itemView) {
            super(itemView);

            moreText = (TextView) itemView.findViewById(R.id.contact_list_more);
        }
    }
}
