/*
 * Full-window, non-cancelable dialog with a tip text and a RoundProgressBar, used to show upload
 * progress. Only showProgress sets the progress bar: it runs the constructor, then inflates
 * percent_progress_dialog again, starts the bar at 0, and shows a new dialog that replaces the
 * constructor's one. An instance made only with the constructor has no progress bar and has no
 * method here to show itself.
 */
package com.cyvabex.im.base.views;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.views.RoundProgressBar;
import com.cyvabex.im.library.log.FriendiumLog;

/**
 * 全屏上传进度条dialog
 */
public class PercentProgressDialog {
    Dialog dialog;
    private TextView tipView;
    /**
     * Stays null unless showProgress created the instance, and setProgress then does nothing.
     */
    private RoundProgressBar progressBar;

    public PercentProgressDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.percent_progress_dialog, null);// 得到加载view
        FrameLayout layout = (FrameLayout) v
                .findViewById(R.id.dialog_view);// 加载布局
        tipView = (TextView) v.findViewById(R.id.tipTextView);
        dialog = new Dialog(context, R.style.ml_loading_dialog_style);
        dialog.setCancelable(false);// 不可以用“返回键”取消

        dialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
    }

    public static PercentProgressDialog showProgress(final Context context, String msg) {
        PercentProgressDialog this_ = new PercentProgressDialog(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.percent_progress_dialog, null);// 得到加载view
        // This inflated view tree, not the constructor's, is the one whose bar setProgress
        // updates.
        FrameLayout layout = (FrameLayout) v.findViewById(R.id.dialog_view);// 加载布局
        this_.tipView = (TextView) v.findViewById(R.id.tipTextView);
        this_.tipView.setText(msg);
        this_.progressBar = (RoundProgressBar) v.findViewById(R.id.progress);
        // Starts each new dialog from an empty bar.
        this_.progressBar.setProgress(0);

        this_.dialog = new Dialog(context, R.style.ml_loading_dialog_style);

        this_.dialog.setCancelable(false);// 不可以用“返回键”取消
        this_.dialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
        this_.dialog.show();
        return this_;
    }

    public void dismiss() {
        // Does nothing if the dialog is not showing, so it is fine to call more than once.
        if(null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    public void setProgress(int progress) {
        if (progressBar != null) {
            // Each update is logged at warn level, so frequent updates produce one log line each.
            FriendiumLog.warn("setProgressTest progress = " + progress);
            progressBar.setProgress(progress);
        }
    }
}
