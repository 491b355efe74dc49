/*
 * Stateless text helpers for display code: pattern checks, span styling, shortening by length or
 * weighted width, hex and random strings, HTML font-tag highlighting, number formatting, width
 * measurement, and index correction between two strings that differ in spaces. Many methods map
 * null or empty input to an empty or neutral result through TextUtils, while the regex checks need
 * non-null text. The only internal calls are formatMillisAsSeconds to formatNumber, and firstGlyph
 * to startsWithSymbol to isSymbolChar.
 */
package com.cyvabex.im.util;

import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.View;

import com.cyvabex.im.main.app.AppEnv;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    public static boolean isMalformedMyanmar(String text) {
        // The pattern is compiled on every call; find() succeeds on the first matching sequence
        // anywhere, so a single hit marks the whole string.
        Pattern pattern = Pattern.compile("\u1031\u103b|^\u1031|^\u103b|[\u1022-\u1030\u1032-\u1039\u103b-\u103d\u1040-\u104f]\u103b|" +
                "\u1039$|\u103d\u103c|\u103b\u103c|[\u1000-\u1021]\u1039[\u101a\u101b\u101d\u101f\u1022-\u102a\u1031\u1037-\u1039\u103b\u1040-\u104f]|" +
                "\u102e[\u102d\u103e\u1032]|\u1032[\u102d\u102e]|[\u1090-\u1099][\u102b-\u1030\u1032\u1037\u103c-\u103e]|[\u1000-\u102a]\u103a[\u102c-\u102e\u1032-\u1036]|" +
                "[\u1023-\u1030\u1032-\u1039\u1040-\u104f]\u1031|[\u107e-\u1084][\u1001\u1003\u1005-\u100f\u1012-\u1014\u1016-\u1018\u101f]|\u1025\u1039|" +
                "[\u1081\u1083]\u108f|\u108f[\u1060-\u108d]|[\u102d-\u1030\u1032\u1036\u1037]\u1039|\u102c\u1039|\u101b\u103c|" +
                "[^\u1040-\u1049]\u1040\u102d|\u1031?\u1040[\u102b\u105a\u102e-\u1030\u1032\u1036-\u1038]|\u1031?\u1047[\u102c-\u1030\u1032\u1036-\u1038]|" +
                "[\u102f\u1030\u1032]\u1094|\u1039[\u107e-\u1084]");
        Matcher mat = pattern.matcher(text);
        if (mat.find()) {// 判断是否有匹配,使用find方法
            return true;
        } else {
            return false;
        }
    }

    /**
     * 文本中的一个子串变成可点击
     */
    public static CharSequence linkify(String text, String linkText,
                                       final android.view.View.OnClickListener listener,
                                       final boolean underline, final int colorRes) {
        SpannableStringBuilder spannableString = new SpannableStringBuilder(text);
        // Only the first occurrence of linkText gets the spans, and when it is absent the text
        // comes back unstyled. Example: text "Read terms" with linkText "terms" gives spans over 5
        // to 10.
        int startIndex = text.indexOf(linkText);
        if (startIndex >= 0) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    listener.onClick(view);
                }
            };
            int flag = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
            spannableString.setSpan(clickableSpan, startIndex, startIndex + linkText.length(), flag);

            CharacterStyle characterStyle = new CharacterStyle() {
                @Override
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(underline);
                    // The color resource is resolved on each redraw through the app context, and
                    // underlining follows the flag.
                    tp.setColor(AppEnv.getAppContext().getResources().getColor(colorRes));
                }
            };
            spannableString.setSpan(characterStyle, startIndex, startIndex + linkText.length(), flag);
        }
        return spannableString;
    }

    public static String emptyIfNull(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    public static String truncate(String value, int length) {
        // Length counts UTF-16 chars; a negative length with non-empty text makes substring throw.
        if (TextUtils.isEmpty(value)) {
            return "";
        } else if (value.length() <= length) {
            return value;
        } else {
            return value.substring(0, length);
        }
    }

    public static String ellipsizeByWidth(String value, int width) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        int tempWidth = 0;
        int index = 0;
        for (int i = 0; i < value.length(); i++) {
            String temp = value.substring(i, i + 1);
            if (temp.matches("[\u4E00-\u9FA5]")) {//说明是汉字
                tempWidth += 2;
            } else {
                tempWidth += 1;
            }
            if (tempWidth < width) {
                index = i;
            }
        }
        // Trace with "abcdef" and width 4: running widths go 1 to 6, index stops at 2, and the
        // total 6 exceeds 4, so "ab..." is returned.
        if (tempWidth <= width) {
            return value;
        }
        return value.substring(0, index) + "...";
    }

    public static String bytesToHex(byte[] bytes) {
        String re = "";
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps two with any leading
            // zero: 0x0A gives "10a" then "0a", and byte -1, masked to 255, gives "ff".
            re = re + Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return re;
    }

    public static String randomLetters(int length) {
        String hex = "";
        for (int i = 0; i < length; i++) {
            // Math.random() * 26 truncated lies in 0 to 25, so each char is 'a' through 'z'; a
            // length of zero or less gives "".
            char letter = (char) ((int) (97 + (Math.random() * 26)));
            hex += letter;
        }
        return hex;
    }

    /***
     * 关键字高亮
     */
    public static String highlightKeyword(String text, String keyword) {
        // An exact match is tried first, then a case-insensitive one; only the first occurrence is
        // wrapped in the font tag.
        if (TextUtils.isEmpty(text)) {
            return "";
        } else if (TextUtils.isEmpty(keyword)) {
            return text;
        } else if (text.contains(keyword)) {
            int index = text.indexOf(keyword);
            return text.substring(0, index) + "<font color=\"#26a69a\">"
                    + keyword + "</font>" + text.substring(index + keyword.length());
        } else if (text.toLowerCase().contains(keyword.toLowerCase())) {
            int index = text.toLowerCase().indexOf(keyword.toLowerCase());
            String front = text.substring(0, index);
            String end = text.substring(index + keyword.length());
            // The middle is cut from the original text, so its casing is kept: text "HELLO there"
            // with keyword "hello" wraps "HELLO".
            String middle = text.substring(index, index + keyword.length());
            return front + "<font color=\"#26a69a\">" + middle + "</font>" + end;
        } else {
            String[] items = text.split(" ");
            for (String item : items) {
                if (item.contains(keyword)) {
                    int index = item.indexOf(keyword);
                    return text.substring(0, index) + "<font color=\"#26a69a\">"
                            + keyword + "</font>" + text.substring(index + keyword.length());
                } else if (item.toLowerCase().contains(keyword.toLowerCase())) {
                    int index = item.toLowerCase().indexOf(keyword.toLowerCase());
                    String front = text.substring(0, index);
                    String end = text.substring(index + keyword.length());
                    String middle = text.substring(index, index + keyword.length());
                    return front + "<font color=\"#26a69a\">" + middle + "</font>" + end;
                }
            }
            return text;
        }
    }

    /***
     * 判断是否包含大写字母
     */
    public static boolean containsUppercase(String text) {
        // Only ASCII A to Z count; accented or other-script capitals do not.
        Pattern pattern = Pattern.compile("[A-Z]");
        Matcher mat = pattern.matcher(text);
        if (mat.find()) {// 判断是否有匹配,使用find方法
            return true;
        } else {
            return false;
        }
    }

    public static String formatNumber(double number) {
        // US symbols keep '.' as the decimal separator on every device, which the trimming below
        // depends on.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        // Rounds to three decimals using DecimalFormat's default half-even mode.
        DecimalFormat df = new DecimalFormat("#0.000", symbols);//格式化到小数点后3位
        String result = df.format(number);
        if (result.indexOf(".") > 0) {  //去除无用0和小数点
            // Trailing zeros go first, then a bare trailing dot: 1.500 becomes "1.5", and 2.000
            // becomes "2." and then "2".
            result = result.replaceAll("0+?$", "");//去掉多余的0
            result = result.replaceAll("[.]$", "");//如最后一位是.则去掉
        }
        return result;
    }

    public static String formatMillisAsSeconds(long millis) {
        // Dividing by 1000d keeps the fraction, so 1500 ms gives "1.5" and 1234 ms gives "1.234".
        return formatNumber(millis / 1000d);
    }

    /**
     * 测量文本宽度
     */
    public static int measureTextWidth(String text, int textSize) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        Paint paint = new Paint();
        // textSize goes straight to Paint.setTextSize, so it is in pixels; the fresh default Paint
        // ignores any typeface, and the float width is truncated.
        paint.setTextSize(textSize);
        return (int) paint.measureText(text);
    }

    private static boolean isSymbolChar(char c) {
        int type = Character.getType(c);
        return type == 19 || type == 28;
    }

    public static boolean startsWithSymbol(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        String trimText = text.trim();
        if (TextUtils.isEmpty(trimText)) {
            return false;
        }
        return isSymbolChar(trimText.charAt(0));
    }

    public static String firstGlyph(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String trimText = text.trim();
        if (TextUtils.isEmpty(trimText)) {
            return "";
        }
        // One char is returned normally, and two when the trimmed text starts with a char in those
        // two categories; both cuts are taken from the untrimmed text.
        if (!startsWithSymbol(trimText)) {
            return text.substring(0, 1);
        } else {
            if (text.length() < 2) {
                return "";
            } else {
                return text.substring(0, 2);
            }
        }
    }

    public static String formatDecimal(double d, int nn) {
        // Unlike formatNumber, String.format uses the default locale, so the separator may be a
        // comma; (3.14159, 2) gives "3.14".
        return String.format("%." + nn + "f", d);
    }

    /**
     * 计算空格数量，调整下标
     */
    public static int adjustForSpaces(String rawText, String processedText, int index) {
        // Identical, null or empty inputs leave the index as it is.
        if (TextUtils.equals(rawText, processedText)) {
            return index;
        } else if (TextUtils.isEmpty(rawText) || TextUtils.isEmpty(processedText)) {
            return index;
        }
        char[] rawChars = rawText.toCharArray();
        char[] processedChars = processedText.toCharArray();
        // A longer raw text means spaces were removed: each raw space before index whose shifted
        // position in processedText is not a space is counted and subtracted. Trace: raw "a b c",
        // processed "abc", index 4: the spaces at 1 and 3 map to 'b' and 'c', so the count is 2
        // and the result 2 points at 'c'.
        if (rawChars.length > processedChars.length) { //说明processedText删除了空格,计算原来空格的数量
            int spaceCount = 0;
            for (int i = 0; i < rawChars.length; i++) {
                if (rawChars[i] == ' ') {
                    if (i < index) {
                        int checkIndex = i - spaceCount;
                        if (checkIndex < 0 || checkIndex >= processedChars.length || processedChars[checkIndex] != ' ') {
                            ++spaceCount;
                        }
                    } else {
                        break;
                    }
                }
            }
            return index - spaceCount;
        } else { //说明processedText增加了空格,计算增加的空格的数量
            int spaceCount = 0;
            for (int i = 0; i < processedChars.length; i++) {
                if (processedChars[i] == ' ') {
                    if (i < index) {
                        int checkIndex = i - spaceCount;
                        if (checkIndex < 0 || checkIndex >= rawChars.length || rawChars[checkIndex] != ' ') {
                            ++spaceCount;
                        }
                    } else {
                        break;
                    }
                }
            }
            return index + spaceCount;
        }
    }

}
