/*
 * Timing and result record for one file download, serialized as a JSONObject so AnalyticsUtils can
 * batch many of them into a JSONArray. Uid, device model and server IP are captured from their
 * singletons when the object is constructed. Callers fill in the public timing and file fields
 * before handing it over.
 */
package com.cyvabex.im.notification.analytics;

import android.os.Build;

import com.mi.milink.sdk.session.persistent.SessionManager;
import com.cyvabex.im.account.AccountManager3;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadEvent {

    public long dnsTs; //dns解析耗时
    public long httpConnectTs; //http连接耗时
    public long firstByteTs; //首字节耗时
    public long httpTransferTs; //http传输耗时
    public long postStartTs; //开始时间
    public long postEndTs; //结束时间
    public int postRet; //结果
    public int fileSize; //文件大小
    public String fileMd5; //文件md5
    public String fileUrl; //文件url
    public String fileType; //文件类型
    /**
     * Starts at -1, so an event whose chat type was never set is reported as -1, not 0.
     */
    public int chatType = -1; //聊天类型

    /**
     * These initializers run at construction, so they record the account and session current at
     * that moment, not at send time.
     */
    public long uid = AccountManager3.getInstance().getUuid();
    public String deviceInfo = Build.MODEL;
    public String clientIp = "";
    public String serverIp = SessionManager.getInstance().getCurrentIP();

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("uid", uid);
            o.put("deviceInfo", deviceInfo);
            o.put("client_ip", clientIp);
            o.put("server_ip", serverIp);

            o.put("dns_ts", dnsTs);
            o.put("http_connect_ts", httpConnectTs);
            // The key here is "first_byte", not "first_byte_ts".
            o.put("first_byte", firstByteTs);
            o.put("http_transfer_ts", httpTransferTs);
            o.put("post_start", postStartTs);
            o.put("post_end", postEndTs);
            o.put("post_ret",postRet);
            o.put("file_size", fileSize);
            o.put("file_md5", fileMd5);
            o.put("file_url", fileUrl);
            o.put("file_type", fileType);
            o.put("chat_type", chatType);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returned even if a put failed, in which case the object holds only the keys added before
        // the failure.
        return o;
    }
}
