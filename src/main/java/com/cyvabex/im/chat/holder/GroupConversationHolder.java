/*
 * Shows a group chat in the conversation list. The name and avatar come from the cached GroupInfo;
 * on a cache miss it shows placeholders and fetches the info in the background. View tags act as
 * staleness guards for recycled rows. The nameTxt tag holds the target id while a fetch is
 * pending. The msgLayout tag records which avatar source is loaded: the introduction URL for
 * non-zero group types, or the group id as a string for the member-composite avatar. The
 * groupAvatar tag holds the target id the composite is being built for. Background work runs on
 * AsyncExecutor, and results are posted to the main handler before views are touched.
 */
package com.cyvabex.im.chat.holder;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvabex.im.R;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.call.bean.PicSource;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.adapter.ConversationListAdapter;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.group.GroupUtil;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.MessageCallback;

import org.jetbrains.annotations.NotNull;

/**
 * 用于显示群的item
 */
public class GroupConversationHolder extends ConversationHolder {
    public GroupConversationHolder(Context context, LayoutInflater inflater, ViewGroup parent, ConversationListAdapter adapter) {
        super(context, inflater, parent, adapter);
    }

    @Override
    public void initViews() {
        super.initViews();
    }

    @Override
    public void bindData(ChatConversation conversation, int position) {
        // The base class binds the shared row first; this method then overrides the name and
        // avatar.
        super.bindData(conversation, position);
        updateLiveBadge(conversation);
        GroupInfo info = GroupCacheManager.INSTANCE.getCachedGroupInfo(conversation.getTargetId());

        if (info != null) {
            // Clearing the tag makes any pending fetch callback for this row drop its result,
            // because the callback requires a Long tag.
            nameTxt.setTag(null);
            StickerTextHelper.setStickerSpannable(nameTxt, info.getDisplayGroupName());

            // A non-zero group type uses one image whose URL is stored in the introduction field;
            // type 0 builds the avatar from the members.
            if (info.getGroupType() != 0) {
                groupAvatar.setVisibility(View.GONE);
                avatar.setVisibility(View.VISIBLE);
                // The image reloads only when the stored tag differs, so rebinding the same group
                // does not reload it.
                if (msgLayout.getTag() == null || !msgLayout.getTag().equals(info.getIntroduction())) {
                    msgLayout.setTag(info.getIntroduction());

                    FrescoUtils.loadUrlWithPlaceholder(AppUtils.addImageSuffix(info.getIntroduction(),0),
                            R.drawable.all_avatar_group_default, this.avatar);
                }
            } else { // 用户群头像单独处理
                bindGroupAvatar(conversation, info);
            }

        } else {
            if (TextUtils.isEmpty(conversation.getSourceName()))
                nameTxt.setText(AppEnv.getAppContext().getResources().getString(R.string.group_chat));
            else
                StickerTextHelper.setStickerSpannable(nameTxt, conversation.getSourceName());
            // The callback compares this tag with the returned group id, so a recycled row ignores
            // an answer meant for another conversation.
            nameTxt.setTag(conversation.getTargetId());

            // A null tag makes the next cached bind reload the avatar.
            msgLayout.setTag(null);
            groupAvatar.setVisibility(View.GONE);
            avatar.setVisibility(View.VISIBLE);
            FrescoUtils.loadUrlWithPlaceholder("", R.drawable.all_avatar_user_default, this.avatar);

            loadGroupInfo(conversation);

        }
    }

    public void updateLiveBadge(ChatConversation conversation) {
        // Membership in syncIds decides the radar badge. start is called only when the radar is
        // not already running, and stop only when it is, so rebinding does not restart the
        // animation.
        if (ChatManager.getInstance().syncIds.contains(conversation.getTargetId())) {
            if (radarView.getVisibility() == View.GONE) {
                radarView.setVisibility(View.VISIBLE);
            }
            if (!radarView.isRunning()) {
                radarView.start();
            }
        } else {
            if (radarView.isRunning()) {
                radarView.stop();
            }
            radarView.setVisibility(View.GONE);
        }
    }

