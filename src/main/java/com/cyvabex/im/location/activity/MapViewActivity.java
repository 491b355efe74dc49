/*
 * Shows one target point read from extra_latitude and extra_longitude. The screen closes with a
 * toast when both are 0, and hands the point to MapUtils.showMapGoogle when the layout cannot be
 * inflated. The user's position comes first from AppEnv, then from LocationStarter, and is kept in
 * userLatLng; openNavigation needs it together with targetLatLng. The map is requested through
 * getMapAsync only after the permission dialog resolves. This happens directly when permission 5
 * is already held, from the dialog's cancel, from onRequestPermissionsResult, or from onResume
 * when pendingPermission was set. onMapReady then adds the marker and moves the camera onto the
 * target.
 */
package com.cyvabex.im.location.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.location.utils.LocationFinder;
import com.cyvabex.im.location.utils.LocationStarter;
import com.cyvabex.im.location.utils.MapUtils;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.ToastUtils;

import java.io.IOException;
import java.util.List;

/**
 * Shows one target point from the intent extras on a Google map, with a marker, the user's own
 * position and a link out to navigation. The user's coordinates are also written to
 * AppEnv.latitude and AppEnv.longitude for other screens.
 */
public class MapViewActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Holds the extra_address value, not extra_title. It is used as the title bar text, the
     * initial address line and the marker title.
     */
    private String title;

    /**
     * Set only when the intent carries address_detail; otherwise both stay null and showAddress
     * returns without changing the rows.
     */
    private String placeName;
    private String placeDetail;

    private TextView poiNameView;
    private TextView poiAddressView;

    /**
     * Null until AppEnv holds a non-zero earlier position or LocationStarter succeeds. While it is
     * null, openNavigation only shows a toast.
     */
    private LatLng userLatLng;

    private FTitleBar titleBar;

    // 快速定位按钮
    private FloatingActionButton placeBtn;
    /**
     * Created on the first moveToMyLocation call that has the permission, then reused for later
     * calls.
     */
    private FusedLocationProviderClient locationClient;

    // 地图中的目标
    private LatLng targetLatLng;

    /**
     * Assigned in onMapReady. Before that it is null, so moveToMyLocation only updates AppEnv and
     * leaves the camera alone.
     */
    private GoogleMap googleMap;

    // 权限框，如果弹出的话，dismiss掉
    private Dialog permissionDialog;

    // 是否在等待权限弹窗里的选择
    private boolean pendingPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout flags let content extend under the status bar while the bar keeps an opaque
        // color. API 21 is the first level with setStatusBarColor and setNavigationBarColor, hence
        // the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // 取消设置透明状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // 需要设置这个flag才能调用setStatusBarColor来设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.miworld_status_color));
            window.setNavigationBarColor(getResources().getColor(R.color.black_20_transparent));
        }


        Intent intent = getIntent();
        // Missing extras default to 0, so an intent without coordinates falls into the (0, 0)
        // check below.
        double lat = intent.getDoubleExtra("extra_latitude", 0);
        double lon = intent.getDoubleExtra("extra_longitude", 0);

        // These locals are used only by the MapUtils.showMapGoogle fallback. The title field is
        // read from extra_address instead.
        String title = intent.getStringExtra("extra_title");
        String address = intent.getStringExtra("extra_address");
        this.title = intent.getStringExtra("extra_address");
        if (intent.hasExtra("address_detail")) {
            this.placeName = intent.getStringExtra("address_name");
            this.placeDetail = intent.getStringExtra("address_detail");
        }

        FriendiumLog.info("onCreate(), lat = " + lat + " ,lon = " + lon);
        // (0, 0) counts as no target. The screen closes before any layout is inflated, so titleBar
        // stays null, which is why onDestroy checks it.
        if (lat == 0 && lon == 0) {
            ToastUtils.showContextToast(this, R.string.poi_search_local_failed);
            finish();
            return;
        }
        targetLatLng = new LatLng(lat, lon);
        // If inflating the map layout throws, the point is handed to MapUtils.showMapGoogle instead
        // and this screen closes.
        try {
            setContentView(R.layout.map_view_activity);
        } catch (Exception e) {
            MapUtils.showMapGoogle(this, lat, lon, title, address);
            finish();
            return;
        }

        // A non-zero earlier position stored in AppEnv fills userLatLng at once, so navigation
        // works before the fresh fix arrives.
        if (AppEnv.latitude != 0 || AppEnv.longitude != 0) {
            userLatLng = new LatLng(AppEnv.latitude, AppEnv.longitude);
            refreshLocation();
        }

        // Each success replaces userLatLng and the shared AppEnv coordinates. onFailure does
        // nothing, so any position taken from AppEnv above stays in use.
        LocationStarter.startLocating(this, new LocationFinder.LocationResultListener() {
            @Override
            public void onSuccess(double lat, double lng, String type) {
                userLatLng = new LatLng(lat, lng);
                AppEnv.latitude = lat;
                AppEnv.longitude = lng;
                FriendiumLog.warn("---MyLocation lat=" + lat + ",long=" + lng + ",mPoint lat=" + targetLatLng.latitude + ",long=" + targetLatLng.longitude);
                refreshLocation();
            }

            @Override
            public void onFailure() {

            }
        }, true);

        titleBar = findViewById(R.id.title_bar);
        titleBar.getTitle().setPaddingRelative(0, 0, DisplayUtils.dpToPxDefault(40.0F), 0);
        titleBar.setTitle(this.title);
        // This onResume call is paired with the titleBar.onPause call in onDestroy.
        titleBar.onResume();

        this.poiNameView = findViewById(R.id.poi_name);
        this.poiAddressView = findViewById(R.id.poi_address);
        this.poiAddressView.setText(this.title);

        // targetLatLng is always set by now, because onCreate returned earlier when there was no
        // target.
        titleBar.setTitleListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != targetLatLng) {
                    onLocationSelected(MapViewActivity.this.targetLatLng);
                }
            }
        });
        titleBar.setBackBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 导航按钮
        findViewById(R.id.navi_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转google 导航
                openNavigation();
            }
        });

        // 快速定位按钮
        placeBtn = findViewById(R.id.place_btn);
        // The button calls moveToMyLocation with animation, and that method returns at once
        // without permission 5.
        placeBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // 快速定位
                moveToMyLocation(true);
            }
        });

        // 展示位置
        if (!PermissionHelper.hasPermission(this, 5)) {
            // The dialog is kept in permissionDialog so onDestroy and onResume can dismiss it.
            // isChecked false requests the permission now, and the result arrives in
            // onRequestPermissionsResult. isChecked true only sets pendingPermission, so onResume
            // checks again. Cancelling loads the map without the permission, and showAddress runs
            // only in the branch where permission is already held.
            permissionDialog = PermissionHelper.showPermissionDialog(this, PermissionHelper.getPermissionDialogType(5), new PermissionHelper.PermissionCallback() {
                @Override
                protected void onConfirm(boolean isChecked) {
                    if (!isChecked) {
                        PermissionHelper.requestPermission(MapViewActivity.this, 5);
                    } else {
                        pendingPermission = true;
                    }
                }

                @Override
                protected void onCancel() {
                    pendingPermission = false;
                    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map_view);
                    mapFragment.getMapAsync(MapViewActivity.this);
                }
            });
        } else {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map_view);
            mapFragment.getMapAsync(this);
            showAddress(targetLatLng);
        }

    }

    /**
     * Loads the map whatever the grant result is. onMapReady checks the permission itself before
     * turning on the my-location layer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 读取地图
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map_view);
        mapFragment.getMapAsync(this);
    }

    /**
     * Dismissing a dialog that is still showing keeps its window from outliving the activity.
     */
    @Override
    protected void onDestroy() {
        // 如果权限框还在，dismiss掉
        if (null != permissionDialog && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        // 提前finish时标题栏尚未初始化
        if (titleBar != null) {
            titleBar.onPause();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the check, so the recheck happens on one resume only. If the
        // permission is still missing, the map is not loaded from here.
        if (pendingPermission) {
            pendingPermission = false;
            // 刷新界面
            if (PermissionHelper.hasPermission(this, 5)) {
                if (null != permissionDialog && permissionDialog.isShowing()) {
                    permissionDialog.dismiss();
                }
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map_view);
                mapFragment.getMapAsync(this);
            }
        }
    }

    // start google maps navigation
    private void openNavigation() {
        // Builds a web directions link from the user point to the target, using the doubles'
        // default text form. Example: user (1.5, 2.5) and target (3.0, 4.0) give saddr=1.5,2.5 and
        // daddr=3.0,4.0. When the Google Maps app is installed, its MapsActivity is targeted
        // directly; otherwise the system chooses a handler for the link.
        if (userLatLng == null || targetLatLng == null) {
            ToastUtils.showShortToast(R.string.getlocation_failed);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="
                    + userLatLng.latitude + "," + userLatLng.longitude + "&daddr="
                    + targetLatLng.latitude + "," + targetLatLng.longitude + "&avoid=highway"));

            if (AppUtils.hasInstalledPackage(this, "com.google.android.apps.maps")) {
                i.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
                startActivity(i);
            } else {
                startActivity(i);
            }
        }
    }

    private void onLocationSelected(LatLng pickPoint) {
    }

    /**
     * Adds the marker and turns on the my-location layer only when permission 5 is held; any
     * exception from setMyLocationEnabled is caught. The camera then frames a box 0.003 degrees on
     * each side of the target. Example: target (10.0, 20.0) gives bounds (9.997, 19.997) to
     * (10.003, 20.003) with 10 px padding. The move is posted 50 ms later on titleBar, because
     * newLatLngBounds throws when the map view has not been laid out yet.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (targetLatLng == null) {
            // 没有坐标，展示地图无效，直接return
            return;
        }
        this.googleMap = googleMap;
        // 关闭地图自带定位按钮
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        LatLng target = new LatLng(targetLatLng.latitude, targetLatLng.longitude);

        googleMap.addMarker(new MarkerOptions().position(target).title(this.title));

        if (PermissionHelper.hasPermission(AppEnv.getAppContext(), 5)) {
            try {
                googleMap.setMyLocationEnabled(true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        double offset = 0.003;
        final LatLngBounds bounds = new LatLngBounds(new LatLng(targetLatLng.latitude - offset,targetLatLng.longitude - offset),new LatLng(targetLatLng.latitude + offset,targetLatLng.longitude + offset));
        titleBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (googleMap != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,10));
                }
            }
        }, 50);

    }

    private void refreshLocation() {
    }

    /**
     * Fills the name and address rows from the intent's place fields. It returns with no change
     * when either field is null, when both are empty, or when the name contains °, ', ", N and E;
     * in those cases the extra_address text set in onCreate stays. A name equal to the detail is
     * replaced by the generic location string. An empty detail is looked up by reverse geocoding
     * instead.
     */
    private void showAddress(final LatLng latLng) {
        if (latLng == null) {
            return;
        }
        if (this.placeName == null || this.placeDetail == null) {
            return;
        }

        if (this.placeName.length() == 0 && this.placeDetail.length() == 0) {
            return;
        }

        if (this.placeName.contains("°") && this.placeName.contains("'") && this.placeName.contains("\"") && this.placeName.contains("N") && this.placeName.contains("E")) {
            return;
        }

        if (!placeName.equals("")) {
            if (TextUtils.equals(placeName, placeDetail)) {
                this.poiNameView.setText(getString(R.string.location));
            } else {
                this.poiNameView.setText(placeName);
            }
        }

        if (!placeDetail.equals("")) {
            this.poiAddressView.setText(placeDetail);
        } else {
            // Geocoder.getFromLocation blocks on I/O, so it runs on a new thread. When the lookup
            // throws or finds nothing, addressText stays empty, and that empty text is still
            // posted to the address row.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Geocoder geocoder = new Geocoder(MapViewActivity.this);
                    List<Address> list = null;
                    String addressText = "";
                    try {
                        list = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                        if (list != null && !list.isEmpty()) {
                            Address address = list.get(0);
                            addressText = address.getAddressLine(0);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (addressText != null) {
                        final String text = addressText;
                        MapViewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The result can arrive after the screen is closing; isFinishing
                                // skips the update then.
                                if (isFinishing()) {
                                    return;
                                }
                                MapViewActivity.this.poiAddressView.setText(text);
                            }
                        });
                    }
                }
            }.start();

        }
    }

    // 跳到当前用户的定位
    @SuppressLint("MissingPermission")
    private void moveToMyLocation(final boolean animate) {
        // Asks the fused provider for its last known fix and ignores a null result. A fix is
        // written to AppEnv even before the map is ready. When the map is ready, the camera frames
        // the same box, 0.003 degrees on each side, used in onMapReady, animated or immediate
        // depending on the flag.
        if (!PermissionHelper.hasPermission(this, 5)) {
            return;
        }
        if (locationClient == null) {
            locationClient = new FusedLocationProviderClient(MapViewActivity.this);
        }

        locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                moveCameraTo((Location) o);
            }

            public void moveCameraTo(Location location) {
                if (location == null) {
                    return;
                }
                FriendiumLog.warn("MapViewActivitygetLastLocation    onSuccess = " + location.toString());
                AppEnv.latitude = location.getLatitude();
                AppEnv.longitude = location.getLongitude();
                if (googleMap != null) {
                    double offset = 0.003;
                    final LatLngBounds bounds = new LatLngBounds(new LatLng(location.getLatitude() - offset, location.getLongitude() - offset), new LatLng(location.getLatitude() + offset, location.getLongitude() + offset));
                    if (animate) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
                    } else {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
                    }
                }
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed lookup is only logged; the camera and AppEnv stay as they were.
                        FriendiumLog.warn("MapViewActivitygetLastLocation    onFailure = " + e.getMessage());
                    }
                });
    }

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
