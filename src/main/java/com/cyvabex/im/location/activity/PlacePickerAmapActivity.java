/*
 * Runs a place picker on a 2D AMap map inside an activity and returns the chosen place to the
 * caller. When the camera stops moving, the map centre is reverse-geocoded. The nearby POIs fill
 * mCurrentPlaces, the bottom-sheet list and the map markers. A synthetic entry for the centre's
 * formatted address is added on top and selected. Search mode runs a keyword POI search into a
 * second list and hides the sheet, and picking a result narrows everything to that single place.
 * The title bar's action button sends mSelectPlace back as name, address, latitude and longitude
 * extras. mNoMapMove links a search pick to the one geocode callback that its camera move causes.
 */
package com.cyvabex.im.location.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapException;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FSearchTitleBar;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.location.utils.LocationUtils;
import com.cyvabex.im.main.common.AppGlobals;
import com.cyvabex.im.utils.DisplayUtils;
import com.cyvabex.im.utils.PermissionUtils;
import com.cyvabex.im.utils.ThemeUtils;
import com.cyvabex.im.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 基于高德地图的位置选择页面
 */
public class PlacePickerAmapActivity extends BaseActivity
        implements View.OnClickListener, LocationSource, FSearchTitleBar.OnSearchListener {

    private FSearchTitleBar mTitleBar;
    private RecyclerView mPlaceListView;
    private RecyclerView mSearchListView;
    private FloatingActionButton mPlaceBtn;
    private ImageView mCenterMarker;
    private ImageView mCenterMarkerShadow;
    private View mContentLayout;
    private View mDragLayout;
    private CoordinatorLayout mRootView;
    private TextView mSearchText;
    private Dialog mLoadingDialog;

    private AMap mAmap;
    private MapView mMapView;
    private AMapLocationClient mAMapLocationClient;
    private LocationSource.OnLocationChangedListener mLocationChangedListener;
    private BottomSheetBehavior mBottomSheetBehavior;

    private PlaceAdapter mPlaceAdapter;
    private SearchPlaceAdapter mSearchAdapter;
    /**
     * POIs currently drawn as markers and shown in the place list. A reverse-geocode result or a
     * single search pick replaces the contents as a whole, and marker clicks are matched back to
     * entries here by coordinate.
     */
    private List<PoiItem> mCurrentPlaces = new ArrayList();
    /**
     * Last successful location fix, set only when the error code is 0. When it is non-null, it
     * biases keyword searches toward the user.
     */
    private Location mMyLocation;
    /**
     * Place sent back by the action button; refreshMap draws it with the red icon. onSearch does
     * nothing while it is null.
     */
    private PoiItem mSelectPlace;

    /**
     * True while the centre pin is raised. showCenterMarker and hideCenterMarker check it, so a
     * burst of onCameraChange calls plays the up animation once and the finish plays the down
     * animation once.
     */
    private boolean mMarkerNeedAnimate = false;
    private boolean mHasMyLocation = false;
    /**
     * One-shot flag set by selectPlaceFromSearch. The camera move from refreshMap(true) ends in
     * onCameraChangeFinish and a reverse geocode. While this is true, that callback keeps the
     * single search result and its selection, then clears the flag.
     */
    private boolean mNoMapMove = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // mLoadingDialog holds the permission dialog shown from initMap; it is closed when the
        // user comes back, for example from a permission screen.
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }

        // MapView needs each lifecycle event forwarded to it by hand, as in onPause,
        // onSaveInstanceState and onDestroy.
        mMapView.onResume();

        // 配色兼容
        if (ThemeUtils.isNightMode()) {
            mPlaceListView.setBackgroundResource(R.drawable.place_bg);
        } else {
            mPlaceListView.setBackgroundResource(R.drawable.place_bg);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {

        // The dialog is dismissed before the activity is torn down so it is not left attached to a
        // destroyed window.
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }
        super.onDestroy();
        // 销毁地图控件
        mMapView.onDestroy();
        // 销毁定位
        if (mAMapLocationClient != null) {
            // The location client is created lazily by requestMyLocation, so it may still be null
            // here if no fix was ever requested.
            mAMapLocationClient.stopLocation();
            mAMapLocationClient.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // In title bar mode 1, back leaves that mode instead of closing the page. It does the same
        // as onSearchModeExit and also sets the title bar back to mode 0.
        if (mTitleBar.getMode() == 1) {
            mSearchListView.setVisibility(View.GONE);
            mSearchText.setVisibility(View.GONE);
            // 回退时bottomsheet若是自己滑动时，已经不是折叠状态了，需要强制为折叠状态
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            mBottomSheetBehavior.setHideable(false);
            mTitleBar.setMode(0);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs for any permission result; only when permission is now held does it request a
        // one-shot fix, with a jump instead of an animation.
        if (hasLocationPermission()) {
            requestMyLocation(false);
        }
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_place_picker_amap);
    }

    @Override
    protected void initViews() {

        mTitleBar = (FSearchTitleBar) findViewById(R.id.place_picker_title);
        mPlaceBtn = (FloatingActionButton) findViewById(R.id.place_picker_place_btn);
        mPlaceListView = (RecyclerView) findViewById(R.id.place_picker_place_list);
        mSearchListView = (RecyclerView) findViewById(R.id.place_picker_search_list);
        mCenterMarker = (ImageView) findViewById(R.id.place_picker_marker);
        mCenterMarkerShadow = (ImageView) findViewById(R.id.place_picker_marker_shadow);
        mContentLayout = findViewById(R.id.place_picker_place_layout);
        mDragLayout = findViewById(R.id.place_picker_map_layout);
        mRootView = (CoordinatorLayout) findViewById(R.id.place_picker_root);
        mSearchText = (TextView) findViewById(R.id.place_picker_search_text);

        mTitleBar.attachActivity(this);
        mTitleBar.setTitle(R.string.location);
        mTitleBar.setOnSearchListener(this);
        mPlaceBtn.setOnClickListener(this);
        // The title bar's action button reports to onClick with the id base_search_bar_action_btn,
        // which sends the selected place.
        mTitleBar.setActionListener(this);

        // 地图
        mMapView = (MapView) findViewById(R.id.place_picker_map);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mPlaceListView.setLayoutManager(linearLayoutManager);
        mPlaceAdapter = new PlaceAdapter(this);
        mPlaceListView.setAdapter(mPlaceAdapter);

        LinearLayoutManager searchLayoutManager = new LinearLayoutManager(this);
        searchLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mSearchListView.setLayoutManager(searchLayoutManager);
        mSearchAdapter = new SearchPlaceAdapter(this);
        mSearchListView.setAdapter(mSearchAdapter);

        // Peek height is the screen height minus the status bar minus 456dp, plus 30px. For
        // example, with a 1920px screen, a 72px status bar and density 3 (1368px), it is 1920 - 72
        // - 1368 + 30 = 510px.
        final int i_peekHeight = AppGlobals.getScreenHeight() - DisplayUtils.getStatusBarHeight()
                - DisplayUtils.dp2px(456.0F) + 30;

        // The sheet may grow at most 240dp above its peek height; with the numbers above that is
        // 510 + 720 = 1230px.
        final int i_maxHeight = i_peekHeight + DisplayUtils.dp2px(240.0F);

        mBottomSheetBehavior = BottomSheetBehavior.from(mContentLayout);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        mBottomSheetBehavior.setPeekHeight(i_peekHeight);

        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            // Makes the height clamp in onSlide run once only; after that, onStateChanged clamps
            // the height each time the sheet settles.
            boolean get = false;

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // When the sheet settles in any state other than dragging, its height is capped at
                // i_maxHeight.
                if (newState != BottomSheetBehavior.STATE_DRAGGING) {
                    ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
                    if (bottomSheet.getHeight() > i_maxHeight) {
                        layoutParams.height = i_maxHeight;
                        bottomSheet.setLayoutParams(layoutParams);
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                // Offsets from 0 to 1 cover collapsed to expanded; negative offsets mean the sheet
                // is sliding toward the hidden state.
                if (slideOffset >= 0 && slideOffset <= 1) {

                    // Distance grows linearly with the offset. At offset 0.5 and density 3 it is
                    // 720 * 0.5 = 360px, so the button and map move up by half that, 180px.
                    float distanceBtn = DisplayUtils.dp2px(240.0F) * slideOffset;

                    FriendiumLog.d("【PlacePickerActivity】 onSlide "
                            + " distanceBtn = " + distanceBtn + " , " + "slideOffset = " + slideOffset + " , getHeight = "
                            + bottomSheet.getHeight() + " ,  maxHeight = " + i_maxHeight);

                    if (distanceBtn < 0) {

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            mPlaceBtn.setTranslationY(-DisplayUtils.dp2px(20.0F));
                        } else {
                            mPlaceBtn.setTranslationY(0);
                        }

                        mDragLayout.setTranslationY(0);

                    } else {
                        // The shift is applied only while the distance stays below the peek
                        // height.
                        if (distanceBtn < i_peekHeight) {

                            // Before Lollipop the button keeps its 20dp base lift from initViews,
                            // and the slide shift is added on top of it.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                mPlaceBtn.setTranslationY(-DisplayUtils.dp2px(20.0F) - (distanceBtn / 2));
                            } else {
                                mPlaceBtn.setTranslationY(-distanceBtn / 2);
                            }

                            mDragLayout.setTranslationY(-distanceBtn / 2);
                        }
                    }
                }
                // 需要在onSlide设置，因为onStateChange只会回调一次
                if (!get && bottomSheet.getHeight() > i_maxHeight) {
                    get = true;
                    ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
                    layoutParams.height = i_maxHeight;
                    bottomSheet.setLayoutParams(layoutParams);
                }

                // The sheet is set to GONE once the offset leaves the 0 to 1 range, for example
                // while it is hidden for search, and set visible again inside that range.
                if (slideOffset > 1 || slideOffset < 0) {
                    bottomSheet.setVisibility(View.GONE);
                } else {
                    bottomSheet.setVisibility(View.VISIBLE);
                }
            }
        });

        // On Lollipop and later, the title bar and search list are pushed down by the status bar
        // height. On older versions the button instead gets the 20dp base lift that onSlide keeps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSearchListView.setTranslationY(DisplayUtils.getStatusBarHeight());
            mTitleBar.setTranslationY(DisplayUtils.getStatusBarHeight());
        } else {
            mPlaceBtn.setTranslationY(-DisplayUtils.dp2px(20.0F));
        }
    }

    @Override
    protected void initData() {

        // If permissions are not ready yet, map setup waits 1000ms. The isFinishing check stops
        // setup for a page that is already closing.
        if (PermissionUtils.isPermissionReady()) {
            initMap();
        } else {
            AppGlobals.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    initMap();
                }
            }, 1000);
        }
    }

    private void initMap() {

        // The map is created without saved state, even though onSaveInstanceState forwards state
        // to the MapView.
        mMapView.onCreate(null);

        if (mAmap == null) {
            mAmap = mMapView.getMap();
        }

        // 设置定位监听
        mAmap.setLocationSource(this);

        mAmap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // The marker position is compared with each place by exact LatLng equality. The
                // first match becomes the selection, markers are redrawn and the list scrolls that
                // item to the top. If nothing matches, nothing changes.
                LatLng latLng = marker.getPosition();
                for (PoiItem poiItem : mCurrentPlaces) {
                    if (latLng.equals(new LatLng(poiItem.getLatLonPoint().getLatitude(),
                            poiItem.getLatLonPoint().getLongitude()))) {
                        mSelectPlace = poiItem;
                        FriendiumLog.d(
                                "【PlacePickerActivity】 onMarkerClick " + "mSelectPlace = " + String.valueOf(
                                        mSelectPlace));
                        refreshMap(false);

                        int selectPosition = mPlaceAdapter.selectPlace(poiItem);
                        PlaceSmoothScroller scroller = new PlaceSmoothScroller(PlacePickerAmapActivity.this);
                        scroller.setTargetPosition(selectPosition);
                        if (mPlaceListView.getLayoutManager() != null) {
                            mPlaceListView.getLayoutManager().startSmoothScroll(scroller);
                        }
                        break;
                    }
                }
                // Returning true consumes the click, so no info window opens.
                return true; // 点击marker不进入infowindow
            }
        });

        mAmap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                // 开始地图移动
                FriendiumLog.d("【PlacePickerActivity】 onCameraChange "
                        + " cameraPosition = " + ((cameraPosition == null) ? "null" : cameraPosition.toString()));
                // Raises the centre pin while the camera moves; the mMarkerNeedAnimate guard keeps
                // repeated calls from restarting the animation.
                showCenterMarker();
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {

                // 地图移动完成
                hideCenterMarker();

                if (cameraPosition != null && cameraPosition.target != null) {

                    LatLng latLng = cameraPosition.target;
                    LatLonPoint latLonPoint = new LatLonPoint(latLng.latitude, latLng.longitude);

                    // Every finished camera move, including the ones from refreshMap(true) and
                    // requestMyLocation, reverse-geocodes the new centre and so reloads the place
                    // list.
                    fetchPlacesByLocation(latLonPoint);
                }
            }
        });

        // The map's own location, scale and zoom controls are turned off; the floating button
        // gives the way back to the user's location.
        mAmap.getUiSettings().setMyLocationButtonEnabled(false);

        mAmap.getUiSettings().setScaleControlsEnabled(false);

        mAmap.getUiSettings().setZoomControlsEnabled(false);
        mAmap.setMyLocationEnabled(true);

        // Without permission, a permission dialog is shown after 100ms and kept in mLoadingDialog.
        // If the user declines it, the system request for code 5 follows, and its answer arrives
        // in onRequestPermissionsResult.
        if (!hasLocationPermission()) {

            AppGlobals.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLoadingDialog = PermissionUtils.showPermissionDialog(PlacePickerAmapActivity.this, 9,
                            new PermissionUtils.PermissionCallback() {
                                @Override
                                protected void onResult(boolean granted) {
                                    if (!granted) {
                                        PermissionUtils.requestPermission(PlacePickerAmapActivity.this, 5);
                                    }
                                }

                                @Override
                                protected void onFinish() {
                                }
                            });
                }
            }, 100);

        } else {
            // Permission is held but device location is off, so only a toast is shown and no fix
            // will arrive.
            if (!LocationUtils.isLocationEnabled()) {
                ToastUtils.show(R.string.location_failed);
            }
        }
    }

    private void searchPlaces(String query, LatLonPoint latLonPoint) {

        // latLonPoint is only checked for null; the query itself uses mMyLocation, not this point.
        if (latLonPoint == null) {
            return;
        }

        FriendiumLog.d("【PlacePickerActivity】 searchPlace "
                + " latLng = " + latLonPoint.toString() + " , key = " + query);

        // Keyword query with an empty second argument. Only the first page, at most 20 results, is
        // requested, and it runs asynchronously.
        PoiSearch.Query poiQuery = new PoiSearch.Query(query, "");
        if (mMyLocation != null) {
            poiQuery.setLocation(new LatLonPoint(mMyLocation.getLatitude(), mMyLocation.getLongitude()));
        }
        poiQuery.setPageNum(0);
        poiQuery.setPageSize(20);
        PoiSearch search = new PoiSearch(this, poiQuery);

        search.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int rCode) {
                // rCode is not checked; a null result or an empty POI list both clear the list and
                // show the no-content hint.
                if (poiResult == null) {
                    mSearchAdapter.clear();
                    mSearchText.setText(R.string.no_content);
                    mSearchText.setVisibility(View.VISIBLE);
                    return;
                }
                List<PoiItem> poiItems = poiResult.getPois();
                if (poiItems == null || poiItems.isEmpty()) {
                    mSearchAdapter.clear();
                    mSearchText.setText(R.string.no_content);
                    mSearchText.setVisibility(View.VISIBLE);
                } else {
                    mSearchText.setVisibility(View.GONE);
                    mSearchAdapter.setPlaces(poiItems);
                    mSearchListView.setVisibility(View.VISIBLE);
                    // The sheet must be hideable before STATE_HIDDEN is set, because the behavior
                    // only hides a hideable sheet.
                    mBottomSheetBehavior.setHideable(true);
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int rCode) {

            }
        });
        search.searchPOIAsyn();
    }

    /**
     * Clears every overlay and adds one marker per place, red for the one equal to mSelectPlace.
     * It then builds a box of ±0.002° around the selection, or around the first place if there is
     * no selection. For example, latitude 30.000 gives 29.998 to 30.002. The camera fits that box
     * with 10px padding only when move is true.
     */
    private void refreshMap(boolean move) {

        if (mAmap == null) {
            FriendiumLog.d("【PlacePickerActivity】 refreshMap "
                    + " mGoogleMap = null");
            return;
        }
        if (mCurrentPlaces.isEmpty()) {
            // Returning before clear() leaves the previous markers on the map when the list is
            // empty.
            return; // 点marker时可能没有mCurrentPlaces
        }

        mAmap.clear();

        FriendiumLog.d("【PlacePickerActivity】 refreshMap "
                + " mCurrentPlaces = " + mCurrentPlaces.size());
        if (!mCurrentPlaces.isEmpty()) {
            for (final PoiItem poiItem : mCurrentPlaces) {

                if (!poiItem.equals(mSelectPlace)) {
                    MarkerOptions markerOptions = new MarkerOptions().position(
                            new LatLng(poiItem.getLatLonPoint().getLatitude(),
                                    poiItem.getLatLonPoint().getLongitude())).icon(
                            BitmapDescriptorFactory.fromResource(R.drawable.place_spot)).draggable(false).title(
                            poiItem.getTitle());
                    mAmap.addMarker(markerOptions);
                } else {
                    MarkerOptions markerOptions = new MarkerOptions().position(
                            new LatLng(poiItem.getLatLonPoint().getLatitude(),
                                    poiItem.getLatLonPoint().getLongitude())).icon(
                            BitmapDescriptorFactory.fromResource(R.drawable.place_spot_red)).draggable(false).title(
                            poiItem.getTitle());
                    mAmap.addMarker(markerOptions);
                }
            }
        }

        // If neither the selection nor the first place has coordinates, the box is centred on 0,0.
        double nowLatitude = 0;
        double nowlongitude = 0;
        if (mSelectPlace != null && mSelectPlace.getLatLonPoint() != null) {
            nowLatitude = mSelectPlace.getLatLonPoint().getLatitude();
            nowlongitude = mSelectPlace.getLatLonPoint().getLongitude();
        } else if (!mCurrentPlaces.isEmpty()) {
            PoiItem poiItem = mCurrentPlaces.get(0);
            if (poiItem != null && poiItem.getLatLonPoint() != null) {
                nowLatitude = poiItem.getLatLonPoint().getLatitude();
                nowlongitude = poiItem.getLatLonPoint().getLongitude();
            }
        }

        LatLngBounds latLngBounds = null;
        try {
            latLngBounds = new LatLngBounds(
                    new LatLng(nowLatitude - 0.002, nowlongitude - 0.002),
                    new LatLng(nowLatitude + 0.002, nowlongitude + 0.002));

            if (move) {
                mAmap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 10));
            }
        } catch (Exception e) {
            // If building the box or moving the camera throws, the move is tried once more after
            // 50ms, and a second failure is only printed.
            if (latLngBounds != null) {
                // 延时重试移动地图
                final LatLngBounds finalLatLngBounds = latLngBounds;
                AppGlobals.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            if (move) {
                                mAmap.moveCamera(
                                        CameraUpdateFactory.newLatLngBounds(finalLatLngBounds, 10));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 50);
            }
        }
    }

    /**
     * Redraws the markers for the new selection without moving the camera.
     */
    public void setSelectedPlace(PoiItem place) {
        this.mSelectPlace = place;
        refreshMap(false);
    }

    public void selectPlaceFromSearch(PoiItem place) {

        // Must be set before refreshMap(true): the camera move it causes ends in a reverse
        // geocode, and the flag keeps that callback from replacing the single-item list and the
        // selection.
        mNoMapMove = true;

        // The sheet is collapsed before hiding is turned off, the reverse of the order used when
        // entering search.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        mBottomSheetBehavior.setHideable(false);

        mCurrentPlaces.clear();
        mCurrentPlaces.add(place);
        mSelectPlace = place;
        mSearchListView.setVisibility(View.GONE);
        mTitleBar.setMode(0);
        refreshMap(true);
        mPlaceAdapter.setPlaces(mCurrentPlaces);
        mPlaceAdapter.selectPlace(mSelectPlace);
    }

    private void sendPlaceResult(PoiItem place) {

       // Without a place or its coordinates, the page stays open and a failure toast is shown.
       if (place == null || place.getLatLonPoint() == null) {
            ToastUtils.show(R.string.location_failed);
            return;
        }

        FriendiumLog.d("【PlacePickerActivity】 onMarkerClick doSend "
                + " = " + place.toString());

        Intent intent = new Intent();

        // A single space is sent for both name and address only when both are empty. If just one
        // is empty, it is passed through unchanged.
        if (TextUtils.isEmpty(place.getTitle()) && TextUtils.isEmpty(place.getSnippet())) {
            intent.putExtra("result_place_name", " ");
            intent.putExtra("result_place_address", " ");
        } else {
            intent.putExtra("result_place_name", place.getTitle());
            intent.putExtra("result_place_address", place.getSnippet());

        }
        // Latitude and longitude are sent as double extras, and the activity finishes with
        // RESULT_OK.
        intent.putExtra("result_place_latitude", place.getLatLonPoint().getLatitude());
        intent.putExtra("result_place_longitude", place.getLatLonPoint().getLongitude());

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.place_picker_place_btn:
                // The floating button requests a fresh fix with an animated camera move.
                requestMyLocation(true);
                break;
            case R.id.base_search_bar_action_btn:
                sendPlaceResult(mSelectPlace);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSearch(String text) {
        // Empty text is ignored, and so is any search while no place is selected.
        if (!TextUtils.isEmpty(text) && mSelectPlace != null) {
            searchPlaces(text, mSelectPlace.getLatLonPoint());
        }
    }

    @Override
    public void onSearchModeEnter() {
        // Results from an earlier search are cleared, and the list shows the search prompt until
        // new results arrive.
        mSearchAdapter.clear();

        mSearchListView.setVisibility(View.VISIBLE);
        mSearchText.setText(R.string.search_for_locations);
        mSearchText.setVisibility(View.VISIBLE);

        // As in searchPlaces, hiding is enabled before the hidden state is requested.
        mBottomSheetBehavior.setHideable(true);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    public void onSearchModeExit() {
        mSearchListView.setVisibility(View.GONE);
        mSearchText.setVisibility(View.GONE);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        mBottomSheetBehavior.setHideable(false);
    }

    private void fetchPlacesByLocation(LatLonPoint latLonPoint) {

        if (latLonPoint == null) {
            return;
        }

        FriendiumLog.d(
                "【PlacePickerActivity】 getPlacesFromLocationByAmap " + " latLng = " + latLonPoint.toString());

        GeocodeSearch geocodeSearch = new GeocodeSearch(this);
        // Reverse geocode within 200 metres of the point using AMap coordinates; the answer comes
        // back through the listener below.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                if (regeocodeResult != null) {

                    RegeocodeAddress address = regeocodeResult.getRegeocodeAddress();

                    if (address != null) {

                        // POIs replace the current list and markers only outside the one-shot
                        // search mode; empty or missing POIs leave the old list in place.
                        if (address.getPois() != null && !address.getPois().isEmpty() && !mNoMapMove) {
                            mCurrentPlaces.clear();
                            mCurrentPlaces.addAll(address.getPois());
                            mPlaceAdapter.setPlaces(mCurrentPlaces);
                            refreshMap(false);
                        }

                        // 当前位置也放到列表
                        PoiItem poiItem = new PoiItem(address.getFormatAddress(), latLonPoint, address.getFormatAddress()
                                , address.getFormatAddress());
                        mPlaceAdapter.addCurrentPlace(poiItem);

                        // 不滚动
                        if (!mNoMapMove) {
                            mSelectPlace = poiItem;
                            mPlaceAdapter.setSelectedPosition(0);
                            PlaceSmoothScroller scroller = new PlaceSmoothScroller(PlacePickerAmapActivity.this);
                            scroller.setTargetPosition(0);
                            if (mPlaceListView.getLayoutManager() != null) {
                                mPlaceListView.getLayoutManager().startSmoothScroll(scroller);
                            }
                        }
                    }
                }

                // The flag is reset after every reply, including a null result, so it affects only
                // one callback.
                mNoMapMove = false;
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

            }
        });
        geocodeSearch.getFromLocationAsyn(query);
    }

    private void showCenterMarker() {

        if (mMarkerNeedAnimate) {
            return;
        }

        // Plays the raise animation and records the raised state.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.place_marker_up);
        mCenterMarker.startAnimation(anim);
        mCenterMarker.setVisibility(View.VISIBLE);
        mMarkerNeedAnimate = true;
    }

    private void hideCenterMarker() {

        // Drops the pin only if it was raised; the pin stays visible afterwards.
        if (mMarkerNeedAnimate) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.place_marker_down);
            mCenterMarker.startAnimation(anim);
            mCenterMarker.setVisibility(View.VISIBLE);
            mMarkerNeedAnimate = false;
        }
    }

    private void requestMyLocation(final boolean move) {

        FriendiumLog.d("【PlacePickerActivity】 getMyLocationByAmap " + " anim = " + move);

        // Does nothing without permission; onRequestPermissionsResult calls this again once
        // permission is granted.
        if (!hasLocationPermission()) {
            return;
        }

        // One client is reused, but each call gives it a new option and listener, so only the
        // latest move flag takes effect.
        if (mAMapLocationClient == null) {
            mAMapLocationClient = new AMapLocationClient(this);
        }
        AMapLocationClientOption locationClientOption = new AMapLocationClientOption();
        // 设置定位模式为高精度模式
        locationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置只定位一次
        locationClientOption.setOnceLocation(true);
        // 设置是否需要显示地址信息
        locationClientOption.setNeedAddress(true);
        // 设置定位监听
        mAMapLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation
                    aMapLocation) {

                FriendiumLog.d("【PlacePickerActivity】 getMyLocationByAmap "
                        + " onLocationChanged " + " aMapLocation = " + ((aMapLocation == null) ? "null" :
                        aMapLocation.toString()));

                // Only fixes with error code 0 are used. They are stored locally and in AppGlobals
                // and sent to the map's my-location dot.
                if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                    mMyLocation = aMapLocation;
                    AppGlobals.latitude = aMapLocation.getLatitude();
                    AppGlobals.longitude = aMapLocation.getLongitude();

                    // 显示系统小蓝点
                    if (mLocationChangedListener != null) {
                        mLocationChangedListener.onLocationChanged(aMapLocation);
                    }
                    if (mAmap != null) {

                        try {
                            // The camera fits the same ±0.002° box that refreshMap uses. It
                            // animates when called from the button and jumps otherwise. The
                            // camera-finish callback then reverse-geocodes the new centre.
                            LatLngBounds bounds = new LatLngBounds(
                                    new LatLng(aMapLocation.getLatitude() - 0.002, aMapLocation.getLongitude() - 0.002),
                                    new LatLng(aMapLocation.getLatitude() + 0.002, aMapLocation.getLongitude() + 0.002));

                            if (move) {
                                mAmap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));

                            } else {
                                mAmap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
                            }

                        } catch (AMapException e) {
                            e.printStackTrace();
                        }
                    }

                    // Lowers the centre pin if a camera move had raised it.
                    hideCenterMarker();
                }
            }
        });

        // 设置定位参数
        mAMapLocationClient.setLocationOption(locationClientOption);
        // 启动定位
        mAMapLocationClient.startLocation();
    }

    private boolean hasLocationPermission() {
        // Permission check for code 5, with the flag set to true; several paths call it to decide
        // whether to request a fix.
        return PermissionUtils.checkPermission(this, 5, true);
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // The map calls this once my-location is enabled. The listener is kept for the my-location
        // dot, and a one-shot fix moves the camera without animation.
        mLocationChangedListener = onLocationChangedListener;
        requestMyLocation(false);
    }

    @Override
    public void deactivate() {

    }

    /**
     * Scroller used to bring a chosen list item into view; both snap preferences align the target
     * item with the start (top) of the list.
     */
    public class PlaceSmoothScroller extends LinearSmoothScroller {

        PlaceSmoothScroller(Context context) {
            super(context);
        }

        @Override
        protected int getHorizontalSnapPreference() {
            return SNAP_TO_START;
        }

        @Override
        protected int getVerticalSnapPreference() {
            return SNAP_TO_START;
        }
    }

}
