/*
 * Builds its own children in code: an EditText for up to six digits, and a line beneath it whose
 * colour callers set. Every change of the text, typed or from clear(), goes through the
 * TextWatcher to the OnCodeChangeListener as the whole current string. setInputState and reset put
 * the focus back into the field.
 */
package com.cyvabex.im.base.views.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Entry of a numeric verification code: a digits-only field above a coloured line.
 */
public class FCodeEditText extends LinearLayout {

    /**
     * The LengthFilter enforces this cap, so longer typed or pasted input is cut to six
     * characters.
     */
    private static final int MAX_LENGTH = 6;

    public interface OnCodeChangeListener {
        void onCodeChange(String code);
    }

    private final EditText editText;
    private final View line;
    private OnCodeChangeListener codeChangeListener;

    public FCodeEditText(Context context) {
        this(context, null);
    }

    public FCodeEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FCodeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // setFilters replaces any filters the EditText had, leaving only this length cap.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        editText.setGravity(Gravity.CENTER);
        editText.setLetterSpacing(0.5f);
        editText.setBackground(null);
        editText.setSingleLine(true);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        line = new View(context);
        // The line is 2 dp tall but never under 1 px. At density 0.4, (int)(0.8) is 0, and the max
        // keeps the line visible at 1 px.
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, (int) (2 * density))));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged runs after every change with the full text, including
                // setText("") from clear(), so the listener also receives "".
                if (codeChangeListener != null) {
                    codeChangeListener.onCodeChange(s.toString());
                }
            }
        });
    }

    public void setCodeChangeListener(OnCodeChangeListener codeChangeListener) {
        this.codeChangeListener = codeChangeListener;
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }

    /**
     * This is the same string the listener last received.
     */
    public String getText() {
        return editText.getText().toString();
    }

    /**
     * Colour resource of the line under the code.
     */
    public void setLineColor(int colorRes) {
        line.setBackgroundColor(ContextCompat.getColor(getContext(), colorRes));
    }

    /**
     * enabled: the code can be edited; busy: a check of the code is running, shown dimmed.
     */
    public void setInputState(boolean enabled, boolean busy) {
        // Dimming applies to the whole layout, line included, and is set apart from enabled. Focus
        // is only requested when enabling; disabling does not move it.
        editText.setEnabled(enabled);
        setAlpha(busy ? 0.5f : 1f);
        if (enabled) {
            editText.requestFocus();
        }
    }

    /**
     * Empties the field and puts the cursor back into it.
     */
    public void reset() {
        clear();
        editText.requestFocus();
    }

    public void clear() {
        // This goes through the TextWatcher, so the listener is called with "".
        editText.setText("");
    }
}
