/*
 * Lets the user pick a location on a Google map and hands it back to the calling activity as a
 * result. initData wires the views, the bottom-sheet list and the search list, and asks for the
 * map asynchronously. Once onMapReady stores the map, each time the camera stops the map center is
 * reverse-geocoded and becomes selectedPlace, while the Places API fills currentPlaces with nearby
 * places (drawn as markers and listed in the sheet) and answers search-bar queries with
 * autocomplete predictions. currentPlaces and selectedPlace are shared by refreshMap, marker
 * clicks, search and sending. The action button returns selectedPlace's name, address and
 * coordinates through setResult and finishes.
 */
package com.cyvabex.im.location.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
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

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.location.utils.MapUtils;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FSearchTitleBar;
import com.cyvabex.im.library.log.FriendiumLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own click listener, map-ready callback and search-bar listener, so all of
 * those events land in methods of this class.
 */
public class PlacePickerActivity extends BaseActivity implements View.OnClickListener, OnMapReadyCallback,
        FSearchTitleBar.SearchListener {

    private FSearchTitleBar searchTitleBar;
    private FloatingActionButton placeFab;
    private RecyclerView placeList;
    private RecyclerView searchList;
    private ImageView markerImage;
    private ImageView markerShadowImage;
    private View placeSheetView;
    private View mapLayout;
    private CoordinatorLayout rootLayout;
    private TextView searchHintText;

    /**
     * Toggled between two states: hideable and hidden while search results are shown, and
     * collapsed and not hideable in normal mode.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    private PlacePickerAdapter placeAdapter;
    private PlaceSearchAdapter searchAdapter;

    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private FusedLocationProviderClient fusedLocationClient;
    private PlacesClient placesClient;
    private Geocoder geocoder;

    private Location lastLocation;
    private List<Place> currentPlaces = new ArrayList<>(); //定位成功后，获取到的附近地点列表
    private Place selectedPlace;  // 用户当前选中的项

    /**
     * Kept so that onResume and onDestroy can dismiss the dialog if it is still on screen.
     */
    private Dialog permissionDialog;

    /**
     * Pairs liftMarker with dropMarker so the drop animation only plays after a lift.
     */
    private boolean markerLifted = false;
    private boolean autoLocateDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any permission dialog still open is dismissed whenever the activity resumes, so coming
        // back to the screen does not leave it over the map. This method also relies on placeList
        // having been found in initData.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        if (ThemeUtils.isNightMode()) {
            placeList.setBackgroundResource(R.drawable.place_bg);
        } else {
            placeList.setBackgroundResource(R.drawable.place_bg);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog before destruction avoids a leaked-window error from a dialog
        // still attached to this activity.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In mode 1 the title bar is showing the search UI. Back then leaves search instead of
        // finishing: it hides the results and hint, restores the collapsed, non-hideable sheet and
        // sets mode 0.
        if (searchTitleBar.getMode() == 1) {
            searchList.setVisibility(View.GONE);
            searchHintText.setVisibility(View.GONE);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            bottomSheetBehavior.setHideable(false);
            searchTitleBar.setMode(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 有权限，移动到当前位置并获取附近位置列表
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // requestCode is not checked. The permission state is read again directly, so any result
        // that leaves location permission granted starts locating and fetching nearby places.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (hasLocationPermission()) {
            moveToLastLocation(false);
            fetchCurrentPlaces();
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_place_picker);
    }

    @Override
    protected void initData() {

        searchTitleBar = findViewById(R.id.place_picker_title);
        placeFab = (FloatingActionButton) findViewById(R.id.place_picker_place_btn);
        placeList = (RecyclerView) findViewById(R.id.place_picker_place_list);
        searchList = (RecyclerView) findViewById(R.id.place_picker_search_list);
        markerImage = (ImageView) findViewById(R.id.place_picker_marker);
        markerShadowImage = (ImageView) findViewById(R.id.place_picker_marker_shadow);
        placeSheetView = findViewById(R.id.place_picker_place_layout);
        mapLayout = findViewById(R.id.place_picker_map_layout);
        rootLayout = (CoordinatorLayout) findViewById(R.id.place_picker_root);
        searchHintText = (TextView) findViewById(R.id.place_picker_search_text);

        searchTitleBar.setActivity(this);
        searchTitleBar.setTitle(R.string.location);
        searchTitleBar.setOnSearchListener(this);
        placeFab.setOnClickListener(this);
        // The title bar's action button reports to onClick with the id base_search_bar_action_btn,
        // which sends the selected place.
        searchTitleBar.setActionListener(this);

        // 初始化地图
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.place_picker_map);
        // getMapAsync calls onMapReady later. Until then googleMap is null, which is why
        // refreshMap and moveToLastLocation check it.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // 底部地点列表初始化
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        placeList.setLayoutManager(linearLayoutManager);
        placeAdapter = new PlacePickerAdapter(this);
        placeList.setAdapter(placeAdapter);

        // 搜索结果列表初始化
        LinearLayoutManager searchLayoutManager = new LinearLayoutManager(this);
        searchLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        searchList.setLayoutManager(searchLayoutManager);
        searchAdapter = new PlaceSearchAdapter(this);
        searchList.setAdapter(searchAdapter);

        // The sheet's peek height is the screen's long side minus the status bar, minus the 456 dp
        // value, plus 30 px. lockHeight adds the 240 dp value on top. Example: with a long side of
        // 2000, a status bar of 60, and dp values converted to 1254 and 660, maxHeight = 2000 - 60
        // - 1254 + 30 = 716 and lockHeight = 716 + 660 = 1376.
        int maxHeight = AppEnv.getScreenLongSide() - DisplayUtils.getStatusBarHeight() - DisplayUtils.dpToPxDefault(456.0f) + 30;
        int lockHeight = maxHeight + DisplayUtils.dpToPxDefault(240.0f);

        bottomSheetBehavior = BottomSheetBehavior.from(placeSheetView);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setPeekHeight(maxHeight);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            // Lets onSlide clamp the sheet height only the first time it grows past lockHeight.
            // onStateChanged clamps again each time the sheet settles.
            boolean heightClamped = false;

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Clamping only in non-dragging states avoids changing layout params in the middle
                // of a user drag.
                if (newState != BottomSheetBehavior.STATE_DRAGGING) {
                    ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
                    if (bottomSheet.getHeight() > lockHeight) {
                        params.height = lockHeight;
                        bottomSheet.setLayoutParams(params);
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Offsets from 0 (collapsed) to 1 (expanded) slide the FAB and the map up by half
                // of a 240 dp-scaled distance. Example: 240 dp converted to 660 px at offset 0.5
                // gives distanceBtn 330, so both move up 165 px. When distanceBtn reaches
                // maxHeight, neither view is moved and both keep their last translation.
                if (slideOffset >= 0 && slideOffset <= 1) {
                    float distanceBtn = (float) (DisplayUtils.dpToPxDefault(240.0f)) * slideOffset;
                    FriendiumLog.warn("【PlacePickerActivity】 onSlide  distanceBtn = " + distanceBtn + " ," +
                            " slideOffset = " + slideOffset + " , getHeight = " + bottomSheet.getHeight() + " , " +
                            " maxHeight = " + lockHeight);

                    if (distanceBtn < 0) {
                        // Below Lollipop the FAB carries an extra 20 dp upward offset, the same
                        // one set at the end of initData, so it is kept while sliding.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            placeFab.setTranslationY(-DisplayUtils.dpToPxDefault(20f));
                        } else {
                            placeFab.setTranslationY(0);
                        }
                        mapLayout.setTranslationY(0);

                    } else if (distanceBtn < maxHeight) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            placeFab.setTranslationY(-DisplayUtils.dpToPxDefault(20f) - distanceBtn / 2.0f);
                        } else {
                            placeFab.setTranslationY(-distanceBtn / 2.0f);
                        }
                        mapLayout.setTranslationY(-distanceBtn / 2.0f);
                    }
                }

                if (!heightClamped && bottomSheet.getHeight() > lockHeight) {
                    heightClamped = true;
                    ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
                    params.height = lockHeight;
                    bottomSheet.setLayoutParams(params);
                }

                // Offsets below 0 mean the sheet is moving toward hidden, as it does when search
                // shows results. Making it GONE keeps it off screen until it comes back into the
                // 0..1 range.
                if (slideOffset > 1 || slideOffset < 0) {
                    bottomSheet.setVisibility(View.GONE);
                } else  {
                    bottomSheet.setVisibility(View.VISIBLE);
                }
            }
        });

        // 5.0以上按状态栏高度下移
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            searchList.setTranslationY(DisplayUtils.getStatusBarHeight());
            searchTitleBar.setTranslationY(DisplayUtils.getStatusBarHeight());
        } else {
            placeFab.setTranslationY(-DisplayUtils.dpToPxDefault(20f));
        }
    }

    @Override
    protected void initListeners() {

        // The fused location client is created only once and is reused by every later
        // moveToLastLocation call.
        if (fusedLocationClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        }

        // Returns at once without permission. Once permission is granted,
        // onRequestPermissionsResult repeats this call.
        fetchCurrentPlaces();

        if (!hasLocationPermission()) {

            // The permission dialog is posted 100 ms later rather than shown during setup. On
            // confirm, the system request is made only when showRationale is false, and its result
            // arrives in onRequestPermissionsResult.
            AppEnv.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    permissionDialog = PermissionHelper.showPermissionDialog(PlacePickerActivity.this, 9, new PermissionHelper.PermissionCallback() {
                        @Override
                        protected void onConfirm(boolean showRationale) {
                            if (!showRationale) {
                                PermissionHelper.requestPermission(PlacePickerActivity.this, 5);
                            }
                        }

                        @Override
                        protected void onCancel() {

                        }
                    });
                }
            }, 100);
        } else if (!MapUtils.isLocationServiceEnabled()) {
            ToastUtils.showShortToast(R.string.location_failed);
        }
    }

    /**
     * 获取当前位置附近的地点
     */
    private void fetchCurrentPlaces() {
        // Every Places and location request in this class checks permission first and does nothing
        // without it.
        if (!hasLocationPermission())
            return;

        // The Places client is created lazily and shared by the current-place, autocomplete and
        // fetch-place requests.
        if (placesClient == null) {
            try {
                placesClient = Places.createClient(this);
            } catch (Exception e) {
                FriendiumLog.error("【PlacePickerActivity】 getCurrentPlace  createClient Exception = " + e.getMessage());
            }
        }

        // Only address, coordinates and name are requested, and these are the only Place fields
        // the rest of the class reads.
        List<Place.Field> placeFields = new ArrayList<>();
        placeFields.add(Place.Field.ADDRESS);
        placeFields.add(Place.Field.LAT_LNG);
        placeFields.add(Place.Field.NAME);

        FindCurrentPlaceRequest currentPlaceRequest = FindCurrentPlaceRequest.newInstance(placeFields);
        Task<FindCurrentPlaceResponse> placeResponse = placesClient.findCurrentPlace(currentPlaceRequest);

        placeResponse.addOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(Object result) {
                handleCurrentPlaces((FindCurrentPlaceResponse) result);
            }

            // A non-empty likelihood list replaces currentPlaces in the order returned. An empty
            // list keeps the previous places and markers. refreshMap(false) redraws the markers
            // without moving the camera, and the list is then refreshed from the same
            // currentPlaces.
            public void handleCurrentPlaces(FindCurrentPlaceResponse response) {
                if (response == null) {
                    return;
                }
                List<PlaceLikelihood> placeLikelihoods = response.getPlaceLikelihoods();
                if (!placeLikelihoods.isEmpty()) {
                    currentPlaces.clear();
                    for (PlaceLikelihood placeLike : placeLikelihoods) {
                        currentPlaces.add(placeLike.getPlace());
                    }
                    refreshMap(false);
                    placeAdapter.setPlaces(currentPlaces);
                }
            }
        });

        placeResponse.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                FriendiumLog.warn("【PlacePickerActivity】 getCurrentPlace  onFailure  e = " + e.getMessage());
            }
        });

        // The completion listener only logs; results and failures are handled by the two listeners
        // above.
        placeResponse.addOnCompleteListener(new OnCompleteListener<FindCurrentPlaceResponse>() {
            @Override
            public void onComplete(@NonNull Task<FindCurrentPlaceResponse> task) {
                FriendiumLog.warn("【PlacePickerActivity】 getCurrentPlace  onComplete");
            }
        });
    }

    /**
     * 搜索框搜索
     */
    private void searchPlace(String query, LatLng latLng) {
        // onSearch passes selectedPlace's coordinates here, so a search needs a place to center
        // the bias on.
        if (latLng == null)
            return;

        FriendiumLog.warn("【PlacePickerActivity】 searchPlace  latLng = " + latLng.toString() + " , key = " + query);

        if (placesClient == null) {
            try {
                placesClient = Places.createClient(this);
            } catch (Exception e) {
                FriendiumLog.error("【PlacePickerActivity】 searchPlace  createClient Exception = " + e.getMessage());
            }
        }

        List<Place.Field> placeFields = new ArrayList<>();
        placeFields.add(Place.Field.ADDRESS);
        placeFields.add(Place.Field.LAT_LNG);
        placeFields.add(Place.Field.NAME);

        // A new session token is made for each search, so separate queries are not grouped into
        // one autocomplete session.
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();
        // The bias box spans 0.01 degree on each side of the given point. Example: at (31.23,
        // 121.47) it runs from (31.22, 121.46) to (31.24, 121.48). It is a bias, not a
        // restriction, so results outside the box can still come back.
        RectangularBounds bounds = RectangularBounds.newInstance(
                new LatLng(latLng.latitude - 0.01, latLng.longitude - 0.01),
                new LatLng(latLng.latitude + 0.01, latLng.longitude + 0.01));

        FindAutocompletePredictionsRequest autoCompleteRequest = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(bounds)
                .setTypeFilter(TypeFilter.ESTABLISHMENT)
                .setSessionToken(token)
                .setQuery(query)
                .build();
        Task<FindAutocompletePredictionsResponse> autoCompleteResponse = placesClient.findAutocompletePredictions(autoCompleteRequest);

        autoCompleteResponse.addOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(Object result) {
                handlePredictions((FindAutocompletePredictionsResponse) result);
            }

            // A null response or an empty list shows the "no content" hint and an empty result
            // list. Any predictions show the list and hide the sheet. setHideable(true) comes
            // first so the hidden state is allowed.
            public void handlePredictions(FindAutocompletePredictionsResponse response) {
                if (response == null) {
                    searchAdapter.clearPredictions();
                    searchHintText.setText(R.string.no_content);
                    searchHintText.setVisibility(View.VISIBLE);
                    return;
                }

                List<AutocompletePrediction> predictions = response.getAutocompletePredictions();
                searchAdapter.updatePredictions(predictions);
                if (predictions.isEmpty()) {
                    searchAdapter.clearPredictions();
                    searchHintText.setText(R.string.no_content);
                    searchHintText.setVisibility(View.VISIBLE);
                } else {
                    searchHintText.setVisibility(View.GONE);
                    searchList.setVisibility(View.VISIBLE);
                    bottomSheetBehavior.setHideable(true);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        });

        autoCompleteResponse.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                FriendiumLog.warn("【PlacePickerActivity】 searchPlace  onFailure  e = " + e.getMessage());
            }
        });

        autoCompleteResponse.addOnCompleteListener(new OnCompleteListener<FindAutocompletePredictionsResponse>() {
            @Override
            public void onComplete(@NonNull Task<FindAutocompletePredictionsResponse> task) {
                FriendiumLog.warn("【PlacePickerActivity】 searchPlace  onComplete");
            }
        });
    }

    /**
     * 刷新地图上自定义地点图标
     */
    private void refreshMap(boolean isMoveCamera) {

        if (googleMap == null) {
            FriendiumLog.warn("【PlacePickerActivity】 refreshMap  mGoogleMap = null");
            return;
        }

        // With no places, the existing markers are left as they are. Otherwise the map is cleared
        // and every place is drawn again, because the red icon has to move to the newly selected
        // place.
        if (!currentPlaces.isEmpty()) {
            googleMap.clear();

            FriendiumLog.warn("【PlacePickerActivity】 refreshMap  mCurrentPlaces = " + currentPlaces.size());

            if (currentPlaces.isEmpty()) {
                return;
            }
            for (Place place : currentPlaces) {
                // Places are compared with equals against selectedPlace. Only a matching place
                // gets the red icon, so a selectedPlace built by reverse geocoding marks no marker
                // red.
                if (!place.equals(selectedPlace)) {
                    MarkerOptions options = new MarkerOptions()
                            .position(place.getLatLng())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.place_spot))
                            .draggable(false)
                            .title(place.getName());
                    googleMap.addMarker(options);
                } else {
                    MarkerOptions options = new MarkerOptions()
                            .position(place.getLatLng())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.place_spot_red))
                            .draggable(false)
                            .title(place.getName());
                    googleMap.addMarker(options);
                }
            }

            // The camera centers on the selected place when it has coordinates, otherwise on the
            // first nearby place. It falls back to 0,0 only if neither has coordinates.
            double sourceLat = 0, sourceLon = 0;
            if (selectedPlace != null && selectedPlace.getLatLng() != null) {
                sourceLat = selectedPlace.getLatLng().latitude;
                sourceLon = selectedPlace.getLatLng().longitude;
            } else if (!currentPlaces.isEmpty()) {
                Place place = currentPlaces.get(0);
                if (place != null) {
                    if (place.getLatLng() != null) {
                        sourceLat = place.getLatLng().latitude;
                        sourceLon = place.getLatLng().longitude;
                    }
                }
            }

            // The bounds span 0.003 degree on each side of the center. Example: a center of
            // (31.2300, 121.4700) gives (31.2270, 121.4670) to (31.2330, 121.4730), fitted with 10
            // px padding.
            final LatLngBounds bounds = new LatLngBounds(
                    new LatLng(sourceLat - 0.003, sourceLon - 0.003),
                    new LatLng(sourceLat + 0.003, sourceLon + 0.003));

            // newLatLngBounds throws if the map has not been laid out yet. In that case the move
            // is retried once 50 ms later, and a second failure is only printed.
            if (isMoveCamera) {
                try {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
                } catch (Exception e) {
                    AppEnv.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (isMoveCamera) {
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 50);
                }
            }
        }
    }

    /**
     * 地图列表选中了一项
     *
     * @param place
     */
    public void selectPlace(Place place) {
        // Called from the list. It redraws the markers so the chosen place turns red, and leaves
        // the camera where it is.
        selectedPlace = place;
        refreshMap(false);
    }

    /**
     * 地图列表搜索的结果
     */
    public void selectPrediction(AutocompletePrediction prediction) {
        // Leaves search the same way onBack does, restoring the collapsed, non-hideable sheet,
        // before loading the chosen prediction's details.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setHideable(false);
        fetchPlaceDetails(prediction);
    }

    /**
     * 获取搜索结果的地点详情，处理完成后切换回普通模式。
     */
    private void fetchPlaceDetails(AutocompletePrediction prediction){
        if (prediction == null)
            return;
        FriendiumLog.warn("【PlacePickerActivity】 fetchPlace  prediction = " + prediction.toString());

        if (placesClient == null) {
            try {
                placesClient = Places.createClient(this);
            } catch (Exception e) {
                FriendiumLog.error("【PlacePickerActivity】 fetchPlace  createClient Exception = " + e.getMessage());
            }
        }

        List<Place.Field> placeFields = new ArrayList<>();
        placeFields.add(Place.Field.ADDRESS);
        placeFields.add(Place.Field.LAT_LNG);
        placeFields.add(Place.Field.NAME);

        // Fetches the prediction's place by its id with the same three fields used elsewhere, so
        // the result fits in currentPlaces.
        FetchPlaceRequest fetchRequest = FetchPlaceRequest.builder(prediction.getPlaceId(), placeFields).build();
        Task<FetchPlaceResponse> fetchResponse = placesClient.fetchPlace(fetchRequest);
        fetchResponse.addOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(Object result) {
                handlePlaceResponse((FetchPlaceResponse) result);
            }

            // A successful fetch makes the fetched place the only entry in currentPlaces and the
            // selected place. It then leaves search mode, moves the camera to fit that place, and
            // shows it selected in the list. A null response or place changes nothing.
            public void handlePlaceResponse(FetchPlaceResponse response) {
                if (response == null || response.getPlace() == null) {
                    return;
                }

                FriendiumLog.warn("【PlacePickerActivity】 fetchPlace  onSuccess response = " + response.getPlace().toString());
                currentPlaces.clear();
                currentPlaces.add(response.getPlace());
                selectedPlace = response.getPlace();

                searchList.setVisibility(View.GONE);
                searchTitleBar.setMode(0);
                refreshMap(true);
                placeAdapter.setPlaces(currentPlaces);
                placeAdapter.selectPlace(selectedPlace);
            }
        });

        fetchResponse.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                FriendiumLog.warn("【PlacePickerActivity】 fetchPlace  onFailure  e = " + e.getMessage());
            }
        });

        fetchResponse.addOnCompleteListener(new OnCompleteListener<FetchPlaceResponse>() {
            @Override
            public void onComplete(@NonNull Task<FetchPlaceResponse> task) {
                FriendiumLog.warn("【PlacePickerActivity】 fetchPlace  onComplete");

            }
        });
    }

    private void sendPlace(Place place) {
        // Without a place or coordinates, a toast is shown and the activity stays open.
        if (place == null || place.getLatLng() == null) {
            // error 未选择地点
            ToastUtils.showShortToast(R.string.location_failed);
            return;
        }

        FriendiumLog.warn("【PlacePickerActivity】 onMarkerClick doSend  = " + place.toString());

        Intent intent = new Intent();
        // If both name and address are empty, both extras are set to a single space. Otherwise
        // both are passed as they are, so one of them may still be empty or null. Latitude and
        // longitude are always put as doubles.
        if (TextUtils.isEmpty(place.getName()) && TextUtils.isEmpty(place.getAddress())) {
            intent.putExtra("result_place_name", " ");
            intent.putExtra("result_place_address", " ");
        } else {
            intent.putExtra("result_place_name", place.getName());
            intent.putExtra("result_place_address", place.getAddress());
        }
        intent.putExtra("result_place_latitude", place.getLatLng().latitude);
        intent.putExtra("result_place_longitude", place.getLatLng().longitude);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        FriendiumLog.warn("【PlacePickerActivity】 onMapReady");

        this.googleMap = googleMap;

        // A marker is matched to a place by exact LatLng equality, and the first match wins. After
        // redrawing, the list scrolls that place's row to the top. Returning true consumes the
        // click, so the map's default marker behavior does not run.
        this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                LatLng markerLatLng = marker.getPosition();
                for (Place place : currentPlaces) {
                    if (markerLatLng.equals(place.getLatLng())) {
                        selectedPlace = place;

                        FriendiumLog.warn("【PlacePickerActivity】 onMarkerClick mSelectPlace = " + selectedPlace);

                        refreshMap(false);
                        int pos = placeAdapter.selectPlace(place);
                        SnapDisabledScroller snapDisabledScroller = new SnapDisabledScroller(PlacePickerActivity.this);
                        snapDisabledScroller.setTargetPosition(pos);

                        if (placeList.getLayoutManager() != null) {
                            placeList.getLayoutManager().startSmoothScroll(snapDisabledScroller);
                        }

                        break;
                    }
                }
                return true;
            }
        });

        // Each time the camera stops, the pin drops if it was lifted, and the map center is
        // reverse-geocoded into the new selected place.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                FriendiumLog.warn("【PlacePickerActivity】 onCameraIdle");

                dropMarker();
                searchAtCameraCenter();
            }
        });

        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                FriendiumLog.warn("【PlacePickerActivity】 onCameraMoveStarted i = " + reason);

                // Only user gestures lift the pin. Camera moves started by code leave it down.
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    liftMarker();
                }
            }
        });

        // A cancelled move never reaches idle, so the pin is dropped here instead.
        googleMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
            @Override
            public void onCameraMoveCanceled() {
                FriendiumLog.warn("【PlacePickerActivity】 onCameraMoveCanceled");
                dropMarker();
            }
        });

        // The map's own my-location button is turned off; the FAB moves the camera to the last
        // known location instead.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // setMyLocationEnabled throws when location permission is missing. The exception is
        // caught, so the map still works without the blue dot.
        try {
            googleMap.setMyLocationEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Positions the camera and draws any nearby places that arrived before the map was ready.
        moveToLastLocation(false);
        refreshMap(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The FAB animates back to the last known location and fetches the nearby places
            // again.
            case R.id.place_picker_place_btn:
                 moveToLastLocation(true);
                 fetchCurrentPlaces();
                 break;
            case R.id.base_search_bar_action_btn:
                 sendPlace(selectedPlace);
                 break;
        }
    }

    /**
     * 搜索框文字搜索
     */
    @Override
    public void onSearch(String query) {
        // An empty query, or no selected place to bias the search around, is ignored without
        // feedback.
        if(!TextUtils.isEmpty(query) && selectedPlace != null){
            searchPlace(query, selectedPlace.getLatLng());
        }
    }

    /**
     * 搜索框被点击
     */
    @Override
    public void onSearchStart(){
        // Entering search clears old predictions, shows the empty list with its hint, and hides
        // the sheet; setHideable(true) comes first so hiding is allowed.
        searchAdapter.clearPredictions();
        searchList.setVisibility(View.VISIBLE);
        searchHintText.setText(R.string.search_for_locations);
        searchHintText.setVisibility(View.VISIBLE);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * 回到普通模式
     */
    @Override
    public void onBack(){
        // Restores normal mode the same way onBackPressed does for mode 1, except that the title
        // bar's mode is not set here.
        searchList.setVisibility(View.GONE);
        searchHintText.setVisibility(View.GONE);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setHideable(false);
    }

    /**
     * 根据经纬度获取位置（异步操作）
     */
    private void reverseGeocode(final LatLng latLng) {
        if (latLng == null) {
            return;
        }

        // The geocoder is created once with the default locale, so address text follows the device
        // language.
        if (geocoder == null) {
            geocoder = new Geocoder(this, Locale.getDefault());
        }

        // onPreExecute runs on the main thread and clears the list's current place. The blocking
        // Geocoder lookup runs in doInBackground off the main thread, and applyPlace runs back on
        // the main thread with the result.
        AsyncExecutor.executeOnDefaultPool(new AsyncTask() {
            @Override
            protected void onPreExecute() {
                if (placeAdapter != null) {
                    placeAdapter.setCurrentPlace(null);
                }
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                return resolvePlace(objects);
            }

            @Override
            protected void onPostExecute(Object place) {
                applyPlace((Place) place);
            }

            protected Place resolvePlace(Object... objects) {
                Place place = null;
                try {
                    // Only one address is requested. The place takes that address's own
                    // coordinates, which can differ slightly from the camera center, together with
                    // its feature name and first address line.
                    List<Address> locations = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    if (locations == null || locations.isEmpty()) {
                        return place;
                    }

                    if (locations.get(0) != null) {
                        Address addr = locations.get(0);
                        FriendiumLog.warn("【PlacePickerActivity】 getPlacesFromLocation  address = " + addr.toString());
                        place = Place.builder()
                                .setLatLng(new LatLng(addr.getLatitude(), addr.getLongitude()))
                                .setName(addr.getFeatureName())
                                .setAddress(addr.getAddressLine(0))
                                .build();
                    }
                } catch (IOException e) {
                    // On an IOException null is returned, and applyPlace falls back to a place
                    // that has only coordinates.
                    FriendiumLog.warn("【PlacePickerActivity】 getPlacesFromLocation  IOException = " + e.getMessage());
                    e.printStackTrace();
                }
                return place;
            }

            // Either way, the place becomes the list's current place and selectedPlace, row 0 is
            // selected, and the list scrolls to the top. The fallback keeps the camera center's
            // coordinates, so sendPlace can still return a result with an empty name and address.
            protected void applyPlace(Place place) {
                if (place != null) {
                    placeAdapter.setCurrentPlace(place);
                    selectedPlace = place;
                    placeAdapter.setSelectedPosition(0);
                } else {
                    place = Place.builder().setLatLng(latLng).build();
                    placeAdapter.setCurrentPlace(place);
                    selectedPlace = place;
                    placeAdapter.setSelectedPosition(0);
                }
                SnapDisabledScroller snapDisabledScroller = new SnapDisabledScroller(PlacePickerActivity.this);
                snapDisabledScroller.setTargetPosition(0);
                if (placeList.getLayoutManager() != null) {
                    placeList.getLayoutManager().startSmoothScroll(snapDisabledScroller);
                }
            }
        });
    }

    /**
     * 有权限去获取定位信息（回调方式）
     *
     * 异步获取最后已知的位置，这个位置可能是空的。
     */
    private void moveToLastLocation(final boolean isAnimate) {
        // getLastLocation can succeed with a null location, for example when no fix is cached. In
        // that case nothing moves and lastLocation keeps its old value.
        if (!hasLocationPermission()) {
            return;
        }
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {
                        handleLastLocation((Location) o);
                    }

                    public void handleLastLocation(Location location) {

                        if (location == null) {
                            return;
                        }

                        FriendiumLog.warn("【PlacePickerActivity】 getLastLocation    onSuccess = " + location.toString());

                        lastLocation = location;

                        // The coordinates are also written to the shared AppEnv fields, so other
                        // code reading them sees this fix.
                        AppEnv.latitude = location.getLatitude();
                        AppEnv.longitude = location.getLongitude();
                        if (googleMap != null) {
                            // Fits a box of 0.003 degree on each side of the fix with 10 px
                            // padding. The FAB animates the camera; the other calls jump it.
                            LatLngBounds bounds = new LatLngBounds(
                                    new LatLng(location.getLatitude() - 0.003, location.getLongitude() - 0.003),
                                    new LatLng(location.getLatitude() + 0.003, location.getLongitude() + 0.003));

                            if (isAnimate) {
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
                            } else {
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
                            }
                        }
                        // Runs even when the map is not ready yet, and does nothing unless the pin
                        // was lifted.
                        dropMarker();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        FriendiumLog.warn("【PlacePickerActivity】 getLastLocation    onFailure = " + e.getMessage());
                    }
                });
    }

    private void liftMarker() {
        // Starts the up animation and keeps the pin visible. The flag lets the next idle or cancel
        // play the matching down animation.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.place_marker_up);
        markerImage.startAnimation(anim);
        markerImage.setVisibility(View.VISIBLE);
        markerLifted = true;
    }

    private void dropMarker() {
        // The check stops repeated idle events from replaying the drop animation.
        if (markerLifted) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.place_marker_down);
            markerImage.startAnimation(anim);
            markerImage.setVisibility(View.VISIBLE);
            markerLifted = false;
        }
    }

    private void searchAtCameraCenter() {
        if (googleMap == null) {
            return;
        }
        // The camera target is the point under the fixed center pin, so this geocodes what the pin
        // points at.
        CameraPosition camPos = googleMap.getCameraPosition();
        LatLng latlng = camPos.target;
        if (latlng == null) {
            return;
        }
        reverseGeocode(latlng);
    }

    /**
     * SNAP_TO_START aligns the target row's start with the list's start, so a smooth scroll brings
     * the chosen row to the top instead of only into view. Both axes are set, so it works for
     * either list orientation.
     */
    public class SnapDisabledScroller extends LinearSmoothScroller {

        SnapDisabledScroller(Context context) {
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

    /**
     * Every location and Places request goes through this check. The arguments are passed
     * unchanged to PermissionHelper.
     */
    private boolean hasLocationPermission() {
        return PermissionHelper.checkPermission(this, 5, true);
    }

}
