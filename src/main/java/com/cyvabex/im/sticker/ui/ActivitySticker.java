/*
 * Shows the sticker settings menu with four entries that open the user's stickers, the sticker
 * store, the favorites list and the downloads list. onCreate builds the whole screen, and one
 * debounced listener dispatches every tap by view id, including the title bar's back button.
 * onResume reapplies the background and each entry's theme, so the page follows a theme change
 * made while it was hidden.
 */
package com.cyvabex.im.sticker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FImagePreference;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.sticker.smileypick.anime.activity.AnimeListActivity;

public class ActivitySticker extends BaseActivity {

    FImagePreference myItem;
    FImagePreference storeItem;
    FImagePreference collectionItem;
    FImagePreference downloadItem;

    private DebouncedClickListener clickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker);

        FTitleBar titleBar = findViewById(R.id.titlebar);

        titleBar.setTitle(getString(R.string.setting_sticker));

        myItem = findViewById(R.id.sticker_my_item);
        storeItem =  findViewById(R.id.sticker_store_item);
        collectionItem = findViewById(R.id.sticker_collection_item);
        downloadItem = findViewById(R.id.sticker_download_item);

        myItem.setIcon(R.drawable.left_sticker_me_svg);
        myItem.setTitle(R.string.my_sticker);
        storeItem.setIcon(R.drawable.left_sticker_store_svg);
        storeItem.setTitle(R.string.sticker_store);
        collectionItem.setIcon(R.drawable.left_sticker_collection_svg);
        collectionItem.setTitle(R.string.fav_sticker_list);
        downloadItem.setIcon(R.drawable.left_sticker_download_svg);
        downloadItem.setTitle(R.string.sticker_download_list);

        // One listener serves all four entries and the back button. It tells them apart by the
        // clicked view's id, and ids outside the switch do nothing.
        clickListener = new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                switch(v.getId()) {
                    // The title bar's back button is matched by this id, so it must be the view
                    // the title bar passes to the listener set below.
                    case R.id.base_title_bar_back_btn:
                        ActivitySticker.this.finish();
                        break;
                    case R.id.sticker_my_item:
                        Intent intent = new Intent();
                        intent.setClass(ActivitySticker.this, ActivityMySticker.class);
                        startActivity(intent);
                        break;
                    case R.id.sticker_store_item:
                        intent = new Intent();
                        intent.setClass(ActivitySticker.this, AnimeListActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.sticker_collection_item:
                        intent = new Intent();
                        intent.setClass(ActivitySticker.this, ActivityStickerCollection.class);
                        startActivity(intent);
                        break;
                    case R.id.sticker_download_item:
                        intent = new Intent();
                        intent.setClass(ActivitySticker.this, ActivityStickerDownload.class);
                        startActivity(intent);
                        break;
                }
            }
        };
        myItem.setOnClickListener(clickListener);
        storeItem.setOnClickListener(clickListener);
        collectionItem.setOnClickListener(clickListener);
        downloadItem.setOnClickListener(clickListener);

        titleBar.setBackBtnListener(clickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyViewBackground(findViewById(R.id.sticker_root));

        // Each entry restyles itself for the current theme on every resume.
        myItem.updateTheme();
        storeItem.updateTheme();
        collectionItem.updateTheme();
        downloadItem.updateTheme();
    }

    /**
     * Layout and listeners are already set up in onCreate, so these three hooks are left empty.
     */
    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {

    }
}
