/*
 * Shows a price card for one CreditInfo, with its diamond count, its base money and a price row
 * per payment channel, and starts a payment when a channel row is tapped. setCredit stores the
 * credit and renders each row through applyPriceView, and onClick later reads that same stored
 * credit, so taps on payment rows before setCredit do nothing. Four rows pay through startPay,
 * which shows a LoadingDialog, requests a pay URL off the main thread and opens it in
 * MLWebViewActivity. The mGoogleLayout row and the close button are instead forwarded to the
 * hosting WalletDiamondActivity. Colors and icons follow ThemeUtils.isNightMode() as read once
 * during construction.
 */
package com.cyvabex.im.library.pay.ui.wallet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.pay.PayPbHelper;
import com.cyvabex.im.library.pay.WalletManager;
import com.cyvabex.im.library.pay.ui.wallet.bean.CreditInfo;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.proto.PayC2S;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.ClickThrottle;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;

import java.util.List;
import java.util.Locale;

public class PayPickerView extends FrameLayout implements View.OnClickListener {
    @BindView(R.id.pay_picker_diamond)
    TextView mDiamondTxt;
    @BindView(R.id.pay_picker_money)
    TextView mMoneyTxt;
    @BindView(R.id.pay_picker_close)
    ImageView mCloseBtn;
    @BindView(R.id.pay_picker_tip)
    TextView mTipTxt;
    @BindView(R.id.pay_picker_ooredoo_discount)
    TextView mOoredooDiscountTxt;
    @BindView(R.id.pay_picker_easypoints_discount)
    TextView mEasyPointsDiscountTxt;
    @BindView(R.id.pay_picker_wave_discount)
    TextView mWaveDiscountTxt;
    @BindView(R.id.pay_picker_google_discount)
    TextView mGoogleDiscountTxt;
    @BindView(R.id.pay_picker_wechat_discount)
    TextView mWechatDiscountTxt;
    @BindView(R.id.pay_picker_ooredoo_old_price)
    TextView mOoredooOldTxt;
    @BindView(R.id.pay_picker_easypoints_old_price)
    TextView mEasyPointsOldTxt;
    @BindView(R.id.pay_picker_wave_old_price)
    TextView mWaveOldTxt;
    @BindView(R.id.pay_picker_google_old_price)
    TextView mGoogleOldTxt;
    @BindView(R.id.pay_picker_wechat_old_price)
    TextView mWechatOldTxt;
    @BindView(R.id.pay_picker_ooredoo)
    View mOoredooLayout;
    @BindView(R.id.pay_picker_easypoints)
    View mEasyPointsLayout;
    @BindView(R.id.pay_picker_wave)
    View mWaveLayout;
    @BindView(R.id.pay_picker_google)
    View mGoogleLayout;
    @BindView(R.id.pay_picker_wechat)
    View mWechatLayout;
    @BindView(R.id.pay_picker_root)
    View mRoot;
    @BindView(R.id.pay_picker_wechat_img)
    ImageView mWechatImg;
    @BindView(R.id.pay_picker_ooredoo_img)
    ImageView mOoredooImg;

    /**
     * The last non-null CreditInfo passed to setCredit, and null until then; every payment branch
     * of onClick checks it before paying.
     */
    private CreditInfo credit;

    /**
     * Mirrors the last setGooglePayEnable argument; the default of true leaves mGoogleLayout
     * visible unless that method is called.
     */
    private boolean googlePayEnable = true;

    /**
     * The context given to the constructor; onClick casts it to WalletDiamondActivity when the
     * view is hosted there, and startPay uses it for the dialog and the web view launch.
     */
    private Context context;

    /**
     * The dialog shown by startPay's onPreExecute; onPayResult and dismissLoading share it, and
     * each dismisses it only if it is still showing.
     */
    private LoadingDialog loadingDialog;

