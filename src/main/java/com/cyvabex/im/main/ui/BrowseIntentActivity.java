/*
 * Turns an incoming link into an in-app destination behind a blank full-screen image. Routing
 * waits for application initialization by reposting the shared routeRunnable every 200 ms, and
 * sends signed-out users to the splash screen. Only a URI with host share and path /group goes on
 * to a group-code check through GroupManager. That callback's UI work is posted through AppEnv's
 * handler, and it opens the group chat or shows a toast and falls back to main or splash. Every
 * outcome except the retry ends with finish().
 */
package com.cyvabex.im.main.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.group.GroupManager;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.MessageCallback;
import com.cyvabex.im.util.ToastUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 处理外链分享
 */

public class BrowseIntentActivity extends BaseActivity {

    private LoadingDialog loadingDialog;
    /**
     * One shared instance, so removeCallbacks in routeByIntent can drop a pending retry before
     * reposting and at most one retry stays queued; the isFinishing check stops a delayed retry
     * from routing after the activity has closed.
     */
    private Runnable routeRunnable = new Runnable() {
        @Override
        public void run() {
            if(isFinishing()){
                return;
            }
            routeByIntent();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {

        // A plain image stands in for a layout, since this screen only routes and never takes
        // input.
        ImageView imageView = new ImageView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        imageView.setLayoutParams(params);
        imageView.setImageResource(R.drawable.none);
        setContentView(imageView);
    }

    @Override
    protected void initData() {

        // Not cancelable, so the user cannot dismiss it while the group-code check is running;
        // handleShareLink shows this field, so it must be assigned before routing reaches that
        // method.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);

    }

    @Override
    protected void initListeners() {
        // First routing attempt; any later attempts come through routeRunnable.
        routeByIntent();
    }

    private void routeByIntent() {
        // If initialization takes about 500 ms, the route is retried at roughly 200, 400 and 600
        // ms, and it proceeds on the attempt that sees initialized set.
        if (!FriendiumApplication.initialized) {
            // retry until the application has finished initializing
            AppEnv.getHandler().removeCallbacks(routeRunnable);
            AppEnv.getHandler().postDelayed(routeRunnable, 200);
            return;
        }
        // A signed-out user never reaches link handling; the link is dropped and splash opens.
        if (!AccountManager3.getInstance().isLoggedIn()) {
            openSplash();
            finish();
            return;
        }

        Uri uri = getIntent().getData();

        if (uri != null) {
            String host = uri.getHost();
            String path = uri.getPath();
            // share/group?groupcode=CODE
            String urlCode = uri.getQueryParameter("groupcode");
            Log.w("ActivityShare", "host:" + host + "  path:" + path + "  urlCode:" + urlCode);
            // Both parts must match exactly, so a host of share with path /groups, or a URI with
            // no host, falls through to the splash screen.
            if ("share".equals(host) && "/group".equals(path)) {
                handleShareLink(uri);
                return;
            }
        }
        openSplash();
        finish();
    }

    private void openSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        // setFlags replaces any flags already on the intent rather than adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
    }

    /**
     * An existing MainActivity is reused with CLEAR_TOP, which removes activities stacked above
     * it; otherwise splash opens. Both branches finish this activity.
     */
    public void openMainOrSplash() {
        if (FriendiumApplication.getInstance().hasActiveMainActivity()) {
            Intent nextIntent = new Intent(this, MainActivity.class);
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(nextIntent);
        } else {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if(loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.show();
        }
        super.onDestroy();
    }

    private void handleShareLink(Uri uri) {
        String urlCode = uri.getQueryParameter("groupcode");
        // The literal text null is treated like a missing code, e.g. groupcode=null.
        if (TextUtils.isEmpty(urlCode) || "null".equals(urlCode)) {
            openMainOrSplash();
            return;
        }

        // Stays up until the check's callback dismisses it on the posted UI path.
        loadingDialog.show();

        GroupManager.instance.checkGroupUrlCode(urlCode, new MessageCallback() {
            @Override
            public void callBack(@NotNull final Message message) {
                // Once finishing, the result is ignored, so no dialog or activity work runs
                // against a closing screen.
                if (isFinishing()) return;
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        // Only code 0 carrying a GroupInfo counts as a valid link; any other
                        // result is treated as invalid.
                        if (message.what == 0 && message.obj != null && message.obj instanceof GroupInfo) {
                            GroupInfo groupInfo = (GroupInfo) message.obj;

                            // MainActivity is started first only when none is active, so the chat
                            // opened next sits on top of a main screen in the back stack.
                            if (FriendiumApplication.getInstance().hasActiveMainActivity()) {
                                FriendiumLog.warn("---BrowseIntentActivity MainActivity已存在");
                            } else {
                                Intent mainIntent = new Intent(BrowseIntentActivity.this, MainActivity.class);
                                FriendiumLog.warn("---BrowseIntentActivity MainActivity不存在");
                                startActivity(mainIntent);
                            }
                            MessageChatActivity.startChat(BrowseIntentActivity.this, 1, groupInfo.getGroupId());
                            finish();
                        } else {
                            ToastUtils.showShortToast(R.string.muc_link_invalid);
                            openMainOrSplash();
                        }

                    }
                });
            }
        });

    }

}
