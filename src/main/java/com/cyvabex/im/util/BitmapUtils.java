/*
 * Static bitmap helpers for saving, decoding, transforming and pixel work. Decoding reads only the
 * image bounds first, picks a power-of-two sample size and then decodes. Gallery thumbnails are
 * then turned upright from their EXIF orientation. Most transforms draw into a new ARGB_8888
 * bitmap through a Canvas, often painting a shape first and masking the source onto it with
 * SRC_IN. The group avatar ties these together: it decodes cached avatar files at cell size, draws
 * missing ones as a coloured tile with an initial, and writes the result through saveBitmap.
 */
package com.cyvabex.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.cyvabex.im.call.bean.AvatarNamePair;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.log.FriendiumLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Bitmap helpers: decode, scale, rotate, crop, blur, compose and save.
 */
public class BitmapUtils {

    /**
     * Largest width or height a bitmap is decoded or rotated at in full.
     */
    private static final int MAX_BITMAP_SIDE = 4096;
    /**
     * Target side for gallery thumbnails. The sample size keeps the decode at or above this, so a
     * thumbnail can come out up to just under twice as large.
     */
    private static final int THUMBNAIL_SIZE = 512;
    /**
     * Side of the square group avatar in pixels; each grid cell is half or all of it.
     */
    private static final int AVATAR_SIZE = 256;
    /**
     * Tile colours for members drawn by initial, picked by member index modulo the array length.
     */
    private static final int[] AVATAR_COLORS = {0xFF5C9DFF, 0xFF55C5A9, 0xFFFDB476, 0xFFF47C8A, 0xFF9C89E6};

    // ---- save ----

