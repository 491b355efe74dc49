/*
 * Finds emoji sequences in text and covers each one with an EmojiSpan whose drawable is looked up
 * in the EmojiConfig tables. replaceEmojisCounting walks the chars once and builds one sequence at
 * a time in a StringBuilder. A sequence can take surrogate pairs, flag pairs, gender and medical
 * signs, keycaps, listed symbols, skin-tone modifiers, tag runs, zero-width joiners and variation
 * selectors. When doNext marks a sequence complete, createDrawable looks it up and a span is set
 * over its char range. setEmojiText applies this to a TextView, and the remaining helpers add or
 * strip skin tones and measure a string's GBK length.
 */
package com.cyvabex.im.sticker.picker.emoji;

import android.graphics.Paint;
import android.os.Build;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.widget.TextView;

import com.cyvabex.im.library.log.FriendiumLog;

import java.io.UnsupportedEncodingException;

public class EmojiUtils {

    /**
     * Tries emojiMap first, then maps the code once through alternateCodes and tries again. It
     * returns null when neither finds an entry, so callers must check. A found drawable starts
     * with square bounds of largeSize.
     */
    public static EmojiDrawable createDrawable(CharSequence code) {
        EmojiConfig.DiscoverCallback info = EmojiConfig.emojiMap.get(code);
        if (info == null) {
            CharSequence newCode = EmojiConfig.alternateCodes.get(code);
            if (newCode != null) {
                info = EmojiConfig.emojiMap.get(newCode);
            }
        }
        if (info != null) {
            EmojiDrawable ed = new EmojiDrawable(info);
            ed.setBounds(0, 0, EmojiConfig.largeSize, EmojiConfig.largeSize);
            return ed;
        }
        return null;
    }

    public static CharSequence replaceEmojis(CharSequence cs, Paint.FontMetricsInt metrics, int size, boolean createNew) {
        return replaceEmojisCounting(cs, metrics, size, createNew, null);
    }

