/*
 * Collects a first name, a last name and an optional avatar URL, checks their length, and sends
 * them to the server on a background task. initViews inflates the layout. initData binds the views
 * and adds text watchers that flag names over 32 GBK-length units and keep a host-supplied save
 * button's state in step; it then sets viewsReady. saveName checks the input again, then runs an
 * AsyncTask that updates the stored AccountInfo and sends a UserInfo request, reporting progress
 * and result through a LoginCallback. avatarClickPending ties avatar taps to checkPermissions,
 * which skips showing the keyboard once after the picker was opened.
 */
package com.cyvabex.im.main.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.protobuf.InvalidProtocolBufferException;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountInfo;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.BaseFragment;
import com.cyvabex.im.base.FFloatingActionButton;
import com.cyvabex.im.base.views.CommonDialog;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.contact.UserInfoHelper;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.app.AccountLogin.LoginCallback;
import com.cyvabex.im.proto.MixchatCommon;
import com.cyvabex.im.proto.MixchatUser;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DialogHelper;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ToastUtils;

import java.lang.ref.WeakReference;

/**
 * Class: FragmentEditName
 * <p>
 * Description: 编辑姓名
 *
 */
public class FragmentEditName extends BaseFragment {

	private MLDraweeView avatarView;
	private FFloatingActionButton cameraButton;
	private EditText firstNameEdit, lastNameEdit;
	private TextInputLayout firstNameLayout;
	private TextInputLayout lastNameLayout;

	/**
	 * The last save task started, kept so cancelSave can cancel it; each saveName call that passes
	 * validation replaces it.
	 */
	private AsyncTask saveTask = null;
	/**
	 * Listener from the latest saveName call that passed validation; cancelSave reports a failed
	 * result to it.
	 */
	private LoginCallback callback = null;
	/**
	 * Held weakly so the fragment does not keep the host's button alive; updateSaveButton returns
	 * early when it is unset or cleared.
	 */
	private WeakReference<FloatingActionButton> saveButtonRef;
	/**
	 * Set by updateAvatar from its first argument; doInBackground sends it only when it is
	 * non-empty.
	 */
	private String avatarUrl;
	private CommonDialog dialog;

	/**
	 * Set at the end of initData; saveName and the error helpers check it so they never touch
	 * views that are not yet bound.
	 */
	private boolean viewsReady = false;
	/**
	 * Set after an avatar tap; checkPermissions reads it to skip showing the keyboard once, then
	 * clears it.
	 */
	private boolean avatarClickPending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initViews() {
		inflateLayout(R.layout.login_edit_name);
	}

