/*
 * Lets the user pick one image from the gallery, prepares it as a sticker and uploads it to the
 * favorites collection. onCreate opens the gallery, and onActivityResult takes the first picked
 * item and passes its path to bindImage. On a background task, bindImage either parses a GIF or
 * downsamples and re-encodes a static image, then shows the result in the animated preview or the
 * crop view. For static images, checkCropRunnable polls until the crop view has a drawable and
 * then fits it to the frame. The right title-bar button runs saveSticker, which crops and resizes
 * static images, writes a webp and uploads it with imagePath, imageWidth, imageHeight and
 * sourceType, the state shared by all these steps.
 */
package com.cyvabex.im.sticker.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.facebook.drawee.drawable.ScalingUtils;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.base.views.PercentProgressDialog;
import com.cyvabex.im.camera.CropImageView;
import com.cyvabex.im.camera.StickerCropFrameView;
import com.cyvabex.im.camera.gallery.GalleryActivity;
import com.cyvabex.im.camera.gallery.PhotoPickerActivity;
import com.cyvabex.im.library.media.GifParser;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.StickerYplayUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.ToastUtils;

import java.util.ArrayList;

/**
 * 添加自定义贴纸界面
 */
@Route(path = "/cyvabex_frienduim/sticker_add")
public class ActivityAddSticker extends BaseActivity implements View.OnClickListener {
    /**
     * Pixel limits converted from dp once, when the class loads; saveSticker keeps the longer side
     * of a cropped static sticker between minSize and maxSize, and bindImage scales GIF sizes
     * whose longer side is under thumbSize up to it.
     */
    private static final int minSize = DisplayUtils.dpToPxDefault(50.0f);
    private static final int thumbSize = DisplayUtils.dpToPxDefault(80.0f);
    private static final int maxSize = DisplayUtils.dpToPxDefault(150.0f);

    private FTitleBar titleBar;
    private MLDraweeView previewImage;
    private CropImageView cropImageView;
    private StickerCropFrameView cropFrameView;

    private LoadingDialog loadingDialog;
    private PercentProgressDialog progressDialog;

    /**
     * Holds the picked file path, then is replaced by the processed path (parsed GIF path or
     * compressed webp) once bindImage finishes; GIF uploads send this value.
     */
    private String imagePath = "";
    /**
     * Stay -1 until bindImage or saveSticker measures the image; these are the dimensions sent
     * with the upload.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    private int sourceType = 0;//0: 静态图片, 1: GIF

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBarColorRes(R.color.black);
        super.onCreate(savedInstanceState);

        // The picker opens as soon as the activity is created, and its result comes back to
        // onActivityResult with request code 0.
        openGallery();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_add_sticker);
    }

    @Override
    protected void initData() {
        titleBar = findViewById(R.id.sticker_add_title);
        previewImage = findViewById(R.id.sticker_add_img);
        cropImageView = findViewById(R.id.sticker_add_crop);
        cropFrameView = findViewById(R.id.sticker_add_crop_frame);

        cropImageView.setFill(false);

        titleBar.setBackGroundColor(R.color.black);
        titleBar.setRightBtn(R.drawable.action_ok_green_svg);
        titleBar.setBackBtnListener(this);
        titleBar.setRightBtnListener(this);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void onDestroy() {
        // Both dialogs are dismissed here so neither window outlives the activity if it closes
        // while processing or uploading.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result with data is processed and a cancel closes the screen; any other
        // result code, or OK with null data, leaves the screen as it is.
        if (resultCode == RESULT_OK && data != null) {
            ArrayList<PhotoPickerActivity.CursorItemData> imgs = data.getParcelableArrayListExtra("selected_cursor_list");

            FriendiumLog.warn("onActivityResultTest  imgs = " + (imgs == null ? "null" : imgs.size()));

            if (imgs != null && !imgs.isEmpty()) {
                PhotoPickerActivity.CursorItemData item = imgs.get(0);
                // Only the first selected item is used, and only when its type is 0; otherwise
                // imagePath keeps its earlier value, which is empty on the first pick, so the
                // check below finishes the activity.
                if (item.type == 0) {
                    imagePath = item.path;

                    FriendiumLog.warn("onActivityResultTest  mImagePath = " + imagePath);

                    bindImage();
                }
            }

            if (TextUtils.isEmpty(imagePath)) {
                finish();
            }
        } else if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * 打开相册
     */
    private void openGallery() {
        // Requests a single selection with show type 1 and passes maximum image and GIF sizes as
        // extras; onActivityResult does not check the request code 0 used here.
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("extra_single_selected", true);
        intent.putExtra("extra_show_type", 1);
        intent.putExtra("extra_max_image_size", 20971520L);
        intent.putExtra("extra_max_gif_size", 10485760L);
        startActivityForResult(intent, 0);
    }