    /**
     * When count is given, count[0] is raised for each completed sequence, even one with no
     * drawable. If a char that is neither emoji nor 0xFE0F appears while no sequence is open,
     * count[0] is reset to 0 and counting stops, so a non-zero result means only emoji were seen.
     */
    public static CharSequence replaceEmojisCounting(CharSequence cs, Paint.FontMetricsInt metrics, int size, boolean createNew, int[] count) {
        if (cs == null || cs.length() == 0) {
            return cs;
        }
        Spannable s;
        // With createNew false, an existing Spannable gets its spans in place; otherwise a new
        // Spannable copies only the plain text, so the spans cs had are not carried over.
        if (!createNew && cs instanceof Spannable) {
            s = (Spannable) cs;
        } else {
            s = Spannable.Factory.getInstance().newSpannable(cs.toString());
        }
        // prevCh is the index of the char the last step used. emojiStart is the first index of the
        // open sequence, or -1 when none is open. innerLoopAdditionalStringCount is the number of
        // chars the open sequence covers, and it becomes the span length.
        int prevCh = 0;
        StringBuilder emojiCode = new StringBuilder(16);
        try {
            int length = cs.length();

            boolean doNext = false;
            int emojiStart = -1;
            int replacedEmojiCount = 0;

            // Holds the open surrogates packed 16 bits each, with the newest in the low bits; it
            // is reset to 0 whenever a pair is completed.
            long currentEmojiCode = 0;
            int innerLoopAdditionalStringCount = 0;

            for (int i = 0; i < length; i++) {
                char ch = cs.charAt(i);
                doNext = false;
                // a regional indicator right after its high surrogate keeps building a flag
                if ((ch >= 0xD83C && ch <= 0xD83E) || (currentEmojiCode != 0 && (currentEmojiCode & ~0xFFFFFFFFL) == 0
                        && (currentEmojiCode & 0xFFFF) == 0xD83C && ch >= 0xDDE6 && ch <= 0xDDFF)) {
                    if (emojiStart == -1) {
                        emojiStart = i;
                    }
                    emojiCode.append(ch);
                    innerLoopAdditionalStringCount++;
                    currentEmojiCode = ch | (currentEmojiCode << 16);
                } else if (emojiCode.length() > 0 && (ch == 0x2640 || ch == 0x2642 || ch == 0x2695)) {
                    emojiCode.append(ch);
                    innerLoopAdditionalStringCount++;
                    currentEmojiCode = 0;
                    doNext = true;
                } else if (currentEmojiCode > 0 && (ch & 0xF000) == 0xD000) {
                    emojiCode.append(ch);
                    innerLoopAdditionalStringCount++;
                    currentEmojiCode = 0;
                    doNext = true;
                } else if (ch == 0x20E3) {
                    // prevCh is the index where the previous step's char sat. So for '1', 0xFE0F,
                    // 0x20E3 at 0..2 the span starts at 0 with length 2 - 0 + 1 = 3.
                    if (i > 0) {
                        char c = cs.charAt(prevCh);
                        if ((c >= '0' && c <= '9') || c == '#' || c == '*') {
                            innerLoopAdditionalStringCount = i - prevCh + 1;
                            emojiCode.append(c);
                            emojiCode.append(ch);
                            emojiStart = prevCh;
                            doNext = true;
                        }
                    }
                } else {
                    if ((ch == 0x00A9 || ch == 0x00AE || (ch >= 0x203C && ch <= 0x3299)) && EmojiConfig.symbolCodes.containsKey(ch)) {
                        if (emojiStart == -1) {
                            emojiStart = i;
                        }
                        innerLoopAdditionalStringCount++;
                        emojiCode.append(ch);
                        doNext = true;
                    } else if (emojiStart != -1) {
                        innerLoopAdditionalStringCount = 0;
                        emojiCode.setLength(0);
                        emojiStart = -1;
                        doNext = false;
                    } else if (ch != 0xFE0F) {
                        if (count != null) {
                            count[0] = 0;
                            count = null;
                        }
                    }
                }
                // After a completed char, a skin-tone pair (0xD83C, then 0xDFFB..0xDFFF) that
                // follows is added to the sequence. A sequence starting 0xD83C 0xDFF4 absorbs each
                // following two-char tag that begins with 0xDB40.
                if (doNext) {
                    prevCh = i;
                    if (i + 2 < length) {
                        char ch2 = cs.charAt(i + 1);
                        if (ch2 == 0xD83C) {
                            char ch3 = cs.charAt(i + 2);
                            if (ch3 >= 0xDFFB && ch3 <= 0xDFFF) {
                                emojiCode.append(cs.subSequence(i + 1, i + 3));
                                innerLoopAdditionalStringCount += 2;
                                prevCh = i + 2;
                            }
                        } else if (emojiCode.length() >= 2 && emojiCode.charAt(0) == 0xD83C && emojiCode.charAt(1) == 0xDFF4 && ch2 == 0xDB40) {
                            int tagStart = i + 1;
                            while (true) {
                                prevCh = tagStart + 2;
                                emojiCode.append(cs.subSequence(tagStart, prevCh));
                                innerLoopAdditionalStringCount += 2;
                                if (prevCh >= cs.length() || cs.charAt(prevCh) != 0xDB40) {
                                    break;
                                }
                                tagStart = prevCh;
                            }
                            // The tag loop leaves prevCh one past the last tag char; this moves it
                            // back onto that char.
                            prevCh--;
                        }
                    }
                } else {
                    prevCh = i;
                }
                // Looks up to three chars ahead of the last used one. Steps 0 and 2 take one
                // variation selector when a sequence is open or ch is '*' or '1'..'9'. Step 1
                // takes a zero-width joiner and clears doNext, so the sequence stays open and the
                // next emoji joins it.
                int prevCh2 = prevCh;
                for (int j = 0; j < 3; j++) {
                    if (prevCh2 + 1 < length) {
                        char nch = cs.charAt(prevCh2 + 1);
                        if (j == 1) {
                            if (nch == 0x200D) {
                                if (emojiCode.length() > 0) {
                                    emojiCode.append(nch);
                                    innerLoopAdditionalStringCount++;
                                    doNext = false;
                                    prevCh2++;
                                }
                            }
                        } else {
                            if (emojiStart != -1 || ch == '*' || ch >= '1' && ch <= '9') {
                                if (nch >= 0xFE00 && nch <= 0xFE0F) {
                                    innerLoopAdditionalStringCount++;
                                    prevCh2++;
                                }
                            }
                        }
                    }
                }

                // end is the last char this step used; the loop's i++ resumes after it. The check
                // below also catches a skin tone that follows a variation selector.
                int end = prevCh2;
                if (doNext) {
                    if (prevCh2 + 2 < length && cs.charAt(prevCh2 + 1) == 0xD83C) {
                        char ch3 = cs.charAt(prevCh2 + 2);
                        if (ch3 >= 0xDFFB && ch3 <= 0xDFFF) {
                            end = prevCh2 + 2;
                            emojiCode.append(cs.subSequence(prevCh2 + 1, prevCh2 + 3));
                            innerLoopAdditionalStringCount += 2;
                        }
                    }
                }
                if (doNext) {
                    if (count != null) {
                        count[0]++;
                    }
                    EmojiDrawable emoji = EmojiUtils.createDrawable(emojiCode.subSequence(0, emojiCode.length()));
                    if (emoji != null) {
                        EmojiSpan span = new EmojiSpan(emoji, DynamicDrawableSpan.ALIGN_BOTTOM, size, metrics);
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the
                        // span.
                        s.setSpan(span, emojiStart, emojiStart + innerLoopAdditionalStringCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        replacedEmojiCount++;
                    }
                    emojiStart = -1;
                    innerLoopAdditionalStringCount = 0;
                    emojiCode.setLength(0);
                    doNext = false;
                }
                // continue after the characters consumed in this step
                i = end;
                // Below Android M the scan stops after 50 spans, and any later emoji stay plain
                // text.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && replacedEmojiCount >= 50) {
                    break;
                }
            }

        } catch (Exception e) {
            // On any exception the input itself is returned; when it was changed in place, spans
            // set before the failure stay on it.
            return cs;
        }

        return s;
    }