    public PayPickerView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PayPickerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PayPickerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The layout is inflated into this FrameLayout before binding, because ButterKnife.bind looks
     * up the R.id views among this view's children; the listeners and colors below need those
     * bound fields to be non-null.
     */
    private void init(Context context) {
        this.context = context;
        inflate(context, R.layout.pay_picker_layout, this);
        ButterKnife.bind(this, PayPickerView.this);

        mCloseBtn.setOnClickListener(this);
        mOoredooLayout.setOnClickListener(this);
        mEasyPointsLayout.setOnClickListener(this);
        mWaveLayout.setOnClickListener(this);
        mGoogleLayout.setOnClickListener(this);
        mWechatLayout.setOnClickListener(this);

        // 5: 夜间模式
        if (ThemeUtils.isNightMode()) {
            mRoot.setBackgroundColor(Color.parseColor("#1a2730"));
            mMoneyTxt.setTextColor(this.context.getResources().getColor(R.color.white_90_transparent));
            mDiamondTxt.setTextColor(this.context.getResources().getColor(R.color.white_50_transparent));
            mTipTxt.setTextColor(this.context.getResources().getColor(R.color.white_50_transparent));
            mWechatImg.setImageResource(R.drawable.pay_wechat_night);
            mOoredooImg.setImageResource(R.drawable.pay_ooredoo_night);
        } else {
            mRoot.setBackgroundColor(Color.WHITE);
            mMoneyTxt.setTextColor(this.context.getResources().getColor(R.color.black_90_transparent));
            mDiamondTxt.setTextColor(this.context.getResources().getColor(R.color.black_50_transparent));
            mTipTxt.setTextColor(this.context.getResources().getColor(R.color.black_50_transparent));
            mWechatImg.setImageResource(R.drawable.pay_wechat);
            mOoredooImg.setImageResource(R.drawable.pay_ooredoo);
        }
    }

    /**
     * 设置数据
     */
    public void setCredit(CreditInfo credit) {
        if (credit == null) {
            return;
        }

        this.credit = credit;
        mDiamondTxt.setText(String.format(Locale.US, context.getString(R.string.consume_diamonds_amount), StringUtils.formatNumber(credit.getDiamonds())));
        mMoneyTxt.setText(WalletManager.getInstance().getCurrencyCode() + " " + StringUtils.formatNumber(credit.getMoney()));

        applyPriceView(credit, 1, mOoredooDiscountTxt, mOoredooOldTxt, mOoredooLayout);
        applyPriceView(credit, 3, mEasyPointsDiscountTxt, mEasyPointsOldTxt, mEasyPointsLayout);
        applyPriceView(credit, 2, mWaveDiscountTxt, mWaveOldTxt, mWaveLayout);
        applyPriceView(credit, 0, mGoogleDiscountTxt, mGoogleOldTxt, mGoogleLayout);
    }

    /**
     * 是否可以点击 Google Pay, 如果 false 则隐藏掉.
     */
    public void setGooglePayEnable(boolean enable) {
        this.googlePayEnable = enable;
        mGoogleLayout.setVisibility(googlePayEnable ? View.VISIBLE : View.GONE);
    }

    /**
     * Renders one row from credit.getPrice(payType), compared with credit.getMoney() to pick one
     * of three states. -1 hides the price text. A price equal to the base money is shown plainly
     * in the theme's text color, and oldTxt is left untouched. Any other price is shown in orange,
     * with the base money struck through in oldTxt. For example, with money 10 and price 8, the
     * row shows the currency code with a formatted 8 in orange and a struck-out currency code with
     * a formatted 10.
     */
    private void applyPriceView(CreditInfo credit, int payType, TextView moneyTxt, TextView oldTxt, View parent) {
        float price = credit.getPrice(payType);
        // 应用真实价格
        if (price == -1) {
            moneyTxt.setVisibility(View.GONE);
        } else if (price == credit.getMoney()) {
            moneyTxt.setText(WalletManager.getInstance().getCurrencyCode() + " " + StringUtils.formatNumber(price));

            if (ThemeUtils.isNightMode()) {
                moneyTxt.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                moneyTxt.setTextColor(context.getResources().getColor(R.color.color_212121));
            }
            FriendiumLog.warn("refreshDiscountView  GONE  type = " + payType + " , oldTxt = " + oldTxt);
            moneyTxt.setVisibility(VISIBLE);
        } else {
            moneyTxt.setText(WalletManager.getInstance().getCurrencyCode() + " " + StringUtils.formatNumber(price));
            // setFlags replaces all of the paint's flags with strike-through alone.
            oldTxt.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);// 删除线
            oldTxt.setText(WalletManager.getInstance().getCurrencyCode() + " " + StringUtils.formatNumber(credit.getMoney()));
            moneyTxt.setTextColor(Color.parseColor("#FF7600"));

            if (ThemeUtils.isNightMode()) {
                oldTxt.setTextColor(context.getResources().getColor(R.color.white_60_transparent));
            } else {
                oldTxt.setTextColor(context.getResources().getColor(R.color.black_50_transparent));
            }
            oldTxt.setVisibility(VISIBLE);
            moneyTxt.setVisibility(VISIBLE);
        }

