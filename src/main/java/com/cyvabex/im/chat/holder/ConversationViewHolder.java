/*
 * Binds a one-to-one conversation row, hiding the group-only views and filling the name and avatar
 * from the cached user record when there is one, otherwise from the name and image saved on the
 * conversation. The local score bindUserSuccess counts how much got filled; below 2 it starts an
 * asynchronous user load. msgLayout's tag remembers the avatar URL last loaded, so rebinding with
 * the same URL skips the reload. nameTxt's tag holds the target id, so a late callback only
 * touches a row still bound to that id. When the cached name or avatar differs from the
 * conversation record, updateConversationNames brings the record in line.
 */
package com.cyvabex.im.chat.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvabex.im.R;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.chat.adapter.ConversationListAdapter;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.AppUtils;

public class ConversationViewHolder extends ConversationHolder {

    public ConversationViewHolder(Context context, LayoutInflater inflater, ViewGroup parent, ConversationListAdapter adapter) {
        super(context, inflater, parent, adapter);
    }

    @Override
    public void initViews() {
        super.initViews();
        // The group avatar and radar are inherited from ConversationHolder and never apply to a
        // single chat, so they are hidden once when the views are created rather than on every
        // bind.
        groupAvatar.setVisibility(View.GONE);
        radarView.setVisibility(View.GONE);
    }

    @Override
    public void bindConversation(ChatConversation chatConversation, int adapterPosition) {
        super.bindConversation(chatConversation, adapterPosition);

        // Worked case: with no cache entry, a stored name adds 1 and a stored head image adds 1,
        // giving 2 and no load; with a name but no image the score stays 1 and the load below
        // runs.
        int bindUserSuccess = 0;        // 2-名称与头像已就绪，小于2时异步加载userCache

        // 接下来是根据用户的chatId绑定他的数据源
        UserCache userCache = UserCacheManager.getCached(chatConversation.getTargetId());
        // 头像和备注昵称数据绑定
        if (userCache != null) {
            String displayName = AppUtils.getDisplayName(userCache);

            // Only the name counts in the cached branch: a cached user with a name but no avatar
            // scores 2 and is never reloaded asynchronously.
            if (!TextUtils.isEmpty(displayName)) {
                bindUserSuccess = 2;
            }

            StickerTextHelper.setStickerSpannable(nameTxt, displayName);

            // 反馈机器人
            if (chatConversation.getTargetId() == 10000L) {
                avatar.setImageResource(R.drawable.robot_feedback_avatar);
                // Clearing the remembered URL makes the next bind of this recycled row load a real
                // avatar instead of matching a stale URL.
                msgLayout.setTag(null);
                bindUserSuccess = 2;
            } else {
                // Reload when nothing is remembered, when the user has no avatar, or when the
                // remembered URL differs; an empty avatar therefore reloads the placeholder on
                // every bind.
                if (msgLayout.getTag() == null || TextUtils.isEmpty(userCache.getAvatar()) || !msgLayout.getTag().equals(userCache.getAvatar())) {
                    msgLayout.setTag(userCache.getAvatar());

                    if (TextUtils.isEmpty(userCache.getAvatar())) {
                        FrescoUtils.loadUrlWithPlaceholder("", R.drawable.all_avatar_user_default, avatar);
                    } else {
                        FrescoUtils.loadUrlWithPlaceholder(AppUtils.addImageSuffix(userCache.getAvatar(), 0), R.drawable.all_avatar_user_default, avatar);
                    }
                }
                // 名称或头像与会话记录不一致时更新会话
                if((displayName != null && !displayName.equals(chatConversation.getSourceName()) ||
                        (userCache.getAvatar() != null && !userCache.getAvatar().equals(chatConversation.getHeadImage())))) {
                    // Fires if either the name or the avatar differs from what the conversation
                    // stored; a null name or avatar is not compared.
                    updateConversationNames(chatConversation, displayName, userCache.getAvatar());
                }
            }
        } else {
            // 先用会话记录中的name和image更新UI，之后异步加载userCache
            if (!TextUtils.isEmpty(chatConversation.getSourceName())) {
                // Fallback used while the user is not cached; a stored name earns 1 point toward
                // the threshold of 2.
                StickerTextHelper.setStickerSpannable(nameTxt, chatConversation.getSourceName());
                bindUserSuccess = 1;
            } else {
                nameTxt.setText("");
            }

            if (chatConversation.getTargetId() == 10000L) {
                avatar.setImageResource(R.drawable.robot_feedback_avatar);
                if (TextUtils.isEmpty(chatConversation.getSourceName())){
                    // The bot row returns here, so it never starts the asynchronous user load,
                    // whatever the score.
                    nameTxt.setText("Feedback Bot");
                }
                msgLayout.setTag(null);
                return;
            }

            if (!TextUtils.isEmpty(chatConversation.getHeadImage())) {
                if (msgLayout.getTag() == null || !msgLayout.getTag().equals(chatConversation.getHeadImage())) {
                    msgLayout.setTag(chatConversation.getHeadImage());
                    FrescoUtils.loadUrlWithPlaceholder(AppUtils.addImageSuffix(chatConversation.getHeadImage(), 0), R.drawable.all_avatar_user_default, avatar);
                }

                // A stored image earns the second point, so name plus image reaches 2 and skips
                // the load, while an image alone reaches only 1.
                ++bindUserSuccess;
            } else {
                msgLayout.setTag(null);
                FrescoUtils.loadUrlWithPlaceholder("", R.drawable.all_avatar_user_default, avatar);
            }
        }

        if (bindUserSuccess < 2) {
            // 查询数据库内是否存在user
            nameTxt.setTag(chatConversation.getTargetId());
            // The target id is passed both as the id to load and as the request id that the
            // callback compares with nameTxt's tag.
            UserCacheManager.loadAsyncWithCallback(chatConversation.getTargetId(), chatConversation.getTargetId(),
                    new UserCacheManager.LoadCallback() {
                        @Override
                        public void onResult(UserCache userCache, long requestId) {

                            if (nameTxt.getTag() != null && nameTxt.getTag() instanceof Long && ((Long) nameTxt.getTag()) == requestId) {
                                if (userCache != null) {
                                    String displayName = AppUtils.getDisplayName(userCache);
                                    StickerTextHelper.setStickerSpannable(nameTxt, displayName);

                                    msgLayout.setTag(chatConversation.getHeadImage());
                                    if (userCache.getUuid() == 10000L) {
                                        avatar.setImageResource(R.drawable.robot_feedback_avatar);
                                        msgLayout.setTag(null);
                                    } else {
                                        if (TextUtils.isEmpty(userCache.getAvatar())) {
                                            FrescoUtils.loadUrlWithPlaceholder("", R.drawable.all_avatar_user_default, avatar);
                                        } else {
                                            FrescoUtils.loadUrlWithPlaceholder(AppUtils.addImageSuffix(userCache.getAvatar(), 0), R.drawable.all_avatar_user_default, avatar);
                                        }
                                        // The stored record is only rewritten when it already
                                        // holds a name or an image; a conversation with neither is
                                        // left unchanged.
                                        if (!TextUtils.isEmpty(chatConversation.getSourceName()) || !TextUtils.isEmpty(chatConversation.getHeadImage())) {
                                            updateConversationNames(chatConversation, displayName, userCache.getAvatar());
                                        }
                                    }
                                } else {
                                    // No user found: forgetting the URL makes the next bind load
                                    // the avatar again.
                                    msgLayout.setTag(null);
                                }
                            }
                        }
                    });
        }
    }
}
