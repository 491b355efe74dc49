/*
 * Builds a permission dialog that shows a storage icon and a camera icon as chosen and offers to
 * close or to open the settings page. Callers set options on DialogBuilder, then build() or
 * create() inflates the layout, shows or hides the two icons, wires the two buttons and sizes the
 * content. Each call makes a new dialog from the builder's current fields.
 */
package com.cyvabex.im.base.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.cyvabex.im.R;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.PermissionHelper;

/**
 * Tells the user which permissions are missing (storage, camera) and offers to open the app's
 * settings page.
 */
public class CommonDialog extends Dialog {

    public CommonDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Defaults are cancelable by back key and by outside touch, storage icon shown and camera icon
     * hidden. Each setter returns the builder so the calls can be chained before build().
     */
    public static class DialogBuilder {

        private final Activity activity;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private boolean showStorage = true;
        private boolean showCamera = false;

        public DialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public DialogBuilder setShowStorage(boolean showStorage) {
            this.showStorage = showStorage;
            return this;
        }

        public DialogBuilder setShowCamera(boolean showCamera) {
            this.showCamera = showCamera;
            return this;
        }

        /**
         * Same as create(). Each call inflates a new view and returns a new dialog, so building
         * twice gives two independent dialogs.
         */
        public CommonDialog build() {
            return create();
        }

        public CommonDialog create() {
            final CommonDialog dialog = new CommonDialog(activity, R.style.Dialog);
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_permission_layout, null);
            view.findViewById(R.id.file_img).setVisibility(showStorage ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.camera_img).setVisibility(showCamera ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.permission_dialog_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            view.findViewById(R.id.permission_dialog_open).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the helper runs, so it is already closed when
                    // the settings page opens.
                    dialog.dismiss();
                    PermissionHelper.openPermissionSettings(activity);
                }
            });
            // The width is the screen's short side less 80 dp as converted by DisplayUtils. For
            // example, a short side of 1080 px at density 3 gives 1080 - 240 = 840 px. Because it
            // uses the short side, the width is the same in portrait and landscape.
            int width = AppEnv.getScreenShortSide() - DisplayUtils.dpToPxDefault(80f);
            dialog.addContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            return dialog;
        }
    }
}
