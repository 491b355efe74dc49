/*
 * Classifies, builds and reads the QR links the app uses. Predicates that compile their regexes
 * lazily into static fields decide whether decoded text is a recognised link. parseUserId
 * re-decodes raw scanner text, checks it with those predicates and pulls the number out of its
 * "id-" segment. createQrBitmap renders text as a QR bitmap whose dark modules are tinted per
 * module from theme colours by generateModulePixels. scanLatestPhoto finds a photo modified in the
 * last three minutes that was not offered before, decodes it with ZXing off the main thread and
 * reports the text through QrScanCallback, while a static flag keeps one scan in flight.
 */
package com.cyvabex.im.camera.qrcode;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.Version;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ThemeUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

public class QrCodeUtils {

    protected static Pattern groupBarcodePattern;
    protected static Pattern httpIdPattern;
    protected static Pattern urlPattern;
    protected static Pattern miliaoHashPattern;
    protected static Pattern miliaoLinkPattern;

    /**
     * Set in onPreExecute and cleared in onPostExecute of the scan task, so a scanLatestPhoto call
     * made during a scan returns without doing anything.
     */
    private static boolean scanningLatestPhoto = false;

    /**
     * The checks are tried in this order and the first match wins; a match only says the text has
     * a known shape, and parseUserId still needs an "id-" third segment.
     */
    public static final boolean isRecognizedQrLink(String url) {
        return isMiliaoLink(url) || isMiliaoHashLink(url)  || isHttpIdLink(url) || isGroupBarcodeUrl(url) || isProfileLink(url);
    }

    public static final boolean isGroupBarcodeUrl(String url) {
        // Each pattern is compiled on first use and kept in its static field for later calls.
        if (groupBarcodePattern == null) {
            try {
                groupBarcodePattern = Pattern.compile("groupId_\\d+,createTime_\\d+,expireTime_\\d+,qrcode_\\w+#\\d+[\\.muc\\.group]");
            } catch (Throwable e) {
                FriendiumLog.logThrowable(e);
            }
        }
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // find() accepts the pattern anywhere inside the text, not only as the whole string.
        boolean matchResult = groupBarcodePattern.matcher(url).find();
        Log.d("Match", "isValidGroupBarcodeUrl  Match " + url + "  " + matchResult);
        return matchResult;
    }

    private final static boolean isMiliaoLink(String url) {

        if (miliaoLinkPattern == null) {
            try {
                miliaoLinkPattern = Pattern.compile("http\\:\\/\\/(\\S+)(miliao)\\#(\\d+)(\\.muc)?$");
            } catch (Throwable e) {
                FriendiumLog.logThrowable(e);
            }
        }
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        return miliaoLinkPattern.matcher(url).find();
    }

    private final static boolean isMiliaoHashLink(String url) {

        if (miliaoHashPattern == null) {
            try {
                // Matches text ending in "#miliao#<digits>" with an optional ".muc", wherever that
                // ending starts.
                miliaoHashPattern = Pattern.compile("\\#miliao\\#(\\d+)(\\.muc)?$");
            } catch (Throwable e) {
                FriendiumLog.logThrowable(e);
            }
        }
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        return miliaoHashPattern.matcher(url).find();
    }

    private final static boolean isHttpIdLink(String url) {

        if (httpIdPattern == null) {
            try {
                httpIdPattern = Pattern.compile("http\\:\\/\\/(\\S+)\\#(\\d+)(\\.muc)?$");
            } catch (Throwable e) {
                FriendiumLog.logThrowable(e);
            }
        }
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        return httpIdPattern.matcher(url).find();
    }

