/*
 * Overlays a ReverseButton on a ProgressBar of the same size so that one control can act as a
 * plain button, a progress display, a disabled button or a red button. Styled attributes set the
 * initial background, progress drawable, text colour and text size. setShowState switches among
 * the four states, and updateProgress forces the progress state before it pushes a value to both
 * the bar and the button. Text and colour are kept in fields and reapplied by each setShowState
 * call, so setters that only store a field show their effect at the next state change.
 */
package com.cyvabex.im.base.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.StringRes;

import com.cyvabex.im.R;
import com.cyvabex.im.util.BidiUtils;
import com.cyvabex.im.util.DrawableUtils;

public class ProgressButton extends RelativeLayout {

  private ProgressBar progressBar;
  private ReverseButton button;
  /**
   * Holds -1 when the attribute is absent. Only positive ids are applied, and otherwise state 1
   * clears the background with 0.
   */
  private int buttonBackgroundRes;
  private int progressDrawableRes;
  private int progressTextColor;
  private int progressTextSize;
  /**
   * Last value given to updateProgress; it is reapplied to the bar each time state 2 is entered.
   */
  private int progress;
  /**
   * Last value passed to setShowState, and 0 until the first call.
   */
  private int showState;
  private Context context;
  private String progressText;


  public ProgressButton(Context context) {
    this(context, null);
  }

