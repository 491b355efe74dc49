/*
 * Converts an integer bit mask into WebView settings, with one bit per option, and always enables
 * JavaScript whatever the mask holds.
 */
package com.cyvabex.im.chat.webview;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView设置
 */
public class WebViewSettings {

    /**
     * Each listed option is set on or off, so unset bits actively disable it. For example, 0x22
     * enables DOM storage and zoom and turns every other listed option off. Bits 0x01 and 0x400
     * are not read.
     */
    public static void applyFlags(WebView webView, int settingFlag) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // localStorage
        webSettings.setDomStorageEnabled((settingFlag & 0x02) == 0x02);
        // 数据库存储
        webSettings.setDatabaseEnabled((settingFlag & 0x04) == 0x04);
        // 应用缓存
        webSettings.setAppCacheEnabled((settingFlag & 0x08) == 0x08);
        // 表单数据
        webSettings.setSaveFormData((settingFlag & 0x10) == 0x10);
        // 缩放
        webSettings.setSupportZoom((settingFlag & 0x20) == 0x20);
        // ContentProvider
        webSettings.setAllowContentAccess((settingFlag & 0x40) == 0x40);
        // 文件访问
        webSettings.setAllowFileAccess((settingFlag & 0x80) == 0x80);
        // 允许窗口打开
        webSettings.setJavaScriptCanOpenWindowsAutomatically((settingFlag & 0x100) == 0x100);
        // 密码保存
        webSettings.setSavePassword((settingFlag & 0x200) == 0x200);
        // 获取地理位置权限
        webSettings.setGeolocationEnabled((settingFlag & 0x800) == 0x800);
    }
}
