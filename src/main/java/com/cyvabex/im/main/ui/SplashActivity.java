/*
 * Decides where the app goes at launch. It waits for the application to initialize, then sends
 * users who are logged out or have no first name to login, and otherwise opens the main screen, a
 * chat, a VoIP call, a share picker or a push-driven page. onCreate reads the data URI and share
 * list and posts message 1, which runs checkAndNavigate. That method polls every 200 ms until
 * initialization ends, then routes by the "action" extra through handlePushAction, or by the URI
 * through processUri. processUri parses "cyvabex" URIs directly and queries other URIs on a
 * background task. voipStarted, set in startVoipCall, makes onResume hand over to MainActivity.
 */
package com.cyvabex.im.main.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.arouter.launcher.ARouter;
import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.bean.SystemShareBean;
import com.cyvabex.im.contact.ui.ContactSelectActivity;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.notification.offline.huawei.HuaweiPushUtils;
import com.cyvabex.im.library.crypto.DesUtil;
import com.cyvabex.im.voip.VoipUtils;

import java.util.ArrayList;

public class SplashActivity extends Activity {

    /**
     * Taken from the launch intent and replaced in onNewIntent; null means no deep link, so
     * checkAndNavigate opens MainActivity.
     */
    private Uri uri;
    /**
     * Set only by a successful startVoipCall; onResume reads it to leave the splash after the call
     * screen returns.
     */
    private boolean voipStarted = false;
    private ImageView splashImage;
    private ArrayList<SystemShareBean> shareList;

    /**
     * Only message 1 is handled; onCreate sends it once, and onDestroy clears it together with any
     * pending navigateRunnable.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1){
                checkAndNavigate();
            }
        }
    };

    /**
     * A single shared instance lets checkAndNavigate remove an earlier pending post before adding
     * a new one, so only one retry is queued at a time.
     */
    private Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            checkAndNavigate();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        FriendiumLog.warn("SplashActivityTag ,[onCreate] Splash ---");

        // Window styling is applied before super.onCreate and setContentView.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.white));
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        super.onCreate(savedInstanceState);

        initLayout();
        parseIntentData();
        initHook();

        final Intent intent = getIntent();
        if (intent != null && intent.hasExtra("system_share_select")) {
            shareList = intent.getParcelableArrayListExtra("system_share_select");
        }

