/*
 * A VideoView that ignores the video's aspect ratio and fills the size its parent offers.
 */
package com.cyvabex.im.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class FVideoView extends VideoView {

  public FVideoView(Context context) {
    super(context);
  }

  public FVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // getDefaultSize returns the size from the spec for EXACTLY and AT_MOST, and the 0 fallback
    // for UNSPECIFIED. The stretched size is then set without calling the parent's measure.
    widthMeasureSpec = getDefaultSize(0, widthMeasureSpec);
    heightMeasureSpec = getDefaultSize(0, heightMeasureSpec);
    setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
  }
}
