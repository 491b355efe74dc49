// Replaces the app's HTTP servers (avatar upload, md5 check, object store, resumable image/file/log
// upload, downloads, audio transcode, the app's web pages) with one server on 127.0.0.1, on an
// ephemeral port, that keeps what is uploaded in memory and serves it back. The app's URLs stay as
// they are: register() installs a ProxySelector as the JVM default, so every plain-http request
// to a host other than loopback goes through this server (which reads the path of the absolute
// request URI); the URLs it hands out point straight at it. Android's Apache DefaultHttpClient
// (stats, bubble sync) routes by the same ProxySelector (the host gives the upstream client on the
// test class path Android's route planner: HostHttpClient). It also serves the chat-bubble list
// (data/bubbles.json) and each bubble's nine-patch, drawn at run time.
package com.mi.milink.sdk.server.http;

import android.util.Log;

import com.mi.milink.sdk.server.MiLinkServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpArea implements MiLinkServer.Area {
    private static final String TAG = "HttpArea";
    private static final String FILES = "/files/";

    private static HttpServer server;
    private static HttpArea current;

    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, byte[]> partial = new HashMap<>();

    /** Starts the loopback server once per process and points the JVM's http requests at it. */
    @Override
    public void register(MiLinkServer milink) {
        synchronized (HttpArea.class) {
            current = this;
            if (server == null) {
                try {
                    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                } catch (IOException e) {
                    throw new IllegalStateException("no loopback http server", e);
                }
                server.createContext("/", exchange -> {
                    HttpArea area;
                    synchronized (HttpArea.class) {
                        area = current;
                    }
                    area.serve(exchange);
                });
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "loopback-http");
                    t.setDaemon(true);
                    return t;
                }));
                // started from a daemon thread, so that the server's dispatcher is one too
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                try {
                    starter.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            final InetSocketAddress address = server.getAddress();
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    String host = uri.getHost();
                    if (!"http".equalsIgnoreCase(uri.getScheme()) || host == null || isLoopback(host)) {
                        return Collections.singletonList(Proxy.NO_PROXY);
                    }
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, address));
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                }
            });
        }
    }

    /** http://127.0.0.1:port of the running server. */
    public static String baseUrl() {
        synchronized (HttpArea.class) {
            InetSocketAddress address = server.getAddress();
            return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
        }
    }

    /** A png or gif ("png"/"gif") of one shape ("circle" or "square") in colour "#rrggbb" on a clear ground. */
    public static byte[] picture(String shape, String color, int width, int height, String format) throws IOException {
        int rgb = Integer.parseInt(color.substring(1), 16);
        IndexColorModel colors = new IndexColorModel(8, 2,
                new byte[]{0, (byte) (rgb >> 16)}, new byte[]{0, (byte) (rgb >> 8)}, new byte[]{0, (byte) rgb}, 0);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, colors);
        int r = Math.min(width, height) * 2 / 5;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int dx = x - width / 2;
                int dy = y - height / 2;
                boolean in = "circle".equals(shape) ? dx * dx + dy * dy <= r * r : Math.abs(dx) <= r && Math.abs(dy) <= r;
                image.getRaster().setSample(x, y, 0, in ? 1 : 0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, format, out)) {
            throw new IOException("no " + format + " writer");
        }
        return out.toByteArray();
    }

    /** Puts data on this server (a PUT to its files/, as an upload does) and returns its url. */
    public static String put(String name, byte[] data) throws IOException {
        String url = baseUrl() + FILES + name;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(data);
        }
        if (conn.getResponseCode() != 200) {
            throw new IOException("PUT " + url + ": " + conn.getResponseCode());
        }
        conn.disconnect();
        return url;
    }

    private static boolean isLoopback(String host) {
        return host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]") || host.equals("::1");
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = readAll(exchange.getRequestBody());
            byte[] page = "GET".equals(method) ? page(path) : null;
            if (page != null) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                send(exchange, 200, page);
            } else if (path.startsWith(FILES)) {
                String md5 = path.substring(FILES.length());
                if ("PUT".equals(method)) {
                    synchronized (this) {
                        files.put(md5, body);
                    }
                    send(exchange, 200, new byte[0]);
                } else {
                    download(exchange, md5);
                }
            } else if (path.endsWith("/check/md5")) {
                Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                String md5 = form.get("md5");
                boolean have;
                synchronized (this) {
                    have = md5 != null && files.containsKey(md5);
                }
                JSONObject rsp = new JSONObject();
                rsp.put("code", 0);
                // An md5 counts as present only if this process already holds those bytes;
                // otherwise downloadUrl is empty. Region and cdn are fixed values that point at
                // this loopback server, not at a real storage region or CDN.
                rsp.put("downloadUrl", have ? url(md5) : "");
                rsp.put("region", "loopback");
                rsp.put("bucket", form.get("type") == null ? "" : form.get("type"));
                rsp.put("cdn", baseUrl() + "/files");
                sendJson(exchange, rsp);
            } else if (path.endsWith(".cgi")) {
                // Only the first part of the multipart body is kept, under its own md5, and the
                // request's other form fields are ignored.
                sendJson(exchange, uploaded(store(multipartFile(exchange, body))));
            } else if (path.startsWith("/upload/upload/")) {
                uploadBlock(exchange, body);
            } else if (path.endsWith("/SyncBubbleInfo")) {
                sendJson(exchange, bubbles(new JSONObject(new String(body, StandardCharsets.UTF_8)).optInt("client_id")));
            } else if (path.matches(".*/bubble/[1-9][0-9]{3}\\.9\\.png")) {
                send(exchange, 200, bubble(Integer.parseInt(path.replaceAll(".*/bubble/([0-9]+).*", "$1"))));
            } else if (path.endsWith("/spxtransopus")) {
                JSONObject rsp = new JSONObject();
                rsp.put("code", 1);
                rsp.put("msg", "no transcoder");
                sendJson(exchange, rsp);
            } else if ("POST".equals(method)) {
                // Any other POST, such as the stats reports, gets a fixed code 0. Its body is read
                // and dropped, so nothing posted here is acted on or kept, unlike the real
                // services behind those paths.
                sendJson(exchange, new JSONObject().put("code", 0));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (JSONException | RuntimeException e) {
            Log.e(TAG, "error on " + exchange.getRequestURI(), e);
            send(exchange, 500, new byte[0]);
        }
    }

    /** The chat bubbles the server offers (data/bubbles.json): id, name, is_offline, top_ts, color. */
    private static JSONArray bubbleList() throws IOException, JSONException {
        return new JSONArray(new String(readAll(MiLinkServer.class.getResourceAsStream("data/bubbles.json")), StandardCharsets.UTF_8));
    }

    /** The bubbles newer than the client's newest; the app's own bubble domain stays, no zip packs. */
    private static JSONObject bubbles(int clientId) throws IOException, JSONException {
        JSONArray list = bubbleList();
        JSONArray newer = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") > clientId) {
                newer.put(list.getJSONObject(i));
            }
        }
        JSONObject data = new JSONObject().put("domain", "").put("zip_domain", "").put("bubble", newer);
        return new JSONObject().put("code", 0).put("data", data);
    }

    /**
     * Bubble ID as a raw nine-patch png: a rounded box of one colour (the list's, or one made from
     * the id) in a black-marked 1 px border that stretches its middle and pads its text.
     */
    private static byte[] bubble(int id) throws IOException, JSONException {
        int rgb = Color.HSBtoRGB((id % 12) / 12f, 0.5f, 0.9f);
        JSONArray list = bubbleList();
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") == id) {
                rgb = 0xff000000 | Integer.parseInt(list.getJSONObject(i).getString("color").substring(1), 16);
            }
        }
        int w = 74;
        int h = 58;
        int r = 18;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int dx = Math.max(0, Math.max(1 + r - x, x - (w - 2 - r)));
                int dy = Math.max(0, Math.max(1 + r - y, y - (h - 2 - r)));
                if (dx * dx + dy * dy <= r * r) {
                    image.setRGB(x, y, rgb);
                }
            }
        }
        int black = 0xff000000;
        for (int x = r + 1; x < w - r - 1; x++) {
            image.setRGB(x, 0, black);
        }
        for (int y = r + 1; y < h - r - 1; y++) {
            image.setRGB(0, y, black);
        }
        for (int x = 15; x < w - 15; x++) {
            image.setRGB(x, h - 1, black);
        }
        for (int y = 11; y < h - 11; y++) {
            image.setRGB(w - 1, y, black);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The app's web pages (About's FAQ, privacy policy and terms), data/web/NAME.html; null for any other path. */
    private static byte[] page(String path) throws IOException {
        InputStream in = path.lastIndexOf('/') == 0 && path.endsWith(".html")
                ? MiLinkServer.class.getResourceAsStream("data/web" + path) : null;
        return in == null ? null : readAll(in);
    }

    /** A block of a resumable upload: "X-Content-Range: bytes start-end/total", keyed by Session-ID. */
    private void uploadBlock(HttpExchange exchange, byte[] body) throws IOException, JSONException {
        String session = exchange.getRequestHeaders().getFirst("Session-ID");
        String range = exchange.getRequestHeaders().getFirst("X-Content-Range");
        if (session == null || range == null || !range.startsWith("bytes ")) {
            send(exchange, 400, new byte[0]);
            return;
        }
        String[] parts = range.substring(6).split("[-/]");
        int start = Integer.parseInt(parts[0]);
        int total = Integer.parseInt(parts[2]);
        byte[] whole;
        synchronized (this) {
            byte[] buf = partial.get(session);
            if (buf == null || buf.length != total) {
                if (start != 0) {
                    send(exchange, 400, new byte[0]);
                    return;
                }
                buf = new byte[total];
                partial.put(session, buf);
            }
            System.arraycopy(body, 0, buf, start, Math.min(body.length, total - start));
            if (start + body.length < total) {
                whole = null;
            } else {
                partial.remove(session);
                whole = buf;
            }
        }
        if (whole == null) {
            send(exchange, 201, new byte[0]);
        } else {
            sendJson(exchange, uploaded(store(whole)));
        }
    }

    private void download(HttpExchange exchange, String md5) throws IOException {
        byte[] data;
        synchronized (this) {
            data = files.get(md5);
            if (data == null) { // an image's thumbnail (_small) and original (_original) are the image itself
                data = files.get(md5.replaceFirst("_(small|original)$", ""));
            }
        }
        if (data == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the open-ended form "bytes=N-" with 0 < N < length gets a 206 with the tail. For
        // example, bytes=10- on 100 bytes returns bytes 10 to 99 with Content-Range "bytes
        // 10-99/100". A closed range such as bytes=0-49, or an N of 0 or past the end, falls
        // through to the whole file with 200. HTTP allows this, because a server may ignore Range.
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from > 0 && from < data.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                byte[] rest = new byte[data.length - from];
                System.arraycopy(data, from, rest, 0, rest.length);
                send(exchange, 206, rest);
                return;
            }
        }
        send(exchange, 200, data);
    }

    /** Keeps data under its md5 and returns the md5 (a PUT to the store keeps it under the name the client gave). */
    private String store(byte[] data) {
        String md5 = md5(data);
        synchronized (this) {
            files.put(md5, data);
        }
        return md5;
    }

    private static String url(String md5) {
        return baseUrl() + FILES + md5;
    }

    private static JSONObject uploaded(String md5) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("downloadurl", url(md5));
        data.put("md5", md5);
        JSONObject rsp = new JSONObject();
        rsp.put("code", 0);
        rsp.put("data", data);
        return rsp;
    }

    /** The bytes of the first part of a multipart/form-data body. */
    private static byte[] multipartFile(HttpExchange exchange, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return body;
        }
        byte[] boundary = ("\r\n--" + type.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (start < 0) {
            return body;
        }
        start += 4;
        int end = indexOf(body, boundary, start);
        if (end < 0) {
            end = body.length;
        }
        byte[] file = new byte[end - start];
        System.arraycopy(body, start, file, 0, file.length);
        return file;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException ignored) {
                }
            }
        }
        return form;
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
