/*
 * Supplies Android's share sheet with direct-share targets built from the user's recent
 * conversations. On each request it checks login, opens the user database if none is open, loads
 * recent conversations from ChatStore with a count of 8, and turns each into a ChooserTarget with
 * a title, an avatar icon and extras holding the conversation type and target id. Every target
 * launches SystemShareActivity, which receives those extras.
 */
package com.cyvabex.im.chat.services;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;
import android.text.TextUtils;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.chat.activity.SystemShareActivity;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.group.GroupUtil;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.library.fresco.FrescoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * ChooserTargetService exists only from API 23.
 */
@TargetApi(Build.VERSION_CODES.M)
public class DirectChooseService extends ChooserTargetService {

    @Override
    public List<ChooserTarget> onGetChooserTargets(ComponentName targetActivityName, IntentFilter matchedFilter) {
        // With no logged-in account, null is returned and no direct targets are offered.
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return null;
        }

        // The system can bind this service while no user database is open, so the current
        // account's database is opened before the store is queried.
        if (DbManager.getInstance().getDatabaseName() == null) {
            DbManager.getInstance().openUserDatabase(AccountManager3.getInstance().getUuid());
        }

        //近期会话列表
        List<ChatConversation> conversations = ChatStore.getInstance().loadRecentConversations(8);
        // A null or empty result also yields null rather than an empty list.
        if (null != conversations && !conversations.isEmpty()) {
            List<ChooserTarget> targets = new ArrayList<>();
            ComponentName componentName = new ComponentName(getPackageName(), SystemShareActivity.class.getCanonicalName());

            for (int i = 0; i < conversations.size(); i++) {
                ChatConversation conversation = conversations.get(i);
                Bundle bundle = new Bundle();
                bundle.putInt("directShareType", conversation.getConversationType());
                bundle.putLong("directShareTarget", conversation.getTargetId());

                File f = null;
                boolean isUser = false;
                String url;
                //类型 0 为单聊，其余按群聊处理
                if (conversation.getConversationType() != 0) {
                    url = AppUtils.addImageSuffix(conversation.getHeadImage(), 0);
                    if (!TextUtils.isEmpty(url)) {
                        f = FrescoUtils.getCachedFile(url);
                    } else {
                        f = GroupUtil.getGroupAvatarFile(conversation.getTargetId());
                    }
                } else {
                    isUser = true;
                    url = conversation.getHeadImage();
                    if (!TextUtils.isEmpty(url)) {
                        f = FrescoUtils.getCachedFile(url);
                    }
                }

                Icon icon = null;
                // A null file, from an empty URL or a null lookup result, selects the default user
                // or group drawable.
                if (f == null) {
                    if (isUser) {
                        icon = Icon.createWithResource(this, R.drawable.all_avatar_user_default);
                    } else {
                        icon = Icon.createWithResource(this, R.drawable.all_avatar_group_default);
                    }
                } else {
                    icon = Icon.createWithFilePath(f.getAbsolutePath());
                }

                // A single chat with no stored name takes the cached user's display name, written
                // into the loaded conversation object.
                if (TextUtils.isEmpty(conversation.getSourceName()) && conversation.getConversationType() == 0) {
                    UserCache userCache = UserCacheManager.getOrLoad(conversation.getTargetId());
                    if (null != userCache) {
                        conversation.setSourceName(userCache.getDisplayName());
                    }
                }

                // Every target gets the same score of 1, the top of the 0–1 range, so none ranks
                // above another by score.
                ChooserTarget target = new ChooserTarget(conversation.getSourceName(), icon, 1, componentName, bundle);
                targets.add(target);
            }

            return targets;
        }

        return null;
    }

}