	@Override
	public void initData() {
		avatarView = (MLDraweeView) findViewInRoot(R.id.login_edit_avater);
		cameraButton = (FFloatingActionButton) findViewInRoot(R.id.edit_info_camera);

		// The avatar and the camera button behave the same: each opens the picker and marks the
		// tap, so the next checkPermissions call does not raise the keyboard.
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openImagePicker();
				avatarClickPending = true;
			}
		});

		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openImagePicker();
				avatarClickPending = true;
			}
		});

		FrescoUtils.setResourceImage(R.drawable.edit_user_icon, avatarView);
		firstNameEdit = (EditText) findViewInRoot(R.id.login_edit_firtname_edit);
		lastNameEdit = (EditText) findViewInRoot(R.id.login_edit_lastname_edit);
		firstNameLayout = (TextInputLayout)findViewInRoot(R.id.login_edit_first_layout);
		lastNameLayout = (TextInputLayout)findViewInRoot(R.id.login_edit_last_layout);
		// For Burmese with myanmarMode at 1 or above, both layouts switch to the Zawgyi typeface;
		// applyErrorFont does the same for the error text.
		if(LocaleUtils.isBurmese() && FriendiumApplication.myanmarMode >= 1) {
			firstNameLayout.setTypeface(FriendiumApplication.getZawgyiTypeface());
			lastNameLayout.setTypeface(FriendiumApplication.getZawgyiTypeface());
		}
		// Writes false under key_edit_info_finish each time the views are bound.
		PreferenceUtils.setMainBoolean("key_edit_info_finish", false);

		lastNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The limit is counted by EmojiUtils.getGbkLength, not by char count; a null
				// Editable clears the error.
				if (s != null && EmojiUtils.getGbkLength(s.toString()) > 32) {
					showLastNameError();
				} else {
					clearLastNameError();
				}
			}
		});

		firstNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && EmojiUtils.getGbkLength(s.toString()) > 32) {
					showFirstNameError();
				} else {
					clearFirstNameError();
				}

				// Only the first-name watcher refreshes the save button, because updateSaveButton
				// reads only the first name.
				updateSaveButton();
			}
		});

		viewsReady = true;
	}

	@Override
	public void initListeners() {

	}

	private void openImagePicker() {
		if (!isAdded()) return;
		hideKeyboard();
		DialogHelper.showImagePickerSheet((BaseActivity) getActivity(), 0);
	}

	/**
	 * The url argument is stored in the field for upload, while the avatarUrl parameter, which
	 * shadows that field, is what gets displayed. An empty url skips both steps.
	 */
	public void updateAvatar(String url, String avatarUrl) {
		if (!TextUtils.isEmpty(url)) {
			this.avatarUrl = url;
			if(isAdded()) {
				FrescoUtils.loadAvatarUrlMaybeDefault(avatarUrl, avatarView, false);
			}
		}
	}

	public void saveName(final LoginCallback listener) {
		// Checks run in order and stop at the first failure. Unbound views return silently, no
		// network shows a toast, and a bad name sets an error on its layout. The callback is
		// stored and the task started only when every check passes.
		if (!viewsReady) return;

		if (!HostResolver.isNetworkReachable()) {
			ToastUtils.showShortToast(R.string.network_unavailable);
			return;
		}

		final String firstName = firstNameEdit.getText().toString();
		final String lastName = lastNameEdit.getText().toString();

		// 长度不能超过32
		if (TextUtils.isEmpty(firstName)) {
			firstNameLayout.setError(getString(R.string.login_edit_info_toast));
			applyErrorFont();
			return;
		}
		// A first name made only of spaces, such as "  ", passes the empty check above but fails
		// here with the same message.
		if (TextUtils.isEmpty(firstName.trim())) {
			firstNameLayout.setError(getString(R.string.login_edit_info_toast));
			applyErrorFont();
			return;
		}
		if (EmojiUtils.getGbkLength(firstName) > 32) {
			showFirstNameError();
			return;
		}

		// The last name may be empty; only its length is checked.
		if (EmojiUtils.getGbkLength(lastName) > 32) {
			showLastNameError();
			return;
		}

		callback = listener;

		 saveTask = new AsyncTask() {
		 	@Override
			protected void onPreExecute() {
				// onPreExecute runs on the main thread before the background work and tells the
				// listener a save is in progress.
				if (listener != null) {
					listener.onStateChanged(true);
				}
			}

		 	@Override
			protected Boolean doInBackground(Object[] objects) {
				AccountInfo info = AccountManager3.getInstance().getAccount();
				// With no current account, the task returns false without sending a request.
				if (info == null) return false;

				MixchatUser.UserInfo.Builder builder = MixchatUser.UserInfo.newBuilder();
				// The avatar goes into both the local AccountInfo and the request only when a URL
				// has been set; otherwise the request carries no avatar.
				if (!TextUtils.isEmpty(avatarUrl)) {
					info.setAvatar(avatarUrl);
					builder.setAvatar(avatarUrl);
				}

				MixchatCommon.FullName.Builder fullName = MixchatCommon.FullName.newBuilder();
				// info is changed in memory first, but it is persisted through storeAccount only
				// when the server answers with retCode 0.
				info.setFirstName(firstName);
				info.setLastName(lastName);
				fullName.setFirstName(firstName);
				fullName.setLastName(lastName);
				builder.setFullName(fullName.build());
				builder.setUid(AccountManager3.getInstance().getUuid());

				try {
					MixchatUser.SetUserInfoRsp rsp = UserInfoHelper.setUserInfo(builder.build());
					// Success needs a non-null response with retCode 0. Only then is the account
					// stored and ChatManager.selfUin set from its uin.
					if (rsp != null && rsp.getRetCode() == 0) {
						FriendiumLog.debug(simpleClassName + " updateUserInfo success");
						AccountManager3.getInstance().storeAccount(info);
						ChatManager.getInstance().selfUin = info.getUin();
						return true;
					} else {
						FriendiumLog.debug(simpleClassName + " updateUserInfo  rsp = " + (rsp == null ? "null" : rsp.getRetCode()));
						return false;
					}
				} catch (InvalidProtocolBufferException e) {
					// A parse failure is logged and falls through to the final return false.
					FriendiumLog.debug(simpleClassName + " updateUserInfo Exception = " + e.getMessage());
					e.printStackTrace();
				}
				return false;
		 	}

		 	@Override
			protected void onPostExecute(Object o) {
		 		// Runs on the main thread. AsyncTask skips it for a cancelled task, so cancelSave
		 		// reports that outcome itself.
		 		handleResult((Boolean)o);
			}

			protected void handleResult(Boolean success) {
				if (listener != null) {
					// Passes true as the second argument, where cancelSave passes false.
					listener.onLoginResult(success, true, 0);
				}
				// The fragment may have been detached while the request ran, so the button is
				// refreshed only when it is still added.
				if (isAdded()) {
					updateSaveButton();
				}
			}
		 };

		AsyncExecutor.executeOnDefaultPool(saveTask);
	}

	private void showLastNameError() {
		if (!viewsReady) return;
		lastNameLayout.setError(getString(R.string.edit_info_lastname_note));
		applyErrorFont();
	}

	private void clearLastNameError() {
		if (!viewsReady) return;
		lastNameLayout.setError("");
	}

	private void showFirstNameError() {
		if (!viewsReady) return;
		// Uses the same message string as the last-name error.
		firstNameLayout.setError(getString(R.string.edit_info_lastname_note));
		applyErrorFont();
	}

	private void clearFirstNameError() {
		if (!viewsReady) return;
		firstNameLayout.setError("");
	}

	/**
	 * support zawgyi font for error text view
	 */
	public void applyErrorFont() {
		if(LocaleUtils.isBurmese() && FriendiumApplication.myanmarMode >= 1) {
			// Either lookup may return null, and only a TextView result gets the Zawgyi typeface.
			View firstTextView = firstNameLayout.findViewById(R.id.textinput_error);
			View lastTextView = lastNameLayout.findViewById(R.id.textinput_error);
			if(firstTextView != null) {
				if(firstTextView instanceof TextView) {
					((TextView)firstTextView).setTypeface(FriendiumApplication.getZawgyiTypeface());
				}
			}
			if(lastTextView != null) {
				if(lastTextView instanceof TextView) {
					((TextView)lastTextView).setTypeface(FriendiumApplication.getZawgyiTypeface());
				}
			}
		}
	}

	public void cancelSave() {
		// Cancels with interruption, then tells the stored callback the save failed. The callback
		// runs even when no task is running or the task has already finished.
		if (saveTask != null) {
			saveTask.cancel(true);
		}
		if (callback != null) {
			callback.onLoginResult(false, false, 0);
		}
	}

	public void setSaveButton(FloatingActionButton saveButton) {
		saveButtonRef = new WeakReference<>(saveButton);
	}

	public void updateSaveButton() {
		// Does nothing if the fragment is detached or the button is gone. Otherwise it enables the
		// button with the blue tint only for a non-empty first name within 32 units; an empty name
		// gives a disabled button with the class_bg_19 tint.
		if (!isAdded()) return;
		if (saveButtonRef == null || saveButtonRef.get() == null) return;
		String nameStr = firstNameEdit.getText().toString();
		boolean havaName = !TextUtils.isEmpty(nameStr);
		boolean validName = havaName && EmojiUtils.getGbkLength(nameStr) <= 32;
		if (validName) {
			saveButtonRef.get().setBackgroundTintList(AppEnv.getAppContext().getResources().getColorStateList(R.color.theme_color_blue_fab));
			saveButtonRef.get().setEnabled(true);
		} else {
			saveButtonRef.get().setBackgroundTintList(AppEnv.getAppContext().getResources().getColorStateList(R.color.class_bg_19));
			saveButtonRef.get().setEnabled(false);
		}
	}

	public void checkPermissions() {
		boolean camera = PermissionHelper.hasPermission(getActivity(), 2);
		boolean storage = PermissionHelper.hasPermission(getActivity(), 16);
		// If either check fails and the activity is not finishing, a dialog lists only the missing
		// permissions. Otherwise the keyboard opens unless an avatar tap just happened.
		if (!camera || !storage) {
			if (getActivity() != null && !getActivity().isFinishing()) {
				dialog = new CommonDialog.DialogBuilder(getActivity())
										 .setShowStorage(!storage)
										 .setShowCamera(!camera)
										 .create();
				if (dialog != null) {
					dialog.show();
				}
			}
		} else {
			if (!avatarClickPending) {
				showKeyboard();
			}
		}
		// Cleared on every call, so the skip applies to one call only.
		avatarClickPending = false;
	}

	public void dismissPermissionDialog() {
		// Dismisses only the most recently created dialog, and only while it is showing.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void showKeyboard() {
		if(!isAdded()) return;
		KeyboardUtils.focusAndShowKeyboard(getContext(), firstNameEdit);
	}

	public void hideKeyboard() {
		if(!isAdded()) return;
		// Both fields are hidden, since either may hold focus.
		KeyboardUtils.hideEditTextKeyboard(getContext(), firstNameEdit);
		KeyboardUtils.hideEditTextKeyboard(getContext(), lastNameEdit);
	}

}