        // 支持的列表类型
        List<Integer> supportTypeList = credit.getSupportTypes();
        // A null support list leaves the row's visibility as it was. Otherwise the row is shown
        // only when the list contains payType, whatever price state was chosen above.
        if (supportTypeList != null) {
            if (supportTypeList.contains(payType)) {
                parent.setVisibility(VISIBLE);
            } else {
                parent.setVisibility(GONE);
            }
        }
    }

    /**
     * paymentType and channel go unchanged to PayPbHelper.addCredit; onClick always sends
     * paymentType 1 with the tapped row's channel code. AsyncTask runs onPreExecute and
     * onPostExecute on the main thread and doInBackground on a background thread. This keeps the
     * request off the UI thread while the dialog and the activity launch stay on it.
     */
    private void startPay(long productId, int paymentType, int channel) {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Object, PayC2S.PayAddCreditRsp>() {
            @Override
            protected PayC2S.PayAddCreditRsp doInBackground(Object[] id) {
                // The task arguments are not used; the request takes productId, paymentType and
                // channel captured from startPay.
                return requestPay(id);
            }

            @Override
            protected void onPostExecute(PayC2S.PayAddCreditRsp rsp) {
                onPayResult(rsp);
            }

            @Override
            protected void onPreExecute() {
                loadingDialog = LoadingDialog.showLoading(context, AppEnv.getAppContext().getString(R.string.paying_note));
            }

            protected PayC2S.PayAddCreditRsp requestPay(Object... arg) {
                return PayPbHelper.addCredit(productId, paymentType, channel);
            }

            protected void onPayResult(PayC2S.PayAddCreditRsp rsp) {
                // 关闭加载框
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (context == null) {
                    return;
                }
                // 服务器异常
                if (rsp == null || TextUtils.isEmpty(rsp.getPayUrl())) {
                    ToastUtils.showShortToast(R.string.failed_to_pay);
                } else {
                    MLWebViewActivity.startWithTitleMode(context, rsp.getPayUrl(), false);
                }
            }
        });
    }

    /**
     * Lets the host close the startPay dialog from outside; it does nothing if no dialog was shown
     * or the dialog is already closed.
     */
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Payment rows need a stored credit. The row ids map to channel codes 1, 3, 2 and 5 for
        // startPay, matching the type codes that setCredit uses to price the first three of those
        // rows.
        switch (v.getId()) {
            case R.id.pay_picker_close:
                // The close button works only when this view lives in a WalletDiamondActivity; in
                // any other host it does nothing.
                if (context instanceof WalletDiamondActivity) {
                    ((WalletDiamondActivity) context).dismissPayDialog();
                }
                break;
            case R.id.pay_picker_ooredoo:
                if (credit != null) {
                    startPay(credit.getId(), 1, 1);
                }
                break;
            case R.id.pay_picker_easypoints:
                if (credit != null) {
                    startPay(credit.getId(), 1, 3);
                }
                break;
            case R.id.pay_picker_wave:
                if (credit != null) {
                    startPay(credit.getId(), 1, 2);
                }
                break;
            case R.id.pay_picker_google:
                // Taps rejected by ClickThrottle return early. Accepted ones pass the credit to
                // the activity's payByCredit instead of going through startPay.
                if (!ClickThrottle.shouldAllowAction()){
                    return;
                }
                if (context instanceof WalletDiamondActivity) {
                    if (credit != null) {
                        ((WalletDiamondActivity) context).payByCredit(credit);
                    }
                }
                break;
            case R.id.pay_picker_wechat:
                if (credit != null) {
                    startPay(credit.getId(), 1, 5);
                }
                break;
        }
    }
}
