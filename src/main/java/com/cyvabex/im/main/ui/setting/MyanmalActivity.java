/*
 * A settings screen with two switches. The first one stores a Myanmar-message mode as 1 or -1,
 * both in a preference and in the static FriendiumApplication.myanmarMode. The second stores a
 * Unicode flag in the same two kinds of place. initData looks up and labels the views, and
 * initListeners reads them, so initData must run before initListeners. Each switch change posts an
 * EventParams.ShowEvent so that subscribers can redraw. updateUnicodeVisibility shows the Unicode
 * switch only while the message switch is on.
 */
package com.cyvabex.im.main.ui.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.cyvabex.im.R;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FPreference;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.main.FriendiumApplication;

import org.greenrobot.eventbus.EventBus;

public class MyanmalActivity extends BaseActivity implements View.OnClickListener {

    private FTitleBar titleBar;
    private FPreference messagePref;
    private FPreference unicodePref;
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so text and background colours follow a theme change made while
        // this screen was in the background.
        messagePref.updateTextColors();
        unicodePref.updateTextColors();
        applyViewBackground(rootView);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_myanmal);
    }

    @Override
    protected void initData() {
        rootView = findViewById(R.id.myanmar_root);
        titleBar = findViewById(R.id.myanmar_title);
        messagePref = findViewById(R.id.myanmar_message);
        unicodePref = findViewById(R.id.myanmar_unicode);

        // Reserves 40dp of end padding on the title text.
        titleBar.getTitle().setPaddingRelative(0, 0, DisplayUtils.dpToPxDefault(40.0F), 0);
        titleBar.setTitle(R.string.auto_detect_myanmar_messages);
        // Paired with titleBar.onPause in onDestroy.
        titleBar.onResume();

        messagePref.setTitle(R.string.auto_detect_myanmar_messages);
        messagePref.setCheckBoxVisiable(View.VISIBLE);
        messagePref.setTitleColor(R.color.white);

        unicodePref.setTitle(R.string.use_friendium_unicode);
        unicodePref.setSubTitle(R.string.use_friendium_unicode_disable_note);
        unicodePref.setCheckBoxVisiable(View.VISIBLE);

        titleBar.setBackBtnListener(this);
    }

    @Override
    protected void initListeners() {
        // The default of 0 means "never set". A toggle writes 1 or -1, so only 1 counts as on;
        // both 0 and -1 show the switch unchecked.
        int savedMyanmal = PreferenceUtils.getMainInt("key_user_myanmal", 0);
        // The Unicode flag defaults to true when no value has been saved.
        boolean unicode = PreferenceUtils.getMainBoolean("key_user_myanmal_UNICODE", true);

        messagePref.setChecked(savedMyanmal >= 1);
        unicodePref.setChecked(unicode);

        // The listeners are attached after the saved states are applied, so restoring the switches
        // does not write the values back or post events.
        messagePref.setCheckListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Both the in-memory field and the stored preference are updated, keeping them in
                // step for this run and later launches.
                FriendiumApplication.myanmarMode = checked ? 1 : -1;
                PreferenceUtils.setMainInt("key_user_myanmal", checked ? 1 : -1);
                // Updates the Unicode row's visibility and the highlight colour right away. The
                // font replacement and the event then act on the new mode.
                updateUnicodeVisibility();
                replaceFontInContent();
                EventBus.getDefault().post(new EventParams.ShowEvent());
            }
        });

        unicodePref.setCheckListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                FriendiumApplication.unicodeEnabled = checked;
                PreferenceUtils.setMainBoolean("key_user_myanmal_UNICODE", checked);
                EventBus.getDefault().post(new EventParams.ShowEvent());
            }
        });

        // Applies the visibility once at startup to match the restored switch state, because the
        // listener only fires on later changes.
        updateUnicodeVisibility();
    }

    @Override
    protected void onDestroy() {
        titleBar.onPause();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // The back button is the only view given this listener, so any click here closes the
        // screen.
        finish();
    }

    /**
     * With the message switch on, the Unicode row is shown and the message row gets the blue
     * setting colour. With it off, the Unicode row is removed from layout, and the background
     * depends on night mode.
     */
    private void updateUnicodeVisibility() {
        if (messagePref.isChecked()) {
            unicodePref.setVisibility(View.VISIBLE);
            messagePref.setBackgroundColor(getResources().getColor(R.color.theme_color_blue_setting));
        } else {
            unicodePref.setVisibility(View.GONE);
            // 5: night theme
            if (ThemeUtils.isNightMode()) {
                messagePref.setBackgroundColor(Color.parseColor("#0e191f"));
            } else {
                messagePref.setBackgroundColor(getResources().getColor(R.color.black_50_transparent));
            }
        }
    }
}
