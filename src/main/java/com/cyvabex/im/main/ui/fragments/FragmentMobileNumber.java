/*
 * Collects a phone number in two fields on the login screen: a dial-code field (phoneInput) and a
 * national-number field (numberInput). It keeps the country label, ISO code, floating button and
 * error hint in step with them. Text watchers on both fields resolve the country through
 * CountryCodes, strip plus signs and reformat the number with PhoneNumberFormatter, while paste
 * listeners split a pasted international number across the two fields. The isoCode field is
 * written by the watchers, paste handlers, auto-detection and the country-picker result, and the
 * number watcher reads it when formatting. initViews parses the arguments before initData builds
 * and wires the views that every later method uses.
 */
package com.cyvabex.im.main.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.util.FragmentUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.base.BaseFragment;
import com.cyvabex.im.base.views.edittext.FNumberEditText;
import com.cyvabex.im.base.views.edittext.MLEditText;
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity;
import com.cyvabex.im.contact.CountryCodes;
import com.cyvabex.im.contact.model.CountryInfo;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.phonenumbers.PhoneNumberFormatter;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.LoginActivity;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentMobileNumber extends BaseFragment implements View.OnClickListener {
    private FNumberEditText numberInput;
    private MLEditText phoneInput;
    private TextView countryText;
    private ImageButton nextButton;
    private TextView errorText;
    private TextView policyText;
    private TextView titleText;
    /**
     * Dial code without a plus sign, parsed from a "Name (12)" style string or copied from the
     * dial-code field when next is tapped.
     */
    private String dialCode;
    private String countryName;
    private String initialNumber;
    List<CountryInfo> countryList;
    /**
     * ISO code of the current country; emptied when a lookup fails or after a paste, and refilled
     * from the dial code by the number watcher before it formats.
     */
    private String isoCode;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * True after a country comes back from the picker, so the number watcher only matches by
     * prefix within that dial code; any later edit of the dial-code field clears it.
     */
    boolean countryPicked = false;
    /**
     * Held weakly and null until setFloatingButton is called; updateNextButtonState does nothing
     * while it is missing.
     */
    private WeakReference<FloatingActionButton> floatingButtonRef;
    /**
     * Set at the end of initData; focusInput does nothing before then.
     */
    public boolean viewReady = false;

    @Override
    public void initViews() {
        inflateLayout(R.layout.fragment_login_mobile_number);

        Bundle args = getArguments();
        if (args != null) {
            initialNumber = args.getString("number", "");
            String country = args.getString("country");
            if (!TextUtils.isEmpty(country)) {
                // Needs both parentheses, with "(" before ")", or substring throws; e.g. "Name
                // (12)" gives dialCode "12" and countryName "Name " with its trailing space.
                dialCode = country.substring(country.lastIndexOf("(") + 1, country.lastIndexOf(")"));
                countryName = country.substring(0, country.lastIndexOf("("));
            }
        }
    }

    @Override
    public void initData() {
        titleText = (TextView) findViewInRoot(R.id.mobile_num_title);
        countryText = (TextView) findViewInRoot(R.id.login_mobile_country);
        nextButton = (ImageButton) findViewInRoot(R.id.login_mobile_next);
        errorText = (TextView) findViewInRoot(R.id.login_mobile_error);

        // Only this button is disabled here; updateNextButtonState changes the floating button,
        // not this one.
        nextButton.setEnabled(false);

        if (countryName != null) {
            EmojiUtils.setEmojiText(countryName, countryText);
        }

        phoneInput = (MLEditText) findViewInRoot(R.id.login_mobile_numpre);
        if (dialCode != null) {
            // Set before phoneWatcher is attached below, so this text triggers no country lookup.
            phoneInput.setText(dialCode);
            phoneInput.setHint("");
            phoneInput.setSelection(dialCode.length());
        }
        countryList = CountryCodes.getAllCountries();
        phoneInput.addTextChangedListener(phoneWatcher);
        phoneInput.setOnPasteListener(phonePasteListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            phoneInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        numberInput = (FNumberEditText) findViewInRoot(R.id.login_mobile_edittext);
        numberInput.getEditText().setFocusable(true);
        numberInput.getEditText().setFocusableInTouchMode(true);
        numberInput.getEditText().requestFocus();
        numberInput.getEditText().setOnPasteListener(numberPasteListener);
        if (initialNumber != null) {
            // Set before numberWatcher is attached, so the initial number is not reformatted here.
            numberInput.getEditText().setText(initialNumber);
        }
        numberInput.getEditText().addTextChangedListener(numberWatcher);
        // 设置键盘的完成按钮的事件
        numberInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The host is cast to LoginActivity; returning false leaves the done action
                // unconsumed, so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        LoginActivity loginActivity = (LoginActivity)activity;
                        loginActivity.submitMobileNumber();
                    }
                }
                return false;
            }
        });

        policyText = (TextView) findViewInRoot(R.id.login_mobile_policy);
        if (LocaleUtils.isRtl(getContext())) {
            countryText.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        countryText.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        setupPolicyText(getActivity(), policyText);

        // 设置键盘显示监听事件
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                Rect r = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

                int screenHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
                int keypadHeight = r.bottom;
                int top = r.top;
                int quarterHeight = screenHeight / 4;
            }
        };

        // For these two LocaleUtils language ids the title shrinks to 20sp.
        if (LocaleUtils.matchesLanguageId(getContext(), 114)
        || LocaleUtils.matchesLanguageId(getContext(), 105)) {
            titleText.setTextSize(20);
        }

        getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        viewReady = true;
    }

    /**
     * Splits pasted text with CountryCodes.splitRegionNumbers and, when the first result has both
     * a region and a number, puts the region without its plus into the dial-code field and the
     * rest into the number field.
     */
    private MLEditText.OnPasteListener phonePasteListener = new MLEditText.OnPasteListener() {
        @Override
        public void onPaste(String pastedText) {
            List<CountryCodes.RegionNumber> result = CountryCodes.splitRegionNumbers(pastedText);
            if (!result.isEmpty()) {
                CountryCodes.RegionNumber regionNumber = result.get(0);
                if (!TextUtils.isEmpty(regionNumber.region) && !TextUtils.isEmpty(regionNumber.number)) {
                    String country = regionNumber.region.replace("+", "");
                    numberInput.getEditText().setText(regionNumber.number);
                    phoneInput.setText(country);
                    // The watchers fired by setText may rewrite both fields, so a selection index
                    // can fall outside the text; any exception is only printed.
                    try {
                        numberInput.getEditText().setSelection(regionNumber.number.length());
                        phoneInput.setSelection(country.length());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after both watchers have finished, leaving isoCode empty.
                    isoCode = "";
                }
            }
        }
    };

    private MLEditText.OnPasteListener numberPasteListener = new MLEditText.OnPasteListener() {
        @Override
        public void onPaste(String pastedText) {
            // Unlike the dial-code paste, a paste into the number field is only split when it
            // holds an ASCII or full-width plus sign.
            if (!TextUtils.isEmpty(pastedText) && (pastedText.contains("+") || pastedText.contains("＋"))) {
                List<CountryCodes.RegionNumber> result = CountryCodes.splitRegionNumbers(pastedText);
                if (!result.isEmpty()) {
                    CountryCodes.RegionNumber regionNumber = result.get(0);
                    if (!TextUtils.isEmpty(regionNumber.region) && !TextUtils.isEmpty(regionNumber.number)) {
                        String country = regionNumber.region.replace("+", "");
                        numberInput.getEditText().setText(regionNumber.number);
                        phoneInput.setText(country);
                        try {
                            numberInput.getEditText().setSelection(regionNumber.number.length());
                            phoneInput.setSelection(country.length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        isoCode = "";
                    }
                }
            }
        }
    };

    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String temp = s.toString();

            if (temp.contains("+") || temp.contains("＋")) {
                temp = temp.replace("+", "");
                temp = temp.replace("＋", "");
            }

            // Resolves the country from the dial code without plus signs together with the current
            // national number.
            CountryInfo countryInfo = CountryCodes.resolveCountry(temp, (numberInput.getEditText().getText() == null ? "" : numberInput.getEditText().getText().toString()));
            // Reset first, so a failed lookup leaves isoCode empty rather than keeping the
            // previous country.
            isoCode = "";
            if (countryInfo != null) {
                EmojiUtils.setEmojiText(countryInfo.flag + "  " + countryInfo.name, countryText);
                isoCode = countryInfo.iso;
            } else {
                // An empty field shows the "select country code" prompt; any other unresolved text
                // shows "invalid country code".
                if (TextUtils.isEmpty(s)) {
                    EmojiUtils.setEmojiText(LoginActivity.getStringById(R.string.select_country_code), countryText);
                } else {
                    EmojiUtils.setEmojiText(LoginActivity.getStringById(R.string.invalid_country_code), countryText);
                }
            }
            numberInput.updateIso(isoCode, temp);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Detached while the cleaned text is written back, so the setText below does not
            // re-enter this watcher; reattached after the button update.
            phoneInput.removeTextChangedListener(this);
            String temp = s.toString();
            if (!TextUtils.isEmpty(temp) && (temp.contains("+") || temp.contains("＋") || temp.contains(" "))) {
                // e.g. "+1 2" becomes "12" with the cursor at its end.
                String newTemp = temp.replace("+", "");
                newTemp = newTemp.replace("＋", "");
                newTemp = newTemp.replace(" ", "");
                phoneInput.setText(newTemp);
                phoneInput.setSelection(newTemp.length());
            }
            updateNextButtonState();
            phoneInput.addTextChangedListener(this);
            // Every edit of the dial-code field drops the picker's country; onActivityResult
            // detaches this watcher so its own flag survives.
            countryPicked = false;
        }
    };

    private TextWatcher numberWatcher = new TextWatcher() {
        // previousString, lastStart and isDel carry one edit's state from beforeTextChanged
        // through onTextChanged to afterTextChanged.
        CharSequence previousString = "";
        int lastStart = 0;
        boolean isDel = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Snapshot of the whole text before the edit; afterTextChanged compares its length to
            // detect a single inserted character.
            previousString = numberInput.getEditText().getText() == null ? "" : numberInput.getEditText().getText().toString();
            lastStart = start;
            FriendiumLog.debug("indexTest   beforeTextChanged   start = " + start + " , count = " + count + " , after = " + after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateNextButtonState();
            // Cursor position just after the inserted text in the unformatted string; e.g. typing
            // one character at index 3 gives 4.
            lastStart = start + count;

            // A deletion is an edit that removed characters and inserted none.
            if (before > 0 && count == 0) {
                isDel = true;
            } else {
                isDel = false;
            }
            FriendiumLog.debug("indexTest   onTextChanged   start = " + start + " ,"
                    + " count = " + count + " , before = " + before);
            String number = s.toString();

            String areaCode = phoneInput.getText() == null ? "" : phoneInput.getText().toString();
            CountryInfo countryInfo = null;
            if (countryPicked) {
                countryInfo = CountryCodes.matchCountryByPrefix(areaCode, number);
                // With no match for the picked dial code, label and isoCode keep what the picker
                // set.
                if (countryInfo == null) {
                    return;
                }
            } else {
                countryInfo = CountryCodes.resolveCountry(areaCode, number);
            }
            isoCode = "";
            if (countryInfo != null) {
                EmojiUtils.setEmojiText(countryInfo.flag + "  " + countryInfo.name, countryText);
                isoCode = countryInfo.iso;
            } else {
                if (TextUtils.isEmpty(areaCode)) {
                    EmojiUtils.setEmojiText(AppEnv.getAppContext().getText(R.string.select_country_code), countryText);
                } else {
                    EmojiUtils.setEmojiText(AppEnv.getAppContext().getText(R.string.invalid_country_code), countryText);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Detached because formatting calls setText on this same field; reattached further
            // down.
            numberInput.getEditText().removeTextChangedListener(this);
            String number = s.toString();
            boolean needShowUp = false;
            // Exactly one character was added and the text holds a plus: e.g. "123" then "123+"
            // becomes "123", and needShowUp moves focus to the dial-code field.
            if ((previousString.length() + 1 == number.length()) && (number.contains("+") || number.contains("＋"))) {
                number = number.replace("+", "");
                number = number.replace("＋", "");
                needShowUp = true;
            } else if (TextUtils.isEmpty(previousString) && (number.startsWith("+") || number.startsWith("＋"))) {
                List<CountryCodes.RegionNumber> list = CountryCodes.splitRegionNumbers(number);
                if (list != null && !list.isEmpty()) {
                    CountryCodes.RegionNumber regionNumber = list.get(0);
                    phoneInput.setText(regionNumber.region.replace("+", ""));
                    numberInput.getEditText().setText(regionNumber.number);
                    number = regionNumber.number;
                    isoCode = "";
                }
            }
            String areaCode = phoneInput.getText() == null ? "" : phoneInput.getText().toString();
            // When no watcher or paste left an ISO code, it is looked up from the dial code alone.
            if (TextUtils.isEmpty(isoCode)) {
                CountryInfo countryInfo = CountryCodes.getCountryByRegion(areaCode);
                if (countryInfo != null) {
                    isoCode = countryInfo.iso;
                }
            }
            boolean isFormat = true;
            // A deletion that only removed spaces, e.g. "12 34" to "1234", is not reformatted, so
            // the text stays as the user left it.
            if (((isDel) && TextUtils.equals(previousString.toString().replace(" ", ""), number.replace(" ", "")))) {
                isFormat = false;
            }
            // Format & Update.
            if (isFormat) {
                // Formats with "+" plus the dial code, the stripped number and isoCode, and writes
                // the result to both the hint and the field.
                String formatNumber = PhoneNumberFormatter.formatContactNumber("+" + areaCode, number, isoCode);
                numberInput.updateFormatHint(formatNumber);
                numberInput.getEditText().setText(formatNumber);
                FriendiumLog.debug("indexTest  index = " + lastStart + " , formatNumber = " + formatNumber + " , number = " + number);
                // Maps the cursor from the unformatted to the formatted text; if the result falls
                // outside 0 to the formatted length, the cursor goes to the end.
                lastStart = StringUtils.adjustForSpaces(number, formatNumber, lastStart);
                if (lastStart <= formatNumber.length() && lastStart >= 0) {
                    numberInput.getEditText().setSelection(lastStart);
                } else {
                    numberInput.getEditText().setSelection(formatNumber.length());
                }
            }
            numberInput.getEditText().addTextChangedListener(this);
            // Moves focus after the watcher is reattached, placing the cursor at the end of the
            // dial code read above.
            if (needShowUp) {
                KeyboardUtils.focusAndShowKeyboard(AppEnv.getAppContext(), phoneInput);
                phoneInput.setSelection(areaCode.length());
            }
            // Runs on every edit, including those where formatting was skipped.
            updateErrorHint(areaCode, number);
        }
    };

    @Override
    public void initListeners() {
        // An empty ISO makes autoDetectCountry take the country from the locale.
        autoDetectCountry("");
    }

    /**
     * The privacy policy always counts as agreed here.
     */
    public boolean isPolicyAgreed() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens CountryActivity with the current number under request code 1101;
            // onActivityResult accepts a result whose result code is 1101.
            case R.id.login_mobile_country: {
                Bundle args = new Bundle();
                args.putString("number", numberInput.getEditText().getText().toString());
                Intent intent = new Intent(getActivity(), CountryActivity.class);
                intent.putExtras(args);
                startActivityWithResult(intent, 1101);
            } break;

            case R.id.login_mobile_next: {
                Bundle args = new Bundle();
                String number = numberInput.getEditText().getText().toString();
                // Checks run in order (dial code, number, network), and the first failure shows a
                // toast and stops.
                dialCode = phoneInput.getText().toString();

                if (TextUtils.isEmpty(dialCode)) {
                    ToastUtils.showShortToast(R.string.country_code_cannot_Null);
                    return;
                }
                if (TextUtils.isEmpty(number)) {
                    ToastUtils.showShortToast(R.string.register_verify_phone);
                    return;
                }
                if (!HostResolver.isNetworkReachable()) {
                    ToastUtils.showShortToast(R.string.no_connection_alert);
                    return;
                }

                args.putString("number", number);
                // "country" here carries only the dial-code digits, and "number" carries the field
                // text with any spaces the formatter added.
                args.putString("country", dialCode);
                FragmentUtils.addFragment(getActivity(), R.id.activity_login_root, FragmentConfirmCode.class, args, true, true, R.anim.compose_in, R.anim.compose_out);
            } break;

            default:
                break;
        }
    }

    private void setupPolicyText(Activity activity, TextView textView) {
        if (textView == null || activity == null) {
            return;
        }

        // LinkMovementMethod is what lets the clickable spans from linkify receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        String privacy = LoginActivity.getStringById(R.string.privacy_policy);
        String agreement = LoginActivity.getStringById(R.string.user_agreement);
        String privacyPart = String.format(LoginActivity.getStringById(R.string.login_copy_right_part1), privacy);
        // The agreement format receives an extra empty-string argument after the term.
        String agreementPart = String.format(LoginActivity.getStringById(R.string.login_copy_right_part2), agreement, "");

        // The cast needs linkify to return a SpannableStringBuilder; each linked term opens its
        // URL in MLWebViewActivity.
        SpannableStringBuilder builder = (SpannableStringBuilder) StringUtils.linkify(privacyPart, privacy,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View widget) {
                        MLWebViewActivity.startUrl(getContext(), getString(R.string.login_privacy_url));
                    }
                }, false, R.color.theme_color_blue_login);
        SpannableStringBuilder agreementBuilder = (SpannableStringBuilder) StringUtils.linkify(agreementPart, agreement,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View widget) {
                        MLWebViewActivity.startUrl(getContext(), getString(R.string.user_agreement_url));
                    }
                }, false, R.color.theme_color_blue_login);

        // The agreement sentence follows the privacy sentence directly, with no separator added
        // here.
        builder.append(agreementBuilder);
        textView.setText(builder);
    }

    /**
     * @param iso 传空串则自动检测iso；传iso值时，仅在取不到SIM国家码时才使用该值
     */
    public void autoDetectCountry(String iso) {
        // Returns early when detached, since the code below needs a context and the views.
        if (!isAdded()) {
            return;
        }
        if (TextUtils.isEmpty(iso)) {
            // Codes are upper-cased before the lookup; when no code is found, nothing changes.
            iso = LocaleUtils.getCountryCode(getContext()).toUpperCase();
            if (TextUtils.isEmpty(iso)) {
                return;
            }
        } else {
            String simIso = LocaleUtils.getSimCountryCode(getContext()).toUpperCase();
            if (!TextUtils.isEmpty(simIso)) {
                return;
            }
        }

        CountryInfo c = CountryCodes.getCountryByIso(iso);
        if (c != null) {
            // This setText fires phoneWatcher, which resolves a country and clears countryPicked;
            // the label and isoCode set next then replace whatever the watcher chose.
            phoneInput.setText(c.code);
            phoneInput.setSelection(c.code.length());
            EmojiUtils.setEmojiText(c.flag + "  " + c.name, countryText);
            isoCode = c.iso;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.w("onActivityResult", "onActivityResult  resultCode = " + resultCode);
        if (resultCode == 1101) {
            // Extras carry "country" as "Name (12)", plus "iso" and optionally "mc_code".
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String temp = bundle.getString("country");
                String iso = bundle.getString("iso");
                String mcCode = bundle.getString("mc_code");
                Log.w("onActivityResult", "onActivityResult  temp = " + temp + " , iso = " + iso + " , mc = " + mcCode);
                if (!TextUtils.isEmpty(temp)) {
                    dialCode = temp.substring(temp.lastIndexOf("(") + 1, temp.lastIndexOf(")"));
                    countryName = temp.substring(0, temp.lastIndexOf("("));
                    EmojiUtils.setEmojiText(countryName, countryText);
                    // Both watchers are detached while the fields are written, so the picked
                    // country and ISO are not replaced by a fresh lookup; they are reattached
                    // before countryPicked is set.
                    phoneInput.removeTextChangedListener(phoneWatcher);
                    numberInput.getEditText().removeTextChangedListener(numberWatcher);
                    phoneInput.setText(dialCode);
                    phoneInput.setSelection(dialCode.length());
                    isoCode = iso;
                    numberInput.updateIso(isoCode, dialCode);
                    // A non-empty mc_code replaces the number field's text unformatted, with the
                    // cursor at its end.
                    if (!TextUtils.isEmpty(mcCode)) {
                        numberInput.getEditText().setText(mcCode);
                        numberInput.getEditText().setSelection(mcCode.length());
                    }
                    phoneInput.addTextChangedListener(phoneWatcher);
                    numberInput.getEditText().addTextChangedListener(numberWatcher);
                    countryPicked = true;
                    updateErrorHint(dialCode, (numberInput.getEditText().getText() != null ? numberInput.getEditText().getText().toString() : ""));
                }
            }
        }
    }

    /**
     * Returns only the dial code with a leading plus, e.g. "12" gives "+12"; an empty field gives
     * "+" and the national number comes from getNumber.
     */
    public String getFullNumber() {
        if (phoneInput == null || phoneInput.getText() == null) {
            return "";
        }
        return "+" + phoneInput.getText().toString();
    }

    public String getNumber() {
        if (numberInput == null
                || numberInput.getEditText() == null
                || numberInput.getEditText().getText() == null) {
            return "";
        }
        // Returns the field text as shown, including spaces inserted by the formatter.
        return numberInput.getEditText().getText().toString();
    }

    public void focusInput() {
        if (!viewReady) {
            return;
        }
        numberInput.getEditText().setFocusable(true);
        numberInput.getEditText().setFocusableInTouchMode(true);
        numberInput.getEditText().requestFocus();
    }

    public void setFloatingButton(FloatingActionButton button) {
        floatingButtonRef = new WeakReference<>(button);
    }

    /**
     * The button is blue-tinted and enabled only when both the dial code and the number are
     * non-empty; otherwise it is grey and disabled.
     */
    private void updateNextButtonState() {
        if (floatingButtonRef == null || floatingButtonRef.get() == null) {
            return;
        }
        String ctryCode = phoneInput.getText().toString();
        String phone = numberInput.getEditText().getText().toString();
        if (TextUtils.isEmpty(ctryCode) || TextUtils.isEmpty(phone)) {
            floatingButtonRef.get().setBackgroundTintList(AppEnv.getAppContext().getResources().getColorStateList(R.color.class_bg_19));
            floatingButtonRef.get().setEnabled(false);
        } else {
            floatingButtonRef.get().setBackgroundTintList(AppEnv.getAppContext().getResources().getColorStateList(R.color.theme_color_blue_fab));
            floatingButtonRef.get().setEnabled(true);
        }
    }

    /**
     * Shows warnings for a normalized number that is too long or starts with none of the country's
     * mobile prefixes; an unknown dial code hides the hint.
     */
    private void updateErrorHint(String ctryCode, String mobileNumber) {
        final String number = CountryCodes.normalizeNumber(mobileNumber);
        CountryInfo countryInfo = CountryCodes.getCountryByRegion(ctryCode);
        if (countryInfo == null) {
            errorText.setVisibility(View.GONE);
            return;
        }

        boolean isLenConsistent = false;
        boolean isCheckAreaCode = false;

        if (countryInfo.maxLength > 0) {
            // Set only when maxLength is positive; e.g. maxLength 10 and 11 digits give the "too
            // long" warning.
            isLenConsistent = number.length() > countryInfo.maxLength;
        }
        if (countryInfo.minLength > 0) {
            int minLength = countryInfo.minLength;
        }
        number.length();
        // With prefixes "7" and "8", the number "612" matches neither, so after the inversion
        // below the flag means a prefix warning is due.
        if (countryInfo.mobilePrefixes != null && !countryInfo.mobilePrefixes.isEmpty() && !TextUtils.isEmpty(number)) {
            isCheckAreaCode = false;
            for (String area : countryInfo.mobilePrefixes) {
                if (number.startsWith(area)) {
                    isCheckAreaCode = true;
                    break;
                }
            }

            // 缅甸号码允许以09或0开头
            if ("mm".equalsIgnoreCase(countryInfo.iso) && !isCheckAreaCode) {
                // For ISO "mm", a number starting with "09" or equal to "0" also counts as a valid
                // start.
                if (number.startsWith("09") || number.equalsIgnoreCase("0")) {
                    isCheckAreaCode = true;
                }
            }
            isCheckAreaCode = !isCheckAreaCode;
        }

        if (!isLenConsistent && !isCheckAreaCode) {
            errorText.setVisibility(View.GONE);
        } else {
            // Both warnings can show at once; each line ends with a newline, and the prefix
            // warning lists every prefix joined by ", ".
            StringBuilder stringBuilder = new StringBuilder();

            if (isCheckAreaCode) {
                String area = "";
                for (String str : countryInfo.mobilePrefixes) {
                    if (TextUtils.isEmpty(area)) {
                        area += str;
                    } else {
                        area += ", ";
                        area += str;
                    }
                }

                stringBuilder.append(String.format(LoginActivity.getStringById(R.string.first_digit_mobile_warning), area) + "\n");
            }
            if (isLenConsistent) {
                stringBuilder.append(LoginActivity.getStringById(R.string.too_long_mobile_warning) + "\n");
            }

            errorText.setVisibility(View.VISIBLE);
            errorText.setText(stringBuilder.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here so onEvent receives PauseEvent; unregistration happens in onDestroyView.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.PauseEvent event) {
        if (event == null || !isAdded()) {
            return;
        }

        titleText.setText(LoginActivity.getStringById(R.string.login_mobile_number_title));
        numberInput.setHint(LoginActivity.getStringById(R.string.login_mobile_number_number));
        setupPolicyText(getActivity(), policyText);
    }


}
