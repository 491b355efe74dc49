/*
 * URL span that sends taps to an optional listener instead of opening the link, and draws link
 * text in the app's link colour without underline.
 */
package com.cyvabex.im.chat.views;

import android.content.ActivityNotFoundException;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.cyvabex.im.R;
import com.cyvabex.im.main.app.AppEnv;

public class MLURLSpan extends URLSpan {


    View.OnClickListener clickListener = null;


    boolean linkEnabled = true;

    public MLURLSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        if (clickListener != null) {
            clickListener.onClick(widget);
        } else {
            // Without a listener, the default URLSpan opens the link; if no activity handles it,
            // the exception is only printed and the tap does nothing.
            try {
                super.onClick(widget);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(AppEnv.getAppContext().getResources().getColor(R.color.link_color));
        ds.setUnderlineText(false);
    }


    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

}
