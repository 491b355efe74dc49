/*
 * Creates fragments by reflection and adds them to an activity's container, using their class name
 * as the tag. addFragment gets the instance from createFragment. If a fragment with that tag
 * already exists, it pops the back stack down to the newest entry named with that tag before
 * committing the add.
 */
package com.cyvabex.im.util;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvabex.im.base.BaseFragment;
import com.cyvabex.im.library.log.FriendiumLog;

import java.util.ArrayList;
import java.util.List;

public class FragmentUtils {

    /**
     * Needs a public no-argument constructor. A type that is not a BaseFragment is thrown as a
     * bare Exception, so it is logged and gives null like any other failure.
     */
    public static BaseFragment createFragment(Class<?> cls) {
        try {
            Object fragment = cls.getConstructor().newInstance();
            if (fragment instanceof BaseFragment) {
                return (BaseFragment) fragment;
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            Log.w("addFragment","Exception e = " + e.getMessage());
            FriendiumLog.error(e.getMessage());
        }
        return null;
    }

    /**
     * 添加fragment到activity
     *
     * @param containerResId fragment显示的容器id
     * @param cls            fragment的类
     * @param bundle         传递的值
     * @param addStack       是否要加入到返回栈
     * @param isStateLoss    是否容许状态丢失
     * @param enter          enter动画
     * @param exit           exit动画
     */
    public static Fragment addFragment(FragmentActivity activity, int containerResId, Class<?> cls, Bundle bundle,
                                       boolean addStack, boolean isStateLoss, int enter, int exit) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final BaseFragment fragment = createFragment(cls);
        if (fragment == null) {
            return null;
        }
        // The class name serves as both the fragment tag and the back-stack entry name, which the
        // search below relies on.
        String fragmentTag = cls.getName();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Set before add so that the animations apply to that add.
        transaction.setCustomAnimations(enter, exit);

        List<String> clearList = new ArrayList<>();

        if (activity.getSupportFragmentManager().findFragmentByTag(fragmentTag) != null) {
            int index = -1;
            int count = activity.getSupportFragmentManager().getBackStackEntryCount();
            for (int i = count - 1; i > -1; i--) {
                FragmentManager.BackStackEntry backStackEntry = activity.getSupportFragmentManager().getBackStackEntryAt(i);
                String backFragmentTag = backStackEntry.getName();
                // This is a prefix match, so the tag com.a.Foo also matches an entry named
                // com.a.FooList.
                if (backFragmentTag.startsWith(fragmentTag)) {
                    index = i;
                    break;
                }
            }
            FriendiumLog.verbose(" remove old fragment, index=" + index + ", size=" + count);
            // Collects names from the top down to index. If nothing matched, index is -1 and every
            // entry is collected.
            for (int i = count - 1; i > index - 1 && i > -1; i--) {
                FragmentManager.BackStackEntry backStackEntry = activity.getSupportFragmentManager().getBackStackEntryAt(i);
                String backFragmentTag = backStackEntry.getName();
                clearList.add(backFragmentTag);
            }
        }

        if (addStack) {
            transaction.addToBackStack(fragmentTag);
        }

        transaction.add(containerResId, fragment, fragmentTag);

        // The pops run before the new transaction is committed, using the names collected
        // beforehand, so they cannot reach the entry it adds.
        for (int i = 0; i < clearList.size(); i++) {
            // Each call pops the entries above the named one. With stack A,B,C and tag B the list
            // is C,B, so C is removed and B stays.
            activity.getSupportFragmentManager().popBackStackImmediate(clearList.get(i), 0);
        }

        // Allows the commit after the activity has saved its state, instead of throwing.
        if (isStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }

        return fragment;
    }
}