  public ProgressButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray array = context.obtainStyledAttributes(attrs,
        R.styleable.ProgressButton);
    // Attributes are read by position in the ProgressButton styleable array: background, text
    // colour, text size and progress drawable. Their fallbacks are -1, white, 13 and -1.
    buttonBackgroundRes = array.getResourceId(0, -1);
    progressDrawableRes = array.getResourceId(3, -1);
    progressTextSize = array.getInteger(2, 13);
    progressTextColor = array.getColor(1,
        Color.parseColor("#ffffff"));
    array.recycle();
    initViews(context);
  }

  private void initViews(Context context) {
    this.context = context;
    LayoutInflater inflater = LayoutInflater.from(this.context);
    //动态加载进度条
    progressBar = (ProgressBar) inflater
        .inflate(R.layout.progress_button, null, false);
    LayoutParams progressLayoutParams = new LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT
    );
    progressBar.setLayoutParams(progressLayoutParams);
    if (progressDrawableRes > 0) {
      Drawable drawable = DrawableUtils.getDrawable(progressDrawableRes);
      progressBar.setProgressDrawable(drawable);
    }

    button = (ReverseButton) inflater
        .inflate(R.layout.reverse_textview, null, false);
    LayoutParams params = new LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT
    );
    button.setLayoutParams(params);
    // Changes the same params object already set on the button, so the centring rule still applies
    // to it.
    params.addRule(CENTER_IN_PARENT);
    button.setGravity(Gravity.CENTER);
    // The id may name either a drawable or a colour, so both setters are tried, and whichever one
    // fails for that kind of resource is ignored.
    if (buttonBackgroundRes > 0) {
      try {
        button.setBackgroundResource(buttonBackgroundRes);
      } catch (Exception ignored) {

      }
      try {
        button.setBackgroundColor(getResources().getColor(buttonBackgroundRes));
      } catch (Exception ignored) {

      }
    }
    button.setNormalColor(progressTextColor);
    button.setReverseColor(Color.WHITE);
    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, progressTextSize);
    button.getPaint().setFakeBoldText(true);

    // The button is added after the bar so that it draws on top of it.
    addView(progressBar);
    addView(button);
  }


  public int getShowState() {
    return showState;
  }

  /**
   * 设置显示状态：1 普通，2 显示进度，3 不可用，4 红色背景
   */
  public void setShowState(int showState) {
    // Values other than 1 to 4 are still stored, but they change only the text and the text colour
    // below.
    this.showState = showState;
    if (showState == 1) {
      setProgressBarVisible(false);
      button.setEnabled(true);
      button.setReverseStatus(false);
      button.setBackgroundResource(buttonBackgroundRes > 0 ? buttonBackgroundRes : 0);
    } else if (showState == 2) {
      setProgressBarVisible(true);
      progressBar.setProgress(progress);
      button.setEnabled(true);
      button.setReverseStatus(true);
      // A transparent background lets the progress bar behind the button show through.
      button.setBackgroundDrawable(new ColorDrawable(0));
    } else if (showState == 3) {
      setProgressBarVisible(false);
      button.setEnabled(false);
      button.setReverseStatus(false);
      button.setBackground(DrawableUtils.getDrawable(R.drawable.round_rect_button_bg_gray));
    } else if (showState == 4) {
      setProgressBarVisible(false);
      button.setEnabled(true);
      button.setReverseStatus(false);
      button.setBackground(DrawableUtils.getDrawable(R.drawable.round_rect_button_bg_red));
    }

    // Runs on every state change. It resets any percentage label to progressText and applies a
    // colour set earlier through setProgressTextColor.
    button.setText(progressText);
    button.setTextColor(progressTextColor);
  }


  /**
   * 修改progress的背景色
   *
   * @param id 背景色的资源id
   */
  public void setProgressBarBackgroundResource(int id) {
    Drawable drawable = DrawableUtils.getDrawable(id);
    progressBar.setProgressDrawable(drawable);
  }


  public void setProgressText(String text) {
    progressText = text;
    button.setText(progressText);
  }

  /**
   * 设置显示文字
   *
   * @param id 说明文字的资源id
   */
  public void setProgressText(@StringRes int id) {
    // Uses the context saved by initViews.
    progressText = BidiUtils.getLocalizedString(context, id);
    button.setText(progressText);
  }

  /**
   * 设置文字颜色
   *
   * @param color 文字颜色
   */

  public void setProgressTextColor(int color) {
    // Only stored; the colour reaches the button at the next setShowState.
    progressTextColor = color;
  }

  /**
   * 设置文字大小
   *
   * @param size 文字大小
   */
  public void setProgressTextSize(int size) {
    progressTextSize = size;
    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, progressTextSize);
  }

  /**
   * 设置button的progress
   *
   * @param progress button的progress
   */
  public void setProgress(int progress) {
    updateProgress(progress, true);
  }

  /*
   * 设置button的progress
   *
   * @param progress button的progress
   * @param isShowText 是否显示百分比文字
   */
  public void updateProgress(int progress, boolean isShowText) {
    // setShowState(2) runs first, so every call switches to the progress state and resets the
    // label before applyProgress writes the percentage.
    this.progress = progress;
    setShowState(2);
    if (this.showState != 2) {
      return;
    }
    applyProgress(progress, isShowText);
  }

  private void applyProgress(int progress, boolean isShowText) {
    // An out-of-range value such as 120 leaves the reverse fill and the label untouched, even
    // though state 2 is already applied. For 45 with text on, the bar and the reverse fill move to
    // 45 and the label reads 45%.
    if (progress < 0 || progress > 100) {
      return;
    }
    //设置进度条进度
    progressBar.setProgress(progress);
    //设置反显进度进度
    button.setProgress(progress);
    if (isShowText) {
      //设置说明文字
      button.setText(progress + "%");
    }
  }

  /**
   * 设置进度条是否可见
   *
   * @param visible true显示/false隐藏
   */
  public void setProgressBarVisible(boolean visible) {
    progressBar.setVisibility(visible ? VISIBLE : GONE);
  }

  /**
   * 设置button背景资源
   */
  public void setButtonBackgroundResource(int id) {
    // Only stored; it is applied the next time state 1 is set.
    buttonBackgroundRes = id;
  }

  /**
   * 设置button的点击回调
   *
   * @param listener 按钮的点击回调
   */
  public void setButtonClickListener(View.OnClickListener listener) {
    button.setOnClickListener(listener);
  }
}
