/*
 * Character and script tests for Myanmar text: printable-character filtering, Unicode block checks
 * for Arabic and Myanmar, a short scan that guesses whether a string holds Myanmar script, and a
 * Zawgyi probability threshold using the app's shared detector. The block checks only work on
 * Lollipop and later; older systems get false, and hasMyanmarScript falls back to StringUtils
 * there.
 */
package com.cyvabex.im.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import com.cyvabex.im.main.FriendiumApplication;

public class ZawgyiDetector2 {
    public static char firstPrintableChar(String str) {
        // Returns a space for empty input or when no character qualifies. Tab and newline pass the
        // filter, so "\n abc" returns the newline.
        if (TextUtils.isEmpty(str)) return ' ';

        int len = str.length();
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            if (isPrintableChar(c) && c != ' ' && c != 0) {
                return c;
            }
        }
        return ' ';
    }

    @SuppressLint("NewApi")
    public static boolean isArabicChar(char c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
            if (block == Character.UnicodeBlock.ARABIC
                    || block == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A
                    || block == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B
                    || block == Character.UnicodeBlock.ARABIC_SUPPLEMENT
                    || block == Character.UnicodeBlock.ALPHABETIC_PRESENTATION_FORMS) {
                return true;
            }
        }

        return false;
    }

    @SuppressLint("NewApi")
    public static boolean isMyanmarChar(char myChar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(myChar);
            if (block == Character.UnicodeBlock.MYANMAR
                    || block == Character.UnicodeBlock.MYANMAR_EXTENDED_A) {
                return true;
            }
        }

        return false;
    }

    /**
     * hasMyanmarChar counts the printable non-space characters seen. The scan ends at the first
     * Myanmar character or after four counted characters. For "abcd" followed by U+1000, it stops
     * at 'd' with no Myanmar found, so the last character is tested and the result is true.
     */
    public static boolean hasMyanmarScript(String srcText) {
        if (TextUtils.isEmpty(srcText)) return false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return StringUtils.isMalformedMyanmar(srcText);
        }

        int start = 0;
        int hasMyanmarChar = 0;
        boolean isMyanmar = false;
        int len = srcText.length();

        for (start = 0; start < len; start++) {
            char myChar = srcText.charAt(start);
            if (isPrintableChar(myChar) && myChar != ' ' && myChar != 0) {
                hasMyanmarChar++;
                if (isMyanmarChar(myChar)) {
                    isMyanmar = true;
                    break;
                }
            }

            if (hasMyanmarChar >= 4) {
                break;
            }
        }

        // start below len - 1 means the last character has not been scanned yet; when start equals
        // len - 1, it already has.
        if (!isMyanmar && hasMyanmarChar >= 4 && start < len - 1) {
            isMyanmar = isMyanmarChar(srcText.charAt(len - 1));
        }

        return isMyanmar;
    }

    public static boolean isZawgyiEncoded(String srcText){
        if (TextUtils.isEmpty(srcText)) return false;
        // Counts as Zawgyi when the detector's probability is at least 0.6.
        return FriendiumApplication.zawgyiDetector.getZawgyiProbability(srcText) >= 0.6;
    }

    // Accepts NUL, tab, newline, carriage return and the valid Unicode ranges
    public static boolean isPrintableChar(char c) {
        // Rejects other control characters, surrogate halves and U+FFFE/U+FFFF, so each half of a
        // surrogate pair counts as not printable.
        return (c == 0x0 ||
                c == 0x9 ||
                c == 0xa ||
                c == 0xd ||
                c >= 0x20 && c <= 0xd7ff ||
                c >= 0xe000 && c <= 0xfffd ||
                c >= 0x10000 && c <= 0x10ffff);
    }
}
