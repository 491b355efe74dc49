/*
 * Timing and result record for one file upload: the MD5 step, the network phases and file details.
 * It serializes to a JSON string for AnalyticsUtils.uploadEvent. The constructor snapshots the
 * account uid, device info and current server IP. Callers then set the remaining public fields
 * before sending.
 */
package com.cyvabex.im.notification.analytics;

import com.mi.milink.sdk.base.os.info.DeviceDash;
import com.mi.milink.sdk.session.persistent.SessionManager;
import com.cyvabex.im.account.AccountManager3;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadEvent {

    public long uid; //用户id
    public String deviceInfo; //设备信息
    public String clientIp; //客户端IP
    public String serverIp; //服务器IP

    public long md5Start; //md5开始时间
    public long md5End; //md5结束时间
    public int md5Ret; //md5结果

    public long dnsTs; //dns解析耗时
    public long httpConnectTs; //http连接耗时
    public long httpTransferTs; //http传送耗时
    public long postStart; //post开始时间
    public long postEnd; //post结束时间
    public int postRet; //post结果
    public long fileSize;  //文件大小
    public String fileMd5; //文件的MD5值
    public String fileUrl; //文件url
    public String fileType; //文件类型
    public int chatType; //聊天类型

    /**
     * Only identity fields and the MD5 and DNS values are set here. All other numeric fields keep
     * Java's default 0, and the strings stay null until assigned.
     */
    public UploadEvent() {
        uid = AccountManager3.getInstance().getUuid();
        deviceInfo = DeviceDash.getInstance().getDeviceInfo();
        clientIp = "";
        serverIp = SessionManager.getInstance().getCurrentIP();
        md5Start = 0;
        md5End = 0;
        md5Ret = 0;
        dnsTs = 0;
    }

    /**
     * Unlike DownloadEvent, this returns a String, because each upload is posted on its own rather
     * than batched. String fields left null are omitted, since org.json's put removes a key when
     * given null.
     */
    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("uid", uid);
            o.put("deviceInfo", deviceInfo);
            o.put("client_ip", clientIp);
            o.put("server_ip", serverIp);

            o.put("md5_start", md5Start);
            o.put("md5_end", md5End);
            o.put("md5_ret",md5Ret);

            o.put("dns_ts",dnsTs);
            o.put("http_connect_ts",httpConnectTs);
            o.put("http_transfer_ts",httpTransferTs);

            o.put("post_start",postStart);
            o.put("post_end",postEnd);
            o.put("post_ret",postRet);

            o.put("file_size", fileSize);
            o.put("file_md5", fileMd5);
            o.put("file_url", fileUrl);

            o.put("file_type", fileType);
            o.put("chat_type", chatType);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o.toString();
    }
}
