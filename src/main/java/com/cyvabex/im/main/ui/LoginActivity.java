/*
 * Runs the phone-number login flow as three pages in a pager that cannot be swiped: mobile number
 * (page 0), confirmation code (page 1) and name with avatar (page 2). One floating next button is
 * shared by all three fragments, and the click handler decides what it does from the current page.
 * The fragments report back through onStateChanged and onLoginResult, which move the pager forward
 * or leave for MainActivity through goMain. EventBus is registered in onCreate and unregistered in
 * onDestroy, and it delivers sticky kick-off events and avatar upload requests. A background
 * country lookup can show a prompt that switches the app to Burmese and restarts the activity.
 */
package com.cyvabex.im.main.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountHistory;
import com.cyvabex.im.account.AccountManager2;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FViewPager;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.camera.CropImage2Activity;
import com.cyvabex.im.camera.gallery.PhotoPickerActivity;
import com.cyvabex.im.chat.info.TransferTask;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.app.AccountLogin;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.app.NavMenuStyler;
import com.cyvabex.im.main.ui.fragments.FragmentConfirmCode;
import com.cyvabex.im.main.ui.fragments.FragmentEditName;
import com.cyvabex.im.main.ui.fragments.FragmentMobileNumber;
import com.cyvabex.im.milink.MiLinkChannelManager;
import com.cyvabex.im.notification.NotificationHelper;
import com.cyvabex.im.notification.offline.OfflinePushHandler;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DateFormatUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
        AccountLogin.LoginCallback{

    /**
     * Indeterminate spinner shown while a request or avatar upload runs; each place that shows it
     * also swaps the next button icon for a transparent drawable, and each place that hides it
     * puts the arrow back.
     */
    private ProgressBar progressBar;
    /**
     * Paging by swipe is turned off in initData, so pages 0 to 2 change only through
     * setCurrentItem calls in this class.
     */
    private FViewPager pager;
    private MainPagerAdapter pagerAdapter;
    private ImageView backButton;
    /**
     * Shared by all three fragments through setFloatingButton or setSaveButton, so its enabled
     * state and tint are changed both here and inside the fragments.
     */
    private FloatingActionButton nextButton;
    /**
     * Created only in the kick-off dialog's OK handler; onDestroy dismisses it if it is still
     * showing.
     */
    private LoadingDialog loadingDialog;
    
    /**
     * Container for the Burmese language prompt; popSetView accepts it and popNotView only closes
     * it.
     */
    private View popView;
    private View popSetView;
    private View popNotView;
    
    /**
     * Set in initData and set to null by goMain; ensureFragments refills them from the adapter
     * when they are null.
     */
    private FragmentMobileNumber mobileFragment;
    private FragmentConfirmCode confirmCodeFragment;
    private FragmentEditName editNameFragment;

    /**
     * A null or empty history list opens this login screen; any stored history account opens
     * HistoryAccountActivity instead.
     */
    public static void start(Activity activity) {
        //判断缓存里面是否有历史账号，跳转到对应的页面
        List<AccountHistory> historyAccountList = AccountManager2.getInstance().getHistoryAccounts();
        if (historyAccountList == null || historyAccountList.isEmpty()) {
            Intent i = new Intent(activity, LoginActivity.class);
            activity.startActivity(i);
        } else {
            Intent i = new Intent(activity, HistoryAccountActivity.class);
            activity.startActivity(i);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setStatusBarColorRes(R.color.login_status_color);
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy. Because the FileInfoEvent subscriber is sticky,
        // a kick-off posted before registration is delivered here, and handleKickOff tolerates a
        // null pager.
        EventBus.getDefault().register(this);
        AccountLogin.fetchPhoneFormatWhenConnected();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MiLinkChannelManager.getInstance().ensureChannel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Guards the case where onStart runs before initData has assigned the pager.
        if (pager == null) {
            return;
        }
        // Page 2 is the name page; its permissions are checked again whenever the activity becomes
        // visible on it.
        if (editNameFragment != null && pager.getCurrentItem() == 2) {
            editNameFragment.checkPermissions();
        }
    }

    @Override
    protected void onStop() {
        // Closes the name page's permission dialog before stopping so it is not left open while
        // the activity is hidden; onStart checks permissions again when the activity comes back.
        if (pager != null && pager.getCurrentItem() == 2 && editNameFragment != null) {
            editNameFragment.dismissPermissionDialog();
        }
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a dialog created by the kick-off flow can be open here.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        //退出登录页 取消订阅EventBus
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void initData() {
        backButton = findViewById(R.id.activity_login_back);
        pager = findViewById(R.id.activity_login_pager);
        nextButton = findViewById(R.id.activity_login_next);
        progressBar = findViewById(R.id.activity_login_progress);
        popView = findViewById(R.id.activity_login_pop);
        popSetView = findViewById(R.id.activity_login_pop_set);
        popNotView = findViewById(R.id.activity_login_pop_not);
        // The back arrow starts hidden because the flow starts on page 0.
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        popSetView.setOnClickListener(this);
        popNotView.setOnClickListener(this);
        // Starts with the class_bg_19 tint, the same tint used when page 1 or page 2 is entered.
        applyFabTint(nextButton, R.color.class_bg_19);
        List<Fragment> fragmentList = new ArrayList<>();
        mobileFragment = new FragmentMobileNumber();
        confirmCodeFragment = new FragmentConfirmCode();
        editNameFragment = new FragmentEditName();

        // Each fragment gets the same button, so they can enable it or restyle it for their own
        // input.
        mobileFragment.setFloatingButton(nextButton);
        confirmCodeFragment.setFloatingButton(nextButton);
        editNameFragment.setSaveButton(nextButton);

        // The order of insertion fixes the page indices 0, 1 and 2 that every index check in this
        // class relies on.
        fragmentList.add(mobileFragment);
        fragmentList.add(confirmCodeFragment);
        fragmentList.add(editNameFragment);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragmentList);
        pager.setAdapter(pagerAdapter);
        pager.setScrollEnable(false);
        //设置进度条外边距
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            p1.topMargin = DisplayUtils.dpToPxDefault(56.0F);
            p1.bottomMargin = DisplayUtils.dpToPxDefault(56.0F);
            p1.leftMargin = DisplayUtils.dpToPxDefault(49.0F);
            p1.rightMargin = DisplayUtils.dpToPxDefault(49.0F);
            progressBar.setLayoutParams(p1);
        }
    }

    @Override
    protected void initListeners() {
        // initListeners only starts the background country detection; all click listeners are set
        // in initData.
        switchToMyanmar();
    }
    
    public void setBackButtonVisible(boolean visible) {
        // Has an effect only while on page 1; page 0 and page 2 keep the back arrow hidden through
        // their own code paths.
        if (pager.getCurrentItem() == 1) {
            backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_login_back:
                // Resets the page being left, before the index changes. For example, from page 1
                // the code tasks are cancelled and backIndex becomes 0.
                resetPageState(pager.getCurrentItem());
                int backIndex = pager.getCurrentItem() - 1;
                if (backIndex < 0 || backIndex >= 3) {
                    break;
                }
                pager.setCurrentItem(backIndex);
                // Returning to page 0 refocuses the number input, clears and cancels the code
                // page, and re-enables the next button with the blue tint.
                if (backIndex == 0) {
                    backButton.setVisibility(View.GONE);
                    ensureFragments();
                    if (mobileFragment != null) {
                        mobileFragment.focusInput();
                    }
                    if (confirmCodeFragment != null) {
                        confirmCodeFragment.resetCodeInput();
                        confirmCodeFragment.cancelTasks();
                    }
                    nextButton.setEnabled(true);
                    applyFabTint(nextButton, R.color.theme_color_blue_fab);
                } else {
                    backButton.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.activity_login_next:
                // Ignores repeated taps that come faster than AppUtils allows, so one tap cannot
                // send two requests.
                if (AppUtils.isRapidClick()) {
                    break;
                }
                int nextIndex = pager.getCurrentItem();
                // Page 0 submits the number; progress and the result come back through
                // onStateChanged and onLoginResult.
                if (nextIndex == 0) {
                    submitMobileNumber();
                    break;
                }
                if (nextIndex == 1) {
                    ensureFragments();
                    if (confirmCodeFragment != null) {
                        // This activity is passed both as the context and as the LoginCallback
                        // that receives the verification result.
                        confirmCodeFragment.submitCode(this, this);
                    }
                    // The keyboard is hidden after submitting, whether or not the code fragment
                    // was available.
                    KeyboardUtils.hideKeyboard(this);
                    break;
                }
                if (nextIndex == 2) {
                    ensureFragments();
                    if (editNameFragment != null) {
                        editNameFragment.saveName(this);
                    }
                }
                break;
            case R.id.activity_login_pop_set:
                // Both prompt buttons play the same slide-up animation before hiding the prompt;
                // only the accept button changes the language.
                popView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.login_pop_up));
                popView.setVisibility(View.GONE);
                applyMyanmarLanguage();
                break;
            case R.id.activity_login_pop_not:
                popView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.login_pop_up));
                popView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * If isPolicyAgreed returns false, only the policy toast is shown and no code is requested.
     */
    public void submitMobileNumber() {
        ensureFragments();
        if (confirmCodeFragment != null && mobileFragment != null) {
            if (mobileFragment.isPolicyAgreed()) {
                confirmCodeFragment.requestCode(this, this,
                        mobileFragment.getFullNumber(), mobileFragment.getNumber(), true);
            } else {
                ToastUtils.showShortToast(R.string.login_mobile_number_policy_toast);
            }
        }
        // These two steps run whether or not the policy was agreed or a code was requested.
        DbManager.getInstance().closeDatabase();
        NavMenuStyler.themeMode = -1;
    }

    @Override
    public void onStateChanged(boolean showProgress) {
        // Ignores callbacks that arrive after the activity has started finishing, because the
        // views may already be gone.
        if (isFinishing()) {
            return;
        }
        FriendiumLog.debug("LoginActivity , LoginActivity onProcessStart");
        // The arrow is hidden and the button disabled in every case. The spinner only appears when
        // showProgress is true.
        nextButton.setImageResource(R.drawable.transparent_background);
        nextButton.setEnabled(false);
        if(showProgress){
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        }
    }

    @Override
    public void onLoginResult(boolean result, boolean next,int code) {
        FriendiumLog.debug("LoginActivity , LoginActivity onProcessEnd  result = "
                + result + "   next = " + next + "   code = " + code);
        if (isFinishing()) {
            return;
        }
        // Every result hides the spinner and restores the arrow icon, but the enabled flag that
        // onStateChanged cleared is not changed here.
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
        nextButton.setImageResource(R.drawable.action_next_svg);
        // An unsuccessful result stays on the current page.
        if (!result) {
            return;
        }
        // The target page is one past the current one. From page 0 a successful code request gives
        // 1; from page 1 a verified code gives 2, and the code value then decides the next step;
        // from page 2 a save gives 3.
        int index = pager.getCurrentItem() + 1;
        FriendiumLog.debug("LoginActivity , LoginActivity onProcessEnd  p = " + index);
        if (index == 0 && next) {
            pager.setCurrentItem(index);
            backButton.setVisibility(View.GONE);
        } else if (index == 1 && next) {
            // Entering the code page shows the back arrow, disables and greys the next button, and
            // clears any code input left from before.
            pager.setCurrentItem(index);
            backButton.setVisibility(View.VISIBLE);
            nextButton.setEnabled(false);
            applyFabTint(nextButton, R.color.class_bg_19);
            if(confirmCodeFragment != null){
                confirmCodeFragment.clearCodeInput();
            }
        } else if (index == 2 && next) {
            //跳转到填写名字的页面
            if (code == 2) {
                // Code 2 opens the name page. The back arrow is hidden because back is not allowed
                // there, and the code page's tasks are cancelled. Code 1 goes straight to
                // MainActivity, and any other code stays on page 1.
                pager.setCurrentItem(index);
                backButton.setVisibility(View.GONE);
                applyFabTint(nextButton, R.color.class_bg_19);
                ensureFragments();
                if (confirmCodeFragment != null) {
                    confirmCodeFragment.cancelTasks();
                }
                if (editNameFragment != null) {
                    editNameFragment.checkPermissions();
                    editNameFragment.updateSaveButton();
                }
            } else if (code == 1) { // 跳转mainActivity
                goMain(false);
            }
        } else if (index == 3 && next) {
            //跳转到主要页面
            goMain(true);
        }
    }
    
    @Override
    public void onCancel() {
        // Cancelling also leaves for MainActivity, without the first-use page index.
        goMain(false);
    }
    
    private void goMain(boolean isFirstUse) {
        // Tasks are cancelled before the fragment fields are set to null below, which would
        // otherwise leave them unreachable.
        if (confirmCodeFragment != null) {
            confirmCodeFragment.cancelTasks();
        }
        FriendiumLog.debug("LoginActivity , LoginActivity onProcessEnd  goMain = ");
        Intent it = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of stacking a
        // new one.
        it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (isFirstUse) {
            //新用户跳转到第二页面
            it.putExtra("intent_page_index", 1);
        }
        startActivity(it);
        // Fragment references are dropped once the flow is over; ensureFragments can refill them
        // from the adapter if they are needed again.
        editNameFragment = null;
        confirmCodeFragment = null;
        mobileFragment = null;
        finish();
        // After finish, shared resources are released, push tokens are cleared and a SyncEvent is
        // posted for subscribers elsewhere.
        FriendiumApplication.releaseResources();
        OfflinePushHandler.clearPushTokens(FriendiumApplication.getInstance());
        EventBus.getDefault().post(new EventParams.SyncEvent());
    }
    
    @Override
    public void onBackPressed() {
        int index = pager.getCurrentItem();
        //最后一个界面不允许back
        if (index == 2) {
            return;
        }
        //重置页面的loading状态
        resetPageState(index);
        
        // Same path as the back arrow in onClick, except that on page 0 backIndex is -1 and the
        // default back handling leaves the activity.
        int backIndex = index - 1;
        if (backIndex >= 0 && backIndex < 3) {
            pager.setCurrentItem(backIndex);
            if (backIndex == 0) {
                backButton.setVisibility(View.GONE);
                ensureFragments();
                if (mobileFragment != null) {
                    mobileFragment.focusInput();
                }
                if (confirmCodeFragment != null) {
                    confirmCodeFragment.resetCodeInput();
                    confirmCodeFragment.cancelTasks();
                }
                nextButton.setEnabled(true);
                applyFabTint(nextButton, R.color.theme_color_blue_fab);
            } else {
                backButton.setVisibility(View.VISIBLE);
            }
        } else if (backIndex == -1) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FriendiumLog.debug("LoginActivity , onActivityResult activity  requestCode = " + requestCode
                + "   resultCode = " + resultCode);
        // Any result other than RESULT_OK is ignored, including a cancelled picker or crop.
        if (resultCode != RESULT_OK) {
            return;
        }
        String path = "";
        // The 1102 result carries the picker's selected list and only the first item's path is
        // used; the 1101 result carries a single output path.
        if (requestCode == 1102) {
            // 获取多图返回结果
            ArrayList<PhotoPickerActivity.CursorItemData> picList = data.getParcelableArrayListExtra("selected_cursor_list");
            if (picList != null && !picList.isEmpty()) {
                path = picList.get(0).path;
            }
        } else if (requestCode == 1101) {
            path = data.getStringExtra("output_file_path");
        }
        // A picked or captured image is sent to cropping with request code 12345 and the method
        // returns, so the upload below runs only when no such path was found.
        if (!TextUtils.isEmpty(path)) {
            //去裁剪
            CropImage2Activity.start(this, path, 12345);
            if (editNameFragment != null) {
                editNameFragment.hideKeyboard();
            }
            return;
        }

        String imagePath = data.getStringExtra("result_image_path");
        FriendiumLog.debug("LoginActivity , onActivityResult activity  path = "
                + imagePath + "   uin = " + AccountManager3.getInstance().getUuid());
        //将生成的头像上传到服务器
        if (!TextUtils.isEmpty(imagePath) && requestCode == 1001) {
            UploadManager.uploadAvatar(AccountManager3.getInstance().getUuid(),
                    imagePath, new TransferTask() {
                        @Override
                        public void onComplete(String url, String accessToken) {
                            if (isFinishing()) {
                                return;
                            }
                            // On success the server URL and the local path go to the name page,
                            // the idle button state comes back, and the save button is
                            // re-evaluated.
                            editNameFragment.updateAvatar(url, imagePath);
                            LoginActivity.this.progressBar.setVisibility(View.GONE);
                            LoginActivity.this.progressBar.setIndeterminate(false);
                            nextButton.setImageResource(R.drawable.action_next_svg);
                            if (editNameFragment != null) {
                                editNameFragment.updateSaveButton();
                            }
                        }

                        @Override
                        public void start() {
                            ToastUtils.showShortToast(R.string.group_upload_picture_failed);
                            if (isFinishing()) {
                                return;
                            }
                            LoginActivity.this.progressBar.setVisibility(View.GONE);
                            LoginActivity.this.progressBar.setIndeterminate(false);
                            nextButton.setImageResource(R.drawable.action_next_svg);
                            if (editNameFragment != null) {
                                editNameFragment.updateSaveButton();
                            }
                        }

                        @Override
                        public void pause() {}

                        @Override
                        public void cancel() {
                            if (isFinishing()) {
                                return;
                            }
                            LoginActivity.this.progressBar.setVisibility(View.VISIBLE);
                            LoginActivity.this.progressBar.setIndeterminate(true);
                            nextButton.setEnabled(false);
                            nextButton.setImageResource(R.drawable.transparent_background);
                        }

                        @Override
                        public void onProgress(long transferred, long total,
                                               float speedInKb) {}
                    });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 检测allow or deny
        if (PermissionHelper.hasPermission(this, 2)){
            if (AccountLogin.debugLog != null && !TextUtils.isEmpty(AccountLogin.debugLog)) {
                FriendiumLog.error(AccountLogin.debugLog.toString());
                //清空buffer中的字符串(登录过程)
                AccountLogin.debugLog.delete(0, AccountLogin.debugLog.length());
            }
        }
    }

    /**
     * 确保Fragment不为空
     */
    private void ensureFragments() {
        // Each null field is refilled from the adapter position that matches its page index.
        if (mobileFragment == null) {
            mobileFragment = (FragmentMobileNumber) pagerAdapter.getItem(0);
        }
        if (confirmCodeFragment == null) {
            confirmCodeFragment = (FragmentConfirmCode) pagerAdapter.getItem(1);
        }
        if (editNameFragment == null) {
            editNameFragment = (FragmentEditName) pagerAdapter.getItem(2);
        }
    }

    /**
     * 重置每个页面的loading状态
     */
    private void resetPageState(int index) {
        ensureFragments();
        // Pages 0 and 1 both cancel the code fragment's tasks, because the code request started on
        // page 0 belongs to that fragment; page 2 cancels a pending save.
        if(index == 0 || index == 1){
            if (confirmCodeFragment != null) {
                confirmCodeFragment.cancelTasks();
            }
        }else if(index == 2){
            if (editNameFragment != null) {
                editNameFragment.cancelSave();
            }
        }
    }

    /**
     * 被服务器踢下线，强制退出
     */
    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.FileInfoEvent event) {
        //事件携带设备信息和时间
        if(event != null){
            // The event's path is used as the device description and its id as the timestamp. The
            // sticky event is removed after handling so it is not delivered again on a later
            // registration.
            handleKickOff(event.path, event.id);
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    /**
     * 上传头像文件并设置头像
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.TextEvent event) {
        // The event text is the local image file to upload as the avatar; the callbacks mirror the
        // ones in onActivityResult.
        if (isFinishing()) {
            return;
        }
        if (event != null) {
            UploadManager.uploadAvatar(AccountManager3.getInstance().getUuid(),
                    event.text, new TransferTask() {
                        @Override
                        public void onComplete(String url, String accessToken) {
                            if (isFinishing()) {
                                return;
                            }
                            editNameFragment.updateAvatar(url,event.text);
                            LoginActivity.this.progressBar.setVisibility(View.GONE);
                            LoginActivity.this.progressBar.setIndeterminate(false);
                            nextButton.setImageResource(R.drawable.action_next_svg);
                            if (editNameFragment != null) {
                                editNameFragment.updateSaveButton();
                            }
                        }

                        @Override
                        public void start() {
                            ToastUtils.showShortToast(R.string.group_upload_picture_failed);
                            if (isFinishing()) {
                                return;
                            }
                            LoginActivity.this.progressBar.setVisibility(View.GONE);
                            LoginActivity.this.progressBar.setIndeterminate(false);
                            nextButton.setImageResource(R.drawable.action_next_svg);
                            if (editNameFragment != null) {
                                editNameFragment.updateSaveButton();
                            }
                        }

                        @Override
                        public void pause() {}

                        @Override
                        public void cancel() {
                            if (isFinishing()) {
                                return;
                            }
                            LoginActivity.this.progressBar.setVisibility(View.VISIBLE);
                            LoginActivity.this.progressBar.setIndeterminate(true);
                            nextButton.setEnabled(false);
                            nextButton.setImageResource(R.drawable.transparent_background);
                        }

                        @Override
                        public void onProgress(long transferred, long total, float speedInKb) {}
                    });
        }
    }

    /**
     * 0 means no kick-off dialog is pending; it is set to 1 when the dialog is shown and reset to
     * 0 when OK is pressed, so repeated events cannot stack dialogs.
     */
    private int kickCount = 0;
    private void handleKickOff(String deviceInfo, long timestamp) {
        FriendiumLog.error("onEventKickedByServer , handleKickOff , device= " + deviceInfo
                + "   time = " + timestamp + " kickCount = " + kickCount);
        if (kickCount != 0) {
            return;
        }
        // Events with an empty device description or a timestamp of zero or less are ignored, as
        // are events during a logout that is already running.
        if (TextUtils.isEmpty(deviceInfo) || timestamp <= 0) {
            return;
        }
        if (AccountManager2.getInstance().isLoggingOut()) {
            return;
        }
        // The dialog is shown only while the pager is on page 2.
        if (pager != null && pager.getCurrentItem() == 2) {
            if (!TextUtils.isEmpty(deviceInfo) && timestamp > 0) {
                kickCount = 1;
                // Account data and notifications are cleared before the dialog appears, so they
                // are gone even before the user confirms.
                AccountManager3.getInstance().clearAccount();
                NotificationHelper.clearAll();
                String mDate = DateFormatUtils.formatDateWithTime(AppEnv.getAppContext(), timestamp);
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle(R.string.offline_notification)
                        .setMessage(getString(R.string.app_exit_on_kick_off, deviceInfo, mDate))
                        .setCancelable(false)
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                return true;
                            }
                        })
                        .setPositiveButton(R.string.tip_OK_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                kickCount = 0;
                                // Kept in the field so onDestroy can dismiss it if the activity
                                // ends during logout.
                                loadingDialog = new LoadingDialog(LoginActivity.this);
                                loadingDialog.setTipText(getString(R.string.logoff));
                                loadingDialog.show();
                                AccountManager2.getInstance()
                                        .logout(LoginActivity.this, loadingDialog, true);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                // When Burmese mode is on and the locale is Burmese, fonts in the dialog's view
                // tree are replaced; any exception there is printed and the dialog stays shown.
                if (FriendiumApplication.myanmarMode >= 1 && LocaleUtils.isBurmese()) {
                    try {
                        Window mDialogWindow = alert.getWindow();
                        if (mDialogWindow != null) {
                            View mDialogView = mDialogWindow.getDecorView();
                            if (mDialogView != null) {
                                replaceFont(mDialogView);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }
    
    /**
     * 获取国家代码，为mm时提示用户切换缅甸语
     */
    private void switchToMyanmar() {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Up to three lookups run, with a 500 ms sleep after each one that returns
                // nothing, so three misses add 1500 ms of sleep and return an empty string.
                String countryCode = "";
                //最多尝试3次获取国家代码
                for (int i = 0; i < 3; i++) {
                     String code = AccountLogin.getIsoFromIp(true);
                     if (!TextUtils.isEmpty(code)) {
                         countryCode = code;
                         break;
                     }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return countryCode;
            }

            @Override
            protected void onPostExecute(Object result) {
                // The result arrives on the main thread and is dropped if the activity is already
                // finishing.
                if (isFinishing()) {
                    return;
                }
                String iso = (String)result;
                //国家代码为mm时提示用户选择缅甸语
                if (iso != null && "mm".equalsIgnoreCase(iso) && !LocaleUtils.matchesLanguageId(LoginActivity.this, 109)) {
                    popView.startAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.login_pop_down));
                    popView.setVisibility(View.VISIBLE);
                }
                //获取到iso就自动识别国家
                if(!TextUtils.isEmpty(iso) && mobileFragment != null){
                    mobileFragment.autoDetectCountry(iso);
                }
            }
        });
    }
    
    private void applyMyanmarLanguage() {
        //切换Myanmar语言
        final Locale defaultLocale = new Locale("my");
        AsyncExecutor.executeOnSerialPool(new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                //更新全局语言
                Locale.setDefault(defaultLocale);
                Configuration config = new Configuration();
                config.locale = defaultLocale;
                //更新应用的Resources配置
                AppEnv.getAppContext().getResources().updateConfiguration(config, AppEnv.getAppContext().getResources().getDisplayMetrics());
                //更新到SharePrefernces本地缓存
                SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences("share_pre_name_yplay", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                String tag =  defaultLocale.getLanguage() + "-" + defaultLocale.getCountry();
                editor.putString("key_language_setting", tag);
                // commit() writes synchronously, which is acceptable here because this runs off
                // the main thread.
                editor.commit();
                AppEnv.languageSetting = tag;
                AppEnv.isChinese = LocaleUtils.isRtlLanguage(AppEnv.languageSetting);
                //设置缅甸语模式
                FriendiumApplication.myanmarMode = 2;
                FriendiumApplication.unicodeEnabled = true;
                PreferenceUtils.setMainInt("key_user_myanmal", FriendiumApplication.myanmarMode);
                PreferenceUtils.setMainBoolean("key_user_myanmal_UNICODE", FriendiumApplication.unicodeEnabled);
                AccountManager3.getInstance().setLanguage(tag);
                AccountLogin.updateServerLanguage(false);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                if (isFinishing()) {
                    return;
                }
                // Time zone formatting and theme state are refreshed on the main thread after the
                // locale change.
                DateFormatUtils.updateTimeZone();
                ThemeUtils.reset();
                ThemeUtils.reload();
                WebView test = new WebView(LoginActivity.this);
                test.destroy();
                //重新打开登录页
                Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK clears the task and starts a fresh login page,
                // so it is inflated with the updated resources.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
    
    /**
     * Reads from the application context, so it works without an activity instance and uses
     * whatever locale configuration was applied last.
     */
    public static String getStringById(@StringRes int resId) {
        return AppEnv.getAppContext().getString(resId);
    }
}
