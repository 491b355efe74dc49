/*
 * Static helpers that read and write buddy rows through MUserBuddyDao, and only when an account is
 * logged in. Callers cannot tell a logged-out state from a caught exception: the loads return null
 * and save does nothing.
 */
package com.cyvabex.im.meet.user.buddy;

import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.db.dao.MUserBuddyDao;
import com.cyvabex.im.meet.user.bean.MUserBuddy;

import java.util.List;

public class BuddyStore {

    public static List<MUserBuddy> loadAll() {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return null;
        }

        List<MUserBuddy> result = null;
        try {
            result = DbManager.getInstance().getDaoSession().getMUserBuddyDao().loadAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static MUserBuddy loadById(long uid) {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return null;
        }

        MUserBuddy result = null;
        try {
            // unique() returns null when no row matches; the exception it throws when several rows
            // share the uuid is caught below, giving null too.
            result = DbManager.getInstance().getDaoSession().getMUserBuddyDao().queryBuilder().where(MUserBuddyDao.Properties.uuid.eq(uid)).unique();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void save(MUserBuddy u) {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return;
        }

        try {
            // Replaces any existing row that has the same key.
            DbManager.getInstance().getDaoSession().getMUserBuddyDao().insertOrReplace(u);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