    /**
     * 绑定贴纸
     */
    private void bindImage() {
        // An empty path means nothing usable was picked, so no task is started.
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }

        final boolean isGif = MediaFileUtils.isGifFile(imagePath);

        // onPreExecute and onPostExecute run on the main thread to switch views and dialogs, while
        // doInBackground does the file parsing and compression.
        AsyncExecutor.executeOnSerialPool(new AsyncTask<Object, Void, String>() {
            @Override
            protected String doInBackground(Object... params) {
                String result;

                if (isGif) {
                    GifParser.GifParams gifParams = GifParser.parse(imagePath);

                    FriendiumLog.warn("bindImageTest  gifParams = " + (gifParams == null ? "null" : gifParams.toString()));

                    if (gifParams != null) {
                        result = gifParams.path;

                        // Zero or negative dimensions leave imageWidth and imageHeight at their
                        // earlier values, -1 if never set.
                        if (gifParams.width > 0 && gifParams.height > 0) {
                            // Only a GIF whose longer side is under thumbSize is scaled up,
                            // keeping its aspect ratio with integer division: with thumbSize at
                            // 240 px, a 120x60 GIF becomes 240x120 and a 60x90 GIF becomes
                            // 160x240, while a 300x200 GIF keeps its own size.
                            if (gifParams.width >= gifParams.height && gifParams.width < thumbSize) {
                                imageWidth = thumbSize;
                                imageHeight = thumbSize * gifParams.height / gifParams.width;
                            } else if (gifParams.height >= gifParams.width && gifParams.height < thumbSize) {
                                imageWidth = thumbSize * gifParams.width / gifParams.height;
                                imageHeight = thumbSize;
                            } else {
                                imageWidth = gifParams.width;
                                imageHeight = gifParams.height;
                            }
                        }
                    } else {
                        // If parsing fails, the original file is used and no size is recorded
                        // here.
                        result = imagePath;
                    }

                    // Set for every GIF, parsed or not, so saveSticker uploads imagePath as it is.
                    sourceType = 1;
                } else {
                    result = compressSticker(imagePath);
                }

                FriendiumLog.warn("onActivityResultTest  bindImage result = " + result);

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                onImageBound(result);
            }

            @Override
            protected void onPreExecute() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                loadingDialog = LoadingDialog.showLoading(ActivityAddSticker.this, getString(R.string.processing));

                // GIFs are shown in the animated drawee, and static images in the crop view with
                // its frame overlay.
                if (isGif) {
                    previewImage.setVisibility(View.VISIBLE);
                    cropImageView.setVisibility(View.GONE);
                    cropFrameView.setVisibility(View.GONE);
                } else {
                    previewImage.setVisibility(View.GONE);
                    cropImageView.setVisibility(View.VISIBLE);
                    cropFrameView.setVisibility(View.VISIBLE);
                }
            }

            protected void onImageBound(String result) {
                // The isFinishing checks keep dialogs and views untouched after the user has left
                // the screen.
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }

                if (!TextUtils.isEmpty(result) && !isFinishing()) {
                    imagePath = result;

                    if (isGif) {
                        ImageOptions imageOptions = new ImageOptions();
                        imageOptions.localPath = result;
                        imageOptions.animated = true;
                        imageOptions.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
                        FrescoUtils.displayRequest(imageOptions, previewImage);
                    } else {
                        // The bitmap is not in place yet when loadImageAsync returns, so
                        // checkCropRunnable fits it later; removing pending callbacks first keeps
                        // only one poll queued.
                        cropImageView.loadImageAsync(result, 2);
                        AppEnv.getHandler().removeCallbacks(checkCropRunnable);
                        AppEnv.getHandler().postDelayed(checkCropRunnable, 50);
                    }
                }
            }
        });
    }

    /**
     * Counts polls that found no drawable; it is not reset, so at most 40 reposts happen over the
     * activity's life.
     */
    private int retryCount = 0;

    private Runnable checkCropRunnable = new Runnable() {
        @Override
        public void run() {
            // Polling every 50 ms with at most 40 reposts means fitting is tried for about two
            // seconds after the first check; if no drawable appears by then, the crop view is left
            // unfitted.
            if (cropImageView.getDrawable() != null) {//bmp已经创建好
                cropImageView.fitFrame(cropFrameView);
            } else {
                if (retryCount < 40) {
                    AppEnv.getHandler().removeCallbacks(checkCropRunnable);
                    AppEnv.getHandler().postDelayed(checkCropRunnable, 50);

                    retryCount++;
                }
            }
        }
    };

    /**
     * 压缩贴纸
     */
    private String compressSticker(String path) {
        // Returns the path of a downsampled, upright webp copy in the image cache, or the original
        // path when decoding or saving fails; imageWidth and imageHeight receive the upright size.
        String result = "";

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;

        FriendiumLog.warn("compressSticker  preWidth = " + options.outWidth + " , preHeight = " + options.outHeight);

        final int maxPixels = 4000;

        int inSampleSize = 1;
        // Worked example: a 9000x6000 image gives 9000/4000 = 2.25, plus 0.5 is 2.75, which rounds
        // to 3; a 5000 px side gives 1.75, which rounds to 2. The added 0.5 makes any side above
        // 4000 give at least 2, and images up to 4000 px on both sides decode at full size.
        if (Math.max(options.outHeight, options.outWidth) > maxPixels) {
            if (options.outHeight > options.outWidth) {
                inSampleSize = Math.round(options.outHeight / (float) (maxPixels) + 0.5f);
            } else {
                inSampleSize = Math.round(options.outWidth / (float) (maxPixels) + 0.5f);
            }
        }

        if (inSampleSize <= 1) {
            inSampleSize = 1;
        }

        FriendiumLog.warn("compressSticker  sampleSize = " + inSampleSize);

        options.inSampleSize = inSampleSize;
        Bitmap bmp = BitmapFactory.decodeFile(path, options);

        if (bmp != null) {
            int exif = BitmapUtils.readExifRotation(path);
            // For 90 or 270 the decoded width and height are swapped before rotating, so the
            // recorded size matches the upright picture (a 4000x3000 decode with rotation 90 is
            // recorded as 3000x4000); 180 keeps the size but still rotates the pixels.
            if (exif == 90 || exif == 270) {
                imageWidth = bmp.getHeight();
                imageHeight = bmp.getWidth();
                bmp = BitmapUtils.rotateBitmap(bmp, exif);
            } else {
                imageWidth = bmp.getWidth();
                imageHeight = bmp.getHeight();
                if (exif == 180) {
                    bmp = BitmapUtils.rotateBitmap(bmp, exif);
                }
            }

            FriendiumLog.warn("compressSticker  Width = " + imageWidth + " , Height = " + imageHeight);

            // The timestamp gives each attempt its own cache file name.
            String tmpPath = StoragePaths.imageCacheDir + "Sticker_add_" + System.currentTimeMillis() + ".webp";

            result = BitmapUtils.saveBitmapToPath(bmp, tmpPath) ? tmpPath : null;
        }

        // Covers both a failed decode (result still empty) and a failed save (null) by falling
        // back to the original file.
        if (TextUtils.isEmpty(result)) {
            result = path;
        }

        return result;
    }

    /**
     * 保存贴纸
     */
    private void saveSticker() {
        // Checked first so no cropping or file writing happens while offline.
        if (!HostResolver.isOnline()) {
            ToastUtils.showShortToast(R.string.sticker_no_network);
            return;
        }

        AsyncExecutor.executeOnSerialPool(new AsyncTask<Object, Void, String>() {
            // Filled on the main thread in onPreExecute, because it reads the crop view, and then
            // used in doInBackground.
            Bitmap bmp = null;

            @Override
            protected String doInBackground(Object... params) {
                String path = "";

                // GIFs upload the file prepared by bindImage unchanged, with the size recorded
                // there.
                if (sourceType == 1) {
                   path = imagePath;
                } else {
                    if (bmp != null) {
                        // Only the longer side is clamped, with the aspect ratio kept by integer
                        // division, and the first matching case wins. With maxSize at 450 px and
                        // minSize at 150 px, a 900x600 crop becomes 450x300, a 100x60 crop becomes
                        // 150x90, and a 300x200 crop is left as it is; squares take the width
                        // branches.
                        if (bmp.getWidth() >= bmp.getHeight() && bmp.getWidth() > maxSize) {
                            bmp = BitmapUtils.resizeBitmap(bmp, maxSize, maxSize * bmp.getHeight() / bmp.getWidth(), true);
                        } else if (bmp.getHeight() >= bmp.getWidth() && bmp.getHeight() > maxSize) {
                            bmp = BitmapUtils.resizeBitmap(bmp, maxSize * bmp.getWidth() / bmp.getHeight(), maxSize, true);
                        } else if (bmp.getWidth() >= bmp.getHeight() && bmp.getWidth() < minSize) {
                            bmp = BitmapUtils.resizeBitmap(bmp, minSize, minSize * bmp.getHeight() / bmp.getWidth(), true);
                        } else if (bmp.getHeight() >= bmp.getWidth() && bmp.getHeight() < minSize) {
                            bmp = BitmapUtils.resizeBitmap(bmp, minSize * bmp.getWidth() / bmp.getHeight(), minSize, true);
                        }
                    }

                    // The size is read again after resizing so the upload carries the final
                    // dimensions.
                    if (bmp != null) {
                        imageWidth = bmp.getWidth();
                        imageHeight = bmp.getHeight();
                    }

                    String tmpPath = StoragePaths.imageCacheDir + "Sticker_add_" + System.currentTimeMillis() + ".webp";

                    // A failed save gives a null path, which uploadSticker treats as a failure.
                    path = BitmapUtils.saveBitmapToPath(bmp, tmpPath) ? tmpPath : null;
                }

                return path;
            }

            @Override
            protected void onPostExecute(String path) {
                uploadSticker(path);
            }

            @Override
            protected void onPreExecute() {
                // The dialog stays open until uploadSticker dismisses it on an empty path or
                // onResult dismisses it.
                progressDialog = PercentProgressDialog.showProgress(ActivityAddSticker.this, getString(R.string.add_waiting));

                // A crop is taken only for static images; GIFs keep the size found in bindImage.
                if (sourceType == 0) {
                    bmp = cropImageView.getCroppedBitmap(cropFrameView);

                    if (bmp != null) {
                        imageWidth = bmp.getWidth();
                        imageHeight = bmp.getHeight();
                    }
                }
            }

            protected void uploadSticker(String path) {
                if (!TextUtils.isEmpty(path)) {
                    StickerYplayUtils.addCollectAsync(path, imageWidth, imageHeight, sourceType, new StickerYplayUtils.UploadCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(long totalSize, long currentSize, float key) {
                            FriendiumLog.warn("setProgressTest onProgress percent = " + key);

                            // key is multiplied by 100 and truncated, so 0.427 shows as 42.
                            progressDialog.setProgress((int) (key * 100));
                        }

                        @Override
                        public void onResult(int code) {
                            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                                progressDialog.dismiss();
                            }

                            // Only code 0 closes the screen; every other code shows a message and
                            // keeps the sticker in place so save can be pressed again.
                            if (code == 0) {//success
                                finish();
                            } else if (code == 1002) {//已经添加过
                                ToastUtils.showShortToast(R.string.already_add_into_favorites_before);
                            } else if (code == 1003) {
                                ToastUtils.showShortToast(R.string.fav_sticker_fail);
                            } else {
                                // Codes not listed above are reported as a network problem when
                                // offline and as a general failure otherwise.
                                if (!HostResolver.isOnline()) {
                                    ToastUtils.showShortToast(R.string.sticker_no_network);
                                } else {
                                    ToastUtils.showShortToast(R.string.handle_failure);
                                }
                            }
                        }
                    });
                } else {
                    if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showShortToast(R.string.handle_failure);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Both title-bar buttons are wired to this listener in initData; any other view id is
        // ignored.
        int id = view.getId();
        switch (id) {
            case R.id.base_title_bar_back_btn://返回
                finish();
                break;
            case R.id.base_title_bar_right_btn://保存
                saveSticker();
                break;
            default:
                break;
        }
    }
}
