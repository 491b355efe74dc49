/*
 * Dialog for a missing permission, put together by its nested Builder. The Builder inflates
 * dialog_permission_layout at once and tints the top area's background with the theme colour.
 * Callers can reach the views through getContentView before build() wraps them in a
 * PermissionDialog styled R.style.Dialog, with a width just under the screen's short side.
 */
package com.cyvabex.im.base.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cyvabex.im.R;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.ThemeUtils;

/**
 * 缺少权限弹框
 */
public class PermissionDialog extends Dialog {

    public PermissionDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {

        private Context context;
        private View contentView;
        private TextView summaryView;
        private View topLayout;
        private String summaryText;

        public Builder(Context context) {
            this.context = context;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            contentView = inflater.inflate(R.layout.dialog_permission_layout, null);
            summaryView = contentView.findViewById(R.id.dialog_summary);
            topLayout = contentView.findViewById(R.id.top_layout);
            // The cast requires the top layout's background to be a GradientDrawable, or a
            // ClassCastException is thrown.
            GradientDrawable tLayoutDrawable = (GradientDrawable) topLayout.getBackground();
            tLayoutDrawable.setColor(context.getResources().getColor(ThemeUtils.getThemeColorRes()));
        }

        /**
         * Gives callers the inflated tree so they can fill in or wire views before calling
         * build().
         */
        public View getContentView() {
            return contentView;
        }

        public PermissionDialog build() {
            PermissionDialog dialog = new PermissionDialog(context, R.style.Dialog);
            // Example: a 1080px short side with 80dp converting to 240px gives a width of 840px,
            // leaving a 40dp margin on each side in portrait.
            int w = AppEnv.getScreenShortSide() - DisplayUtils.dpToPxDefault(80f);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            // contentView gets a parent here, so calling build() a second time on the same Builder
            // fails when the view is added to a second dialog.
            dialog.addContentView(contentView, layoutParams);

            if (summaryText != null) {
                summaryView.setText(summaryText);
            }
            return dialog;
        }
    }
}
