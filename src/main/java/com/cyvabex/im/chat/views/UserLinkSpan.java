/*
 * Clickable text span that opens ActivityUserInfo for its uin, passed as the key_uin extra, and
 * draws its text in the link color without underline; its onClick also satisfies
 * View.OnClickListener, so the same object can be set on a view.
 */
package com.cyvabex.im.chat.views;

import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.util.ChatUtil;
import com.cyvabex.im.contact.ui.ActivityUserInfo;
import com.cyvabex.im.main.app.AppEnv;

public class UserLinkSpan extends ClickableSpan implements View.OnClickListener {
	private long uin;

	public UserLinkSpan(long uin) {
		super();
		this.uin = uin;
	}

	@Override
	public void onClick(View widget) {
		// Ignored for a uin of 0 or less, or while ChatUtil.multiSelectMode is set.
		if (uin <= 0 || ChatUtil.multiSelectMode)
			return;
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
		// context rather than from an Activity.
		Intent intent = new Intent(AppEnv.getAppContext(),
				ActivityUserInfo.class);
		intent.putExtra("key_uin", Long.valueOf(uin));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		AppEnv.getAppContext().startActivity(intent);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(AppEnv.getAppContext().getResources()
				.getColor(R.color.link_color));
		ds.setUnderlineText(false); // 设置下划线
	}

}
