/*
 * Keeps one remembered sign-in as a flat record that Gson writes to and reads from JSON under
 * fixed key names. When a list of records is sorted, the latest loginTime comes first.
 */
package com.cyvabex.im.account;

import com.google.gson.annotations.SerializedName;

public class AccountHistory implements Comparable {
    @SerializedName("uin")
    public long uin;
    @SerializedName("firstName")
    public String firstName;
    @SerializedName("lastName")
    public String lastName;
    @SerializedName("region")
    public String region;
    @SerializedName("number")
    public String number;
    @SerializedName("avatar")
    public String avatar;
    @SerializedName("serviceToken")
    public String serviceToken;
    @SerializedName("securityKey")
    public String securityKey;
    // 上次登录时间
    @SerializedName("loginTime")
    public long loginTime;
    // service token 的过期时间 单位:毫秒
    @SerializedName("expireTime")
    public long expireTime;

    // 按登录时间排序， 登录时间越晚, 排应越前
    @Override
    public int compareTo(Object o) {
        return compareByLoginTime((AccountHistory) o);
    }

    public int compareByLoginTime(AccountHistory another) {

        // Comparing rather than subtracting gives the right sign for any two longs; e.g. 200
        // against 100 returns -1, so 200 sorts ahead.
        if (loginTime > another.loginTime) {
            return -1;
        } else if (loginTime == another.loginTime) {
            return 0;
        } else {
            return 1;
        }
    }
}