    private final static boolean isProfileLink(String url) {

        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if (url.startsWith("http://www.app.example/")) {
            // Content built by BarcodeTask splits into the link base, "app", "id-<uin>",
            // "region-…" and "phone-…": five parts, with the third starting with "id-".
            String[] slices = url.split("#");

            if (slices.length != 3 && slices.length != 4 && slices.length != 5) {
                return false;
            }

            // Only the third part is inspected; the other parts may hold anything.
            String idSlice = slices[2];
            if (TextUtils.isEmpty(idSlice)) {
                return false;
            }

            // "id-********"
            if (!idSlice.startsWith("id-")) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * A UTF-8 decode that met malformed bytes puts U+FFFD (65533) in its output, and that char or
     * U+FFFF (65535) makes this return false; U+FFFE (65534) passes, since the inner test is false
     * for it.
     */
    public static final boolean isValidText(String text) {
        char[] cs = text.toCharArray();
        int i = 0;
        while (i < cs.length) {
            if (cs[i] < 0 || cs[i] >= 65533) {
                if (cs[i] <= 65533 || cs[i] >= 65535) {
                    return false;
                }
            }
            i++;
        }
        return true;
    }

    public static final boolean containsReplacementChar(String text) {
        // The three chars EF BF BD are the UTF-8 bytes of U+FFFD, held one byte per char as an
        // ISO-8859-1 decode produces them.
        if (text.contains("\u00ef\u00bf\u00bd")) {
            return true;
        }
        return false;
    }

    /**
     * Encodes url into a size-by-size matrix, finds the box around its dark modules and repaints
     * that box with a 10-pixel margin: dark pixels get their module's colour, light ones opaque
     * white (-1), and pixels outside the box stay transparent (0). Returns null when encoding
     * fails or memory runs out.
     */
    public static Bitmap createQrBitmap(String url, int size) {

        try {
            Map<Integer,Object> result = new QrMatrixEncoder().encodeWithVersion(url, BarcodeFormat.QR_CODE, size, size, null);
            // The encoder's map carries the matrix under key 1001 and the chosen QR version under
            // key 1002.
            BitMatrix bitMatrix = (BitMatrix) result.get(1001);
            Version version = (Version) result.get(1002);

            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();

            // Side length in modules: version 1 has 21 and each further version adds 4, so version
            // 3 gives 29.
            int moduleNum = 21 + (version.getVersionNumber() - 1) * 4;

            int[] pixels = new int[w * h];

            int colorBackground = 0;
            int[] modulePixels = generateModulePixels(moduleNum);

            Arrays.fill(pixels, colorBackground);

            int l = 0;
            // These start values lie outside the image, so the first dark pixel replaces them; l
            // stays 0 when the leftmost dark column is less than 10 pixels from the edge.
            int minX = w + 1;
            int b = -1;
            int r = -1;
            int t = h + 1;

            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (bitMatrix.get(x, y)) {
                        if (y < t) {
                            t = y;
                        }
                        if (x < minX) {
                            minX = x;
                        }
                        if (x > b) {
                            b = x;
                        }
                        if (x > r) {
                            r = x;
                        }
                    }
                }
            }

            // Widens the box by 10 pixels on each side and clamps it to the image; b is clamped
            // against the width and r against the height.
            t -= 10;
            if (t < 0) {
                t = 0;
            }

            if (minX - 10 >= 0) {
                l = minX - 10;
            }

            b += 10;
            if (b >= w) {
                b = w - 1;
            }

            r += 10;
            if (r >= h) {
                r = h -1;
            }


            FriendiumLog.warn("getQrcodeBitmap  top = " + t + " , bottom = " + b + " , left = " + l + " , right = " + r);

            // Pixel width of one module is the box minus its two 10-pixel margins, divided by the
            // module count; e.g. r - l = 310 with 29 modules gives 290 / 29 = 10.
            float modulWidth = (float)(r - l - 20) / moduleNum;

            FriendiumLog.warn("getQrcodeBitmap  width = " + w + "   height = " + h + "    modelNum = " + moduleNum + "   modelWidth = " + modulWidth);

            // 超出模块范围时沿用上一个模块的颜色
            int color = ThemeUtils.getPrimaryColor();
            for (int y = t; y <= b; y++) {
                int offset = y * w;
                for (int x = l; x <= r; x++) {
                    //qrcode区域，内边距10个像素
                    int yRelative = y - t - 10;
                    int xRelative = x - l - 10;

                    // The int cast truncates toward zero, so margin pixels just above or left of
                    // the code still land in row or column 0; e.g. xRelative -5 with width 10
                    // gives -0.5, cast to 0.
                    int moduleY = (int) (yRelative / modulWidth);
                    int moduleX = (int) (xRelative / modulWidth);
                    int moduleIndex = moduleY * moduleNum + moduleX;
                    // Only indexes outside the table, such as those past the last module row, keep
                    // the colour of the last in-range module.
                    if (moduleIndex < modulePixels.length && moduleIndex >= 0) {
                        color = modulePixels[moduleIndex];
                    }

                    pixels[offset + x] = bitMatrix.get(x, y) ? color : -1;
                }
            }
            // ARGB_8888 keeps the transparent (0) border around the box.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            if (bitmap != null) {
                bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
                return bitmap;
            } else {
                throw new OutOfMemoryError();
            }

        } catch (WriterException e) {
            FriendiumLog.logThrowable(e);
        } catch (OutOfMemoryError e) {
            FriendiumLog.logThrowable(e);
        }

