// Replaces the MiLink SDK's AccUpload (one access-point timing, read by util.NetworkUtils).
package com.mi.milink.sdk.session.persistent;

public class AccUpload {
    public String ip;
    public int port;
    public int code;
    public long timecost;
}