    public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        // A null bitmap or empty path fails at once, without touching the disk.
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        // The mkdirs result is not checked; if the folder still can't be made, opening the stream
        // throws and the method returns false.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The compress result is returned as is, so false can mean the encoder failed even
            // though the file opened. Quality has no effect on lossless PNG.
            boolean ok = bitmap.compress(format, quality, out);
            out.flush();
            return ok;
        } catch (IOException e) {
            FriendiumLog.error("[BitmapUtils] saveBitmap failed, path:" + path + " " + e.getMessage());
            return false;
        } finally {
            // Runs on every path, including the return of ok. closeQuietly accepts the null left
            // when the stream never opened.
            IOUtils.closeQuietly(out);
        }
    }

    public static boolean saveBitmapToPath(Bitmap bitmap, String path) {
        // JPEG at quality 90; any alpha channel is lost.
        return saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG, 90);
    }

    /**
     * The bitmap encoded as JPEG and decoded again: transparent parts turn black.
     */
    public static Bitmap saveBitmapToTempJpeg(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole encoded image is kept in memory for the round trip. Quality 100 keeps the
        // added compression loss small.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        byte[] bytes = out.toByteArray();
        return BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
    }

    private static Bitmap viewToBitmap(View view) {
        // Sides are clamped to at least 1 because createBitmap throws on zero, which a view that
        // has not been laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Draws the view and its children at their current size, without measuring or laying them
        // out again.
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Draws the view into path (PNG when png, else JPEG); the path, or null when saving failed.
     */
    public static String saveViewToFile(View view, String path, boolean png) {
        if (view == null) {
            return null;
        }
        Bitmap bitmap = viewToBitmap(view);
        // Quality 100 for both formats; the path is echoed back only when saveBitmap succeeded.
        boolean ok = saveBitmap(bitmap, path, png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100);
        return ok ? path : null;
    }

    /**
     * Draws the view into a new JPEG in the pictures folder; its path, or null when saving failed.
     */
    public static String saveViewAsImage(View view) {
        // The name carries the current time in milliseconds, so separate calls normally get
        // separate files.
        String path = StoragePaths.picturesDir + "friendium_" + System.currentTimeMillis() + ".jpg";
        return saveViewToFile(view, path, false);
    }

    // ---- decode ----

    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Finds the largest power of two that keeps both decoded sides at or above the request.
        // Example: 4000x3000 asked at 512x512 moves to 2 (2000x1500), then 4 (1000x750); 8 would
        // give 500x375, below 512, so 4 is chosen and the decode is 1000x750.
        int sample = 1;
        // A zero or negative request means no downscaling.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * The image at path decoded down to about width x height.
     */
    public static Bitmap decodeRegionThumbnail(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the header to fill outWidth and outHeight; no pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // For an unreadable file the sizes stay -1, the loop never runs, the sample stays 1, and
        // the second decode returns null.
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        // The decoder divides each side by the sample, so the result only approximates width x
        // height.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * A small bitmap for a gallery item: the first frame of a video, or the image scaled down.
     */
    public static Bitmap getThumbnailPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // Video paths, as MediaFileUtils judges them, get a MINI_KIND frame from the platform
        // helper and skip EXIF rotation.
        if (MediaFileUtils.isVideoFile(path)) {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        Bitmap bitmap = decodeRegionThumbnail(path, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        // Rotation runs after downscaling, so only the small bitmap is rotated.
        int degree = readExifRotation(path);
        // A null decode passes through rotateBitmap unchanged.
        return degree == 0 ? bitmap : rotateBitmap(bitmap, degree);
    }

    public static boolean isOverMaxBitmapSize(int width, int height) {
        // A side of exactly MAX_BITMAP_SIDE still counts as within the limit.
        return width > MAX_BITMAP_SIDE || height > MAX_BITMAP_SIDE;
    }

    // ---- transform ----

    /**
     * The clockwise rotation stored in the image's EXIF data, in degrees.
     */
    public static int readExifRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag reads as ORIENTATION_NORMAL, which maps to 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flipped and transposed orientations land here too and yield 0.
                default:
                    return 0;
            }
        } catch (IOException e) {
            // A file whose EXIF data can't be read counts as upright.
            return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        // Multiples of 360, and a null bitmap, return the same instance, so callers can't assume a
        // new bitmap was made.
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // With a rotation matrix the result is sized to the rotated bounds, so 90 or 270 swap
        // width and height; filter true smooths the resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        // Null or non-positive targets return the input itself, not a copy.
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /**
     * The bitmap with its corners rounded by radius pixels.
     */
    public static Bitmap roundCorners(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The opaque rounded rectangle acts as the mask.
        canvas.drawRoundRect(rect, radius, radius, paint);
        // SRC_IN keeps source pixels only where the mask has alpha, so the area outside the
        // rounded corners stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /**
     * The centre of the bitmap cut to a circle of the given diameter, with a white ring of
     * borderWidth pixels (none at 0).
     */
    public static Bitmap circleCrop(Bitmap bitmap, int diameter, int borderWidth) {
        // A null bitmap or non-positive diameter returns the input unchanged.
        if (bitmap == null || diameter <= 0) {
            return bitmap;
        }
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float r = diameter / 2f;
        canvas.drawCircle(r, r, r, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The largest centred square is cut from the source and scaled onto the circle. Example:
        // 300x200 gives side 200, left 50, top 0, so columns 50 to 249 are used.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, diameter, diameter), paint);
        if (borderWidth > 0) {
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(borderWidth);
            ring.setColor(Color.WHITE);
            // A stroke is centred on its path, so the radius shrinks by half the width to keep the
            // whole ring inside the bitmap.
            canvas.drawCircle(r, r, r - borderWidth / 2f, ring);
        }
        return output;
    }

    /**
     * A blurred copy: scaled by scale, then box-blurred with the radius (pixels) three times.
     * recycle frees the source bitmap.
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius, float scale, boolean recycle) {
        if (bitmap == null) {
            return null;
        }
        // Scale reduces the blur work, with at least 1 pixel per side. Example: 1080x1920 at scale
        // 0.1 is blurred at 108x192, and that smaller bitmap is returned.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        // copy gives a mutable ARGB_8888 bitmap, which setPixels needs. It is a new object even at
        // scale 1, when createScaledBitmap may hand back the source.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        // Because scaled is a new bitmap, the source can be freed here; callers that pass recycle
        // must not use it afterwards.
        if (recycle && scaled != bitmap) {
            bitmap.recycle();
        }
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        // Each pass blurs rows into buffer, then columns back into pixels, so the result ends in
        // pixels. Three box passes approach a Gaussian blur.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        scaled.setPixels(pixels, 0, width, 0, 0, width, height);
        return scaled;
    }

    /**
     * Averages each channel, alpha included, over a window of up to 2*radius+1 pixels along one
     * row (horizontal) or one column. The window is cut at the edges and n counts only the pixels
     * inside it, so edge pixels average fewer neighbours instead of reading out of range. Radius 0
     * leaves each pixel unchanged.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    // Both directions use index row*width+column; only the roles of line and k
                    // swap.
                    int c = horizontal ? in[line * width + k] : in[k * width + line];
                    // The unsigned shift keeps alpha in 0..255, so an opaque pixel adds 255, not
                    // -1.
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    n++;
                }
                // Each average stays within 0..255, so the four fields pack back without
                // overlapping.
                int color = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
                if (horizontal) {
                    out[line * width + i] = color;
                } else {
                    out[i * width + line] = color;
                }
            }
        }
    }

    /**
     * The cover with a round play mark in its centre.
     */
    public static Bitmap getVideoCover(Bitmap cover) {
        if (cover == null) {
            return null;
        }
        // Draws on a mutable copy, so the cover passed in is left untouched.
        Bitmap output = cover.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(output);
        float cx = output.getWidth() / 2f;
        float cy = output.getHeight() / 2f;
        // The disc radius is an eighth of the shorter side, for example 30 for a 320x240 cover.
        float r = Math.min(output.getWidth(), output.getHeight()) / 8f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Half-transparent black disc behind the white triangle.
        paint.setColor(0x80000000);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(Color.WHITE);
        Path triangle = new Path();
        // Right-pointing triangle: its base lies 0.35r left of centre and spans r in height, and
        // its tip sits 0.55r right of centre.
        triangle.moveTo(cx - r * 0.35f, cy - r * 0.5f);
        triangle.lineTo(cx + r * 0.55f, cy);
        triangle.lineTo(cx - r * 0.35f, cy + r * 0.5f);
        triangle.close();
        canvas.drawPath(triangle, paint);
        return output;
    }

    /**
     * A group avatar of up to four members in a grid, saved to savePath. A member whose avatar is
     * in the image cache shows it; the others show the first letter of their name.
     */
    public static Bitmap createAvatarBitmap(List<AvatarNamePair> pairs, String savePath) {
        if (pairs == null || pairs.isEmpty()) {
            return null;
        }
        // Members after the fourth are ignored.
        int count = Math.min(4, pairs.size());
        Bitmap output = Bitmap.createBitmap(AVATAR_SIZE, AVATAR_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // White fills any area no cell covers, such as the bands above and below two members or
        // beside the third of three.
        canvas.drawColor(Color.WHITE);
        // Layout by count. One member fills the square. Two sit side by side in 128x128 cells,
        // shifted down by 64 so they are vertically centred. Three or four use a 2x2 grid of
        // 128x128 cells.
        int columns = count == 1 ? 1 : 2;
        int rows = count <= 2 ? 1 : 2;
        int cellW = AVATAR_SIZE / columns;
        int cellH = AVATAR_SIZE / rows;
        int top = rows == 1 && columns == 2 ? AVATAR_SIZE / 4 : 0;
        for (int i = 0; i < count; i++) {
            AvatarNamePair pair = pairs.get(i);
            int x = (i % columns) * cellW;
            int y = top + (i / columns) * cellH;
            // The third of three moves to x = 64, centring it on the bottom row.
            if (count == 3 && i == 2) {
                x = AVATAR_SIZE / 4;
            }
            // For two members the cell is square (cellW tall) instead of taking the full cellH of
            // 256.
            Rect cell = new Rect(x, y, x + cellW, y + (columns == 2 && rows == 1 ? cellW : cellH));
            Bitmap avatar = null;
            // Only avatars already in the image cache are used. Nothing is fetched here, and a
            // file that fails to decode falls back to the initial.
            if (!TextUtils.isEmpty(pair.getAvatar())) {
                File cached = FrescoUtils.getCachedFile(pair.getAvatar());
                if (cached != null && cached.exists()) {
                    // Decoding near cell size saves memory. drawBitmap below stretches the result
                    // to fill the cell exactly, without keeping its aspect ratio.
                    avatar = decodeRegionThumbnail(cached.getAbsolutePath(), cell.width(), cell.height());
                }
            }
            if (avatar != null) {
                canvas.drawBitmap(avatar, null, cell, new Paint(Paint.FILTER_BITMAP_FLAG));
            } else {
                // The member index picks the tile colour, so the shown members get different
                // colours.
                drawInitial(canvas, cell, pair.getDisplayName(), i);
            }
        }
        if (!TextUtils.isEmpty(savePath)) {
            // Saving is optional and its result is ignored; the bitmap is returned either way.
            saveBitmap(output, savePath, Bitmap.CompressFormat.PNG, 100);
        }
        return output;
    }

    private static void drawInitial(Canvas canvas, Rect cell, String name, int index) {
        Paint bg = new Paint();
        bg.setColor(AVATAR_COLORS[index % AVATAR_COLORS.length]);
        canvas.drawRect(cell, bg);
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // Takes the first code point of the trimmed name, so a character made of a surrogate pair
        // stays whole. A blank name draws an empty string on the coloured tile.
        String letter = name.trim().isEmpty() ? "" : name.trim().substring(0, name.trim().offsetByCodePoints(0, 1));
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        // Text size is 45% of the cell height.
        text.setTextSize(cell.height() * 0.45f);
        text.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = text.getFontMetrics();
        // CENTER alignment centres the text horizontally. Ascent is negative, so subtracting the
        // mean of ascent and descent lowers the baseline until the glyph box is centred
        // vertically.
        canvas.drawText(letter.toUpperCase(), cell.exactCenterX(), cell.exactCenterY() - (fm.ascent + fm.descent) / 2, text);
    }

    // ---- pixels ----

    /**
     * NV21 bytes of the bitmap (luminance plane, then interleaved chroma), for decoders that read
     * camera frames.
     */
    public static byte[] bitmapToYuv(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // NV21 layout: width*height luma bytes, then one V,U pair per 2x2 block, which adds
        // width*height/2 bytes. Example: 4x2 gives 8 luma bytes plus two pairs, 12 in all.
        byte[] yuv = new byte[width * height * 3 / 2];
        int uvIndex = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                // Fixed-point conversion: coefficients are scaled by 256, +128 rounds, >> 8 scales
                // back, and +16 places luma in 16..235 before clamping.
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                yuv[j * width + i] = (byte) Math.max(0, Math.min(255, y));
                // Chroma is taken from the top-left pixel of each 2x2 block, not averaged. The
                // bounds check stops writes past the array when a side is odd.
                if (j % 2 == 0 && i % 2 == 0 && uvIndex + 1 < yuv.length) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    // Writing V before U is what makes the layout NV21 rather than NV12.
                    yuv[uvIndex++] = (byte) Math.max(0, Math.min(255, v));
                    yuv[uvIndex++] = (byte) Math.max(0, Math.min(255, u));
                }
            }
        }
        return yuv;
    }

    /**
     * Black and white copy: pixels darker than the average grey turn black, the rest white.
     */
    public static Bitmap toBinaryBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        long sum = 0;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Grey weights red, green and blue by 30, 59 and 11 percent. It overwrites the pixel
            // in place, so the same array is reused for the output.
            int grey = (((c >> 16) & 0xFF) * 30 + ((c >> 8) & 0xFF) * 59 + (c & 0xFF) * 11) / 100;
            pixels[i] = grey;
            sum += grey;
        }
        // The threshold is the mean grey. Example: with mean 100, grey 99 turns black and grey 100
        // white.
        int threshold = pixels.length == 0 ? 128 : (int) (sum / pixels.length);
        for (int i = 0; i < pixels.length; i++) {
            // The output is opaque, since BLACK and WHITE carry full alpha and source alpha is
            // dropped.
            pixels[i] = pixels[i] < threshold ? Color.BLACK : Color.WHITE;
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /**
     * The average colour of the bitmap.
     */
    public static int getAverageBrightness(Bitmap bitmap) {
        // Returns an opaque colour made of per-channel means, not a single brightness number.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // An empty pixel array returns black before the division by n.
        if (pixels.length == 0) {
            return Color.BLACK;
        }
        // long sums keep 255 per pixel over millions of pixels from passing the int range.
        long r = 0, g = 0, b = 0;
        for (int c : pixels) {
            r += (c >> 16) & 0xFF;
            g += (c >> 8) & 0xFF;
            b += c & 0xFF;
        }
        int n = pixels.length;
        // Alpha is ignored, so transparent pixels count with their stored colour.
        return Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
    }
}
