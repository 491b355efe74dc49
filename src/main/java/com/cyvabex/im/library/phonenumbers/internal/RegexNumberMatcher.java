/*
 * Checks a number against the national-number pattern of a metadata description, compiling each
 * pattern once through a cache of up to 100 entries. A full match returns true, a match of only a
 * prefix returns the caller's flag, and no match or an empty pattern returns false.
 */
package com.cyvabex.im.library.phonenumbers.internal;

import com.google.i18n.phonenumbers.Phonemetadata;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexNumberMatcher implements NumberMatcher {

  private final PatternCache patternCache;

  public static NumberMatcher create() {
    return new RegexNumberMatcher();
  }

  private RegexNumberMatcher() {
    this.patternCache = new PatternCache(100);
  }

  @Override
  public boolean matches(
      CharSequence number, Phonemetadata.PhoneNumberDesc numberDesc, boolean match) {
    String nationalNumberPattern = numberDesc.getNationalNumberPattern();
    if (nationalNumberPattern.length() == 0) {
      return false;
    }
    return matchesPattern(
        number,
        patternCache.getPattern(nationalNumberPattern),
        match);
  }

  private static boolean matchesPattern(CharSequence numberStr, Pattern pattern, boolean isStrict) {
    Matcher matcher = pattern.matcher(numberStr);
    // lookingAt anchors only at the start, so a pattern that matches "123" within "12345" passes
    // this check. matches then decides between true and the flag.
    if (!matcher.lookingAt()) {
      return false;
    }
    if (matcher.matches()) {
      return true;
    }
    return isStrict;
  }
}
