/*
 * Sends form-encoded POST requests over HttpURLConnection and returns the response body as a UTF-8
 * string. doPost encodes the parameters, writes them, and reads the status. If an UploadEvent is
 * given, the status is recorded in it. Only a 200 response has its body read, through
 * HttpResponseReader, which checks the first two bytes and unzips the stream only when they are
 * the gzip signature.
 */
package com.cyvabex.im.library.http;

import android.content.Context;

import com.cyvabex.im.notification.analytics.UploadEvent;

import org.apache.http.NameValuePair;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Small HTTP helpers on HttpURLConnection.
 */
public class HttpClientHelper {

    /**
     * Applies to connecting and to each read separately, so a slow response can take longer than
     * 15 s in total.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Posts the parameters form-encoded and returns the response body, or null when the server
     * did not answer 200. With an event, the md5 check's result code is recorded in it.
     */
    public static String doPost(Context context, String url, List<NameValuePair> params, UploadEvent event) throws IOException {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (NameValuePair pair : params) {
                // An ampersand goes between pairs but never before the first one.
                if (body.length() > 0) {
                    body.append('&');
                }
                // A null value is sent as an empty one. For example, [("a","1"), ("b",null)]
                // becomes "a=1&b=".
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Asking for gzip explicitly means the body may arrive compressed, which
            // HttpResponseReader deals with.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // The request is completed here; the status is taken before the body is read.
            int code = conn.getResponseCode();
            if (event != null) {
                // The status code is recorded whatever it is, including failures, before the 200
                // check.
                event.md5Ret = code;
            }
            // Any code other than 200, including other 2xx codes such as 204, gives null rather
            // than an exception.
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The body is read in 4 KB chunks until end of stream and then decoded as UTF-8.
            InputStream in = new HttpResponseReader(conn.getInputStream());
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                result.write(buffer, 0, len);
            }
            in.close();
            return new String(result.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Disconnecting in finally releases the connection on the null return, on success and
            // on exceptions alike.
            conn.disconnect();
        }
    }

    /**
     * A response body stream that is unzipped on the fly when the server sent it gzip-compressed.
     */
    public static class HttpResponseReader extends FilterInputStream {

        public HttpResponseReader(InputStream in) throws IOException {
            super(unzipIfNeeded(in));
        }

        /**
         * Wrapping in a BufferedInputStream makes mark/reset possible, so the two sniffed bytes
         * are not lost. 0x1f 0x8b is the gzip magic number. An empty body reads -1 twice and is
         * returned as it is.
         */
        private static InputStream unzipIfNeeded(InputStream in) throws IOException {
            BufferedInputStream buffered = new BufferedInputStream(in);
            buffered.mark(2);
            int b1 = buffered.read();
            int b2 = buffered.read();
            buffered.reset();
            if (b1 == 0x1f && b2 == 0x8b) {
                return new GZIPInputStream(buffered);
            }
            return buffered;
        }
    }
}
