// Replaces the MiLink SDK's DeviceDash: a short description of the device and its network.
package com.mi.milink.sdk.base.os.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.mi.milink.sdk.base.Global;

public class DeviceDash {
    private static final DeviceDash instance = new DeviceDash();
    private String deviceInfo;

    public static DeviceDash getInstance() {
        return instance;
    }

    public synchronized String getDeviceInfo() {
        if (deviceInfo == null) {
            updateDeviceInfo();
        }
        return deviceInfo;
    }

    public synchronized void updateDeviceInfo() {
        deviceInfo = "model=" + Build.MODEL + "&os=" + Build.VERSION.RELEASE + "&sdk=" + Build.VERSION.SDK_INT
                + "&apn=" + getNetworkApn();
    }

    public String getNetworkApn() {
        Context context = Global.getContext();
        if (context == null) {
            return "none";
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null || info.getTypeName() == null ? "none" : info.getTypeName().toLowerCase();
    }
}
