/*
 * Combines an icon and a FontEditText in one inflated layout. Callers set the icon and a length
 * cap here, then work with the field directly through getEdit.
 */
package com.cyvabex.im.meet.user.ui.view;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FontEditText;

public class FEditPreference extends RelativeLayout {

    private Context context;
    private View rootView;

    private ImageView icon;
    private FontEditText edit;

    public FEditPreference(Context context) {
        super(context);
        init(context);
    }

    public FEditPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FEditPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor runs this, so icon and edit are found before any setter can be called.
     */
    private void init(Context context) {
        this.context = context;
        rootView = inflate(this.context, R.layout.m_edit_pre_layout, this);
        icon = rootView.findViewById(R.id.m_edit_pre_img);
        edit = rootView.findViewById(R.id.m_edit_pre_edit);
    }

    public void setIcon(@DrawableRes int res) {
        icon.setImageResource(res);
    }

    public FontEditText getEdit() {
        return edit;
    }

    /**
     * Replaces the field's whole filter array with one length filter, so any filters set on the
     * edit earlier are dropped. For example, 10 stops typed or pasted text at 10 characters.
     */
    public void setMaxLength(int len) {
        InputFilter[] filters = new InputFilter[]{
                new InputFilter.LengthFilter(len)
        };
        edit.setFilters(filters);
    }
}
