/*
 * Dismissible banner that asks for a permission, with an icon, a message, an action button and a
 * close button. Tapping the action button either opens the permission settings screen or records
 * the click and issues a runtime request through PermissionHelper, depending on whether the click
 * was recorded before. Closing is reported to a PermissionBarListener. Text color follows the
 * night-mode flag, which is read once at inflation.
 */
package com.cyvabex.im.base.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.cyvabex.im.R;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.ThemeUtils;

import java.util.ArrayList;

public class FPermissionBar extends RelativeLayout {

    private ImageView icon;

    private ImageView closeButton;

    private TextView title;

    private TextView button;

    private Context context;

    private View root;

    private PermissionBarListener listener;

    /**
     * Callers subclass this to learn when the close button is tapped; the bar does not hide
     * itself.
     */
    public abstract static class PermissionBarListener{
        protected abstract void onClose();
    }

    public FPermissionBar(Context context) {
        super(context);
        initView(context);
    }

    public FPermissionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FPermissionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void setOnPermissionBarListener(PermissionBarListener listener){
        this.listener = listener;
    }

    private void initView(Context con){

        this.context = con;
        root = inflate(this.context, R.layout.permission_bar_layout, this);

        icon = root.findViewById(R.id.per_bar_img);
        title = root.findViewById(R.id.per_bar_text);
        button = root.findViewById(R.id.per_bar_btn);
        closeButton = root.findViewById(R.id.per_bar_close);
        // Close taps go through DebouncedClickListener's onSafeClick; if no listener is set, the
        // tap does nothing.
        closeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (listener != null){
                    listener.onClose();
                }
            }
        });

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once a tap has been saved, later taps open the settings screen instead of
                // requesting again. The cast requires the view's context to be an Activity.
                if(PermissionHelper.isPermissionClicked(context, 14)){
                    PermissionHelper.openPermissionSettings((Activity) context);
                }else {
                    // On the first tap, the click for code 14 is saved before the request, so the
                    // next tap takes the settings branch.
                    ArrayList<Integer> arrayList = new ArrayList<>();
                    PermissionHelper.addPermissionCodes(arrayList, 14);
                    PermissionHelper.savePermissionClicks(arrayList);
                    PermissionHelper.requestPermission(context, 16);
                }
            }
        });

        // The message switches to an alternate contacts-and-accounts string when both AppUtils
        // device checks select it; setTitle can still replace it afterwards.
        if (AppUtils.isXiaomi() && !AppUtils.isXiaomiOversea()) {
            title.setText(R.string.access_to_contacts_and_accounts_for_miui);
        }

        if(ThemeUtils.isNightMode()) {
            title.setTextColor(getResources().getColor(R.color.white_50_transparent));
        }else{
            title.setTextColor(getResources().getColor(R.color.black_50_transparent));
        }
    }

    public void setIcon(@DrawableRes int iconRes) {
        icon.setImageResource(iconRes);
    }

    public void setTitle(@StringRes int textRes) {
        title.setText(textRes);
    }

    public void setBtnText(@StringRes int textRes) {
        button.setText(textRes);
    }

    /**
     * Replaces the settings-or-request handling set up in initView.
     */
    public void setBtnListener(OnClickListener listener) {
        button.setOnClickListener(listener);
    }

}
