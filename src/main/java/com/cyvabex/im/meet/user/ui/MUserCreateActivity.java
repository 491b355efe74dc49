/*
 * Runs a three-step profile creation wizard. A pager that cannot be swiped holds the name, gender
 * and birthday fragments, and the on-screen buttons and the system back key move between them.
 * Each step change recomputes whether the next button is enabled from the target page's data;
 * updateNextButton is also public. On the last page, submit checks the name length and then runs
 * BuddyEditor in the background. On a zero result it saves an MUserBuddy, caches it in
 * MeetUserManager and posts a BuddyUpdateEvent. After success the screen either finishes or opens
 * the publish screen, depending on the start extra. Any MeetEvent received closes it.
 */
package com.cyvabex.im.meet.user.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FViewPager;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.main.ui.MainPagerAdapter;
import com.cyvabex.im.meet.event.MeetEvent;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.meet.user.buddy.BuddyEditor;
import com.cyvabex.im.meet.user.buddy.BuddyStore;
import com.cyvabex.im.meet.user.cache.MeetUserManager;
import com.cyvabex.im.meet.user.ui.fragment.MBirthFragment;
import com.cyvabex.im.meet.user.ui.fragment.MGenderFragment;
import com.cyvabex.im.meet.user.ui.fragment.MNameFragment;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The route path lets other code open this screen through ARouter; start is the direct
 * alternative.
 */
