// Replaces the MiLink SDK's ClientAppInfo (the app's id, names and push token given to the SDK).
package com.mi.milink.sdk.data;

public class ClientAppInfo {
    private int appId;
    private String appName;
    private String packageName;
    private String versionName;
    private int versionCode;
    private String languageCode;
    private String serviceProcessName;
    private String logPath;
    private String releaseChannel;
    private String push;

    public int getAppId() {
        return appId;
    }

    public String getPush() {
        return push;
    }

    public void setPush(String push) {
        this.push = push;
    }

    public static class Builder {
        private final ClientAppInfo info = new ClientAppInfo();

        public Builder(int appId) {
            info.appId = appId;
        }

        public Builder setAppName(String v) {
            info.appName = v;
            return this;
        }

        public Builder setPackageName(String v) {
            info.packageName = v;
            return this;
        }

        public Builder setVersionName(String v) {
            info.versionName = v;
            return this;
        }

        public Builder setVersionCode(int v) {
            info.versionCode = v;
            return this;
        }

        public Builder setLanguageCode(String v) {
            info.languageCode = v;
            return this;
        }

        public Builder setServiceProcessName(String v) {
            info.serviceProcessName = v;
            return this;
        }

        public Builder setLogPath(String v) {
            info.logPath = v;
            return this;
        }

        public Builder setReleaseChannel(String v) {
            info.releaseChannel = v;
            return this;
        }

        public Builder setPush(String v) {
            info.push = v;
            return this;
        }

        public ClientAppInfo build() {
            return info;
        }
    }
}
