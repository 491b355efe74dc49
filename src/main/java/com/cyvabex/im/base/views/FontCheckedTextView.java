/*
 * A checked text view that follows the same typeface rule as FontButton, which only applies when
 * myanmarMode is at least 1 and unicodeEnabled is set. Text with Myanmar script gets the
 * application's Zawgyi typeface, and other text gets the default typeface. The check runs after
 * construction and on each setText. Appending is handled more loosely: it can switch to the Zawgyi
 * typeface but never back to the default.
 */
package com.cyvabex.im.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckedTextView;

import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.util.ZawgyiDetector2;

@SuppressLint("AppCompatCustomView")
public class FontCheckedTextView extends AppCompatCheckedTextView {


  public FontCheckedTextView(Context context) {
    super(context);
    initFont(context);
  }

  public FontCheckedTextView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initFont(context);
  }

  public FontCheckedTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initFont(context);
  }

  private void initFont(Context context) {
    if (FriendiumApplication.myanmarMode >= 1) {  //如果没有缅语模式或者没有启用缅语，不需要处理
      if (FriendiumApplication.unicodeEnabled) {
        CharSequence text = getText();
        if (text != null && text.length() > 0) {
          String textString = text.toString();
          if (ZawgyiDetector2.hasMyanmarScript(textString)) {  //带有缅文编码
            useAppFont();
          } else {
            useSystemFont();
          }
        }
      }
    }
  }

  @Override
  public void setText(CharSequence text, BufferType type) {
    if (FriendiumApplication.myanmarMode >= 1) {  //如果没有缅语模式或者没有启用缅语，不需要处理
      if (FriendiumApplication.unicodeEnabled) {
        if (text != null && text.length() > 0) {
          String textString = text.toString();
          if (ZawgyiDetector2.hasMyanmarScript(textString)) {  //带有缅文编码
            useAppFont();
          } else {
            useSystemFont();
          }
        }
      }
    }
    // The typeface is chosen before the text is passed on, so the new text is drawn with it
    // straight away.
    super.setText(text, type);
  }

  @Override
  public void append(CharSequence text, int start, int end) {
    if (FriendiumApplication.myanmarMode >= 1) {  //如果没有缅语模式或者没有启用缅语，不需要处理
      if (FriendiumApplication.unicodeEnabled) {
        if (text != null && text.length() > 0) {
          if (getTypeface() == null) {  //现在文本没有字体，设置
            String textString = text.toString();
            if (ZawgyiDetector2.hasMyanmarScript(textString)) {  //带有缅文编码
              useAppFont();
            }
          }
        }
      }
    }
    super.append(text, start, end);
  }

  public void useSystemFont() {
    setTypeface(null);
  }

  public void useAppFont() {
    setTypeface(FriendiumApplication.getZawgyiTypeface());
  }
}