@Route(path = "/cyvabex_frienduim/meet_create_user")
public class MUserCreateActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_IS_GO_RECORD = "extra_is_go_record";

    private ImageView backButton;

    // 下一步
    private FloatingActionButton nextButton;

    private FViewPager pager;

    private MainPagerAdapter pagerAdapter;

    private MNameFragment nameFragment;

    private MGenderFragment genderFragment;

    private MBirthFragment birthFragment;

    private LoadingDialog loadingDialog;

    // 创建完成后是否跳转到发布页面
    private boolean fromRecord = false;

    /**
     * A null activity is ignored; isGoRecord decides what happens after a successful submit.
     */
    public static void start(Activity activity, boolean isGoRecord) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, MUserCreateActivity.class);
        intent.putExtra(EXTRA_IS_GO_RECORD, isGoRecord);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBarColorRes(R.color.login_status_color);
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // The system back key behaves like the on-screen back arrow: it steps back one page and
        // leaves only from the first page.
        onPrevStep();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_user_create);
    }

    @Override
    protected void initData() {
        backButton = findViewById(R.id.user_creat_back);
        nextButton = findViewById(R.id.user_creat_next);
        pager = findViewById(R.id.user_creat_viewpager);
        List<Fragment> fragmentList = new ArrayList<>();
        nameFragment = new MNameFragment();
        genderFragment = new MGenderFragment();
        birthFragment = new MBirthFragment();
        fragmentList.add(nameFragment);
        fragmentList.add(genderFragment);
        fragmentList.add(birthFragment);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragmentList);
        pager.setAdapter(pagerAdapter);
        // Swiping is off so that pages change only through onNextStep and onPrevStep, which keep
        // the button state in step with the page.
        pager.setScrollEnable(false);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // Starts disabled on the name page.
        updateNextButton(false);
    }

    @Override
    protected void initListeners() {
        // Defaults to false when the extra is absent, in which case a successful submit simply
        // finishes the screen.
        fromRecord = getIntent().getBooleanExtra(EXTRA_IS_GO_RECORD, false);
    }

    /**
     * The tint and the enabled state always change together, so a grey button is never clickable.
     */
    public void updateNextButton(boolean couldClick) {
        if (couldClick) {
            applyFabTint(nextButton, R.color.meet_action_color);
            nextButton.setEnabled(true);
        } else {
            applyFabTint(nextButton, R.color.class_bg_19);
            nextButton.setEnabled(false);
        }
    }

    private void onNextStep() {
        // Leaving the name page hides the keyboard. The gender page then allows next only for
        // gender 1 or 2; any other value disables it.
        if (pager.getCurrentItem() == 0) {
            nameFragment.hideKeyboard();
            pager.setCurrentItem(1);
            int gender = genderFragment.getGender();
            if (gender == 2 || gender == 1) {
                updateNextButton(true);
            } else {
                updateNextButton(false);
            }
        } else if (pager.getCurrentItem() == 1) {
            // The button stays enabled, since it had to be enabled to leave the gender page.
            pager.setCurrentItem(2);
        } else if (pager.getCurrentItem() == 2) {
            submit();
        }
    }

    private void onPrevStep() {
        if (pager.getCurrentItem() == 0) {
            finish();
        } else if (pager.getCurrentItem() == 1) {
            pager.setCurrentItem(0);
            String name = nameFragment.getName();
            // The name rule is non-empty with a GBK length of at most 32, the same limit submit
            // enforces. For example, a name of GBK length 33 disables next.
            if (!TextUtils.isEmpty(name) && EmojiUtils.getGbkLength(name) <= 32) {
                updateNextButton(true);
            } else {
                updateNextButton(false);
            }
        } else if (pager.getCurrentItem() == 2) {
            // The keyboard is hidden when leaving the birthday page.
            KeyboardUtils.hideKeyboard(this);
            pager.setCurrentItem(1);
            int gender = genderFragment.getGender();
            if (gender == 2 || gender == 1) {
                updateNextButton(true);
            } else {
                updateNextButton(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_creat_back:  //返回,上一步
                onPrevStep();
                break;
            case R.id.user_creat_next: // 下一步
                onNextStep();
                break;
            default:
                break;
        }
    }

    private void submit() {
        final String name = nameFragment.getName();
        final int gender = genderFragment.getGender();
        final long birth = birthFragment.getBirthTimestamp();

        // Only the 32 limit is rechecked here; a longer name shows a toast and nothing is sent.
        if (EmojiUtils.getGbkLength(name) > 32) {
            ToastUtils.showShortToast(R.string.edit_info_lastname_note);
            return;
        }

        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                // The dialog is stored in a field so that handleResult can dismiss it after the
                // background work.
                loadingDialog = LoadingDialog.showLoading(MUserCreateActivity.this, getString(R.string.is_upgrading));
            }

            protected Integer doInBackground(Object... voids) {
                return saveBuddy(voids);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                handleResult(integer);
            }

            protected Integer saveBuddy(Object... voids) {
                // reset() runs first on the instance from getInstance(), then the three values are
                // set and count() is called. A result of 0 counts as success; any other value
                // leads to the handle_failure toast.
                int ret = BuddyEditor.getInstance().
                        reset().
                        withDisplayName(name).
                        withState(gender).
                        withLastTime(birth).
                        count();

                if (ret == 0) {
                    // Builds the local record from the same inputs, with the uid from
                    // AccountManager3 and read set to false. The remaining fields keep their
                    // defaults.
                    MUserBuddy buddy = new MUserBuddy();
                    buddy.setUid(AccountManager3.getInstance().getUuid());
                    buddy.setNickname(name);
                    buddy.setGender(gender);
                    buddy.setBirthday(birth);
                    buddy.setRead(false);

                    BuddyStore.save(buddy);
                    MeetUserManager.getInstance().putBuddy(buddy.getUid(), buddy);
                    // Posted from the background thread; subscribers using ThreadMode.MAIN receive
                    // it on the main thread.
                    EventBus.getDefault().post(new EventParams.BuddyUpdateEvent(buddy));
                }
                return ret;
            }

            protected void handleResult(Integer ret) {
                if (isFinishing()) return;
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }

                if (ret == 0) {
                    // In this branch the activity is not finished here; it closes only through
                    // onEvent.
                    if (fromRecord) {
                        ARouter.getInstance().build("/cyvabex_frienduim/meet_publish")
                                .withBoolean("from_create_user", true)
                                .withString("tag", "MeetListActivity")
                                .navigation();
                    } else {
                        finish();
                    }
                } else {
                    ToastUtils.showShortToast(R.string.handle_failure);
                }
            }
        });

    }

    /**
     * Any non-null MeetEvent finishes this screen, whatever its tag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MeetEvent meetEvent) {
        if (meetEvent != null) {
            finish();
        }
    }
}
