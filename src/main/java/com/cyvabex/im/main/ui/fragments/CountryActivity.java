/*
 * Screen that lists countries for picking a phone country code and returns the choice to the
 * caller. initViews sets the layout, then initData finds the list, builds the adapter and an
 * A–Z-plus-# section indexer over it, and wires the back button. The adapter loads its list once,
 * from CountryCodes.getSplitCountries, when it is constructed. Both the indexer and the click
 * handler read items back from that same adapter. Tapping a row packs the display text, ISO code
 * and first mobile prefix into an Intent and finishes with result code 1101.
 */
package com.cyvabex.im.main.ui.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import androidx.annotation.Nullable;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.FontTextView;
import com.cyvabex.im.base.views.listview.IndexableListView;
import com.cyvabex.im.contact.CountryCodes;
import com.cyvabex.im.contact.model.CountryInfo;
import com.cyvabex.im.library.pinyin.PinyinUtils;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.ThemeUtils;

import java.util.List;

public class CountryActivity extends BaseActivity {

    private View rootView;
    private FTitleBar titleBar;

    private CountryAdapter countryAdapter;

    public CountryActivity() {
        super();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.login_mobile_country);
    }

    @Override
    protected void initData() {
        IndexableListView countryList = (IndexableListView) findViewById(R.id.login_country_list);
        rootView = findViewById(R.id.login_country_root);
        initListView(countryList);
        applyViewBackground(rootView);

        titleBar = (FTitleBar) findViewById(R.id.login_country_title);
        titleBar.setTitle(R.string.login_mobile_number_country);
        titleBar.setBackBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initListView(IndexableListView countryList) {
        countryAdapter = new CountryAdapter();
        countryList.setSectionIndexer(new SectionIndexer() {
            // Section labels, one per character: 26 letters and then '#', so the last section
            // index is 26.
            private String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

            @Override
            public Object[] getSections() {
                String[] sections = new String[letters.length()];
                for (int i = 0; i < letters.length(); i++)
                    sections[i] = String.valueOf(letters.charAt(i));
                return sections;
            }

            @Override
            public int getPositionForSection(int section) {
                int total = countryAdapter.getCount();
                if (section >= letters.length()) {
                    return total - 1;
                }

                for (int k = 0; k < total; ++k) {
                    char c = PinyinUtils.getFirstLetter(((CountryInfo) countryAdapter.getItem(k)).name);
                    if (String.valueOf(letters.charAt(section)).equalsIgnoreCase(
                            String.valueOf(c))) {
                        return k;
                    }
                }
                return 0;
            }

            @Override
            public int getSectionForPosition(int position) {

                if (position < countryList.getHeaderViewsCount()) {
                    return 0;
                }

                if (position >= countryAdapter.getCount()) {
                    return letters.length() - 1;
                }

                char c = PinyinUtils.getFirstLetter(((CountryInfo) countryAdapter.getItem(position)).name);
                return letters.indexOf(c);
            }
        });

        countryList.setIndexVisible(true);
        countryList.setPullDownEnabled(false);
        countryList.setFocusable(true);
        countryList.setFocusableInTouchMode(true);
        countryList.hideIndexer();
        countryList.setAdapter(countryAdapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position includes list header rows, so the header count is subtracted
                // to get the adapter index.
                CountryInfo info = (CountryInfo) countryAdapter.getItem(position - countryList.getHeaderViewsCount());
                String country;
                // The flag is only prefixed on Lollipop and later, matching the row text built in
                // getView.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    country = info.flag + "   " + info.name + "(" + info.code + ")";
                } else {
                    country = info.name + "(" + info.code + ")";
                }

                Bundle args = new Bundle();
                args.putString("country", country);
                args.putString("iso", info.iso);
                // mc_code is the first mobile prefix, or an empty string when the prefix list is
                // null or empty.
                args.putString("mc_code", info.mobilePrefixes != null && !info.mobilePrefixes.isEmpty() ? info.mobilePrefixes.get(0) : "");
                Log.w("onActivityResult", "onItemClick  data = " + country);
                Intent data = new Intent();
                data.putExtras(args);
                // Result code 1101 is the value the caller must match when reading these extras.
                finishWithResult(1101, data);
                CountryActivity.this.finish();
            }
        });

    }

    /**
     * Adapter over the country list from CountryCodes; item ids are simply the positions.
     */
    private class CountryAdapter extends BaseAdapter {

        private List<CountryInfo> countries;

        CountryAdapter() {
            countries = CountryCodes.getSplitCountries();
        }

        @Override
        public int getCount() {
            return countries.size();
        }

        @Override
        public Object getItem(int position) {
            return countries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FontTextView tv = new FontTextView(CountryActivity.this);
            CountryInfo info = countries.get(position);

            String showStr;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (info.mobilePrefixes != null && !info.mobilePrefixes.isEmpty()) {
                    showStr = info.flag + "  " + info.name + "(" + info.code + info.mobilePrefixes.get(0) + ")";
                } else {
                    showStr = info.flag + "  " + info.name + "(" + info.code + ")";
                }
            } else {
                if (info.mobilePrefixes != null && !info.mobilePrefixes.isEmpty()) {
                    showStr = info.name + "(" + info.code + info.mobilePrefixes.get(0) + ")";
                } else {
                    showStr = info.name + "(" + info.code + ")";
                }
            }

            EmojiUtils.setEmojiText(showStr, tv);

            tv.setTextSize(16);

            if(ThemeUtils.isNightMode()){
                tv.setTextColor(Color.WHITE);
            }else{
                tv.setTextColor(Color.parseColor("#212121"));
            }

            // Vertical padding of 20 dp converted to pixels; the horizontal padding is zero.
            int padding = DisplayUtils.dpToPxDefault(20);
            tv.setPadding(0, padding, 0, padding);
            // In right-to-left locales the text direction is forced to RTL so the row reads from
            // the right.
            if (LocaleUtils.isRtl(CountryActivity.this)) {
                tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            return tv;
        }
    }
}