        return null;
    }

    /**
     * Builds a moduleNum-by-moduleNum colour table indexed [row * moduleNum + column], with i as
     * the column and j as the row, to match the lookup in createQrBitmap.
     */
    private static int[] generateModulePixels(int moduleNum) {

        int colorFocus = ThemeUtils.getPrimaryColor();
        int[] colorBlocks = new int[2];

        colorBlocks[0] = colorFocus;
        colorBlocks[1] = ThemeUtils.getSecondaryColor();

        int[] modulePixels = new int[moduleNum * moduleNum];
        for (int i = 0; i < moduleNum; i++) {
            for (int j = 0; j < moduleNum; j++) {

                // 定位图形和右下角校正图形使用主色，其余模块随机取色
                if ((i <= 7 && j <= 7) || (i >= (moduleNum - 7) && j <= 7) || (i <= 7 && j >= (moduleNum - 7))) {
                    modulePixels[j * moduleNum + i] = colorFocus;
                } else if (i < (moduleNum - 9)) {
                    // Math.random() * 2 lies in [0, 2), so the cast picks index 0 or 1 with equal
                    // chance.
                    modulePixels[j * moduleNum + i] = colorBlocks[(int) (Math.random() * 2)];
                } else if (i > (moduleNum - 5) || j < (moduleNum - 9) || j > (moduleNum - 5)) {
                    modulePixels[j * moduleNum + i] = colorBlocks[(int) (Math.random() * 2)];
                } else {
                    modulePixels[j * moduleNum + i] = colorFocus;
                }
            }
        }
        return modulePixels;

    }

    /**
     * Rebuilds the name buildCachePath gives for keyword "myBarcode", the account's uuid and the
     * 160dp default size, so a barcode cached at another size or under another id is left in
     * place.
     */
    public static void deleteCachedBarcode () {
        String path = AppEnv.getAppContext().getCacheDir().getAbsolutePath() + "/myBarcode_" + AccountManager3.getInstance().getUuid() + "_" + DisplayUtils.dpToPxDefault(160.0F);
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Returns -1 for empty text, text that is not a recognised link, a missing third segment, or a
     * segment that does not parse as a long.
     */
    public static long parseUserId(String qrText) {
        long resultUserId = -1;
        String idStr = null;

        if (TextUtils.isEmpty(qrText)) {
            return -1;
        }

        try {
            // Scanner text holds one byte per char, so encoding it back as ISO-8859-1 recovers the
            // raw bytes, which are then read as UTF-8.
            String utf8Text = new String(qrText.getBytes("ISO-8859-1"), "UTF-8");
            boolean validText = isValidText(utf8Text);
            // UTF-8 解码结果不合法且原文不含替换字符时，改用 GB2312 解码
            if (!containsReplacementChar(qrText) && !validText) {
                qrText = new String(qrText.getBytes("ISO-8859-1"), "GB2312");
            } else {
                qrText = utf8Text;
            }
        } catch (UnsupportedEncodingException e) {
        }

        if (!TextUtils.isEmpty(qrText)) {
            qrText = qrText.trim();
            if (isRecognizedQrLink(qrText)) {
                // E.g. BarcodeTask content gives parts[2] = "id-<uin>", which leaves only the
                // digits; replace removes every "id-", not only the leading one.
                String[] parts = qrText.split("#");
                if (parts.length > 2) {
                    idStr = parts[2];
                    if (!TextUtils.isEmpty(idStr) && idStr.startsWith("id-")) {
                        idStr = idStr.replace("id-", "");
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(idStr)) {
            try {
                // A NumberFormatException from non-digit text is caught and leaves the result at
                // -1.
                resultUserId = Long.valueOf(idStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return resultUserId;
    }
    /**
     * Returns the text without "friendium_qrcode:" only when it starts with that prefix, and ""
     * otherwise. replace removes every occurrence, not just the leading one.
     */
    public static String stripQrPrefix(String qrText) {
        if (TextUtils.isEmpty(qrText))
            return "";

        if (qrText.startsWith("friendium_qrcode:")) {
            return qrText.replace("friendium_qrcode:", "");
        }

        return "";
    }

    /**
     * 异步查找相册中最新照片，并执行qr_code识别
     */
    public static void scanLatestPhoto (QrScanCallback callback) {

        // Without the permission this returns at once and the callback is never called.
        boolean hasPermission = PermissionHelper.hasPermission(AppEnv.getAppContext(), 2);
        if (!hasPermission) {
            return;
        }

        if (scanningLatestPhoto) {
            return;
        }
        // doInBackground returns "" when no new photo qualifies, and decodeQrFromFile may return
        // null or "", so the callback sees null, "" or the decoded text.
        AsyncExecutor.executeOnSerialPool(new AsyncTask<Object, Boolean, String>() {

            @Override
            protected void onPreExecute() {
                scanningLatestPhoto = true;
            }

            @Override
            protected String doInBackground(Object... params) {
                String latestPhotoPath = findLatestPhotoPath();
                String scanResult = "";

                if (!TextUtils.isEmpty(latestPhotoPath)) {
                    scanResult = decodeQrFromFile(latestPhotoPath);
                }

                return scanResult;
            }

            @Override
            protected void onPostExecute(String result) {
                FriendiumLog.warn("scanLatestPhotoAsync scanPhoto  result = " + result);
                if (callback != null) {
                    callback.onResult(result);
                }
                scanningLatestPhoto = false;
            }
        });
    }

    /**
     * 查找相册中最新照片，返回photo_path
     */
    private static String findLatestPhotoPath () {

        String photoPath = "";

        String[] colums = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED};

        // Sorted newest first by DATE_MODIFIED, so the first row is the most recently modified
        // image.
        Cursor cursor = AppEnv.getAppContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, colums, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor != null && cursor.moveToFirst()) {

            // Path of the last photo this method accepted, stored per user so the same photo is
            // offered only once.
            String parsedPhotoPath = PreferenceUtils.getUserString("key_user_latest_photo", "");

            int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            String tmpPhotoPath = cursor.getString(dataIndex);

            int addIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
            long addSecond = cursor.getLong(addIndex);

            long now = System.currentTimeMillis();

            FriendiumLog.warn("scanLatestPhotoAsync getLatestPhoto  path = " + tmpPhotoPath + " , time = " + addSecond);

            // DATE_MODIFIED is in seconds, hence the * 1000; a photo modified 120 s ago gives
            // 120000 ms, within the 180000 ms window, so it is returned and remembered.
            if (!TextUtils.equals(parsedPhotoPath, tmpPhotoPath) && (now - addSecond * 1000l) <= 3 * 60 * 1000l) {
                photoPath = tmpPhotoPath;
                PreferenceUtils.setUserString("key_user_latest_photo", tmpPhotoPath);
            }
        }

        // The cursor is closed on every path, including when the query returned no rows.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return photoPath;
    }

    /**
     * 识别一张图片二维码
     */
    private static String decodeQrFromFile(String path) {

        // Returns "" for an empty path, null when the bitmap cannot be decoded, the decoded text
        // on success, and "" when both attempts find no code.
        if (TextUtils.isEmpty(path))
            return "";

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight; inSampleSize is then the height over
        // 1000, truncated, e.g. 3000 gives 3 and 800 gives 0, which becomes 1 (full size).
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        int scale = (int)((float)options.outHeight / 1000.0F);
        options.inSampleSize = scale > 0 ? scale : 1;

        Bitmap scanBitmap = BitmapFactory.decodeFile(path, options);

        if (path.endsWith("png") || path.endsWith("PNG")) {
            // PNG files are swapped for the result of BitmapUtils.saveBitmapToTempJpeg before
            // scanning.
            scanBitmap = BitmapUtils.saveBitmapToTempJpeg(scanBitmap);
        }

        Result rawResult = null;

        if (scanBitmap == null) {
            return null;
        }

        MultiFormatReader multiFormatReader = new MultiFormatReader();

        // 常规的解码方式
        try {
            // The YUV data lets PlanarYUVLuminanceSource read the luminance over the whole image,
            // with no crop and not mirrored (the final false).
            byte[] yuvData = BitmapUtils.bitmapToYuv(scanBitmap);
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuvData, scanBitmap.getWidth(), scanBitmap.getHeight(), 0, 0,
                    scanBitmap.getWidth(), scanBitmap.getHeight(), false);

            // 得到解码结果
            rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            // 解析失败时先处理图片，再尝试解析一次
            Bitmap invertedBitmap = BitmapUtils.toBinaryBitmap(scanBitmap);
            // A second try on the BitmapUtils.toBinaryBitmap version of the image, reusing the
            // same reader; a second NotFoundException leaves rawResult null.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(BitmapUtils.bitmapToYuv(invertedBitmap), invertedBitmap.getWidth(),
                    invertedBitmap.getHeight(),
                    0, 0,
                    invertedBitmap.getWidth(), invertedBitmap.getHeight(), false);

            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                rawResult = multiFormatReader.decodeWithState(binaryBitmap);
            } catch (com.google.zxing.NotFoundException notFoundException) {
                notFoundException.printStackTrace();
            }
        }

        if (rawResult != null)
            return rawResult.getText();

        return "";
    }

    /**
     * Called on the main thread from onPostExecute of the scan task.
     */
    public interface QrScanCallback {
        /**
         * @param qrlink qr包含的链接，识别失败时为空字符串或null。
         */
        void onResult(String qrlink);
    }
}
