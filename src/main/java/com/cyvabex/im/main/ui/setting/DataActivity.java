/*
 * Shows the activity_data layout and nothing more: initData and initListeners are empty, so the
 * screen binds no data and registers no listeners.
 */
package com.cyvabex.im.main.ui.setting;

import android.os.Bundle;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;

/**
 * 数据和存储
 */
public class DataActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_data);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {

    }

}
