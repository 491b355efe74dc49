package com.cyvabex.im.library.phonenumbers.internal;

import com.google.i18n.phonenumbers.Phonemetadata;

/**
 * Decides whether a national number fits a PhoneNumberDesc pattern.
 */
public interface NumberMatcher {

  // Returns true if the phone number matches the given pattern.
  boolean matches(CharSequence phoneNumber, Phonemetadata.PhoneNumberDesc pattern,
                  boolean allowOnlyLengthMismatch);
}
