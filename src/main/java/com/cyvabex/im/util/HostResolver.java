/*
 * Network helpers: connectivity checks through ConnectivityManager, an HTTP reachability probe, a
 * proxy URL rewriter, and a host-to-IP lookup memoized in the static hostCache. isOnline lets
 * AppEnv.getCallVibrate override the real check, while isNetworkReachable always asks the system.
 * pingHost and resolveHostAddress do blocking network I/O, so they must run off the main thread.
 */
package com.cyvabex.im.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.cyvabex.im.main.app.AppEnv;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

public class HostResolver {

  /**
   * Maps host name to the IP text first resolved for it. A host keeps that address until
   * refresh() empties the map.
   */
  public static HashMap<String, String> hostCache = new HashMap<String, String>();

  /**
   * Forgets the resolved addresses, so the next lookups ask DNS again.
   */
  public static void refresh() {
    hostCache.clear();
  }

  public static boolean isOnline() {
    // 0 means ask the system; 1 forces online, and any other value forces offline.
    int callVibrate = AppEnv.getCallVibrate();
    if (callVibrate == 0) {
      return hasActiveNetwork(AppEnv.getAppContext());
    } else {
      return callVibrate == 1;
    }
  }

  public static boolean isNetworkReachable() {
    return hasActiveNetwork(AppEnv.getAppContext());
   }

  private static boolean hasActiveNetwork(Context context) {
    // Any failure, including a missing service or no active network, reads as offline.
    try {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null) {
        return false;
      }
      NetworkInfo info = cm.getActiveNetworkInfo();
      if (info == null) {
        return false;
      }
      return info.isAvailable();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * 检查当前wifi是否已连接
   *
   */
  public static boolean isWifiConnected() {
    try {
      ConnectivityManager cm = (ConnectivityManager) AppEnv.getAppContext().getApplicationContext()
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null) {
        return false;
      }
      NetworkInfo ni = cm.getActiveNetworkInfo();
      if (ni == null) {
        return false;
      }
      // Only the type of the active network is checked, not whether it is connected.
      if (ConnectivityManager.TYPE_WIFI == ni.getType()) {
        return true;
      }
    } catch (Exception e) {
      return false;
    }
    return false;
  }

  public static String buildProxyUrl(URL url) {

    StringBuilder sb = new StringBuilder();
    sb.append(url.getProtocol());
    sb.append("://");
    sb.append("10.0.0.172");
    sb.append(url.getPath());
    if (!TextUtils.isEmpty(url.getQuery())) {
      sb.append("?");
      sb.append(url.getQuery());
    }

    return sb.toString();
  }


  public static boolean pingHost(String testHost) {
    // While offline, a host containing "google" is reported as reachable without any request.
    if (!isOnline() && testHost.contains("google")) {
      return true;
    }

    boolean success = false;
    try {
      StringBuilder sb = new StringBuilder();
      sb.append("http://");
      sb.append(testHost);
      URL url = new URL(sb.toString());
      HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
      urlc.setRequestProperty("Connection", "close");
      urlc.setConnectTimeout(5 * 1000);

      urlc.setReadTimeout(5 * 1000);

      urlc.connect();
      // Only HTTP 200 counts; any other status, a timeout after 5 seconds, or an I/O error gives
      // false.
      if (urlc.getResponseCode() == 200) {
        success = true;
      }
    } catch (MalformedURLException e1) {
      e1.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return success;
  }

  public static String resolveHostAddress(String url) {
    // Null or empty input, a malformed URL and an unresolvable host all give an empty string.
    if (TextUtils.isEmpty(url)) {
      return "";
    }

    try {
      URL u = new URL(url);
      String hostName = u.getHost();
      if (hostName == null) {
        return "";
      }
      // A cached hit skips DNS. A failed lookup is not stored, so it is retried on the next call.
      if (hostCache.containsKey(hostName)) {
        return hostCache.get(hostName);
      }
      InetAddress address = InetAddress.getByName(hostName);
      String hostIP = address.getHostAddress();
      hostCache.put(hostName, hostIP);
      return hostIP;

    } catch (UnknownHostException e) {
      e.printStackTrace();
      return "";
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }

  }

}
