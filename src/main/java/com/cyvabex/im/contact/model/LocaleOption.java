/*
 * Couples a Locale with the string resource ids for its title and summary, held as public fields
 * that callers read directly.
 */
package com.cyvabex.im.contact.model;

import androidx.annotation.StringRes;

import java.util.Locale;

public class LocaleOption {
    public Locale locale;
    @StringRes
    public int titleRes;
    @StringRes
    public int summaryRes;

    public LocaleOption(String language, String country, @StringRes int title, @StringRes int summary) {
        this.locale = new Locale(language, country);
        this.titleRes = title;
        this.summaryRes = summary;
    }

    /**
     * Builds the Locale with an empty country, giving a language-only locale.
     */
    public LocaleOption(String language, @StringRes int title, @StringRes int summary) {
        this.locale = new Locale(language, "");
        this.titleRes = title;
        this.summaryRes = summary;
    }
}
