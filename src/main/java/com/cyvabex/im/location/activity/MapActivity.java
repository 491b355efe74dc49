/*
 * Lets the user pick a point from a list of places shown under a map. The intent extras control
 * whether search opens, the title text, the commit button label and an optional header row for
 * choosing no location. Nearby search starts at once when AppEnv already holds a non-zero
 * position, and runs again from the LocationStarter success callback after it writes the new
 * position back to AppEnv; a failed fix shows a toast and closes the screen. The list click
 * handler, the header click handler and PoiAdapter all share selectedIndex, and the check marks
 * are redrawn from it whenever notifyDataSetChanged runs.
 */
package com.cyvabex.im.location.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FontTextView;
import com.cyvabex.im.location.utils.LocationFinder;
import com.cyvabex.im.location.utils.LocationStarter;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.ToastUtils;

/**
 * Registers itself as the list's item click listener in onCreate, so taps on data rows and on the
 * header both reach onItemClick.
 */
public class MapActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private PoiAdapter poiAdapter;
    private ListView poiList;

    private String keyword = "";

    // 选中的item 位置指针
    private int selectedIndex = 0;

    private View loadingView;
    private TextView searchText;

    private boolean locationReady = false;
    /**
     * Read from extra_can_no_chose in onCreate; when true, the list gets the header row, whose
     * selection is stored as selectedIndex -1.
     */
    private boolean noChoseEnabled = false;

    // 最右侧的选中按钮的提交动作
    private FontTextView rightText;
    // 列表顶端的选中按钮
    private View selectorView;

    /**
     * The order of steps matters. poiList must be assigned before addNoChoseHeader, which does
     * nothing while poiList is null. The header is also added before setAdapter, which ListView
     * requires on API levels below 19.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_activity);

        initMap();

        loadingView = findViewById(R.id.poi_loading);

        searchText = findViewById(R.id.search_text);
        // Search opens only when the extra is missing or true; otherwise the search text gets no
        // click listener and stays a plain label.
        if (getIntent().getBooleanExtra("extra_enabled_search", true)) {
            searchText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSearch();
                }
            });
        }

        String title = getIntent().getStringExtra("extra_title_text");
        // A missing or empty extra_title_text keeps the layout's own text.
        if (!TextUtils.isEmpty(title)) {
            searchText.setText(title);
        }

        getIntent().getBooleanExtra("extra_enabled_gestrures", true);
        initGestures();

        // A (0, 0) pair in AppEnv.latitude and AppEnv.longitude counts as no earlier
        // fix. Any other value lets the nearby search start before the fresh fix arrives, and the
        // success callback then runs it again.
        if (AppEnv.latitude != 0 || AppEnv.longitude != 0) {
            searchNearby();
        }

        // The success callback stores the fix in the shared AppEnv fields and then repeats the
        // nearby search. Other screens and the (0, 0) check above read those fields. onFailure
        // closes this screen.
        LocationStarter.startLocating(this, new LocationFinder.LocationResultListener() {
            @Override
            public void onSuccess(double lat, double lng, String type) {
                AppEnv.latitude = lat;
                AppEnv.longitude = lng;
                searchNearby();
            }

            @Override
            public void onFailure() {
                ToastUtils.showContextToast(MapActivity.this, R.string.poi_search_local_failed);
                finish();
            }
        }, true);

        findViewById(R.id.location_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        poiAdapter = new PoiAdapter();
        poiList = findViewById(R.id.poi_list);
        noChoseEnabled = getIntent().getBooleanExtra("extra_can_no_chose", false);
        if (noChoseEnabled) {
            // 添加header，展示不选择位置
            addNoChoseHeader();
        }
        poiList.setAdapter(poiAdapter);
        poiList.setOnItemClickListener(this);
        findViewById(R.id.back_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rightText = findViewById(R.id.right_text);
        String rightTextTitle = getIntent().getStringExtra("extra_commit_hit_title");
        String rightTextTips = getIntent().getStringExtra("extra_commit_hit_text");
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCommitClick();
            }
        });
        String rightBtnText = getIntent().getStringExtra("extra_right_btn_text");
        // The button label is replaced only when extra_right_btn_text is non-empty.
        if (!TextUtils.isEmpty(rightBtnText)) {
            rightText.setText(rightBtnText);
        }

        // 判断定位权限
        if (!PermissionHelper.hasPermission(this, 5)) {
            // When permission 5 is missing, a dialog is shown first. The system request is made
            // only when onConfirm reports isChecked false, and cancelling leaves the screen open
            // without the permission.
            PermissionHelper.showPermissionDialog(this, PermissionHelper.getPermissionDialogType(5), new PermissionHelper.PermissionCallback() {
                @Override
                protected void onConfirm(boolean isChecked) {
                    if (!isChecked) {
                        PermissionHelper.requestPermission(MapActivity.this, 5);
                    }
                }

                @Override
                protected void onCancel() {
                }
            });
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Inflates the header row and keeps its poi_selector child in the selectorView field, so
     * PoiAdapter.notifyDataSetChanged can show that check mark when selectedIndex is below 0. The
     * local variable shadows the field: the local is the whole row that is clicked and added, and
     * the field is only the check mark inside it.
     */
    private void addNoChoseHeader() {
        if (poiList != null) {
            View selectorView = LayoutInflater.from(this).inflate(R.layout.can_no_chose_header, null);
            this.selectorView = selectorView.findViewById(R.id.poi_selector);
            selectorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 marks the header as chosen. getView never gets a negative position, so
                    // every data row hides its mark.
                    selectedIndex = -1;
                    poiAdapter.notifyDataSetChanged();
                }
            });
            poiList.addHeaderView(selectorView);
        }
    }

    /**
     * ListView positions include header rows, so the header count is subtracted to get a data
     * index. Example: with the one header, a tap at position 3 gives index 2. Position 0 gives -1,
     * which is kept in selectedIndex, but the method returns before the list is redrawn.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position - poiList.getHeaderViewsCount();
        if (selectedIndex < 0) {
            return;
        }
        poiAdapter.notifyDataSetChanged();
    }

    /**
     * Draws rows from map_poi_list_item and shows the check mark on the row whose data position
     * equals selectedIndex. This matches the header-adjusted index computed in onItemClick.
     */
    private class PoiAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(MapActivity.this).inflate(R.layout.map_poi_list_item, null);
            }
            TextView nameView = convertView.findViewById(R.id.poi_name);
            TextView addrssView = convertView.findViewById(R.id.poi_address);
            View selectorView = convertView.findViewById(R.id.poi_selector);
            // Convert views are recycled, so the mark is reset to GONE on every bind before
            // visibility is decided; otherwise an old row would keep its mark.
            selectorView.setVisibility(View.GONE);

            if (position == selectedIndex) {
                // 图标已选中样式
                selectorView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * Overridden so the header's check mark, which getView never draws, changes together with
         * the data rows: VISIBLE for a negative index, INVISIBLE otherwise. The null check covers
         * lists built without the header.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (selectorView != null) {
                selectorView.setVisibility(selectedIndex < 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onCommitClick() {
    }

    private void openSearch() {
    }

    private void initGestures() {

    }

    private void searchNearby() {

    }

    @Override
    protected void initViews() {

    }

    private void initMap() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {

    }

}
