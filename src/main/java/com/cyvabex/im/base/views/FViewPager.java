/*
 * A ViewPager whose paging can be switched off, and whose touch events can also go to an outside
 * listener. That listener may ask for interception or be overruled by interceptTouchEvents.
 * IllegalArgumentException thrown from ViewPager's touch handling is logged and counted as not
 * handled.
 */
package com.cyvabex.im.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.cyvabex.im.library.log.FriendiumLog;

public class FViewPager extends ViewPager {

  /**
   * When false, both touch methods return false at once, so the pager neither pages nor intercepts
   * touches.
   */
  private boolean scrollEnabled = true;

  /**
   * When true, the pager never intercepts while a listener is set, even if the listener returned
   * true.
   */
  private boolean interceptTouchEvents = false;

  public FViewPager(@NonNull Context context) {
    super(context);
  }

  public FViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * A null listener is ignored, so an existing listener stays in place.
   */
  public void setTouchListener(OnTouchListener listener) {
    if (listener != null) {
      touchListener = listener;
    }
  }

  private OnTouchListener touchListener;

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (!scrollEnabled) {
      return false;
    }
    try {
      boolean intercept = super.onTouchEvent(ev);
      FriendiumLog.debug("TouchTest  FViewPager  onTouchEvent = " + (scrollEnabled && intercept));
      return scrollEnabled && intercept;
    } catch (IllegalArgumentException e) {
      FriendiumLog.error("FViewPager  onTouchEvent  IllegalArgumentException:" + e.getMessage());
    }
    return false;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (!scrollEnabled) {
      return false;
    }
    try {
      if (touchListener != null) {
        // The listener sees every event before interception is decided, and its true result makes
        // the pager take the gesture.
        boolean swipeBack = touchListener.onTouch(this, ev);
        if (interceptTouchEvents) {
          return false;
        } else if (swipeBack) {
          return scrollEnabled;
        }
      }
      return scrollEnabled && super.onInterceptTouchEvent(ev);
    } catch (IllegalArgumentException e) {
      FriendiumLog.error(
          "FViewPager  onInterceptTouchEvent  IllegalArgumentException:" + e.getMessage());
    }
    return false;
  }

  public void setScrollEnable(boolean enable) {
    scrollEnabled = enable;
  }

  public void setInterceptTouchEvent(boolean enable) {
    interceptTouchEvents = enable;
  }
}
