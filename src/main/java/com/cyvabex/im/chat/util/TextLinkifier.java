/*
 * Turns plain chat text into clickable or coloured spans. linkify clears any existing URLSpans.
 * For each bit set in its mask, it collects URL, email or phone matches as Tokens through
 * collectMatches, which filters each match, adds a scheme prefix and widens phone matches to take
 * in a leading '+'. removeOverlaps then thins the Token list so that overlapping matches do not
 * both become links, and each remaining Token becomes an MLURLSpan. highlightMentions and
 * highlightAllMembers work on their own, marking "@name" text with a UserLinkSpan or a foreground
 * colour.
 */
package com.cyvabex.im.chat.util;

import android.graphics.Color;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.extra.AtMsg;
import com.cyvabex.im.chat.views.MLURLSpan;
import com.cyvabex.im.chat.views.UserLinkSpan;
import com.cyvabex.im.main.app.AppEnv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextLinkifier {

    // group-1 用户名，group-2 userId
    public static final Pattern MENTION_PATTERN = Pattern.compile("@([^@]+)<([-]{0,}[1-9]{1}[0-9]{0,})>");

    //
    // Phone Number
    //
    public static final Pattern PHONE_PATTERN = Pattern.compile(
            "([0-9]+[\\-]*)?(\\([0-9]+\\)[\\-]*)?([0-9][0-9\\-][0-9\\-]+[0-9])"
    );
    //
    // URL
    //
    public static final Pattern URL_PATTERN = Pattern.compile(
            "(((http|ftp|https|Http|Https)://)|((?<!((http|ftp|https|Http|Https)://))www\\.)).*?((\\w|=|\\?|\\.|\\/|&|-|#|%3A%2F%2F|%2F|%23)+)");

    //
    // Email address
    //
    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+"
    );

    // UrlSpan的预处理Filter，url匹配时不匹配前面是@的字符串
    public static final LinkFilter NOT_AFTER_AT_FILTER = new LinkFilter() {
        @Override
        public final boolean acceptMatch(CharSequence s, int start, int end) {
            if(start == 0){
                return true;
            }
            if(s.charAt(start -1) != '@'){
                return true;
            }else{
                return false;
            }
        }
    };

    /**
     * Keeps only '+' and digits from the whole match, e.g. "(010)123-4567" becomes "0101234567".
     */
    private static final String extractDigits(Matcher m) {
        StringBuilder digits = new StringBuilder();
        String text = m.group();
        for (int i = 0, size= text.length(); i < size; i++) {
            char c = text.charAt(i);
            if (c == '+' || Character.isDigit(c)) {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    // UrlSpan的预处理Filter，匹配的字符中必须包含6到15个数字
    public static final LinkFilter PHONE_DIGITS_FILTER = new LinkFilter() {
        @Override
        public final boolean acceptMatch(CharSequence s, int start, int end) {
            // Counting stops as soon as the 16th digit is seen; "123-45" has 5 digits and is
            // rejected, while "123-456" has 6 and is accepted.
            int digitCount = 0;
            for (int i = start; i < end; i++) {
                if (Character.isDigit(s.charAt(i))) {
                    digitCount++;
                    if (digitCount > 15) {
                        return false;
                    }
                }
            }
            return digitCount >= 6;
        }
    };

    public static final TextTransform PHONE_NORMALIZER = new TextTransform() {
        @Override
        public final String transformUrl(Matcher match, String url) {
            // The url argument is ignored, so the result is built from the match alone, and
            // applyPrefix then adds "tel:" in front of it.
            return extractDigits(match);
        }
    };

    public static final boolean linkify(Spannable text, int mask, LinkFilter filter, boolean notAfterAt){

        // With a zero mask the method returns before touching any span, so existing links stay;
        // bit 1 selects URLs, bit 2 emails and bit 4 phone numbers.
        if(mask == 0){
            return false;
        }

        // Old URLSpans are removed before matching, so calling again on the same text does not
        // stack links; this removal also happens when no new link is found.
        URLSpan[] old = text.getSpans(0, text.length(), URLSpan.class);
        for(int i = old.length - 1; i >= 0; i--) {
            text.removeSpan(old[i]);
        }

        ArrayList<Token> links = new ArrayList<>();

        if((mask & 1) != 0){
            collectMatches(links, text, URL_PATTERN, new String[] { "http://", "https://", "rtsp://" }, NOT_AFTER_AT_FILTER, null, notAfterAt);
        }

        if((mask & 2) != 0){
            collectMatches(links, text, EMAIL_PATTERN, new String[] { "mailto:" }, null, null, notAfterAt);
        }

        if((mask & 4) != 0){
            collectMatches(links, text, PHONE_PATTERN, new String[] { "tel:" }, PHONE_DIGITS_FILTER, PHONE_NORMALIZER, notAfterAt);
        }

        // The three passes can claim the same characters, e.g. digits inside a URL also match the
        // phone pattern, so overlaps must be settled before any span is set.
        removeOverlaps(links);

        if(links.size() == 0){
            return false;
        }

        for(Token token : links){
            addLinkSpan(token.text, token.start, token.end, text);
        }

        return true;
    }

    /**
     * 给文本中每个被@用户名的首次出现加上用户链接Span
     * @param text
     * @param ats
     * @return
     */
    public static final boolean highlightMentions(Spannable text, List<AtMsg.AtUser> ats) {
        // Only the first occurrence of each "@userName" gets a span, users with an empty name are
        // skipped, and the result is true once the early checks pass, however many spans were set.
        String beText = text.toString();
        if(ats == null || ats.isEmpty() || !beText.contains("@")) {
            return false;
        }
        for(AtMsg.AtUser a : ats) {
            if(TextUtils.isEmpty(a.userName)){
                continue;
            }
            String mention = "@"+a.userName;
            int start = beText.indexOf(mention);
            if(start < 0) {
                continue;
            }
            int end = start + mention.length();
            UserLinkSpan userLinkSpan = new UserLinkSpan(a.userId);
            text.setSpan(userLinkSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return true;
    }

    public static final void highlightAllMembers(Spannable text) {
        String beText = text.toString();
        if(TextUtils.isEmpty(beText) || !beText.contains("@")) {
            return;
        }
        // The label comes from the app's string resources through AppEnv's context, so this needs
        // that context to be set; only its first "@" occurrence is coloured.
        String allMember = "@"+AppEnv.getAppContext().getResources().getString(R.string.all_members);
        int start = beText.indexOf(allMember);
        if(start < 0) {
            return;
        }
        int end = start + allMember.length();
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#0067a5"));
        text.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static final void addLinkSpan(String url, int start, int end, Spannable text){
        text.setSpan(new MLURLSpan(url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static final String applyPrefix(String url, String[] prefixes, Matcher m, TextTransform transform){
        // The transform runs before the prefix check, so for phones the prefix test sees the
        // digits-only string.
        if(transform != null){
            url = transform.transformUrl(m, url);
        }
        boolean hasPrefix = false;

        for (int i = 0; i < prefixes.length; i++) {
            if (url.regionMatches(true, 0, prefixes[i], 0,
                    prefixes[i].length())) {
                hasPrefix = true;

                // Fix capitalization if necessary
                if (!url.regionMatches(false, 0, prefixes[i], 0,
                        prefixes[i].length())) {
                    url = prefixes[i] + url.substring(prefixes[i].length());
                }

                break;
            }
        }

        if (!hasPrefix) {
            url = prefixes[0] + url;
        }

        return url;
    }

    private static final void collectMatches(ArrayList<Token> links, Spannable text,
                                             Pattern pattern, String[] prefixes, LinkFilter filter, TextTransform transform, boolean notAfterAt){
        Matcher m = pattern.matcher(text);

        // Phone handling is chosen by the pattern passed in; for URL and email patterns,
        // notAfterAt has no effect here.
        boolean isPhoneNum = PHONE_PATTERN == pattern || PHONE_PATTERN.equals(pattern);

        while (m.find()) {
            boolean hasAt = false;
            boolean hasPlus = false;

            int start = m.start();
            int end = m.end();

            // 如果是手机号，where_start-1处不允许有@符号，并且支持+号开头
            if(isPhoneNum){
                String groupText = text.toString();
                if(start >= 1 && groupText.length() >= start){
                    char prevChar = groupText.charAt(start - 1);
                    if(notAfterAt && prevChar == '@'){
                        continue;
                    }
                    // 没有其他字符，允许存在+号，并且+号前不允许有@
                    if(prevChar == '+'){
                        hasPlus = true;
                    }
                    // For "@+" before the digits, with notAfterAt set, hasAt wins over hasPlus
                    // further down, so the '+' stays outside the token and no '+' is added to the
                    // URL.
                    if(hasPlus && start > 1){
                        char preChar = groupText.charAt(start - 2);
                        if(notAfterAt && preChar == '@'){
                            hasAt = true;
                        }
                    }
                }
            }

            // The filter sees the original match bounds, before any widening over a '+'.
            if (filter == null || filter.acceptMatch(text, start, end)) {

                Token token = new Token();

                String url = applyPrefix(m.group(0), prefixes, m, transform);

                if (isPhoneNum) {
                    if (hasAt) {
                        String groupText = text.toString();
                        token.start = start;
                        for (int i = start; i < end; i++) {
                            if (groupText.charAt(i) == ' ') {
                                token.start = i;
                                break;
                            }
                        }
                    } else if (hasPlus) {
                        token.start = start - 1;
                        url = prefixes[0] + "+" + url.substring(prefixes[0].length());
                    } else {
                        token.start = start;
                    }
                } else {
                    token.start = start;
                }

                token.text = url;
                token.end = end;
                links.add(token);
            }
        }
    }


    
    private static final void removeOverlaps(ArrayList<Token> links) {
        // 按照token的开始和结尾索引值排序
        Collections.sort(links, new Comparator() {
            @Override
            public final int compare(Object a, Object b) {
                Token m1 = (Token) a;
                Token m2 = (Token) b;

                if (m1.start < m2.start) {
                    return -1;
                }

                if (m1.start > m2.start) {
                    return 1;
                }

                if (m1.end < m2.end) {
                    return 1;
                }

                if (m1.end > m2.end) {
                    return -1;
                }

                return 0;
            }

            @Override
            public final boolean equals(Object o) {
                return false;
            }
        });

        // Iterate removing any overlaps 迭代删除任何重叠
        int size = links.size();
        int i = 0;
        // Only neighbours are compared. After a removal, i is not advanced, so the token that slid
        // into place is checked against the same neighbour. For a=[0,10) and b=[5,20), b is not
        // inside a and is longer, so a is removed. Two overlapping tokens of equal length that
        // neither contains the other are both kept.
        while (i < size - 1) {
            Token a = links.get(i);
            Token b = links.get(i + 1);

            int remove = -1;

            //如果第i个元素和第i+1个元素位置有重叠的（因为List按照token的开始和结尾索引值排序过，所以只需处理相邻元素）
            if ((a.start <= b.start) && (a.end > b.start)) {
                //如果b的结束位置不大于a的结束位置，或者a比b长，移除i+1的元素
                if (b.end <= a.end || a.end - a.start > b.end - b.start) {
                    remove = i + 1;
                //如果a比b短，移除i的元素
                } else if (a.end - a.start < b.end - b.start) {
                    remove = i;
                }
                if (remove != -1) {
                    links.remove(remove);
                    size--;
                    continue;
                }
            }
            i++;
        }
    }

    /**
     * Transforms matched Patterns into actual URLs
     */
    public interface TextTransform {
        /**
         * Apply a filter to transform a linkified text into an url
         * @param match The linkified text which has been matched using the Pattern
         * @return The transformed text
         */
        public String transformUrl(final Matcher match, String url);
    }

    /**
     * Filters out links matching Patterns
     */
    public interface LinkFilter {
        /**
         * Examines the character span matched by the pattern and determines if the match
         * should be turned into an actionable link.
         *
         * @param s     The body of text against which the Pattern is being matched
         * @param start The start offset of the matched text
         * @param end   The end offset of the matched text
         * @return Whether this match should be turned into a link
         */
        public boolean acceptMatch(CharSequence s, int start, int end);
    }
}