        // When an existing task is brought to the front, a non-empty share list goes straight to
        // contact selection. Otherwise, with a main activity already active and no URI, the splash
        // finishes and the existing screen shows.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            if (shareList != null && !shareList.isEmpty()) {
                startShareSelect(shareList);
            } else {
                if (FriendiumApplication.getInstance() != null && FriendiumApplication.getInstance().hasActiveMainActivity() && uri == null) {
                    finish();
                }
            }
        }

        // The first routing check runs 50 ms later; it is skipped when one of the branches above
        // already called finish.
        if (!isFinishing()) {
            uiHandler.sendEmptyMessageDelayed(1, 50);
        }

        if(AppUtils.isHuawei()) {
            HuaweiPushUtils.connect(this);
        }
    }

    /**
     * 系统分享过来将要分享的内容选择好友
     */
    public void startShareSelect(ArrayList<SystemShareBean> shareList){

        // When logged out nothing starts here, and onCreate still posts message 1, so
        // checkAndNavigate later sends the user to login.
        if(!AccountManager3.getInstance().isLoggedIn()){
            return;
        }

        // 启动MainActivity

        if (FriendiumApplication.getInstance() == null || !FriendiumApplication.getInstance().hasActiveMainActivity()) {
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(0, 0);
        }

        Intent intent = new Intent(this, ContactSelectActivity.class);
        intent.putExtra("select_type", 3);
        intent.putExtra("select_limit", 20);
        intent.putExtra("select_title",
                AppEnv.getAppContext().getResources().getString(R.string.wall_menu_forward));
        intent.putParcelableArrayListExtra("system_share_select", shareList);
        startActivity(intent);
        overridePendingTransition(0, 0);
        // Finishing here makes isFinishing true, so onCreate does not post the routing message.
        finish();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the URI is updated; getIntent() is not replaced, so the "action" extra read later
        // still comes from the first intent.
        uri = intent.getData();
    }

    protected void initLayout() {
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // VoIP 通话已启动时，回到 MainActivity 并关闭当前界面
        if (voipStarted) {
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(0, 0);
            finish();
        }
    }

    protected void parseIntentData() {
        uri = getIntent().getData();
    }

    protected void initHook(){

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        FriendiumLog.warn("---Splash onDestroy ");

        // Dropping pending message 1 and navigateRunnable keeps the app from navigating after the
        // activity is gone.
        uiHandler.removeCallbacksAndMessages(null);

        if (splashImage != null) {
            splashImage.clearAnimation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Routing is retried after any permission result, whether or not it was granted.
        checkAndNavigate();
    }

    private void checkAndNavigate() {
        // initialized is a static flag on the application class; until it is set, this reschedules
        // itself every 200 ms.
        if (FriendiumApplication.getInstance() == null || !FriendiumApplication.initialized) {
            uiHandler.removeCallbacks(navigateRunnable);
            uiHandler.postDelayed(navigateRunnable, 200);
            return;
        }

        // A logged-in account with an empty first name counts as unfinished and goes to login, as
        // a logged-out one does.
        if (!AccountManager3.getInstance().isLoggedIn()
                || (AccountManager3.getInstance().isLoggedIn() && TextUtils.isEmpty(AccountManager3.getInstance().getFirstName()))) {
            LoginActivity.start(this);
            overridePendingTransition(0, 0);
            finish();

        } else {
            final String action = getIntent().getStringExtra("action");
            FriendiumLog.verbose("SplashActivityTag , action:"+action);
            // A non-empty "action" extra takes priority over any URI.
            if (!TextUtils.isEmpty(action)) {
                handlePushAction();
            } else {
                if (uri == null){
                    FriendiumLog.verbose("SplashActivityTag , mUri is null...start main activity");
                    startActivity(new Intent(this, MainActivity.class));
                    overridePendingTransition(0, 0);
                    closeSplash();
                }else {
                    FriendiumLog.verbose("SplashActivityTag , mUri is not null...parse uri");
                    processUri(uri);
                }
            }
        }
    }

    public void closeSplash(){
        finish();
    }

    /**
     * 根据相应的调用启动对应的界面
     * @param uri
     */
    private void processUri(final Uri uri) {
        FriendiumLog.verbose("SplashActivityTag , [processUri] uri:"+uri);

        // URIs with the "cyvabex" scheme carry push parameters in their query; any other URI is
        // treated as a content URI and queried.
        if (TextUtils.equals(uri.getScheme(), "cyvabex")) {
            handleOtherPhonePush(uri);
            return;
        }

        // The query runs on the default pool, and onPostExecute passes its result to
        // handleUriResult on the main thread.
        AsyncExecutor.executeOnDefaultPool(new AsyncTask() {
            // Only mimeType is filled in by the query; converType and target keep their default 0
            // on this path, so handleUriResult receives 0 for both.
            String mimeType = "";
            int converType;
            long target;

            @Override
            protected Object doInBackground(Object[] objects) {
                return queryUin(objects);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleUin((Long) result);
            }

            protected Long queryUin(Object... params) {
                // When the check fails, or the cursor has no row, 0 is returned with an empty
                // mimeType, and handleUriResult then opens MainActivity.
                if (PermissionHelper.hasPermission(SplashActivity.this, 7)) {
                    String[] columns = {"mimetype", "data1", "data3", "data4",};
                    Cursor cursor = getContentResolver().query(uri, columns, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // Only the first row is read; data1 is taken as the target uin.
                        mimeType = cursor.getString(cursor.getColumnIndex("mimetype"));
                        long uin = cursor.getLong(cursor.getColumnIndex("data1"));

                        FriendiumLog.warn("SplashActivityTag ,processUri  mimeType = " + mimeType + "   uin = " + uin);

                        return uin;
                    }
                }
                return 0L;
            }

            protected void handleUin(Long uin) {

                handleUriResult(mimeType, converType, target, uin);

            }
        });
    }

    /**
     * 跳转对应的界面
     * @param mimeType
     * @param converType
     * @param target
     * @param uin
     */
    private void handleUriResult(String mimeType, int converType, long target, Long uin) {
        // A push message opens a chat; chat, call and video types need a uin above 0. Anything
        // else opens MainActivity. For example, a call mime type with uin 42 calls
        // startVoipCall(true, 42).
        FriendiumLog.verbose("SplashActivityTag ,[handlePostExecute] mimeType:" + mimeType + " converType:" + converType + "  target:" + target + " uin:" + uin);

        if ("miliao.chat.pushMsg".equals(mimeType)) {
            // A pending pair only skips opening the chat; the splash still closes.
            if (!ChatManager.getInstance().isPendingPair(converType, target)) {
                openChat(converType, target);
            }
            closeSplash();
        } else if (uin > 0 && "vnd.android.cursor.item/vnd.com.cyvabex.im.android.chat".equals(mimeType)) {
            if (!ChatManager.getInstance().isPendingPair(converType, target)) {
                MessageChatActivity.startChat(SplashActivity.this , 0 , uin);
                overridePendingTransition(0, 0);
            }
            closeSplash();
        } else if (uin > 0 && "vnd.android.cursor.item/vnd.com.cyvabex.im.android.call".equals(mimeType)) {
            // The splash is not closed in the call branches: on failure startVoipCall finishes it,
            // and on success onResume does.
            startVoipCall(true, uin);
        } else if (uin > 0 && "vnd.android.cursor.item/vnd.com.cyvabex.im.android.video".equals(mimeType)) {
            startVoipCall(false, uin);
        } else {
            //其他情况就直接跳转到主页面；
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(0, 0);
            closeSplash();
        }
    }

    private void openChat(int converType, long target) {
        // MainActivity is started first when none is active, so closing the chat leads back to it.
        if (FriendiumApplication.getInstance() == null || !FriendiumApplication.getInstance().hasActiveMainActivity()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        MessageChatActivity.startLiveSquareChat(SplashActivity.this , converType ,target , true , false);
        overridePendingTransition(0, 0);
    }

    private void startVoipCall(Boolean audioOnly, Long targetId){
        voipStarted = VoipUtils.startP2pCall(this, audioOnly, true, AccountManager3.getInstance().getUuid(), targetId, false);
        if (voipStarted) {
            FriendiumLog.verbose("SplashActivityTag , [startVoipCall] start succ..");
        } else {
            FriendiumLog.verbose("SplashActivityTag , [startVoipCall] start failed... start main...");
            // When the call fails, MainActivity gets action 101 with the target and the audio flag
            // through the router.
            ARouter.getInstance().build("/cyvabex_frienduim/main")
                    .withInt("intent_action", 101)
                    .withLong("intent_to_id", targetId)
                    .withBoolean("intent_is_audio_only", audioOnly)
                    .navigation();
            finish();
        }
    }

    /**
     * 处理 OPPO 推送请求
     */
    private void handlePushAction() {
        FriendiumLog.verbose("SplashActivityTag ,[handleOppoPush]");

        int action = Integer.valueOf(getIntent().getStringExtra("action"));

        // Action 1 opens a chat, 2 hands VoIP data on, and 3 opens MainActivity with action 102;
        // any other value just closes the splash below.
        if (action == 1) {
            String type = getIntent().getStringExtra("extra_buddy_type");
            String uin = getIntent().getStringExtra("extra_target");

            FriendiumLog.debug("SplashActivityTag ,checkAccount  type = "+type+" , uin = "+uin);

            //由于是 int 的本质类型进行传送，因此需要加 try、catch，避免崩溃
            try {
                MessageChatActivity.startLiveSquareChat(SplashActivity.this, Integer.parseInt(type), Long.parseLong(uin), true, false);
                overridePendingTransition(0, 0);
            }catch (Exception e){
                FriendiumLog.error("SplashActivityTag ,handleOppoPush 1Exception = "+e.getMessage());
            }

        } else if (action == 2){
            final String command = getIntent().getStringExtra("cmd");
            final String data = getIntent().getStringExtra("payload");

            handleVoipData(command, data);
        } else if (action == 3) {
            String type = getIntent().getStringExtra("extra_type");
            String data = getIntent().getStringExtra("extra_data");

            // Without a login, action 3 goes to the login screen instead of carrying type and data
            // to MainActivity.
            if (AccountManager3.getInstance().isLoggedIn()) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("intent_action", 102);
                intent.putExtra("extra_type", type);
                intent.putExtra("extra_data", data);
                startActivity(intent);
            } else {
                LoginActivity.start(this);
            }

            overridePendingTransition(0, 0);
        }

        // Every action value, handled or not, ends by closing the splash.
        closeSplash();
    }

    /**
     * 处理 Other PUSH 请求
     * @param uri
     */
    private void handleOtherPhonePush(Uri uri) {
        FriendiumLog.verbose("SplashActivityTag ,[handleOtherPhonePush] uri:"+uri.toString());

        //从接收到的 uri 中获得对应的想要的数码
        try{
            // Any parse failure in this block is caught and logged, and the splash then stays open
            // with nothing started.
            int action = Integer.valueOf(uri.getQueryParameter("action"));

            if (action == 1) {
                String converType = uri.getQueryParameter("extra_buddy_type");
                String target = uri.getQueryParameter("extra_target");

                FriendiumLog.debug("SplashActivityTag ,国内Push通道 processUri converType = "+converType+" , target = "+target);

                // For example, action=1&extra_buddy_type=2&extra_target=1001 becomes
                // handleUriResult("miliao.chat.pushMsg", 2, 1001, 0), which opens the chat unless
                // the pair is pending. Missing values become 0.
                handleUriResult("miliao.chat.pushMsg", TextUtils.isEmpty(converType) ? 0 : Integer.parseInt(converType),
                        TextUtils.isEmpty(target) ? 0 : Long.parseLong(target),
                        0L);

            }else if (action == 2){
                final String command = uri.getQueryParameter("cmd");
                final String data = uri.getQueryParameter("payload");

                handleVoipData(command, data);
                closeSplash();
            } else if (action == 3) {
                String type = uri.getQueryParameter("extra_type");
                String data = uri.getQueryParameter("extra_data");

                FriendiumLog.warn("NOTIFY_ACTION_OPEN   type = "+type+" , data = "+data+" , uri = "+uri.toString());

                if (AccountManager3.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("intent_action", 102);
                    intent.putExtra("extra_type", type);
                    intent.putExtra("extra_data", data);
                    startActivity(intent);
                } else {
                    LoginActivity.start(this);
                }

                overridePendingTransition(0, 0);
                closeSplash();
            }
        } catch (Exception e) {
            FriendiumLog.error("SplashActivityTag ,国内Push通道 processUri Exception = "+e.getMessage());
        }
    }

    private void handleVoipData(String command, String payload) {
        FriendiumLog.verbose("SplashActivityTag ,cmd:"+command+" [handleVoipData] data:"+payload);
        // With no payload nothing is dispatched, and no fallback navigation happens.
        if (TextUtils.isEmpty(payload)) {
            return;
        }

        byte[] data = null;
        try{
            // Spaces are turned back into '+' before Base64 decoding, because URL query decoding
            // turns '+' into a space.
            data = DesUtil.decodeBase64(payload.replace(" ", "+"));
            PacketData packetData = new PacketData();
            packetData.setCommand(command);
            packetData.setData(data);
            // The decoded bytes and command go to VoipUtils as one packet; any failure in decoding
            // or handling falls back to the main route.
            VoipUtils.handleVoipPushClick(packetData);
        } catch (Exception e){
            FriendiumLog.error("handleVoipData Exception:"+e.getMessage());

            ARouter.getInstance().build("/cyvabex_frienduim/main").navigation();
        }
    }

}
