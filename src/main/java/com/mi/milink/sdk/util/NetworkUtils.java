/*
 * Provides static helpers that report network availability, either from a cached state in Global
 * or from Android's ConnectivityManager, and that send HTTP requests. Statistics flow from
 * setAccJsonUpload, which turns AccUpload records into JSON, to postHttpAsync, which checks
 * hasNetwork and then runs postHttp on a shared bounded pool. getHttpResultAsync does the same for
 * getHttp. postHttpWithResult and postHttpUrlConnection block the calling thread. The request
 * methods catch I/O exceptions and signal failure through null or empty results, and the async
 * variants discard whatever comes back.
 */
package com.mi.milink.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mi.milink.sdk.account.manager.MiAccountManager;
import com.mi.milink.sdk.base.Global;
import com.mi.milink.sdk.base.os.info.DeviceDash;
import com.mi.milink.sdk.debug.MiLinkLog;
import com.mi.milink.sdk.session.persistent.AccUpload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取网络信息的辅助类
 */
public class NetworkUtils
{
    public static final String DNS_STAT_URL = "http://stat-server.example:10000/dnsstat";


    public static final String HEART_BEAT_URL = "http://stat-server.example:10000/netstat";

    
    /**
     * getHttp compares its URL with this value to decide whether to log the response body.
     */
    public static final String ACC_TEST_ENABLE = "http://203.0.113.34:42042";
    /** 加速IP统计URL **/
    public static final String ACC_STAT_URL    = "http://stat-server.example:10000/accstat";