    // 异步载入群信息
    public void loadGroupInfo(ChatConversation conversation) {
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                // The fetch is started from an executor task, and its callback posts to the main
                // handler because it updates views.
                GroupCacheManager.INSTANCE.fetchGroupInfo(conversation.getTargetId(), new MessageCallback() {
                    @Override
                    public void callBack(@NotNull Message message) {
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // If the row was rebound from the cache meanwhile, the tag is null
                                // and the result is dropped.
                                if (nameTxt.getTag() != null && nameTxt.getTag() instanceof Long) {
                                    long groupTargetId = (long) nameTxt.getTag();
                                    // The result is used only when it is a GroupInfo whose id
                                    // matches the tag; otherwise the avatar tag is cleared so the
                                    // next bind reloads it.
                                    if (message.obj != null && message.obj instanceof GroupInfo && ((GroupInfo) message.obj).getGroupId() == groupTargetId) {
                                        GroupInfo info = (GroupInfo) message.obj;
                                        StickerTextHelper.setStickerSpannable(nameTxt, info.getDisplayGroupName());
                                        if (info.getGroupType() != 0) {
                                            msgLayout.setTag(conversation.getHeadImage());

                                            FrescoUtils.loadUrlWithPlaceholder(AppUtils.addImageSuffix(info.getIntroduction(),0),
                                                    R.drawable.all_avatar_group_default, GroupConversationHolder.this.avatar);
                                        } else {
                                            bindGroupAvatar(conversation, info);
                                        }

                                       // The fetched name and introduction are written back to the
                                       // conversation through the inherited
                                       // updateConversationNames.
                                       updateConversationNames(conversation, info.getDisplayGroupName(), info.getIntroduction());
                                    } else {
                                        msgLayout.setTag(null);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });


    }

    public void applyThemeColors() {
        // Clearing the tag first forces both branches below to reload even if the same image was
        // shown. Without cached info, only the tag is cleared.
        msgLayout.setTag(null);
        if (data != null) {
        GroupInfo info =  GroupCacheManager.INSTANCE.getCachedGroupInfo(data.getTargetId());
        if (info != null) {
            if (info.getGroupType() != 0) {
                msgLayout.setTag(info.getIntroduction());
                FrescoUtils.loadUrlWithPlaceholder(AppUtils.addImageSuffix(info.getIntroduction(),0),
                        R.drawable.all_avatar_group_default, this.avatar);
            } else {
                bindGroupAvatar(data, info);
            }
        }
        }
    }

    public void bindGroupAvatar(ChatConversation conversation, GroupInfo info) {
        avatar.setVisibility(View.INVISIBLE);
        groupAvatar.setVisibility(View.VISIBLE);
        Object groupAvatarIdObj = msgLayout.getTag();
        // 使用群组的成员头像，确保tag不等于群组Id，这样就会重新加载头像
        if (groupAvatarIdObj == null || !groupAvatarIdObj.equals(String.valueOf(info.getGroupId()))) {
            FrescoUtils.loadUrlWithPlaceholder("", R.drawable.all_avatar_group_default, groupAvatar);
            // The callback checks this tag against the PicSource tag, so a result for a previous
            // conversation in this row is discarded.
            groupAvatar.setTag(conversation.getTargetId());            // 作为唯一标识使用

            // The tag stays null until a load succeeds, so a rebind while loading starts another
            // load.
            msgLayout.setTag(null);
            AsyncExecutor.submitTask(new Runnable() {
                @Override
                public void run() {
                    GroupUtil.getGroupAvatar(conversation.getTargetId(), new MessageCallback() {
                        @Override
                        public void callBack(@NotNull Message message) {
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (message.obj != null && message.obj instanceof PicSource) {
                                        PicSource src = (PicSource) message.obj;
                                        if (groupAvatar.getTag() == null || src.getTag() == null
                                                || !groupAvatar.getTag().equals(src.getTag())) { // 已经不匹配了
                                            return;
                                        }

                                        // A bitmap is preferred over a file path. When both are
                                        // missing, the placeholder is shown and the tag stays null
                                        // so the next bind retries.
                                        if (src.getBitmap() != null) {
                                            msgLayout.setTag(String.valueOf(info.getGroupId()));
                                            groupAvatar.setImageBitmap(src.getBitmap());
                                        } else if (src.getPicPath() != null) {
                                            msgLayout.setTag(String.valueOf(info.getGroupId()));
                                            FrescoUtils.loadUrlOrResource(src.getPicPath(),
                                                    R.drawable.all_avatar_group_default, groupAvatar);
                                        } else {
                                            FrescoUtils.loadUrlWithPlaceholder("", R.drawable.all_avatar_group_default, groupAvatar);
                                            msgLayout.setTag(null);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }

    }
}
