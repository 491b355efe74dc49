/*
 * Fresco drawee view for avatars that can paint a filled circle with centered text on top of the
 * loaded image. setTextInfo or setTextInfoWithColors stores the text, avatar size, text size and
 * colors, and turns the overlay on. setTextVisiable toggles the overlay. onDraw draws the image
 * first, then draws the circle and the text only when the flag is set and the text is non-empty.
 */
package com.cyvabex.im.library.fresco;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.GenericDraweeView;
import com.cyvabex.im.R;
import com.cyvabex.im.main.app.AppEnv;

/**
 * 自定义头像view类
 */

public class MLDraweeView extends GenericDraweeView {

    /**
     * Overlay switch; only a setter given non-empty text or setTextVisiable turns it on.
     */
    private boolean showText = false;
    private String text = "";
    /**
     * Circle diameter and text anchor in pixels, independent of the view's measured size.
     */
    private int avatarSize;
    private int textSize;
    private int textColor;
    private int backgroundColor;


    public MLDraweeView(Context context) {
        super(context);
    }

    public MLDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MLDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MLDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any Throwable from the image draw is swallowed, so the overlay is still painted.
        try {
            super.onDraw(canvas);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if(showText && !TextUtils.isEmpty(text)){
            drawAvatarCircle(canvas);
            drawText(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    private void drawAvatarCircle(Canvas canvas){
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // A color of 0 falls back to the avatar_bg resource, so a fully transparent background
        // can't be requested; the text color works the same way with white.
        if(backgroundColor != 0){
            paint.setColor(backgroundColor);
        }else {
            paint.setColor(AppEnv.getAppContext().getResources().getColor(R.color.avatar_bg));
        }
        // Integer division centers the circle: an avatarSize of 45 gives a center of 22 and a
        // radius of 22.
        canvas.drawCircle(avatarSize/2, avatarSize/2, avatarSize/2, paint);
    }

    private void drawText(Canvas canvas){
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if(textColor != 0){
            paint.setColor(textColor);
        }else {
            paint.setColor(AppEnv.getAppContext().getResources().getColor(R.color.white));
        }
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Shifts the baseline so the text's vertical middle sits on the circle center. Font
        // metrics with top -30 and bottom 8 give 38/2 - 8 = 11, so the baseline is 11 pixels below
        // center.
        float baseline = (fontMetrics.bottom - fontMetrics.top)/2 - fontMetrics.bottom;
        canvas.drawText(text, avatarSize/2, avatarSize/2+baseline, paint);
    }


    /**
     * 更新头像名称，然后强制绘制
     */
    public void setTextInfo(String text,int avatarSize,int textSize){
        // Empty text is ignored, leaving any earlier text and colors in place; the default colors
        // come from the white and avatar_bg resources.
        if(!TextUtils.isEmpty(text)){
            showText = true;
            this.text = text;
            this.avatarSize = avatarSize;
            this.textSize = textSize;
            this.textColor = AppEnv.getAppContext().getResources().getColor(R.color.white);
            this.backgroundColor = AppEnv.getAppContext().getResources().getColor(R.color.avatar_bg);
            invalidate();
        }
    }

    public void setTextInfoWithColors(String text,int avatarSize,int textSize,int textColor,int backgroundColor){
        if(!TextUtils.isEmpty(text)){
            showText = true;
            this.text = text;
            this.avatarSize = avatarSize;
            this.textSize = textSize;
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
            invalidate();
        }
    }

    /**
     * 显示或隐藏文字
     */
    public void setTextVisiable(boolean visiable){
        // Turning this on with no stored text still draws nothing, because onDraw also requires
        // non-empty text.
        this.showText = visiable;
        invalidate();
    }
}
