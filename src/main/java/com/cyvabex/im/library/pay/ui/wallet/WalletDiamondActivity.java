/*
 * Shows the diamond balance and the list of credit packages, and handles buying them. syncCredits
 * first shows WalletManager's cached balance and list, then runs PayPbHelper's list and credit
 * requests off the main thread, then shows WalletManager's data again. Choosing a package goes
 * through showPayPicker. A lone pay type 0 starts a GooglePayManager purchase, a lone other type
 * asks the server for an order whose pay URL opens in a web view, and otherwise a bottom picker
 * dialog is shown. GooglePayManager reports back through onPurchase and onError. An EventBus
 * subscription, registered in onCreate and removed in onDestroy, reloads the data on an online
 * presence event.
 */
package com.cyvabex.im.library.pay.ui.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyvabex.im.R;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.base.RxActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.pay.GooglePayManager;
import com.cyvabex.im.library.pay.PayDataLoader;
import com.cyvabex.im.library.pay.PayPbHelper;
import com.cyvabex.im.library.pay.WalletManager;
import com.cyvabex.im.library.pay.ui.wallet.bean.CreditInfo;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.proto.PayC2S;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WalletDiamondActivity extends RxActivity implements View.OnClickListener, GooglePayManager.PayListener {

    private FTitleBar titleBar;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private DiamondListAdapter adapter;
    /**
     * The open pay picker dialog, if any; several paths close it so that at most one picker is
     * shown.
     */
    private Dialog payDialog;
    private PayPickerView payPicker;
    private View rootView;
    private LoadingDialog loadingDialog;
    private GooglePayManager payHelper;
    private PayDataLoader payManager;
    /**
     * Shared by the contact and low-version dialogs; while one is showing, neither opens another.
     */
    private Dialog errorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initManager();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen, for example from the web pay page, closes any picker left
        // open.
        if (payDialog != null && payDialog.isShowing()) {
            payDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Every dialog still showing is closed here so none outlives the activity's window.
        if (payDialog != null && payDialog.isShowing()) {
            payDialog.dismiss();
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        if (payPicker != null) {
            payPicker.dismissLoading();
        }

        titleBar.onPause();

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the picker and only leaves the screen when none is showing.
        if (payDialog != null && payDialog.isShowing()) {
            payDialog.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_wallet_diamond);
    }

    @Override
    protected void initData() {
        titleBar = (FTitleBar) findViewById(R.id.diamond_title);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.diamond_swipeLayout);
        recyclerView = (RecyclerView) findViewById(R.id.diamond_recyclerView);
        rootView = findViewById(R.id.diamond_root);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DiamondListAdapter(this);
        recyclerView.setAdapter(adapter);


        titleBar.setBackBtnListener(this);
        titleBar.setTitle(R.string.wallet_title);
        titleBar.onResume();

        // The spinner stays until the first sync's onLoaded, and pull-to-refresh is disabled.
        swipeLayout.setRefreshing(true);
        swipeLayout.setEnabled(false);
        swipeLayout.setColorSchemeColors(getResources().getColor(ThemeUtils.getThemeColorRes()));

        applyViewBackground(rootView);
    }

    @Override
    protected void initListeners() {
        syncCredits();
    }

    private void loadCredits() {
        if (isFinishing()) {
            return;
        }
        // Reads only WalletManager's local state; no request is made here.
        long diamondCount = WalletManager.getInstance().getDiamonds();
        List<CreditInfo> datas = WalletManager.getInstance().getCreditList();
        adapter.setData(diamondCount, datas);

        // The purchase helper is created only once a non-empty package list has been seen. Before
        // that, payByCredit does nothing and Google Pay is disabled in the picker.
        if (datas != null && !datas.isEmpty()) {
            initPayHelper();
        }
    }

    private void syncCredits() {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onLoaded((Integer) result);
            }

            @Override
            protected void onPreExecute() {
                // Shows the cached data at once on the main thread, before the requests start.
                loadCredits();
            }

            protected Integer loadInBackground(Object... params) {
                PayPbHelper.getCreditList();
                PayPbHelper.getCredit();
                // Always 0, so onLoaded always reloads from WalletManager after both requests
                // return.
                return 0;
            }

            protected void onLoaded(Integer result) {
                if (isFinishing()) {
                    return;
                }
                if (result == 0) {
                    loadCredits();
                }
                swipeLayout.setRefreshing(false);
            }
        });
    }

    public void showPayPicker(CreditInfo creditInfo) {
        // A second tap while the picker is open is ignored.
        if (payDialog != null && payDialog.isShowing()) {
            return;
        }

        // With exactly one pay type no picker is shown. Type 0 goes to the Google purchase, and
        // any other type becomes a server order with item type 1. A null list or one with several
        // entries falls through to the picker.
        if (creditInfo.getPayTypes() != null && creditInfo.getPayTypes().size() == 1) {
            int payType = creditInfo.getPayTypes().get(0);
            if (payType == 0) {
                payByCredit(creditInfo);
            } else {
                payOrder(creditInfo.getId(), 1, payType);
            }
            return;
        }

        // Google Pay is offered only if the helper exists and reports this package's SKU as
        // available.
        boolean googlePayEnabled = payHelper != null && payHelper.isSkuAvailable(creditInfo);
        payPicker = new PayPickerView(this);
        payPicker.setGooglePayEnable(googlePayEnabled);
        payPicker.setCredit(creditInfo);
        payDialog = createPayDialog(this, payPicker, creditInfo);
    }

    /**
     * Returns null without showing anything when context or creditInfo is null; otherwise the
     * dialog is already showing when returned.
     */
    public static Dialog createPayDialog(Activity context, PayPickerView picker, CreditInfo creditInfo) {
        if (context == null || creditInfo == null) {
            return null;
        }
        Dialog dialog = new Dialog(context);
        dialog.setContentView(picker);
        // Laid out as a full-width sheet pinned to the bottom of the screen. The window's default
        // background is removed so only the picker's own drawing shows.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setWindowAnimations(R.style.PayDialogAnim);
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.show();
        return dialog;
    }

    public void dismissPayDialog() {
        if (payDialog != null && payDialog.isShowing()) {
            payDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.base_title_bar_back_btn) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.PresenceEvent event) {
        // Going online reloads the cached data and closes any open picker; null and offline events
        // are ignored.
        if (event != null && event.online) {
            loadCredits();
            if (payDialog != null && payDialog.isShowing()) {
                payDialog.dismiss();
            }
        }
    }

    private void initPayHelper() {
        if (payHelper == null) {
            payHelper = new GooglePayManager(this, this);
        }
    }

    public void payByCredit(CreditInfo creditInfo) {
        if (payHelper != null) {
            payHelper.purchase(creditInfo);
        }
    }

    private void showContactDialog() {
        // Does nothing while another error dialog is up.
        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }
        errorDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.paid_success_google_fail_recharge_fd_toast)
                .setPositiveButton(R.string.contact_us_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With a pending pair, a StopEvent is posted first and the chat opens 300
                        // ms later, unless the screen is finishing by then; otherwise the chat
                        // opens at once.
                        if (ChatManager.getInstance().getPendingPair() != null) {
                            EventBus.getDefault().post(new EventParams.StopEvent());
                            AppEnv.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing())
                                        MessageChatActivity.startSearchChat(WalletDiamondActivity.this, 0, 10004L);
                                }
                            }, 300);
                        } else {
                            MessageChatActivity.startSearchChat(WalletDiamondActivity.this, 0, 10004L);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel_button, null).show();
    }

    private void showLowVersionDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }
        errorDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.failed_pay_dual_app_or_gp_low_version)
                .setPositiveButton(R.string.ok_button, null).show();
    }

    @Override
    public void onPurchase(String creditId, int paySource, boolean cancelled) {
        if (isFinishing()) {
            return;
        }

        // For source 0, a completed purchase closes the picker, and the data is resynced whether
        // or not it was cancelled. For any other source, only a completed purchase has an effect:
        // it closes the picker and shows the contact dialog, with no resync.
        if (paySource == 0) {
            if (!cancelled) {
                if (payDialog != null && payDialog.isShowing()) {
                    payDialog.dismiss();
                }
            }
            syncCredits();
        } else {
            if (!cancelled) {
                if (payDialog != null && payDialog.isShowing()) {
                    payDialog.dismiss();
                }
                showContactDialog();
            }
        }
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onError(int errorCode) {
        // Only error code 3 is shown to the user; other codes are ignored.
        if (errorCode == 3) {
            showLowVersionDialog();
        }
    }

    private void initManager() {
        if (payManager == null) {
            payManager = new PayDataLoader();
        }
    }

    private void payOrder(final long itemId, final int itemType, final int payType) {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onLoaded((PayC2S.PayAddCreditRsp) result);
            }

            @Override
            protected void onPreExecute() {
                // Kept in a field so that onLoaded and onDestroy can dismiss it.
                loadingDialog = LoadingDialog.showLoading(WalletDiamondActivity.this,
                        AppEnv.getAppContext().getString(R.string.paying_note));
            }

            protected PayC2S.PayAddCreditRsp loadInBackground(Object... params) {
                return PayPbHelper.addCredit(itemId, itemType, payType);
            }

            protected void onLoaded(PayC2S.PayAddCreditRsp resp) {
                if (isFinishing()) {
                    return;
                }
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // A null response or an empty pay URL shows a failure toast; otherwise the URL
                // opens in the in-app web view.
                if (resp == null || TextUtils.isEmpty(resp.getPayUrl())) {
                    ToastUtils.showShortToast(R.string.failed_to_pay);
                } else {
                    MLWebViewActivity.startWithTitleMode(WalletDiamondActivity.this, resp.getPayUrl(), false);
                }
            }
        });
    }
}