    public static void setEmojiText(CharSequence input, TextView view) {
        if (view == null) {
            return;
        }
        // The view's own font metrics are passed, so each span takes that font's line metrics.
        // Input that is already Spannable gets its spans in place, and empty or null input sets
        // empty text.
        CharSequence data = !TextUtils.isEmpty(input) ? replaceEmojis(input, view.getPaint().getFontMetricsInt(), EmojiConfig.emojiSize, false) : "";
        view.setText(data);
    }

    public static String applySkinTone(String emoji, int skinTone) {
        // skinTone 1..5 selects modifier 0xDFFB..0xDFFF; any other value adds nothing.
        String tone = "";
        switch (skinTone) {
            case 1:
                tone = "\uD83C\uDFFB";
                break;
            case 2:
                tone = "\uD83C\uDFFC";
                break;
            case 3:
                tone = "\uD83C\uDFFD";
                break;
            case 4:
                tone = "\uD83C\uDFFE";
                break;
            case 5:
                tone = "\uD83C\uDFFF";
                break;
        }
        String end = null;
        int length = emoji.length();
        // The tone goes before a trailing joiner plus one char (or plus two chars), so it attaches
        // to the base emoji; base, ZWJ, 0x2640 becomes base, tone, ZWJ, 0x2640.
        if (length > 2 && emoji.charAt(emoji.length() - 2) == 0x200D) {
            end = emoji.substring(emoji.length() - 2);
            emoji = emoji.substring(0, emoji.length() - 2);
        } else if (length > 3 && emoji.charAt(emoji.length() - 3) == 0x200D) {
            end = emoji.substring(emoji.length() - 3);
            emoji = emoji.substring(0, emoji.length() - 3);
        }
        emoji += tone;
        if (end != null) {
            emoji += end;
        }
        return emoji;
    }

    public static String normalizeEmoji(String emoji) {
        if (TextUtils.isEmpty(emoji)) {
            return "";
        }
        // Returns the input if emojiKeys has it, or else the input with all five skin tones
        // removed if emojiKeys has that. Otherwise it returns an empty string.
        if (EmojiConfig.emojiKeys.containsKey(emoji)) {
            return emoji;
        }
        emoji = emoji.replace("\uD83C\uDFFB", "");
        emoji = emoji.replace("\uD83C\uDFFC", "");
        emoji = emoji.replace("\uD83C\uDFFD", "");
        emoji = emoji.replace("\uD83C\uDFFE", "");
        emoji = emoji.replace("\uD83C\uDFFF", "");
        if (EmojiConfig.emojiKeys.containsKey(emoji)) {
            return emoji;
        }
        return "";
    }


    /**
     * GBK byte length minus one per char in 0x4E00..0x9FA5, so each such char counts once; 'ab'
     * plus two such chars gives 6 - 2 = 4. If the charset is missing, the char count is used
     * instead.
     */
    public static int getGbkLength(String str){
        if(null == str || str.length() == 0) {
            return 0;
        }
        int strLength = 0;
        int chineseLength = 0;
        //先尝试按GBK的编码长度
        try {
            strLength = str.getBytes("gbk").length;

            //Chinese characters lie between 0x4E00 and 0x9FA5
            for(int i = 0; i < str.length(); i ++) {
                char c = str.charAt(i);
                if (c >= 19968 && c <= 40869)  {
                    ++chineseLength;
                }
            }

            //count each Chinese character once instead of by its GBK bytes
            if(chineseLength <= strLength) {
                strLength -= chineseLength;
            }
        } catch (UnsupportedEncodingException e) {
            strLength = str.length();
        }

        // Logs both counts at warn level on every call.
        FriendiumLog.warn("getStrLength  length = " + strLength + " , chineseCount = " + chineseLength);
        return strLength;
    }

}
