/*
 * Turns a bitmap into a NinePatchDrawable in one of two ways: from the nine-patch chunk the bitmap
 * already carries, or by reading the one-pixel marker border of a raw .9.png. On the raw path,
 * encodeChunk scans the black stretch and padding marks and the red layout-bound marks. It writes
 * into two Rects owned by the caller and returns a serialized chunk; the border is then cropped
 * away before createDrawable runs. createDrawable prefers a reflected constructor that also takes
 * layout bounds, and records in the shared BubbleManager.loading flag that the constructor is
 * missing.
 */
package com.cyvabex.im.library.ninepatch;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;

import com.cyvabex.im.main.app.BubbleManager;
import com.cyvabex.im.util.StoragePaths;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchHelper {

    /**
     * Returns null in several cases: the raw border is unusable (smaller than 3×3, no black mark
     * in the top row or left column, or more than 127 regions), the crop fails, or the reflective
     * constructor fails for a reason other than a missing method.
     */
    public static NinePatchDrawable createNinePatchDrawable(
            final Resources res,
            final Bitmap bitmap,
            final String srcName,
            final int bubbleId) {
        // A non-null chunk means the bitmap was decoded with its nine-patch data already compiled,
        // so its pixels hold no marker border and must not be scanned or cropped.
        final byte[] chunk = bitmap.getNinePatchChunk();
        if (chunk != null) {
            return createFromChunk(res, bitmap, chunk, srcName);
        }
        return buildFromPixels(res, bitmap, srcName, bubbleId);
    }

    private static NinePatchDrawable createFromChunk(
            final Resources res,
            final Bitmap bitmap,
            final byte[] chunk,
            final String srcName) {
        // Content padding comes from the chunk header, while layout bounds are queried from the
        // bitmap itself.
        final Rect padding = readChunkPadding(chunk);
        final Rect clipPadding = readLayoutBounds(bitmap);
        // Passing bubbleId 0 means a failure on this path never deletes a cached bubble file.
        return createDrawable(res, bitmap, chunk, padding, clipPadding, srcName, 0);
    }

    private static NinePatchDrawable buildFromPixels(
            final Resources res,
            final Bitmap bitmap,
            final String srcName,
            final int bubbleId) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        // A raw nine-patch needs a one-pixel marker on every side plus at least one content pixel,
        // so 3×3 is the smallest usable size.
        if (width < 3 || height < 3) {
            return null;
        }

        // Both Rects start at zero and are filled in place by encodeChunk; a side with no marks
        // stays 0.
        final Rect padding = new Rect(0, 0, 0, 0);
        final Rect clipPadding = new Rect(0, 0, 0, 0);

        final ByteBuffer buffer = encodeChunk(bitmap, width, height, padding, clipPadding);
        if (buffer == null) {
            return null;
        }

        // Crops the one-pixel border; encodeChunk has already shifted the divs by one to match
        // this bitmap. A 10×10 source gives an 8×8 bitmap taken from (1,1).
        final Bitmap shrink = Bitmap.createBitmap(bitmap, 1, 1, width - 2, height - 2);

        if (shrink == null) {
            return null;
        }

        return createDrawable(res, shrink, buffer.array(), padding, clipPadding, srcName, bubbleId);
    }

    private static Rect readChunkPadding(final byte[] chunk) {
        final Rect padding = new Rect(0, 0, 0, 0);
        // Fields are read in native byte order, the same order encodeChunk writes in.
        final ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());

        buffer.get(); // was translated
        buffer.get(); // number of x divisions
        buffer.get(); // number of y divisions
        buffer.get(); // number of colors

        buffer.getInt(); // skip
        buffer.getInt(); // skip

        // Padding sits right after the two skipped ints, in the order left, right, top, bottom,
        // matching what encodeChunk writes.
        padding.left = buffer.getInt();
        padding.right = buffer.getInt();
        padding.top = buffer.getInt();
        padding.bottom = buffer.getInt();

        return padding;
    }

    private static Rect readLayoutBounds(final Bitmap bitmap) {
        final Rect clipPadding = new Rect(0, 0, 0, 0);
        // The Rect stays all zero in three cases: below API 18, when getLayoutBounds is missing,
        // or when it returns null; other reflection failures are printed and also leave it zero.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                final Method method = bitmap.getClass().getMethod("getLayoutBounds");
                final int[] bounds = (int[]) method.invoke(bitmap);
                if (bounds != null) {
                    // The array is read as left, top, right, bottom and must hold at least four
                    // entries.
                    clipPadding.set(bounds[0], bounds[1], bounds[2], bounds[3]);
                }
            } catch (NoSuchMethodException exception) {
                // layout bounds not available on this platform
            } catch (final Exception exception) {
                exception.printStackTrace();
            }
        }
        return clipPadding;
    }

    /**
     * Builds a chunk from the marker border. The top row and left column give the stretch divs,
     * the bottom row and right column give content padding (black) and layout bounds (red), and
     * each region between divs gets one colour entry. Divs, padding and bounds are all measured
     * against the bitmap with its border removed. Returns null when either axis has no black mark
     * or the region count exceeds 127.
     */
    private static ByteBuffer encodeChunk(
            final Bitmap bitmap,
            final int width,
            final int height,
            final Rect padding,
            final Rect clipPadding) {
        // Each switch into or out of a black run records the x where the new run starts, so a
        // bitmap W wide yields at most W-2 entries; W-1 leaves room for the closing entry added
        // below.
        final int[] xDivs = new int[width - 1];
        int xDivsCount = 0;
        final int[] yDivs = new int[height - 1];
        int yDivsCount = 0;

        // Region colours are capped at 127, the largest count the signed count byte in the header
        // can hold.
        final int[] colors = new int[127];

        boolean isTransparent = true;
        // Only exact opaque black counts as a mark; any other colour, including semi-opaque black,
        // ends a run. E.g. black at x=3..6 in a 10-wide bitmap records xDivs 3 and 7.
        for (int x = 1; x < width - 1; x++) {
            final int color = bitmap.getPixel(x, 0);
            if (isTransparent) {
                if (color == Color.BLACK) {
                    xDivs[xDivsCount] = x;
                    xDivsCount++;
                    isTransparent = false;
                }
            } else {
                if (color != Color.BLACK) {
                    xDivs[xDivsCount] = x;
                    xDivsCount++;
                    isTransparent = true;
                }

            }
        }

        // With no black mark there is nothing to stretch, so the raw path gives up. A single entry
        // means the run reached the last content pixel without closing, so width-1 is added; black
        // at x=5..8 in a 10-wide bitmap gives 5 and 9.
        if (xDivsCount == 0) {
            // no xDivsCount
            return null;
        } else if (xDivsCount == 1) {
            xDivs[xDivsCount] = width - 1;
            xDivsCount++;
        }

        isTransparent = true;

        // The same scan runs down the left column for vertical stretch runs; a run still open at
        // the end is closed with height-1.
        for (int y = 1; y < height - 1; y++) {
            final int color = bitmap.getPixel(0, y);
            if (isTransparent) {
                if (color == Color.BLACK) {
                    yDivs[yDivsCount] = y;
                    yDivsCount++;
                    isTransparent = false;
                }
            } else {
                if (color != Color.BLACK) {
                    yDivs[yDivsCount] = y;
                    yDivsCount++;
                    isTransparent = true;
                }
            }
        }

        if (yDivsCount == 0) {
            // no yDivsCount
            return null;
        } else if (yDivsCount == 1) {
            yDivs[yDivsCount] = height - 1;
            yDivsCount++;
        }

        // The bottom-row black run gives horizontal content padding: left is the count of content
        // pixels before the run, right the count after it. E.g. width 10 with black at x=3..6
        // gives left = 3-1 = 2 and right = 10-7-1 = 2. A run that reaches the corner leaves right
        // at 0.
        isTransparent = true;
        for (int x = 1; x < width - 1; x++) {
            final int color = bitmap.getPixel(x, height - 1);
            if (isTransparent) {
                if (color == Color.BLACK) {
                    padding.left = x - 1;
                    isTransparent = false;
                }
            } else {
                if (color != Color.BLACK) {
                    padding.right = width - x - 1;
                    break;
                }
            }
        }

        // The right-column black run gives top and bottom padding in the same way.
        isTransparent = true;
        for (int y = 1; y < height - 1; y++) {
            final int color = bitmap.getPixel(width - 1, y);
            if (isTransparent) {
                if (color == Color.BLACK) {
                    padding.top = y - 1;
                    isTransparent = false;
                }
            } else {
                if (color != Color.BLACK) {
                    padding.bottom = height - y - 1;
                    break;
                }
            }
        }

        // A red run touching an end of the bottom row marks a horizontal layout bound equal to its
        // length. E.g. red at x=1..2 gives left = 3-1 = 2; in a 10-wide bitmap, red at x=7..8
        // gives right = 10-6-2 = 2. A run that spans the whole row leaves the value at 0.
        if (bitmap.getPixel(1, height - 1) == Color.RED) {
            for (int i = 2; i < width - 1; i++) {
                if (bitmap.getPixel(i, height - 1) != Color.RED) {
                    clipPadding.left = i - 1;
                    break;
                }
            }
        }

        if (bitmap.getPixel(width - 2, height - 1) == Color.RED) {
            for (int i = width - 3; i > 0; i--) {
                if (bitmap.getPixel(i, height - 1) != Color.RED) {
                    clipPadding.right = width - i - 2;
                    break;
                }
            }
        }

        // The same red-run measurement runs down the right column for the top and bottom layout
        // bounds.
        if (bitmap.getPixel(width - 1, 1) == Color.RED) {
            for (int i = 2; i < height - 1; i++) {
                if (bitmap.getPixel(width - 1, i) != Color.RED) {
                    clipPadding.top = i - 1;
                    break;
                }
            }
        }

        if (bitmap.getPixel(width - 1, height - 2) == Color.RED) {
            for (int i = height - 3; i > 0; i--) {
                if (bitmap.getPixel(width - 1, i) != Color.RED) {
                    clipPadding.bottom = height - i - 2;
                    break;
                }
            }
        }

        // 是否需要拉伸
        final int stretchX = (xDivs[0] > 1 ? 0 : 1) + (xDivs[xDivsCount - 1] < width - 2 ? 0 : 1);
        // stretchX counts how many ends of the top row the first or last div touches (0, 1 or 2);
        // each touching end removes one region column, and divY is derived the same way. E.g.
        // width 10 with xDivs 3 and 7 gives stretchX 0 and divX 3, while xDivs 1 and 9 give
        // stretchX 2 and divX 1.
        final int stretchY = (yDivs[0] > 1 ? 0 : 1) + (yDivs[yDivsCount - 1] < height - 2 ? 0 : 1);

        final int divX = xDivsCount + 1 - stretchX;
        final int divY = yDivsCount + 1 - stretchY;
        // The region count is columns times rows; it sizes the colour table and fills the fourth
        // header byte.
        final int expectColorCount = divX * divY;

        if (expectColorCount > 127) {
            // too many colors;
            return null;
        }

        int colorCount = 0;

        int top = 0;
        int left = 0;
        // Walks the grid band by band, left to right within each band, with consecutive divs as
        // edges, starting from the first content pixel at 1. Bands or columns of zero size are
        // skipped, so they get no colour entry. Each colour covers [left, right-1] × [top,
        // bottom-1].
        for (int j = 0; j <= yDivsCount; j++) {
            if (j == 0) {
                top = 1;
            }

            final int bottom;
            if (j < yDivsCount) {
                bottom = yDivs[j];
            } else {
                bottom = height - 2;
            }

            if (top < bottom) {
                for (int i = 0; i <= xDivsCount; i++) {
                    if (i == 0) {
                        left = 1;
                    }

                    final int right;
                    if (i < xDivsCount) {
                        right = xDivs[i];
                    } else {
                        right = width - 2;
                    }

                    if (left < right) {
                        colors[colorCount] = regionColor(bitmap, left, top, right - 1, bottom - 1);
                        colorCount++;
                    }
                    left = right;
                }
            }
            top = bottom;
        }

        // Shifts every div by one so positions refer to the cropped bitmap; xDivs 3 and 7 become 2
        // and 6.
        for (int i = 0; i < xDivsCount; i++) {
            xDivs[i]--;
        }
        for (int i = 0; i < yDivsCount; i++) {
            yDivs[i]--;
        }

        // The 32-byte header holds four count bytes, two zero ints, four padding ints and one more
        // zero int. It is followed by one int per x div, per y div and per colour.
        final ByteBuffer buffer = ByteBuffer.allocate(32 + xDivsCount * 4 + yDivsCount * 4 + expectColorCount * 4);
        buffer.order(ByteOrder.nativeOrder());

        // Writes 1 into the byte that readChunkPadding labels as "was translated".
        buffer.put((byte) 1);
        buffer.put((byte) xDivsCount);
        buffer.put((byte) yDivsCount);
        buffer.put((byte) expectColorCount);

        // These zero ints sit at the offsets readChunkPadding skips before reading padding.
        buffer.putInt(0);
        buffer.putInt(0);

        buffer.putInt(padding.left);
        buffer.putInt(padding.right);
        buffer.putInt(padding.top);
        buffer.putInt(padding.bottom);

        // putInt 4 byte
        buffer.putInt(0);

        for (int i = 0; i < xDivsCount; i++) {
            buffer.putInt(xDivs[i]);
        }

        for (int i = 0; i < yDivsCount; i++) {
            buffer.putInt(yDivs[i]);
        }

        // Exactly expectColorCount entries are written; slots the grid walk did not fill stay 0
        // from the array.
        for (int i = 0; i < expectColorCount; i++) {
            buffer.putInt(colors[i]);
        }

        return buffer;
    }

    /**
     * Compares every pixel of the inclusive rectangle with its top-left pixel and returns 1 at the
     * first difference where either pixel has any alpha. Differences between two fully transparent
     * pixels are ignored. A uniform region returns 0 if its colour is fully transparent, otherwise
     * the colour itself.
     */
    private static int regionColor(final Bitmap bitmap, final int left, final int top, final int right, final int bottom) {
        final int color = bitmap.getPixel(left, top);

        for (int i = top; i <= bottom; i++) {
            for (int j = left; j <= right; j++) {
                final int pixel = bitmap.getPixel(j, i);
                if (pixel == color) {
                    continue;
                }
                // region is not a single color
                if (((pixel | color) & 0xFF000000) != 0) {
                    return 1;
                }
            }
        }

        // fully transparent region
        if ((color & 0xFF000000) == 0) {
            return 0;
        }

        return color;
    }

    /**
     * On API 18 and above it prefers, by reflection, the NinePatchDrawable constructor that also
     * takes layout-bound insets. A NoSuchMethodException sets the static BubbleManager.loading
     * flag, which sends this and every later call to the public constructor without insets. Any
     * other failure returns null, and first deletes "<bubbleId>.9.png" from the bubble cache
     * directory when bubbleId is positive.
     */
    private static NinePatchDrawable createDrawable(
            final Resources res,
            final Bitmap bitmap,
            final byte[] chunk,
            final Rect padding,
            final Rect clipPadding,
            final String srcName,
            final int bubbleId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !BubbleManager.loading) {
            try {
                final Constructor constructor = NinePatchDrawable.class.getDeclaredConstructor(Resources.class, Bitmap.class, byte[].class, Rect.class, Rect.class, String.class);
                return (NinePatchDrawable) constructor.newInstance(res, bitmap, chunk, padding, clipPadding, srcName);
            } catch (NoSuchMethodException exception) {
                exception.printStackTrace();
                BubbleManager.loading = true;
                return new NinePatchDrawable(res, bitmap, chunk, padding, srcName);
            } catch (final Exception exception) {
                exception.printStackTrace();
                if (bubbleId > 0) {
                    final File file = new File(StoragePaths.bubbleCacheDir + bubbleId + ".9.png");
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        } else {
            return new NinePatchDrawable(res, bitmap, chunk, padding, srcName);
        }
        return null;
    }
}
