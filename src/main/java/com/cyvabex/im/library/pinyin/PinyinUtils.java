/*
 * Builds sort and index keys for names: each Han character is transliterated to Latin letters, and
 * every other code point is kept as is. toSortKey upper-cases that result, and getFirstLetter
 * reduces it to an index letter or '#'. Most other public methods are aliases that forward to
 * these. The character tests work only on ASCII, so non-ASCII letters count as special.
 */
package com.cyvabex.im.library.pinyin;

import android.icu.text.Transliterator;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Pinyin keys for sorting and indexing names. Chinese characters become their pinyin syllable
 * (ICU's Han-Latin transliteration, tones removed); every other character is kept. Names sort
 * letters first, then digits, then everything else.
 */
public class PinyinUtils {

    /**
     * Created on first use and then shared; the synchronized getter keeps threads from building it
     * twice.
     */
    private static Transliterator hanToLatin;

    private static synchronized Transliterator transliterator() {
        if (hanToLatin == null) {
            // Han-Latin gives Latin text with tone marks, and Latin-ASCII then strips the marks.
            hanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return hanToLatin;
    }

    private static boolean isHan(int codePoint) {
        // Decided per code point by its Unicode script.
        return Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN;
    }

    public static String toPinyin(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Steps by code point, not char, so a character outside the BMP (a surrogate pair) is
        // handled as one unit and i advances by 2.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            // Only Han characters go through the transliterator. For example, "a1" comes back
            // unchanged.
            sb.append(isHan(cp) ? transliterator().transliterate(ch) : ch);
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    public static String getPinyin(String text) {
        return toPinyin(text);
    }

    public static String toSortKey(String text) {
        // Locale.US keeps upper-casing the same on every device; under a Turkish locale, for
        // example, "i" would not become "I".
        return toPinyin(text).toUpperCase(Locale.US);
    }

    /**
     * The index letter of a name: 'A'..'Z', or '#' for a name that starts otherwise.
     */
    public static char getFirstLetter(String text) {
        // A null name is treated as empty, and trimming keeps leading spaces from sending a name
        // to '#'. For example, "bob" gives 'B', while "9lives" or "" gives '#'.
        String key = toSortKey(text == null ? "" : text.trim());
        if (key.length() > 0) {
            char c = key.charAt(0);
            if (c >= 'A' && c <= 'Z') {
                return c;
            }
        }
        return '#';
    }

    public static char getIndexLetter(String text) {
        return getFirstLetter(text);
    }

    public static String getLetter(String text) {
        return String.valueOf(getFirstLetter(text));
    }

    public static String getSectionLetter(String text) {
        return getLetter(text);
    }

    public static String toSectionTitle(String text) {
        return getLetter(text);
    }

    public static boolean isLetter(char c) {
        // ASCII letters only.
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public static boolean isSpecialChar(char c) {
        // Anything that is not an ASCII letter or digit, including accented letters and spaces.
        return !isLetter(c) && !isDigit(c);
    }

    public static boolean isFirstGroup(char c) {
        return isLetter(c);
    }

    public static boolean isSecondGroup(char c) {
        return isDigit(c);
    }

    public static boolean isThirdGroup(char c) {
        return isSpecialChar(c);
    }
}
