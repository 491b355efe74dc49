/*
 * Shows the activity_muser_info layout and nothing more: onCreate only defers to the base class,
 * and initData and initListeners are empty, so no data is loaded or bound.
 */
package com.cyvabex.im.meet.user.ui;

import android.os.Bundle;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;

public class MUserInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_muser_info);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {

    }
}
