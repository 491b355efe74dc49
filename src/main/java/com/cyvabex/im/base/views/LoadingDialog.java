/*
 * Shows a full-window, non-cancelable loading overlay with a tip text, built on a platform Dialog
 * and the ml_loading_dialog layout. The constructor builds a dialog without showing it.
 * showLoading runs the constructor, then inflates the layout again and replaces both dialog and
 * tipView before showing, so the second dialog is the one on screen. Every instance method checks
 * dialog for null first.
 */
package com.cyvabex.im.base.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvabex.im.R;

/**
 * 通用全屏loading框
 */
public class LoadingDialog {
    Dialog dialog;
    private TextView tipView;

    public LoadingDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null root ignores the layout root's own parameters, which is why
        // setContentView passes MATCH_PARENT ones.
        View v = inflater.inflate(R.layout.ml_loading_dialog, null);// 得到加载view
        FrameLayout layout = (FrameLayout) v
                .findViewById(R.id.dialog_view);// 加载布局
        tipView = (TextView) v.findViewById(R.id.tipTextView);
        dialog = new Dialog(context, R.style.ml_loading_dialog_style);
        dialog.setCancelable(false);// 不可以用“返回键”取消

        dialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
    }

    /**
     * The title is not used; only msg reaches the dialog.
     */
    public static LoadingDialog showLoading(Context context, String title,
                                            String msg) {
        return showLoading(context, msg);
    }

    public static LoadingDialog showLoading(final Context context, String msg) {
        LoadingDialog this_ = new LoadingDialog(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.ml_loading_dialog, null);// 得到加载view
        FrameLayout layout = (FrameLayout) v
                .findViewById(R.id.dialog_view);// 加载布局
        this_.tipView = (TextView) v.findViewById(R.id.tipTextView);
        // tipView is set here, so setTipText later changes the text of the dialog that is shown.
        this_.tipView.setText(msg);
        this_.dialog = new Dialog(context, R.style.ml_loading_dialog_style);
        this_.dialog.setCancelable(false);// 不可以用“返回键”取消
        this_.dialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
        // Unlike show(), this call is not wrapped, so an exception here reaches the caller.
        this_.dialog.show();
        return this_;
    }

    public void dismiss() {
        // A dialog that is not showing is left alone, so repeated calls do nothing.
        if(null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setCancelable(boolean cancelable) {
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    public void setTipText(String text) {
        // A null text keeps the current tip.
        if ((text != null) && (tipView != null)) {
            tipView.setText(text);
        }
    }

    public void show() {
        if (dialog != null) {
            // A failure is only printed, so callers must use isShowing() to learn whether the
            // dialog appeared.
            try {
                // 防止崩溃
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    /**
     * Back key and outside touch can only trigger this listener after setCancelable(true), because
     * the dialog starts non-cancelable.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        if (dialog != null) {
            dialog.setOnCancelListener(onCancelListener);
        }
    }
}
