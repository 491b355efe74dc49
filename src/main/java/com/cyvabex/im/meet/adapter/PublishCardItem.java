/*
 * Holds one prompt's text and builds its card in code: a centred 18 sp dark grey label on a white
 * background with rounded corners.
 */
package com.cyvabex.im.meet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * One prompt card of the publish screen: the text to read while recording.
 */
public class PublishCardItem {

    private final Context context;
    private String content;

    public PublishCardItem(Context context) {
        this.context = context;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public View createView() {
        // Sizes are given in dp and scaled by screen density: at density 3 the 20 dp padding is 60
        // px and the 12 dp corner radius is 36 px.
        float density = context.getResources().getDisplayMetrics().density;
        TextView text = new TextView(context);
        int padding = (int) (20 * density);
        text.setPadding(padding, padding, padding, padding);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(18);
        text.setTextColor(Color.parseColor("#333333"));
        text.setText(content);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(12 * density);
        text.setBackground(bg);
        return text;
    }
}
