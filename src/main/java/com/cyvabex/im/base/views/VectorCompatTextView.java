package com.cyvabex.im.base.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView whose compound drawables may be vector drawables on every API level.
 */
public class VectorCompatTextView extends AppCompatTextView {

    public VectorCompatTextView(Context context) {
        super(context);
    }

    public VectorCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VectorCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
