/*
 * Shows the blocked contacts and lets the user unblock each one. loadBlockedContacts fetches the
 * list on a background AsyncTask, drops entries that repeat a user id and fills userCaches with
 * each user's cached profile. On the UI thread it replaces blockedContacts and notifies
 * BlockAdapter, which builds each row from the list and the cache map. A row's unblock button
 * calls the relation API asynchronously, and its callback runs the whole load again.
 */
package com.cyvabex.im.contact.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.FontTextView;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.contact.ContactManager2;
import com.cyvabex.im.contact.ContactRelationApi;
import com.cyvabex.im.contact.model.ContactPair;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 【黑名单】界面
 */
public class BlockListActivity extends BaseActivity implements View.OnClickListener  {

    private FTitleBar titleBar;
    private ListView listView;
    /**
     * Replaced only in onPostExecute, on the UI thread, and read by the adapter.
     */
    private List<ContactPair> blockedContacts = new ArrayList<>();
    /**
     * Keyed by the user id from ContactPair.getSecond(); written from the background task and read
     * in getView, entries are added but never removed.
     */
    private Map<Long, UserCache> userCaches = new HashMap<>();

    private BlockAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyViewBackground(findViewById(R.id.activity_block_list_root));
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_block_list);
    }

    @Override
    protected void initListeners() {
        adapter = new BlockAdapter();
        listView.setAdapter(adapter);
        // The adapter is attached before the first load so onPostExecute can notify it; listView
        // comes from initData, which therefore has to run first.
        loadBlockedContacts();
    }

    @Override
    protected void initData() {
        titleBar = findViewById(R.id.activity_block_list_title);
        listView = findViewById(R.id.activity_block_list);
        titleBar.setTitle(R.string.friend_list_blocked);
        titleBar.setBackBtnListener(this);
        titleBar.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.base_title_bar_back_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        titleBar.onPause();
        super.onDestroy();
    }

    private void loadBlockedContacts() {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Object, List<ContactPair>>() {
            @Override
            protected List<ContactPair> doInBackground(Object... params) {
                // A null or empty result skips the loop and is returned as is.
                List<ContactPair> blockedContacts = ContactManager2.getAllBlockBuddies();
                if(blockedContacts != null && !blockedContacts.isEmpty()){
                    Iterator<ContactPair> iterator = blockedContacts.iterator();
                    List<Long> list = new ArrayList<>();
                    while(iterator.hasNext()){
                        ContactPair b = iterator.next();
                        // Keeps the first pair for each user id; with ids 7, 9, 7 the third pair
                        // is removed, leaving 7 and 9. The contains check scans the list, so the
                        // cost grows with the square of the count.
                        if(list.contains(b.getSecond())){
                            iterator.remove();
                        }else {
                            list.add(b.getSecond());
                            UserCache userCache = UserCacheManager.getOrFetch(b.getSecond());
                            // A null cache is not stored, so that row is later drawn with a blank
                            // name and the default avatar.
                            if(userCache != null){
                                userCaches.put(b.getSecond() , userCache);
                            }
                        }
                    }

                }
                return blockedContacts;
            }

            @Override
            protected void onPostExecute(List<ContactPair> blockeds) {
                super.onPostExecute(blockeds);
                // A null result leaves the current rows untouched, while an empty list clears
                // them.
                if (blockeds != null) {
                    BlockListActivity.this.blockedContacts.clear();
                    BlockListActivity.this.blockedContacts.addAll(blockeds);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    class BlockAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return BlockListActivity.this.blockedContacts.size();
        }

        @Override
        public Object getItem(int position) {
            return BlockListActivity.this.blockedContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the item id; rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Views are recycled: the holder is created once per inflated row and later read back
            // from the tag.
            if (view == null) {
                view = LayoutInflater.from(BlockListActivity.this)
                        .inflate(R.layout.block_list_item_layout, null, false);
                holder = new ViewHolder();
                holder.avatarView = (MLDraweeView)view.findViewById(R.id.block_list_item_avatar);
                holder.titleView = (FontTextView)view.findViewById(R.id.block_list_item_title);
                holder.subtitleView = (TextView)view.findViewById(R.id.block_list_item_sub);
                holder.rightButton = (TextView) view.findViewById(R.id.block_list_item_right);
                view.setTag(holder);
            }

            holder = (ViewHolder)view.getTag();

            final ContactPair pair = (ContactPair)this.getItem(position);
            // The profile is matched by the same user id used as the map key in the background
            // load.
            UserCache userCache = userCaches.get(pair.getSecond());

            if (userCache != null) {
                FriendiumLog.debug("BlockTest  uin =  " + pair.getSecond() + "   , phone = " + userCache.getPhoneNumber());

                // 头像
                if (TextUtils.isEmpty(userCache.getAvatar())) {
                    FrescoUtils.setAvatarResource(R.drawable.all_avatar_user_default, holder.avatarView);
                } else {
                    FrescoUtils.loadAvatarUrl(userCache.getAvatar(), holder.avatarView);
                }

                holder.titleView.setText(AppUtils.getDisplayName(userCache));

                String subTitle = AppUtils.getUserAlias(userCache);
                // The alias line is hidden when there is none, and shown again when a recycled row
                // gets one.
                if (TextUtils.isEmpty(subTitle)) {
                    holder.subtitleView.setVisibility(View.GONE);
                } else {
                    holder.subtitleView.setText(subTitle);
                    holder.subtitleView.setVisibility(View.VISIBLE);
                }
            } else {
                holder.titleView.setText("");
                holder.subtitleView.setVisibility(View.GONE);
                FrescoUtils.setAvatarResource(R.drawable.all_avatar_user_default, holder.avatarView);
            }

            // The subtitle is laid out left to right whatever the layout direction.
            holder.subtitleView.setTextDirection(View.TEXT_DIRECTION_LTR);
            // The listener is replaced on every bind so a recycled row unblocks the pair it now
            // shows, captured as the final pair.
            holder.rightButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    ContactRelationApi.unblockUserAsync(BlockListActivity.this, pair.getSecond(), new ContactRelationApi.ResultCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // The list is reloaded whatever the success flag, so the rows show the
                            // stored state either way.
                            BlockListActivity.this.loadBlockedContacts();
                        }
                    });
                }
            });

            // Both branches set colors because a recycled row could carry the other theme's
            // colors.
            if(ThemeUtils.isNightMode()){
                holder.titleView.setTextColor(BlockListActivity.this.getResources().getColor(R.color.theme_color_night_list_title));
                holder.subtitleView.setTextColor(BlockListActivity.this.getResources().getColor(R.color.theme_color_night_list_sub));
            }else {
                holder.titleView.setTextColor(BlockListActivity.this.getResources().getColor(R.color.theme_color_blue_list_title));
                holder.subtitleView.setTextColor(BlockListActivity.this.getResources().getColor(R.color.theme_color_blue_list_sub));
            }

            return view;
        }
    }

    /**
     * Static, so holders keep no reference to the activity; it caches the four row views looked up
     * once at inflation.
     */
    static class ViewHolder {
        MLDraweeView avatarView;
        FontTextView titleView;
        TextView subtitleView;
        TextView rightButton;
    }
}
