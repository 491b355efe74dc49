/*
 * Formats phone numbers for display. formatContactNumber reduces a number with
 * CountryCodes.normalizeNumber, drops the "+", and then puts spaces at the group breaks of the
 * country's example number. formatExample takes libphonenumber's international example mobile
 * number for a region and removes the country code. getDisplayExample turns that example into a
 * dash placeholder. All three methods are static and share no state.
 */
package com.cyvabex.im.library.phonenumbers;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cyvabex.im.contact.CountryCodes;
import com.cyvabex.im.contact.model.CountryInfo;
import com.cyvabex.im.library.log.FriendiumLog;

public class PhoneNumberFormatter {

    /**
     * Returns "" for null or empty input. When e164NumberCode is empty or names no known country,
     * the normalized digits come back ungrouped.
     */
    public static String formatContactNumber(String defaultCountry, String phoneNumber, String e164NumberCode) {
        String formatResult = "";
        if(TextUtils.isEmpty(phoneNumber))
            return formatResult;

        formatResult = CountryCodes.normalizeNumber(phoneNumber).replace("+", "");

        if(!TextUtils.isEmpty(e164NumberCode)) {
            CountryInfo countryByIso = CountryCodes.getCountryByIso(e164NumberCode);
            if(null != countryByIso) {
                // The space-separated groups of countryByIso.exampleNumber set the break points. For groups of
                // 3, 4 and 4 and the number 13812345678, spaces go in after 3 and then 7
                // characters, giving "138 1234 5678".
                String[] countryTemplateSplits = countryByIso.exampleNumber.split(" ");
                if(countryTemplateSplits.length > 1) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(formatResult);
                    int offset = 0;
                    int sum = 0;
                    for (String countryTemplateSplit : countryTemplateSplits) {
                        sum += countryTemplateSplit.length();
                        // A space goes in only where a break falls strictly inside the number, so
                        // none is added at the end. For 11 digits with groups 3, 4 and 4, spaces
                        // go in at sums 3 and 7, but not at 11, since 11 is not below 11.
                        if(sum < formatResult.length()) {
                            // offset counts the spaces already inserted, so each later break moves
                            // right by one for every earlier space.
                            sb.insert(sum + offset, " ");
                            offset++;
                        }
                    }
                    formatResult = sb.toString();
                    // A number longer than the template loses all its spaces. For 12 digits with
                    // groups 3, 4 and 4, the grouped form is "138 1234 5678 9", which has 15
                    // characters against the template's 13, so the result falls back to plain
                    // digits.
                    if(formatResult.length() > countryByIso.exampleNumber.length())
                        formatResult = formatResult.replace(" ", "");
                }
            }
        }
        formatResult = formatResult.trim();
        return formatResult;
    }

    public static String formatExample(String region) {
        String tip = "";
        Phonenumber.PhoneNumber exampleNumber = PhoneNumberUtil.getInstance().getExampleNumberForType(region, PhoneNumberUtil.PhoneNumberType.MOBILE);
        if(null != exampleNumber)
        {
            // INTERNATIONAL output begins with "+" and the country code, which the next line
            // removes. The remaining groups may be split by spaces, hyphens or dots, and all of
            // these become spaces.
            String e164 = PhoneNumberUtil.getInstance().format(exampleNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            e164 = e164.replace("+" + exampleNumber.getCountryCode(), "").trim();// 删掉区号
            e164 = e164.replace("-", " ");
            e164 = e164.replace(".", " ");
            return  e164;
        }
        // The result is empty when libphonenumber has no mobile example for the region, such as
        // for an unknown region code.
        return  tip;
    }

    public static String getDisplayExample(String region) {
        String displayExample;
        String example = formatExample(region);
        FriendiumLog.warn("updateIsoTest   getDisplayExampleString   example = " + example);

        if(!TextUtils.isEmpty(example)) {
            char[] exampleChars = example.toCharArray();

            StringBuilder stringBuilder = new StringBuilder();
            // Every digit becomes "—" and every other character becomes a space. So "138 1234
            // 5678" gives "——— ———— ————", which matches the fallback used when no example exists.
            for(char exampleChar : exampleChars) {
                if(exampleChar >= '0' && exampleChar <= '9')
                    stringBuilder.append("—");
                else
                    stringBuilder.append(" ");
            }
            displayExample = stringBuilder.toString();
        } else  displayExample = "——— ———— ————";

        return displayExample;
    }

}
