/*
 * Provides a single-field text editor opened for a result. start packs the title, initial text,
 * hint and length limit into the Intent. The screen shows the text with a running "length/max"
 * counter, and the confirm button returns the edited text. Length is measured with
 * EmojiUtils.getGbkLength rather than character count, and any edit that pushes it past the limit
 * is rolled back to the text before that edit. initListeners uses the views found in initData, so
 * it must run after it.
 */
package com.cyvabex.im.meet.user.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.FontEditText;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.KeyboardUtils;

public class MEditTextActivity extends BaseActivity implements View.OnClickListener {

    private final static String EXTRA_TITLE_TEXT = "extra_title_text";
    private final static String EXTRA_DEFAULT_TEXT = "extra_defult_text";
    private final static String EXTRA_HINT_TEXT = "extra_hint_text";
    private final static String EXTRA_MAX_LENGTH = "extra_max_length";

    private FTitleBar titleBar;
    private FontEditText editText;
    private TextView numberText;
    private View editLayout;

    private String titleText;
    private String defaultText;
    private String hintText;

    /**
     * Stays 0 until initListeners reads the extra; the watcher compares every edit against it.
     */
    private int maxLength;

    /**
     * A null activity is ignored. The caller receives RESULT_OK with the text under "result_text"
     * in onActivityResult for requestCode. The back button finishes without setResult, which the
     * caller sees as RESULT_CANCELED.
     */
    public static void start(Activity activity, int requestCode, String title, String defaultText, String hintText, int maxLength) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, MEditTextActivity.class);
        intent.putExtra(EXTRA_DEFAULT_TEXT, defaultText);
        intent.putExtra(EXTRA_TITLE_TEXT, title);
        intent.putExtra(EXTRA_MAX_LENGTH, maxLength);
        intent.putExtra(EXTRA_HINT_TEXT, hintText);
        activity.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBarColorRes(R.color.m_user_status_color);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_medit_text);
    }

    @Override
    protected void initData() {
        titleBar = findViewById(R.id.m_edit_title);
        editText = findViewById(R.id.m_edit_edit);
        numberText = findViewById(R.id.m_edit_num);
        editLayout = findViewById(R.id.m_edit_layout);

        titleBar.setBackBtnListener(this);
        titleBar.setRightBtnListener(this);
        // Default title; initListeners replaces it when a non-empty title extra is present.
        titleBar.setTitle(R.string.about_me);
        titleBar.setRightBtn(R.drawable.action_ok_white_svg);
        titleBar.setBackGroundColor(R.color.m_user_title_color);

        editText.addTextChangedListener(new TextWatcher() {
            // Holds a snapshot of the text and cursor taken before each change, used to restore
            // them when the limit is exceeded.
            CharSequence before = "";
            int selectionStart;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                before = String.valueOf(s);
                selectionStart = editText.getSelectionStart();
                FriendiumLog.warn("beforeTextChangedTest before = " + before);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, with maxLength 10 and text of length 9, a paste that reaches 12
                // restores the snapshot and the old cursor. The counter is not touched, so it
                // keeps showing 9/10.
                int length = EmojiUtils.getGbkLength(s.toString());
                if (length > maxLength) {
                    // The listener is detached while the old text is restored so the restore does
                    // not re-enter afterTextChanged. It is attached again afterwards.
                    editText.removeTextChangedListener(this);
                    EmojiUtils.setEmojiText(before, editText);
                    editText.setSelection(selectionStart);
                    editText.addTextChangedListener(this);
                    FriendiumLog.warn("beforeTextChangedTest 大于 before = " + before);
                } else {
                    numberText.setText(length + "/" + maxLength);
                }
            }
        });
        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere in the layout focuses the field, shows the keyboard and moves
                // the cursor to the end. Any exception from setSelection is only printed.
                KeyboardUtils.focusAndShowKeyboard(MEditTextActivity.this, editText);
                try {
                    editText.setSelection(editText.getText().length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void initListeners() {
        titleText = getIntent().getStringExtra(EXTRA_TITLE_TEXT);
        defaultText = getIntent().getStringExtra(EXTRA_DEFAULT_TEXT);
        hintText = getIntent().getStringExtra(EXTRA_HINT_TEXT);
        // The default of 140 applies only when the extra is absent; start always sets it.
        maxLength = getIntent().getIntExtra(EXTRA_MAX_LENGTH, 140);

        if (!TextUtils.isEmpty(titleText)) {
            titleBar.setTitle(titleText);
        }

        if (!TextUtils.isEmpty(defaultText)) {
            // The watcher from initData also sees this change, and maxLength is already read
            // above, so an initial text over the limit is rolled back to empty.
            EmojiUtils.setEmojiText(defaultText, editText);
        }

        if (!TextUtils.isEmpty(hintText)) {
            editText.setFontHint(hintText);
        }
        // The counter is set here because an empty default text never triggers the watcher, which
        // would otherwise leave it blank.
        if (TextUtils.isEmpty(defaultText)) {
            numberText.setText("0/" + maxLength);
        } else {
            int length = EmojiUtils.getGbkLength(defaultText);
            numberText.setText(length + "/" + maxLength);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.base_title_bar_back_btn:
                finish();
                break;
            case R.id.base_title_bar_right_btn:
                Intent intent = new Intent();
                // Returns the plain string from the editable, then hides the keyboard before
                // finishing.
                intent.putExtra("result_text", editText.getText().toString());
                setResult(RESULT_OK, intent);

                KeyboardUtils.hideEditTextKeyboard(this, editText);
                finish();
                break;
        }
    }
}
