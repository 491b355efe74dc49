/*
 * Combines an icon and a Material text field (floating hint and error line) into one reusable row,
 * which it inflates into itself on construction. Callers set the icon, hint, error, text watcher
 * and length cap, and read back the current text. Each setError call also re-applies the Zawgyi
 * typeface to the error text when Burmese mode is active.
 */
package com.cyvabex.im.group.ui.creat;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.google.android.material.textfield.TextInputLayout;
import com.cyvabex.im.R;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.ThemeUtils;

public class FEditPreference2 extends RelativeLayout {

    private View rootView;

    private ImageView icon;

    private TextInputLayout inputLayout;

    private EditText editText;

    private Context context;

    public FEditPreference2(Context context) {
        super(context);
        initView(context);
    }

    //xml生成view时调用的构造函数
    public FEditPreference2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FEditPreference2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * All three constructors end here. Every instance therefore inflates its layout, finds the
     * icon, field and wrapper, and themes them before any setter can run.
     */
    private void initView(Context context) {
        this.context = context;
        rootView = inflate(this.context, R.layout.f_edit_pre2_layout, this);
        icon = rootView.findViewById(R.id.f_edit_pre2_img);
        inputLayout = rootView.findViewById(R.id.f_edit_pre2_edit_layout);
        editText = rootView.findViewById(R.id.f_edit_pre2_edit);
        ThemeUtils.applyEditTheme(editText, inputLayout);

        // The Zawgyi typeface is applied only when the locale is Burmese and myanmarMode is 1 or
        // more; updateErrorFont uses the same test.
        if (LocaleUtils.isBurmese() && FriendiumApplication.myanmarMode >=1) {
            inputLayout.setTypeface(FriendiumApplication.getZawgyiTypeface());
        }
    }

    public void setIcon(@DrawableRes int res) {
        icon.setImageResource(res);
    }

    public void setHint(String text) {
        inputLayout.setHint(text);
    }

    public void setError(String text) {
        inputLayout.setError(text);
        updateErrorFont();
    }

    public void setTextWatcher(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    /**
     * Replaces any filters already on the field with a single length cap, so a second call keeps
     * only the latest limit.
     */
    public void setMaxLength(int max) {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(max);
        editText.setFilters(filters);
    }

    public String getText() {
        return editText.getText().toString();
    }


    /**
     * Finds the error text view by its library id inside the wrapper. If that view does not exist
     * yet or is not a TextView, nothing changes.
     */
    private void updateErrorFont() {
        if (LocaleUtils.isBurmese() && FriendiumApplication.myanmarMode >=1) {
            View errorView = inputLayout.findViewById(R.id.textinput_error);
            if (errorView instanceof TextView) {
                ((TextView)errorView).setTypeface(FriendiumApplication.getZawgyiTypeface());
            }
        }
    }

}
