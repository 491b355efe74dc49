/*
 * Clickable text span that opens a fixed FAQ page in MLWebViewActivity when tapped, with user info
 * appended to the URL by appendUserInfo, and draws its text in the link color without underline.
 */
package com.cyvabex.im.chat.views;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity;
import com.cyvabex.im.main.app.AppEnv;

public class ContractFaqSpan extends ClickableSpan {
	private long uin;

	public ContractFaqSpan(long uin) {
		super();
		this.uin = uin;
	}

	@Override
	public void onClick(View widget) {
		// A negative uin turns the click into a no-op, while zero and positive values open the
		// page.
		if (uin < 0)
			return;
		MLWebViewActivity.startUrl(AppEnv.getAppContext(),
				MLWebViewActivity
						.appendUserInfo("http://act.example/contract/faq.html"));
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(AppEnv.getAppContext().getResources()
				.getColor(R.color.link_color));
		ds.setUnderlineText(false); // 设置下划线
	}

}
