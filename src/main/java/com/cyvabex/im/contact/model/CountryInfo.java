package com.cyvabex.im.contact.model;

import java.util.List;

/**
 * One country of the country list that CountryCodes loads: name, calling code, ISO code, flag
 * emoji, example number, mobile prefixes, number length range and required leading digits.
 * Lists sort by name.
 */
public class CountryInfo implements Comparable<CountryInfo> {
    public String name;
    public String code;
    public String iso;
    public String flag;
    public String exampleNumber;
    public List<String> mobilePrefixes;
    public int maxLength;
    public int minLength;
    public List<String> leadingDigits;

    public CountryInfo(String name, String code, String iso, String flag, String exampleNumber,
                       List<String> mobilePrefixes, int maxLength, int minLength, List<String> leadingDigits) {
        this.name = name;
        this.code = code;
        this.iso = iso;
        this.flag = flag;
        this.exampleNumber = exampleNumber;
        this.mobilePrefixes = mobilePrefixes;
        this.maxLength = maxLength;
        this.minLength = minLength;
        this.leadingDigits = leadingDigits;
    }

    @Override
    public int compareTo(CountryInfo other) {
        return name.compareTo(other.name);
    }
}
