/*
 * A send button that inflates its own layout into this frame, holding a label and a background
 * image, which callers set through it; disabling it dims the label to translucent white.
 */
package com.cyvabex.im.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvabex.im.R;

public class SendBtnViewV6 extends FrameLayout{

    private TextView textView;
    private ImageView bgImage;

    public SendBtnViewV6(Context context, AttributeSet attrs) {
        super(context , attrs);
        // Attaches the layout's children to this view, so the lookups below only find the label
        // and image after this call.
        inflate(context, R.layout.send_btn_view_v6, this);
        textView = findViewById(R.id.txt);
        bgImage = findViewById(R.id.bg);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the label's color follows the state; the background image is left unchanged.
        super.setEnabled(enabled);
        if(enabled) {
            textView.setTextColor(getResources().getColor(R.color.white));
        }else {
            textView.setTextColor(getResources().getColor(R.color.white_40_transparent));
        }
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setImageResource(int resId){
        bgImage.setImageResource(resId);
    }
}
