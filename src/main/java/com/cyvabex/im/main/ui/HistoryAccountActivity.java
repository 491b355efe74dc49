/*
 * Lists previously used accounts and lets the user sign back into one, remove one, or go to the
 * login screen. The accounts list is shared by the adapter, refreshAccounts and removeAccount, and
 * it is reloaded from AccountManager2 on every resume. Tapping a row closes that account's user
 * database and runs the login as an AsyncTask: it waits briefly for the MiLink channel, checks the
 * stored service token, and logs in. The result code then opens MainActivity, removes an expired
 * account with a relogin prompt, or shows a network toast. The screen is registered on EventBus
 * and finishes on any SyncEvent.
 */
package com.cyvabex.im.main.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountHistory;
import com.cyvabex.im.account.AccountManager2;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.app.AccountLogin;
import com.cyvabex.im.milink.MiLinkChannelManager;
import com.cyvabex.im.notification.offline.OfflinePushHandler;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HistoryAccountActivity extends BaseActivity {

    private ListView historyList;
    private TextView switchButton;
    private TextView emptyView;
    private HistoryAdapter adapter;
    /**
     * Mutated in place and read directly by HistoryAdapter, so each change must be followed by
     * notifyDataSetChanged for the list to match.
     */
    private List<AccountHistory> accounts = new ArrayList<>();

    /**
     * Holds the most recent alert, either the remove confirmation or the relogin prompt; each new
     * one overwrites the reference so onDestroy can dismiss whichever is current.
     */
    private Dialog dialog;
    private LoadingDialog progressDialog;
    /**
     * Kept as a field so onStop can dismiss a menu that is still open.
     */
    private PopupMenu popupMenu;

    @Override
    protected void onCreate(Bundle bundle) {
        // The status bar colour is set before super.onCreate runs.
        setStatusBarColorRes(R.color.login_status_color);
        super.onCreate(bundle);
        // Paired with the unregister in onDestroy; onEvent only receives events between the two
        // calls.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so accounts added or removed while another screen was on top
        // are shown.
        refreshAccounts();
        //预连接
        MiLinkChannelManager.getInstance().ensureChannel();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before the window goes away, which avoids leaking their
        // windows.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_history_account);
    }

    @Override
    protected void initData() {
        // refreshAccounts uses adapter and emptyView, so these assignments must happen before the
        // first resume.
        historyList = (ListView) findViewById(R.id.history_list);
        switchButton = (TextView) findViewById(R.id.history_switch);
        emptyView = (TextView) findViewById(R.id.history_empty);

        switchButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                //跳转登录页面
                Intent intent = new Intent(HistoryAccountActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });

        adapter = new HistoryAdapter();
        historyList.setAdapter(adapter);
    }

    @Override
    protected void initListeners() {

    }

    /**
     * Clears first, then copies; a null or empty history leaves the list empty and shows
     * emptyView.
     */
    private void refreshAccounts() {
        accounts.clear();
        List<AccountHistory> temp = AccountManager2.getInstance().getHistoryAccounts();
        if (temp != null && !temp.isEmpty()) {
            accounts.addAll(temp);
        }
        adapter.notifyDataSetChanged();
        if (accounts.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Item ids are simply positions; rows bind to the account at that position in the outer list.
     */
    class HistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int i) {
            return accounts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call instead of reusing convertView, so each row
            // gets listeners bound to its own account.
            View view = LayoutInflater.from(HistoryAccountActivity.this).inflate(R.layout.history_item, null, false);

            MLDraweeView avatar = (MLDraweeView) view.findViewById(R.id.history_item_avatar);
            TextView title = (TextView) view.findViewById(R.id.history_item_title);
            TextView sub = (TextView) view.findViewById(R.id.history_item_sub);
            ImageView right = (ImageView) view.findViewById(R.id.history_item_right);
            final View itemIndex = view.findViewById(R.id.history_item_index);
            View itemRoot = view.findViewById(R.id.history_item_root);
            // Row height is fixed at 72 dp, converted to pixels for the current screen.
            itemRoot.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPxDefault(72.0F)));

            final AccountHistory account = accounts.get(position);
            // Accounts with no avatar URL show the bundled default user picture.
            if (TextUtils.isEmpty(account.avatar)) {
                FrescoUtils.setAvatarResource(R.drawable.all_avatar_user_default, avatar);
            } else {
                FrescoUtils.loadAvatarUrl(account.avatar, avatar);
            }
            EmojiUtils.setEmojiText(AppUtils.joinNamesOrEmpty(account.firstName,account.lastName), title);
            sub.setText(AppUtils.formatPhoneNumber(account.region, account.number));

            itemRoot.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View view) {

                    // The chosen account's user database is closed before the login that follows
                    // begins.
                    DbManager.getInstance().closeUserDatabase(account.uin);

                    loginAccount(account);
                }
            });

            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu is anchored to the row's index view rather than to the tapped icon.
                    showAccountMenu(itemIndex, account);
                }
            });
            return view;
        }
    }

    private void showAccountMenu(View anchor, final AccountHistory account) {
        // The PopupMenu constructor that takes gravity and a style needs API 22; older devices get
        // the default placement and style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            popupMenu = new PopupMenu(this, anchor, Gravity.END, 0,
                    R.style.PopupMenuMoreCentralized);
        } else {
            popupMenu = new PopupMenu(this, anchor);
        }
        // Only one item is added, and the click listener does not check which item fired, so any
        // menu click opens the clear confirmation.
        popupMenu.getMenu().add(
                131072, 0, 0,
                getResources().getString(R.string.clear_uppercase_btn));
        popupMenu
                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // 清除
                        dialog = new AlertDialog.Builder(HistoryAccountActivity.this)
                                .setMessage(R.string.clear_account_one_btn_log_in_toast)
                                .setPositiveButton(R.string.clear_uppercase_btn,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog, int which) {
                                                // The return value is not used here; if the list
                                                // becomes empty, removeAccount itself opens
                                                // LoginActivity and finishes.
                                                removeAccount(account);
                                            }
                                        }).setNegativeButton(R.string.cancel_button, null).show();
                        return false;
                    }
                });
        popupMenu.show();
    }

    /**
     * @return true列表已为空
     */
    private boolean removeAccount(AccountHistory account) {
        // The null guards report false, the same value used for a list that is still non-empty.
        if (accounts == null || account == null) {
            return false;
        }

        // The stored history is updated first, and then the matching rows are dropped from the
        // in-memory list.
        AccountManager2.getInstance().removeHistoryAccount(account);
        // 按uin从列表中移除
        for (Iterator<AccountHistory> iterator = accounts.iterator(); iterator.hasNext(); ) {
            AccountHistory a = iterator.next();
            if (a.uin == account.uin) {
                iterator.remove();
            }
        }

        // Returning true tells handleResult that this screen is already closing, so it shows only
        // a toast and no dialog.
        if (accounts.isEmpty()) { //历史帐号已清空，跳转登陆页面
            Intent intent = new Intent(HistoryAccountActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
            return true;
        } else {
            adapter.notifyDataSetChanged();
        }
        return false;
    }

    /**
     * 登录历史帐号
     */
    private void loginAccount(final AccountHistory history) {

        // onPreExecute shows the progress dialog, doInBackground runs loginInBackground, and
        // onPostExecute passes its Integer to handleResult.
        AsyncExecutor.executeOnDefaultPool(new AsyncTask() {
            @Override
            protected Integer doInBackground(Object[] objects) {
                return loginInBackground(objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleResult((Integer)o);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = LoadingDialog.showLoading(HistoryAccountActivity.this, getString(R.string.processing));
            }

            protected Integer loginInBackground(Object... params) {
                // Polls up to five times, one second apart; e.g. if the channel logs in after 2.3
                // s, the loop exits after the third sleep, about 3 s in. A timeout or an interrupt
                // still goes on to the token check.
                if (!MiLinkChannelManager.getInstance().isLoggedIn()) {
                    try {
                        for(int i = 0 ; i < 5 ; i++){
                            Thread.sleep(1000);
                            if(MiLinkChannelManager.getInstance().isLoggedIn()){
                                break;
                            }
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Any nonzero code is returned unchanged; handleResult treats 1104 to 1106 as an
                // expired account and every other value as a network failure.
                int ret = AccountLogin.checkServiceToken(history.uin, history.serviceToken);
                if (ret == 0) {
                    boolean success = AccountLogin.loginByHistory(history);
                    if (success) {
                        // Resources and push tokens are cleared only after the history login has
                        // succeeded.
                        FriendiumApplication.releaseResources();            // 清空登录前的所有账号资源
                        OfflinePushHandler.clearPushTokens(FriendiumApplication.getInstance());
                    } else {
                        // A failed history login is mapped to -1, which falls to the default
                        // network toast.
                        ret = -1;
                    }

                }
                return ret;
            }

            protected void handleResult(Integer ret) {

                // The dialog is not touched once the activity is finishing.
                if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                switch (ret) {

                    case 0:
                        Intent intent = new Intent(HistoryAccountActivity.this, MainActivity.class);
                        // REORDER_TO_FRONT brings an existing MainActivity forward instead of
                        // stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        finish();
                        break;
                    case 1104:
                    case 1105:
                    case 1106:
                        // 从历史记录中删除该账号
                        if (removeAccount(history)) {  //列表已清空
                            ToastUtils.showShortToast(R.string.login_expired_relogin);
                            return;
                        }
                        // A closing activity cannot host a dialog, so the same message is shown as
                        // a toast instead.
                        if (isFinishing()) {
                            ToastUtils.showShortToast(R.string.login_expired_relogin);
                            return;
                        }

                        // The activity stays open behind this prompt, so the user can pick a
                        // different account or choose to log in.
                        dialog = new AlertDialog.Builder(HistoryAccountActivity.this)
                            .setMessage(R.string.login_expired_relogin)
                            .setPositiveButton(R.string.login_btn,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        Intent loginIntent = new Intent(HistoryAccountActivity.this, LoginActivity.class);
                                        startActivity(loginIntent);
                                    }
                                }).setNegativeButton(R.string.cancel_button,
                                null).show();
                        break;
                    default:
                        // Covers -1 from a failed login and every unlisted code.
                        ToastUtils.showShortToast(R.string.sticker_no_network);
                        break;
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.SyncEvent syncEvent) {
        // Any non-null SyncEvent closes this screen; its contents are not inspected.
        if(syncEvent != null){
            finish();
        }
    }

 }
