/*
 * Builds a square QR code bitmap for a user or for free text off the main thread, shows it in an
 * optional ImageView and keeps a PNG copy in the app cache. The user-id constructor encodes the
 * id, region and phone into a '#'-separated link. onPreExecute may skip generation by showing the
 * cached file and cancelling the task. Otherwise doInBackground calls generateBarcode, which
 * renders through QrCodeUtils.createQrBitmap and writes the cache file. A per-user preference
 * flag, set in onPostExecute after the first success, is what later lets onPreExecute use the
 * cache.
 */
package com.cyvabex.im.camera.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.PreferenceUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

public class BarcodeTask extends AsyncTask<Void, Void, Boolean>
{
    protected ImageView imageView = null;
    protected Bitmap bitmap = null;
    protected String content = null;
    protected Context context = null;
    /**
     * Default edge in pixels; both constructors overwrite it with their size argument.
     */
    protected int size = DisplayUtils.dpToPxDefault(160.0F);
    /**
     * Stays -1 for the free-text constructor, which turns off the cache shortcut in onPreExecute,
     * though generateBarcode still names the cache file with -1.
     */
    private long uin = -1;
    private String region = null;
    private String phone = null;
    private String extraInfo = null;
    private String extraTag = null;
    public BarcodeTask(long uin,
                       String region,
                       String phone,
                       ImageView imageView,
                       int size,
                       Context context)
    {
        // Splitting this on '#' gives five parts with "id-<uin>" third, the shape
        // QrCodeUtils.isProfileLink and parseUserId expect; region and phone go in as given, so a
        // '#' inside them changes the part count.
        this.content = String.format("http://www.app.example/#app#id-%1$s#region-%2$s#phone-%3$s",
                                     uin,
                                     region,
                                     phone);
        this.uin = uin;
        this.imageView = imageView;
        this.size = size;
        this.context = context;
    }

    public BarcodeTask(String content,
                       ImageView imageView,
                       int size,
                       Context context)
    {
        this.content = content;
        this.imageView = imageView;
        this.size = size;
        this.context = context;
    }

    /**
     * The cache name joins keyword, uin and size, e.g. "<cacheDir>/myBarcode_42_480", so each user
     * and pixel size has its own file.
     */
    protected static String buildCachePath(String base, String keyword, long uin, String dimension)
    {
        return base + "/" + keyword + "_" + uin + "_" + dimension;
    }

    /**
     * Decodes the cache file into the bitmap field; a missing file, a failed decode or an
     * OutOfMemoryError during decoding all give false.
     */
    public boolean loadCachedBitmap()
    {
        String cachePathBase = context.getCacheDir().getAbsolutePath();
        String barcodeImageFilePath = buildCachePath(cachePathBase, "myBarcode", uin, String.valueOf(size));
        File barcodeImageFile = new File(barcodeImageFilePath);
        Log.w("createBarcodeBitmap", "barcodeImageFilePath:" + barcodeImageFilePath);
        if (barcodeImageFile.exists())
        {
            try
            {
                bitmap = BitmapFactory.decodeFile(barcodeImageFilePath, null);
            } catch (OutOfMemoryError error)
            {
            }
            if (bitmap != null)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPreExecute()
    {
        boolean hasTarget = PreferenceUtils.getUserBoolean("key_user_qrcode_target", false);
        // All three must hold: a cache file exists and decodes, the task is for a user id, and an
        // earlier run succeeded for the current user.
        if (loadCachedBitmap() && uin != -1 && hasTarget)
        {
            if (imageView != null)
            {
                imageView.setImageBitmap(bitmap);
            }
            // After cancelling, onPostExecute is not called, so the preference flag and the view
            // stay as they are.
            cancel(true);
        }
    }


    @Override
    protected Boolean doInBackground(Void... params)
    {
        this.bitmap = generateBarcode(context, size, content, uin);
        return bitmap != null;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // The flag is set only after generateBarcode has both rendered and saved the file.
        if (result)
        {
            PreferenceUtils.setUserBoolean("key_user_qrcode_target", true);
        }
        if (result   && imageView != null)
        {
            imageView.setImageBitmap(bitmap);
        }
    }


    /**
     * Renders url at size pixels and saves it as PNG at quality 100 under the same cache name that
     * loadCachedBitmap reads; returns null on any handled failure. A failed save becomes an
     * IOException so that it shares the cleanup path below.
     */
    public static Bitmap generateBarcode(Context context, int size, String url, long uin)
    {
        FriendiumLog.warn("generateBarcode url:" + url + "   uin = " + uin);
        String cachePathBase = context.getCacheDir().getAbsolutePath();
        String barcodeImageFilePath = buildCachePath(cachePathBase, "myBarcode", uin, String.valueOf(size));
        File barcodeImageFile = new File(barcodeImageFilePath);

        try
        {
            Bitmap bitmap = QrCodeUtils.createQrBitmap(url, size);
            if (BitmapUtils.saveBitmap(bitmap, barcodeImageFilePath, Bitmap.CompressFormat.PNG, 100))
                return bitmap;
            else
            {
                throw new IOException();
            }
        } catch (MalformedURLException e)
        {
            // Each catch removes whatever is at the cache path, so a half-written PNG is never
            // picked up by loadCachedBitmap; the OutOfMemoryError branch does this without
            // logging.
            if (barcodeImageFile.exists())
            {
                barcodeImageFile.delete();
            }
            FriendiumLog.logThrowable(e);
            return null;
        } catch (IOException e)
        {
            if (barcodeImageFile.exists())
            {
                barcodeImageFile.delete();
            }
            FriendiumLog.logThrowable(e);
            return null;
        } catch (OutOfMemoryError error)
        {
            if (barcodeImageFile.exists())
            {
                barcodeImageFile.delete();
            }
            return null;
        }
    }

}