    /**
     * 查看网络是否连接正常
     * 
     * @param context
     *            上下文
     * @return 网络没有连接 false; 网络连接 true
     */
    public static boolean hasNetwork(Context context)
    {
        // A cached value of 0 falls through to a live ConnectivityManager query; any other value
        // is answered from the cache alone.
        int currentNetwork = Global.getCurrentNetwork();

        // 已知网络状态时直接使用缓存结果，只有1表示可用
        if (currentNetwork != 0)
        {
            return currentNetwork == 1;
        }

        // Stays false when the connectivity service or the active network is missing.
        boolean result = false;

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            // 获取网络连接管理的对象
            NetworkInfo info = connectivity.getActiveNetworkInfo();

            if (info != null)
            {
                // 判断当前网络是否可用
                result = info.isAvailable();
            }
        }
        return result;
    }

    /**
     * Performs the same live check as the fallback path of hasNetwork, but always skips the cached
     * Global state.
     */
    public static boolean forceGetNetwork(Context context)
    {
        boolean result = false;

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            // 获取网络连接管理的对象
            NetworkInfo info = connectivity.getActiveNetworkInfo();

            if (info != null)
            {
                // 判断当前网络是否可用
                result = info.isAvailable();
            }
        }
        return result;
    }

    /**
     * 查看wifi网络是否连接正常
     * 
     * @param context
     *            上下文
     * @return 网络没有连接 false; 网络连接 true
     */
    public static boolean hasWifiNet(Context context)
    {
        boolean result = false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            // 获取网络连接管理的对象
            NetworkInfo info = connectivity.getActiveNetworkInfo();

            // All four conditions must hold, so an active mobile network returns false, and so
            // does Wi-Fi that is available but not yet connected.
            if (info != null && info.isAvailable() && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI)
            {
                // 判断当前网络是否已经连接
                result = true;
            }
        }
        return result;
    }

    /**
     * This handler does nothing, so a task the pool cannot accept is dropped silently and its
     * caller never learns of it. The pool below starts 2 threads, then fills a 4-slot queue, and
     * only then grows to 4 threads. With 4 running and 4 queued, a ninth submission is discarded.
     * Extra threads stop after 30 idle seconds.
     */
    private static RejectedExecutionHandler                   rehHandler        = new RejectedExecutionHandler() {
                                                                                    @Override
                                                                                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
                                                                                    {
                                                                                    }
                                                                                };

    /**
     * 核心2线程，最大4线程
     */
    private static final ThreadPoolExecutor RESPONSE_EXEXUTOR = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(4),
            rehHandler);

    /**
     * Serializes up to 21 records from the shared list into {"acc": [...], "uid", "network",
     * "deviceinfo"}, empties the list, and hands the JSON to postHttpAsync for ACC_STAT_URL.
     */
    public static void setAccJsonUpload(CopyOnWriteArrayList<AccUpload> array)
    {
        Iterator<AccUpload> iterator = array.iterator();
        JSONObject param_json = new JSONObject();
        JSONArray acc_json = new JSONArray();
        int i = 0;
        while (true == iterator.hasNext())
        {
            AccUpload tmp = iterator.next();
            try
            {
                JSONObject time_json = new JSONObject();
                time_json.put("ip", tmp.ip);
                time_json.put("port", tmp.port);
                time_json.put("code", tmp.code);
                time_json.put("timecost", tmp.timecost);
                acc_json.put(time_json);
                // Only records that were added successfully count toward the cap, so a record that
                // fails to serialize is skipped without using up a slot.
                i++;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // The check runs after the increment, so the loop stops once i reaches 21. With 30
            // records, entries 1 to 21 are sent.
            if (i > 20)
            {
                break;
            }
        }
        try
        {
            param_json.put("acc", acc_json);
           
            // The uid is added only when an id exists. If the id is not numeric, parseLong throws
            // into the catch below, which also skips the network and deviceinfo fields that come
            // after it in the same try block.
            if (false == TextUtils.isEmpty(MiAccountManager.getInstance().getUserId()))
                param_json.put("uid", Long.parseLong(MiAccountManager.getInstance().getUserId()));
            param_json.put("network", DeviceDash.getInstance().getNetworkApn());
            param_json.put("deviceinfo", DeviceDash.getInstance().getDeviceInfo());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Clears every record, including those beyond the cap and those that failed to serialize,
        // so none of them is carried over to a later upload.
        array.clear();
        final String jsonstr = param_json.toString();
        MiLinkLog.i("postHttp", "jsonStr=" + jsonstr);
        NetworkUtils.postHttpAsync(NetworkUtils.ACC_STAT_URL, jsonstr);
    }
    
    /**
     * Returns at once, with nothing sent, when hasNetwork reports no connection. Otherwise it
     * queues postHttp on RESPONSE_EXEXUTOR and ignores the response.
     */
    public static void postHttpAsync(String url, String json)
    {
        if (!NetworkUtils.hasNetwork(Global.getContext()))
        {
            return;
        }
        // The anonymous AsyncTask needs final copies of the parameters to capture them.
        final String url_str = url;
        final String json_str = json;

        try
        {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params)
                {
                    NetworkUtils.postHttp(url_str, json_str);
                    return null;
                }
            }.executeOnExecutor(RESPONSE_EXEXUTOR);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Sends a form POST with fields url and md5. It returns the body when the status is 200, null
     * for any other status, and "" when an exception occurs. The connection is disconnected in
     * every case.
     */
    public static String postHttpWithResult(String serverUrl, String bkUrl, String md5)
    {
        String result = "";
        URL readUrl = null;
        HttpURLConnection urlConn = null;
        String postData = "";
        try
        {
            readUrl = new URL(serverUrl);
            // The values are concatenated into the form body exactly as passed.
            postData = "url=" + bkUrl + "&md5=" + md5;
            urlConn = (HttpURLConnection) readUrl.openConnection();
            urlConn.setRequestMethod("POST");
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.setRequestProperty("Content-Length", "" + postData.length());
            urlConn.setDoOutput(true);
            OutputStream outputStream = urlConn.getOutputStream();
            outputStream.write(postData.getBytes());
            if (urlConn.getResponseCode() == 200)
            {
                StringBuffer sb = new StringBuffer();
                String readLine = new String();
                BufferedReader responseReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
                while ((readLine = responseReader.readLine()) != null)
                {
                    sb.append(readLine);
                }
                result = sb.toString();

                return result;

            }
            // The finally block still disconnects before this null is returned.
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (urlConn != null)
            {
                urlConn.disconnect();
            }
        }
        // Reached only after an exception has been caught.
        return "";
    }

    /**
     * Posts the JSON string with a UTF-8 application/json entity through a new DefaultHttpClient.
     * It returns the decoded body on status 200 and null otherwise.
     */
    public static String postHttp(String string, String json)
    {

        // 创建httppost
        HttpPost httppost = new HttpPost(string);
        // 创建http客户端
        HttpClient client;

        HttpResponse response = null;
        StringEntity se = null;

        try
        {
            se = new StringEntity(json, "UTF-8");
        }
        catch (UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        }

        // se stays null only if UTF-8 encoding is rejected. In that case the request is sent
        // without a body.
        if (se != null)
        {
            se.setContentEncoding("UTF-8");
            se.setContentType("application/json");
        }

        httppost.setEntity(se); // 设置参数实体
        client = new DefaultHttpClient();
        try
        {
            response = client.execute(httppost);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            MiLinkLog.e("postHttp", "HttpPost方式请求" + " 网络连接异常: url" + string);
        }
        // Stays -1 when execute threw and no response exists.
        int code = -1;
        if (response != null)
        {
            // 拿响应码
            code = response.getStatusLine().getStatusCode();

            if (code == 200)
            {
                // 拿返回的数据
                String s = null;
                try
                {
                    s = EntityUtils.toString(response.getEntity(), "UTF-8");
                    MiLinkLog.i("postHttp", "HttpPost方式请求" + "length" + (s == null ? 0 : s.length()));
                    return s;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }


            }
            else
            {
                MiLinkLog.i("postHttp", "HttpPost方式请求失败" + code);
            }
        }

        // A null result covers a transport failure, a non-200 status, and a body that could not be
        // read.
        return null;
    }
    
    /**
     * Issues getHttp on the shared pool when hasNetwork reports a connection, and discards the
     * result. Without a connection nothing is sent.
     */
    public static void getHttpResultAsync(String url)
    {
        if (!hasNetwork(Global.getContext()))
        {
            return;
        }
        final String url_str = url;
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params)
            {
                NetworkUtils.getHttp(url_str);
                return null;
            }
        }.executeOnExecutor(RESPONSE_EXEXUTOR);
    }

    /**
     * Performs a GET with a new DefaultHttpClient and returns the UTF-8 body on status 200. It
     * returns null on a connection failure, a non-200 status or a read error.
     */
    public static String getHttp(String string)
    {

        // 创建httpget
        HttpGet httpget = new HttpGet(string);
        // 创建http客户端
        HttpClient client;

        HttpResponse response = null;

        client = new DefaultHttpClient();
        try
        {
            response = client.execute(httpget);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            MiLinkLog.e("getHttp", "getHttp方式请求" + " 网络连接异常: url" + string);
        }
        int code = -1;
        if (response != null)
        {
            // 拿响应码
            code = response.getStatusLine().getStatusCode();

            if (code == 200)
            {
                // 拿返回的数据
                String s = null;
                try
                {
                    s = EntityUtils.toString(response.getEntity(), "UTF-8");
                    // Logs the response body only for requests to ACC_TEST_ENABLE.
                    if (ACC_TEST_ENABLE.equals(string))
                    {
                        MiLinkLog.e("getHttp", "getHttp 请求结果:" + s);
                    }
                    return s;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }


            }
            else
            {
                MiLinkLog.e("getHttp", "getHttp方式请求失败" + code + string);
            }
        }

        return null;
    }

    
    /**
     * Issues a POST with 10-second connect and read timeouts. It returns the body, joined without
     * line breaks, on status 200, null on any other status, and "" on an exception.
     */
    public static String postHttpUrlConnection(String url)
    {

        HttpURLConnection conn = null;
        String result = "";
        int code = -1;
        try
        {
            // 指定URL
            URL murl = new URL(url);
            conn = (HttpURLConnection) murl.openConnection();
            conn.setRequestMethod("POST");
            // 指定 Charset 的值
            conn.setRequestProperty("Charset", "UTF-8");
            // 连接时间
            conn.setConnectTimeout(10000);
            // 读取返回数据超时
            conn.setReadTimeout(10000);
            // Output is enabled but nothing is written, so getResponseCode sends the POST with an
            // empty body.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // 拿到返回码
            code =  conn.getResponseCode();
            if (code == 200)
            {
                StringBuffer sb = new StringBuffer();
                String readLine = new String();
                BufferedReader responseReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((readLine = responseReader.readLine()) != null)
                {
                    sb.append(readLine);
                }
                result = sb.toString();

                return result;
            }else
            {
                MiLinkLog.i("postHttp", "postHttpUrlConnection请求失败" + code + url);
                // The finally block disconnects before this null reaches the caller.
                return null;
            }
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
        // Reached only when an exception such as a timeout or a malformed URL was caught.
        return "";
    }

}
