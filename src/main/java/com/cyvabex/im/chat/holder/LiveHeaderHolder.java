/*
 * Shows a horizontal strip of live group rooms as a header in the conversation list. Each bindData
 * resets the scroll to the left and creates a new LiveItemAdapter. It then clears the LinearLayout
 * and inflates one fresh view per item, since getView is always called with a null convertView.
 * Tapping an item makes sure the group cache has an entry for that id, then opens the live square
 * chat. The title and the more arrow both navigate to the live square route.
 */
package com.cyvabex.im.chat.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.android.arouter.launcher.ARouter;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseViewHolder;
import com.cyvabex.im.base.SimpleListAdapter;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.bean.ItemList;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.ThemeUtils;

public class LiveHeaderHolder extends BaseViewHolder<ItemList> {
    private TextView titleView;
    private ImageView moreImage;
    private LinearLayout itemLayout;
    private HorizontalScrollView scrollView;
    private LiveItemAdapter adapter;

    public LiveHeaderHolder(Context context, LayoutInflater inflater, ViewGroup parent) {
        super(R.layout.conversation_live_header, context, inflater, parent);

    }

    @Override
    public void initViews() {
        titleView = itemView.findViewById(R.id.title);
        moreImage = itemView.findViewById(R.id.more_img);
        itemLayout = itemView.findViewById(R.id.live_item_layout);
        scrollView = itemView.findViewById(R.id.horizon_scroll);
        moreImage.setFocusable(true);
        moreImage.setClickable(true);
    }

    @Override
    public void bindData(ItemList data, int position) {
        FriendiumLog.debug("--- LiveHeader bindData");
        applyTheme();
        // The strip returns to its start on every bind, so a recycled header does not keep an old
        // scroll offset.
        scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
        this.data = data;
        moreImage.setOnClickListener(clickListener);
        titleView.setOnClickListener(clickListener);
        // The adapter is rebuilt on every bind, and the old item views are removed before the new
        // ones are added.
        adapter = new LiveItemAdapter(context);
        adapter.setItems(data.items);
        itemLayout.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            itemLayout.addView(adapter.getView(i, null, itemLayout));
        }
    }

    /**
     * 应用主题，按照当前的主题去匹配字体
     */
    public void applyTheme() {
        titleView.setTextColor(AppEnv.getAppContext().getResources().getColor(ThemeUtils.getTitleTextColor()));
    }

    private class LiveItemAdapter extends SimpleListAdapter<ItemList.Item> {

        public LiveItemAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ItemList.Item item = (ItemList.Item) getItem(position);
            LiveItemViews views;
            // The view-holder branch is kept, though this holder always passes null, so every item
            // is inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.live_header_item, null);
                views = new LiveItemViews();
                views.icon = convertView.findViewById(R.id.icon);
                views.countText = convertView.findViewById(R.id.count);
                views.nameText = convertView.findViewById(R.id.name_txt);
                views.rootView = convertView.findViewById(R.id.root_view);
                views.animationView = convertView.findViewById(R.id.live_animation);
                convertView.setTag(views);
            } else {
                views = (LiveItemViews) convertView.getTag();
            }

            if (item != null) {
                FrescoUtils.loadUrlWithPlaceholder(item.avatar, R.drawable.live_item_load_failed, views.icon);
                StickerTextHelper.setStickerText(views.nameText, item.name);
                // The role field is shown as the count text.
                views.countText.setText(String.valueOf(item.role));
                // Only status 1 shows the live animation; any other value hides it.
                if (item.status == 1) {
                    views.animationView.setVisibility(View.VISIBLE);
                } else {
                    views.animationView.setVisibility(View.GONE);
                }

                views.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GroupInfo info = GroupCacheManager.INSTANCE.getCachedGroupInfo(item.id);
                        // On a cache miss, a minimal entry with type 2 and member count 0 is built
                        // from the item and stored before the chat opens.
                        if (info == null) {
                            info = new GroupInfo();
                            info.setGroupId(item.id);        // 群id
                            info.setIntroduction(item.avatar);    // 图像
                            info.setGroupName(item.name);        // 名字
                            info.setGroupType(2);
                            info.setMemberCount(0);
                            GroupCacheManager.INSTANCE.putGroupInfo(info);
                        } else if (info.getGroupType() == 0) {
                            info.setIntroduction(item.avatar);
                            info.setGroupName(item.name);
                            info.setGroupType(2);
                        }
                        MessageChatActivity.startLiveSquareChat(LiveItemAdapter.this.context, 1, item.id, false, true);
                    }
                });
            }
            return convertView;
        }
    }

    private class LiveItemViews {
        private MLDraweeView icon;
        private TextView nameText;
        private TextView countText;
        private View rootView;
        private LottieAnimationView animationView;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Both the more arrow and the title open the same live square route.
                case R.id.more_img:
                case R.id.title:
                    ARouter.getInstance().build("/cyvabex_frienduim/live_square")
                            .navigation(context);
                    break;
            }
        }
    };
}
