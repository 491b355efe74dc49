/*
 * Collects the display name and checks it after every edit. The hosting MUserCreateActivity's next
 * button is enabled only when the text is non-empty and its EmojiUtils.getGbkLength is at most 32.
 * Input that is too long also shows an error message on the surrounding TextInputLayout. The host
 * reads the result through getName and can close the keyboard through hideKeyboard.
 */
package com.cyvabex.im.meet.user.ui.fragment;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseFragment;
import com.cyvabex.im.meet.user.ui.MUserCreateActivity;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.KeyboardUtils;

public class MNameFragment extends BaseFragment {

    private EditText nameEdit;

    private TextInputLayout nameEditLayout;

    @Override
    public void initViews() {
        inflateLayout(R.layout.m_fragment_name);
    }

    @Override
    public void initData() {

        nameEdit = (EditText) findViewInRoot(R.id.name_edit);
        nameEditLayout = (TextInputLayout) findViewInRoot(R.id.name_edit_layout);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                boolean isEmpty = TextUtils.isEmpty(editable);
                // A name measuring 32 passes and one measuring 33 fails.
                boolean nameTooLong = EmojiUtils.getGbkLength(editable.toString()) > 32;
                if (isEmpty || nameTooLong) {
                    MUserCreateActivity activity = getHostActivity();
                    if (activity != null) {
                        activity.updateNextButton(false);
                    }
                }
                else {
                    MUserCreateActivity activity = getHostActivity();
                    if (activity != null) {
                        activity.updateNextButton(true);
                    }
                }

                // The error depends only on length, so emptying the field disables the button
                // without showing an error.
                if (nameTooLong) {
                    nameEditLayout.setError(getString(R.string.edit_info_lastname_note));
                }
                else {
                    nameEditLayout.setError("");
                }
            }
        });
    }

    @Override
    public void initListeners() {

    }

    /**
     * Same rule as the gender step: the host must be MUserCreateActivity, and null means the
     * fragment is detached.
     */
    public MUserCreateActivity getHostActivity() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            return (MUserCreateActivity) activity;
        }
        return null;
    }

    public void hideKeyboard() {
        // Does nothing before initData has found the field or once the fragment is detached and
        // has no context.
        if (!isAdded() || nameEdit == null) {
            return;
        }

        KeyboardUtils.hideEditTextKeyboard(getContext(), nameEdit);
    }

    public String getName(){
        // Null before initData runs, otherwise the text exactly as typed, which may be empty.
        return nameEdit == null ? null : nameEdit.getText().toString();
    }
}
