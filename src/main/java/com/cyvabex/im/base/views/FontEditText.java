/*
 * An edit field that chooses among three typefaces when myanmarMode is at least 1. Text that
 * ZawgyiDetector2 flags as Zawgyi gets the Zawgyi typeface. Other text gets the application's
 * Myanmar typeface if unicodeEnabled is set, and the default typeface if not. The constructor
 * judges from the text or else the hint, setText from the new text, and setFontHint from the hint.
 * It also wraps the input connection so that delete presses are reported to OnDelKeyListener and
 * committed text passes through EmojiUtils.replaceEmojis.
 */
package com.cyvabex.im.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.ZawgyiDetector2;

@SuppressLint("AppCompatCustomView")
public class FontEditText extends AppCompatEditText {

  public FontEditText(Context context) {
    super(context);
    initFont(context);
  }

  public FontEditText(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initFont(context);
  }

  public FontEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initFont(context);
  }

  /**
   * For example, with empty text, a non-Zawgyi hint and unicodeEnabled set, the hint decides and
   * the field gets the Myanmar typeface.
   */
  private void initFont(Context context) {
    if (FriendiumApplication.myanmarMode <= 0) {  //如果没有缅语模式，不需要处理
      return;
    }
    //使用text和hint来判断当前编码，
    CharSequence text = getText();
    if (text == null || text.length() == 0) {  //如果当前没有文字输入，则
      text = getHint();
    }
    // When both the text and the hint are empty, the field falls back to the default typeface.
    if (text != null && text.length() > 0) {
      String textString = text.toString();
      if (ZawgyiDetector2.isZawgyiEncoded(textString)) {  //默认编码
        // The isNot checks skip setTypeface when the wanted typeface is already set.
        if (isNotDefaultFont(getTypeface())) {
          useDefaultFont();
        }
      } else {  //标准编码
        if (FriendiumApplication.unicodeEnabled) {
          if (isNotAlternateFont(getTypeface())) {
            useAlternateFont();
          }
        } else {
          useSystemFont();
        }
      }
    } else {
      useSystemFont();
    }
  }

  @Override
  public void setText(CharSequence text, BufferType type) {
    if (FriendiumApplication.myanmarMode >= 1) {  //如果没有缅语模式，不需要处理
      if (text != null && text.length() > 0) {
        String textString = text.toString();
        // These five exact strings always take the non-Zawgyi path, whatever the detector would
        // say about them.
        if (VALUE_NUMBER.equals(textString) || VALUE_PHONE.equals(textString) || VALUE_PHONEPHONE.equals(textString)
            || VALUE_EMAIL.equals(textString) || VALUE_EMAILPHONE.equals(textString)) {
          if (FriendiumApplication.unicodeEnabled) {
            if (isNotAlternateFont(getTypeface())) {
              useAlternateFont();
            }
          } else {
            useSystemFont();
          }
        } else {
          if (ZawgyiDetector2.isZawgyiEncoded(text.toString())) {  //默认编码
            if (isNotDefaultFont(getTypeface())) {
              useDefaultFont();
            }
          } else {  //标准编码
            if (FriendiumApplication.unicodeEnabled) {
              if (isNotAlternateFont(getTypeface())) {
                useAlternateFont();
              }
            } else {
              useSystemFont();
            }
          }
        }
      } else {
        // Clearing the text puts the default typeface back, so the next input is judged from
        // scratch.
        useSystemFont();
      }
    }
    super.setText(text, type);
  }

  /**
   * Matched with equals on the whole text, so they only apply when the text equals one of them
   * exactly.
   */
  private static final String VALUE_NUMBER = "\u101f\u102f\u1010\u103a";
  private static final String VALUE_PHONE = "\u101f\u102f\u1010\u103a\u1000\u1032\u1037";
  private static final String VALUE_PHONEPHONE = "\u101f\u102f\u1010\u103a\u1000\u1032\u1037\u1015\u102b";
  private static final String VALUE_EMAIL = "\u101f\u102f\u1010\u103a\u1000\u1032\u1037\u104b";
  private static final String VALUE_EMAILPHONE = "\u101f\u102f\u1010\u103a\u1000\u1032\u1037\u1015\u102b\u104b";

  /**
   * The hint is always set. The typeface is re-judged from it only when the current typeface is
   * not already Zawgyi, so a field already on Zawgyi keeps it.
   */
  public void setFontHint(CharSequence hint) {
    if (FriendiumApplication.myanmarMode >= 1) {  //如果没有缅语模式，不需要处理
      if (hint != null && hint.length() > 0) {
        if (isNotDefaultFont(getTypeface())) {
          if (ZawgyiDetector2.isZawgyiEncoded(hint.toString())) {  //默认编码
            if (isNotDefaultFont(getTypeface())) {
              useDefaultFont();
            }
          } else {  //标准编码
            if (FriendiumApplication.unicodeEnabled) {
              if (isNotAlternateFont(getTypeface())) {
                useAlternateFont();
              }
            } else {
              useSystemFont();
            }
          }
        }
      }
    }
    setHint(hint);
  }

  @Override
  public void append(CharSequence text, int start, int end) {
    super.append(text, start, end);
  }


  @Override
  public boolean onTextContextMenuItem(int id) {
    return super.onTextContextMenuItem(id);
  }

  /**
   * Null means delete presses are not reported. It is read by the inner connection class.
   */
  private OnDelKeyListener delKeyListener;

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    // The base class can return null, and in that case no wrapper is made.
    InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
    if (inputConnection == null) {
      return null;
    }
    return new DelKeyInputConnection(inputConnection, true);
  }

  //是否不是默认编码字体
  public boolean isNotDefaultFont(Typeface typeface) {
    // A null typeface counts as not Zawgyi, so a field with no typeface set always passes this
    // check.
    if (typeface == null) {  //默认是system字体，非默认编码
      return true;
    }
    return !typeface.equals(FriendiumApplication.getZawgyiTypeface());
  }

  //是否不是标准编码字体
  public boolean isNotAlternateFont(Typeface typeface) {
    if (typeface == null) {  //默认是system字体，非指定编码
      return true;
    }
    return !typeface.equals(FriendiumApplication.getMyanmarTypeface());
  }

  public void useSystemFont() {
    setTypeface(null);
  }

  public void useAlternateFont() {
    setTypeface(FriendiumApplication.getMyanmarTypeface());
  }

  public void useDefaultFont() {
    setTypeface(FriendiumApplication.getZawgyiTypeface());
  }

  public void setOnDelKeyEventListener(OnDelKeyListener listener) {
    delKeyListener = listener;
  }

  /**
   * Wraps the editor's input connection as a mutable wrapper. It reports delete presses to
   * delKeyListener and swaps emoji in committed text before passing each call on.
   */
  private class DelKeyInputConnection extends InputConnectionWrapper {

    public DelKeyInputConnection(InputConnection target, boolean mutable) {
      super(target, mutable);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
      // A one-character backward delete (1, 0) counts as a delete key press. The listener runs
      // before the deletion is passed on, so it sees the text unchanged, even when the field is
      // already empty.
      if ((beforeLength == 1) && (afterLength == 0)) {
        if (delKeyListener != null) {
          delKeyListener.onDelete();
        }
      }
      // errors from the wrapped connection are logged and treated as handled
      try {
        return super.deleteSurroundingText(beforeLength, afterLength);
      } catch (Exception e) {
        e.printStackTrace();
        return true;
      }
    }


    @Override
    public boolean sendKeyEvent(KeyEvent event) {
      // Delete keys sent as key events are reported on key down. On key up, the field returns to
      // the default typeface if the text is now empty.
      if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {//实体键盘删除键判断
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          if (delKeyListener != null) {
            delKeyListener.onDelete();
          }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
          if (FriendiumApplication.myanmarMode >= 1) {
            if (getText() == null || getText().length() == 0) {
              useSystemFont();
            }
          }
        }
      }
      return super.sendKeyEvent(event);
    }

    //用于处理emoji
    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
      // Null or empty text is committed as "". Other text has its emoji replaced, sized to the
      // current font metrics and text size.
      if (!TextUtils.isEmpty(text) && getText() != null) {
        text = EmojiUtils
            .replaceEmojis(text, getPaint().getFontMetricsInt(), (int) getTextSize(), false);
      } else {
        text = "";
      }
      return super.commitText(text, newCursorPosition);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
      return super.setComposingText(text, newCursorPosition);
    }
  }

  /**
   * Callback for delete presses from both the soft and hardware paths. It fires once per press,
   * before the text changes.
   */
  public interface OnDelKeyListener {

    public void onDelete();
  }
}
