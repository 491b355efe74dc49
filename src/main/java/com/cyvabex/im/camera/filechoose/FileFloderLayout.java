/*
 * Draws one breadcrumb in FileChooseActivity's path row by inflating file_floder_item into itself
 * and exposing its TextView. The activity stores the folder name as the text and the crumb's index
 * as the content description; its click listener reads both to rebuild the path.
 */
package com.cyvabex.im.camera.filechoose;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvabex.im.R;

public class FileFloderLayout extends LinearLayout {
    private Context context;
    private TextView textView;
    public FileFloderLayout(Context context) {
        super(context);
        this.context = context;
        // Inflating with this view as root attaches the layout's children to it, so the lookup
        // just after finds the TextView.
        inflate(this.context, R.layout.file_floder_item, this);
        textView = (TextView)findViewById(R.id.file_floder_tv);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * 设置文字
     * @param text
     */
    public void setTextViewText(CharSequence text){
        textView.setText(text);
    }
    /**
     * 设置点击回调
     * @param onItemClickListener
     */
    public void setTextViewOnClickListener(View.OnClickListener onItemClickListener){
        textView.setOnClickListener(onItemClickListener);
    }
    public CharSequence getTextViewText () {
        return textView.getText();
    }
    public void setTextviewContentDescription(CharSequence contentDescription) {
        textView.setContentDescription(contentDescription);
    }
}
