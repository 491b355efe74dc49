/*
 * Collects one pending edit to the logged-in user's own buddy record through chained setters. It
 * then either sends the edit with MUserPbHelper.updateUserInfo or lays it over the cached record.
 * The pending object lives on the single shared instance and stays there between calls until
 * reset() clears it, so call reset() before a new edit or earlier fields carry over.
 */
package com.cyvabex.im.meet.user.buddy;

import android.text.TextUtils;

import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.meet.user.cache.MeetUserManager;

/**
 * 好友信息合并或修改编辑器
 */

public class BuddyEditor {

    private static BuddyEditor instance;
    /**
     * Starts out null and is null again after reset(); the first with* call creates it and stamps
     * it with the current account's uuid.
     */
    private MUserBuddy draft;//待编辑对象

    public static BuddyEditor getInstance() {
        if (instance == null) {
            synchronized (BuddyEditor.class) {
                if (instance == null) {
                    instance = new BuddyEditor();
                }
            }
        }
        return instance;
    }


    /**
     * 若更新名字调用此方法
     */
    public BuddyEditor withDisplayName(String displayName) {
        // Every with* method repeats this lazy creation, so any of them can start an edit and
        // later calls add to the same object.
        if (draft == null) {
            draft = new MUserBuddy();
            draft.setUid(AccountManager3.getInstance().getUuid());
        }
        draft.setNickname(displayName);
        return instance;
    }

    /**
     * 若更新性别调用此方法
     */
    public BuddyEditor withState(int state) {
        if (draft == null) {
            draft = new MUserBuddy();
            draft.setUid(AccountManager3.getInstance().getUuid());
        }
        draft.setGender(state);
        return instance;
    }

    /**
     * 若更新生日调用此方法
     */
    public BuddyEditor withLastTime(long lastTime) {
        if (draft == null) {
            draft = new MUserBuddy();
            draft.setUid(AccountManager3.getInstance().getUuid());
        }
        draft.setBirthday(lastTime);
        return instance;
    }

    /**
     * 若更新简介调用此方法
     */
    public BuddyEditor withRemark(String remark) {
        if (draft == null) {
            draft = new MUserBuddy();
            draft.setUid(AccountManager3.getInstance().getUuid());
        }
        draft.setNote(remark);
        return instance;
    }

    /**
     * 若更新头像调用此方法
     */
    public BuddyEditor withAlias(String alias) {
        if (draft == null) {
            draft = new MUserBuddy();
            draft.setUid(AccountManager3.getInstance().getUuid());
        }
        draft.setAvatar(alias);
        return instance;
    }

    public BuddyEditor reset() {
        this.draft = null;
        return instance;
    }

    /**
     * Passes the draft as it stands and returns the helper's result without clearing it; the draft
     * is null if no with* call came since the last reset().
     */
    public int count() {
        return MUserPbHelper.updateUserInfo(draft);
    }

    /**
     * 合并差异化信息
     */
    public MUserBuddy merge() {

        // If nothing is cached for this uuid, the draft itself, which may be null, is returned
        // unmerged.
        MUserBuddy old = MeetUserManager.getInstance().getBuddy(AccountManager3.getInstance().getUuid());
        if (old != null) {
            if (draft != null) {
                // Only meaningful values overwrite: nickname and note when non-empty, avatar when
                // non-null (so an empty avatar still replaces), gender and birthday when above
                // zero; e.g. a draft with gender 0 keeps the cached gender.
                if (!TextUtils.isEmpty(draft.getNickname())) {
                    old.setNickname(draft.getNickname());
                }
                if (draft.getAvatar() != null) {
                    old.setAvatar(draft.getAvatar());
                }
                if (!TextUtils.isEmpty(draft.getNote())) {
                    old.setNote(draft.getNote());
                }
                if (draft.getGender() > 0) {
                    old.setGender(draft.getGender());
                }
                if (draft.getBirthday() > 0) {
                    old.setBirthday(draft.getBirthday());
                }
            }
            return old;
        }
        return draft;
    }

}
