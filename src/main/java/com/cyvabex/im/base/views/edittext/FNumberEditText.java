/*
 * A phone-number field inflated from a layout: a TextInputLayout around an MLEditText, plus a
 * TextView for the not-yet-typed part of an example number. updateIso picks the example format for
 * a country ISO and reformats the current input with the calling code. It passes the result to
 * updateFormatHint, which works out that TextView's text and left margin, and then writes it into
 * the edit text.
 */
package com.cyvabex.im.base.views.edittext;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.cyvabex.im.R;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.phonenumbers.PhoneNumberFormatter;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.StringUtils;

public class FNumberEditText extends RelativeLayout {

    private MLEditText editText;
    private TextView formatText;
    private TextInputLayout inputLayout;

    private String formattedHint = "";
    public FNumberEditText(Context context) {
        super(context);
        initView(context);
    }

    public FNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FNumberEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View view = inflate(context, R.layout.number_edittext_layout, this);
        editText = view.findViewById(R.id.number_edit);
        formatText = view.findViewById(R.id.number_format_text);
        inputLayout = view.findViewById(R.id.number_input);


        // Applies the Zawgyi typeface to the TextInputLayout when the locale is Burmese or
        // myanmarMode is 1 or more.
        if (LocaleUtils.isBurmese() || FriendiumApplication.myanmarMode >= 1) {
            inputLayout.setTypeface(FriendiumApplication.getZawgyiTypeface());
        }

        formatText.setVisibility(GONE);
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && TextUtils.isEmpty(editText.getText())) {
                    formatText.setVisibility(GONE);
                } else {
                    formatText.setVisibility(GONE);
                }
            }
        });
    }

    public MLEditText getEditText() {
        return editText;
    }

    /**
     * Returns before touching the text when there is no example format.
     */
    public void updateFormatHint(String editTextContent) {
        if (TextUtils.isEmpty(formattedHint)) {
            formatText.setVisibility(GONE);
            return;
        } else {
            if (editText.hasFocus() || !TextUtils.isEmpty(editText.getText())) {
                formatText.setVisibility(GONE);
            } else {
                formatText.setVisibility(GONE);
            }
        }

        String formatHintStrSub = "";
        boolean enabled = false;
        int left = 0;
        // Lengths are compared without spaces. Example: hint "123 456 78" (8 digits) with content
        // "12 3" (3 digits) cuts the hint at index 4, the raw content length, giving "456 78".
        // That tail is placed 20dp plus the content's width at 16sp from the left.
        String formatStr = editTextContent.replace(" ", "");
        int formatStrLen = formatStr.length();
        int formatHintStrNoSpaceLen = formattedHint.replace(" ", "").length();
        if (TextUtils.isEmpty(editTextContent)) {
           //显示全部ex 12345678
           enabled = true;
           formatHintStrSub = formattedHint;
           left = DisplayUtils.dpToPxDefault(20);
        }else{
            if (formatStrLen < formatHintStrNoSpaceLen)
            {
                //显示需要补齐的 ex"1234"
                formatHintStrSub = formattedHint.substring(editTextContent.length());
                enabled = true;
                left = DisplayUtils.dpToPxDefault(20) + StringUtils.measureTextWidth(editTextContent, DisplayUtils.spToPx(16));
            }
        }
        if (enabled)
        {
            formatText.setText(formatHintStrSub);
            LayoutParams formatLp = (LayoutParams) formatText.getLayoutParams();
            formatLp.leftMargin = left;
            formatText.setLayoutParams(formatLp);
        }
        else {
            // Content at least as long as the example, counted in digits, clears the text.
            formatText.setText("");
        }
    }

    /**
     * The format hint becomes the ISO's example number, or empty when the ISO is empty or has no
     * example. The current input is reformatted with '+' and the calling code, the hint is updated
     * for that string, then the field's text is replaced with it.
     */
    public void updateIso(String iso,String callingCode) {
        FriendiumLog.debug("updateIsoTest   iso = " + iso);
        if (TextUtils.isEmpty(iso))
        {
            formattedHint = "";
        }else {
            String formatStr = PhoneNumberFormatter.getDisplayExample(iso);
            FriendiumLog.debug("updateIsoTest   format = " + formatStr);
            if (!TextUtils.isEmpty(formatStr)) {
                formattedHint = formatStr;
            }
            else {
                formattedHint = "";
            }
        }

        String currentPhoneNumber = editText.getText() != null ? editText.getText().toString() : "";
        String formatNumber = PhoneNumberFormatter.formatContactNumber("+" + callingCode,  currentPhoneNumber,  iso);
        updateFormatHint(formatNumber);
        editText.setText(formatNumber);
    }

    public void setHint(String strHint) {
        // The hint goes on the TextInputLayout, not on the inner edit text.
        inputLayout.setHint(strHint);
    }
}
