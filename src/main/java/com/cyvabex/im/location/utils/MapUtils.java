/*
 * Opens map views for a coordinate. showMap launches the in-app MapViewActivity with intent
 * extras. showMapGoogle tries installed map apps in this order: Google Maps, Baidu, Amap;
 * otherwise it opens a URI chosen by Play services availability. A failed launch shows a toast
 * instead of throwing. The file also holds a region check and a check for enabled location
 * providers. preload does nothing.
 */
package com.cyvabex.im.location.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.location.activity.MapViewActivity;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.ToastUtils;

public class MapUtils {

    public static void preload() {
    }

    public static void showMap(Context context, double lat, double lng, String title, String address, String address_name, String address_detail) {
        startMapActivity(context, lat, lng, title, address, address_name, address_detail);
    }


    public static void startMapActivity(Context context, double lat, double lng, String name, String address, String address_name, String address_detail) {
        Intent intent = new Intent(context, MapViewActivity.class);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("extra_latitude", lat);
        intent.putExtra("extra_longitude", lng);
        intent.putExtra("extra_address", address);
        intent.putExtra("extra_title", name);
        // The two address extras are sent only as a pair. If either one is null, neither is added.
        if (address_name != null && address_detail != null) {
            intent.putExtra("address_name", address_name);
            intent.putExtra("address_detail", address_detail);
        }
        context.startActivity(intent);
    }


    public static void showMapGoogle(Context context, double lat, double lng, String title, String address) {
        if (AppUtils.isPackageInstalled(context, "com.google.android.apps.maps")) {
            // Starts navigation to the point. For example, lat 31.2 and lng 121.5 give
            // "google.navigation:q=31.2,121.5".
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lng);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Limits the intent to the Google Maps app.
            mapIntent.setPackage("com.google.android.apps.maps");
            try {
                if (!(context instanceof Activity)) {
                    mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(mapIntent);
            } catch (ActivityNotFoundException e) {
                ToastUtils.showShortToast(R.string.handle_failure);
                FriendiumLog.error(e.getMessage());
            }
        } else if (AppUtils.isPackageInstalled(context, "com.baidu.BaiduMap")) {
            try {
                Intent intent = new Intent();
                // title and address are placed into the query as given, without URL encoding.
                intent.setData(Uri.parse("baidumap://map/marker?location=" + lat + "," + lng + "&title=" + title + "&content=" + address + "&traffic=on" + "&src=" + "com.cyvabex.im"));
                // The inner catch handles a missing handler app. The outer catch handles any other
                // exception from building or starting the intent. Both show the same failure
                // toast.
                try {
                    context.startActivity(intent); //启动调用
                } catch (ActivityNotFoundException e) {
                    ToastUtils.showShortToast(R.string.handle_failure);
                    FriendiumLog.error("MapUtils, openMapByLocal(), exception : " + e.getMessage());
                }

            } catch (Exception e) {
                ToastUtils.showShortToast(R.string.handle_failure);
                Log.e("openMapByBaidu", "Exception:" + e.getMessage());
            }

        } else if (AppUtils.isPackageInstalled(context, "com.autonavi.minimap")) {
            try {
                Intent intent = new Intent();
                // Amap's viewMap URI with the point name and coordinates.
                intent.setData(Uri.parse("androidamap://viewMap?sourceApplication=Friendium" + "&poiname=" + title + "&lat=" + lat + "&lon=" + lng + "&dev=0"));
                try {
                    context.startActivity(intent); //启动调用
                } catch (ActivityNotFoundException e) {
                    ToastUtils.showShortToast(R.string.handle_failure);
                    FriendiumLog.error("MapUtils, openMapByLocal(), exception : " + e.getMessage());
                }

            } catch (Exception e) {
                ToastUtils.showShortToast(R.string.handle_failure);
                Log.e("openMapByBaidu", "Exception:" + e.getMessage());
            }

        } else {
            Uri uri = null;
            // If Play services is available, a Google Maps web URL is used; otherwise the Baidu
            // marker URI. If no app can handle the URI, the catch below shows a toast.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                uri = Uri.parse("http://maps.google.com/maps?q=loc:" + lat + "," + lng);
            } else {
                uri = Uri.parse("baidumap://map/marker?location=" + lat + "," + lng + "&title=" + title + "&content=" + address + "&traffic=on" + "&src=" + "com.cyvabex.im");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ToastUtils.showShortToast(R.string.handle_failure);
                FriendiumLog.error("MapUtils, openMapByLocal(), exception : " + e.getMessage());
            }
        }
    }


    //是否使用百度地图
    public static boolean isChinaRegion() {
        // A non-empty region alone decides the result. For example, "CN" gives true, and "us"
        // gives false even when the account region is "+86". The tag is checked only when the
        // region is empty, and the account region only when both are empty.
        if (!TextUtils.isEmpty(AppEnv.region)) {
            return "cn".equalsIgnoreCase(AppEnv.region);
        }
        if (!TextUtils.isEmpty(AppEnv.tag)) {
            return TextUtils.equals(AppEnv.tag, "中国");
        }
        if (TextUtils.equals("+86", AccountManager3.getInstance().getRegion()) ||
                TextUtils.equals("86", AccountManager3.getInstance().getRegion())) {
            return true;
        }
        return false;
    }

    //定位服务是否开启
    public static boolean isLocationServiceEnabled() {
        // Returns true if the GPS or the network provider is enabled, and false when neither is
        // enabled or there is no LocationManager.
        LocationManager locationManager = (LocationManager) AppEnv.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean isGpsProvider = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkProvider = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isGpsProvider || isNetworkProvider) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }


}
