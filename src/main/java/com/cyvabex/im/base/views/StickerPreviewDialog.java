/*
 * Dialog for previewing a sticker pack, put together by its nested Builder. The Builder inflates
 * dialog_sticker_preview at once, callers fill it in through getContentView, and build() puts it
 * in a dialog styled R.style.Dialog.
 */
package com.cyvabex.im.base.views;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.cyvabex.im.R;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DisplayUtils;

/**
 * sticker Pack preview dialog
 */
public class StickerPreviewDialog extends Dialog {

    public StickerPreviewDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {

        private Context context;
        private View contentView;

        public Builder(Context context) {
            this.context = context;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflating with a null root ignores the layout root's parameters; build() sets the
            // size instead.
            contentView = inflater.inflate(R.layout.dialog_sticker_preview, null);
        }

        public View getContentView() {
            return contentView;
        }

        public StickerPreviewDialog build() {
            StickerPreviewDialog dialog = new StickerPreviewDialog(context, R.style.Dialog);
            // The width is the screen's short side minus 80dp and the height wraps content, the
            // same sizing as PermissionDialog.
            int w = AppEnv.getScreenShortSide() - DisplayUtils.dpToPxDefault(80f);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The view gets a parent here, so each Builder can build only one dialog.
            dialog.addContentView(contentView, layoutParams);

            return dialog;
        }
    }
}
