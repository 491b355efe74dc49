/*
 * Opens a still image given by path, lets the user pan and pinch it behind a crop frame, and on
 * confirm writes the framed region to a new PNG in the image cache. The path arrives in the intent
 * extra set by start, and loadImage checks it. loadImage then starts the asynchronous decode in
 * CropImageView and polls until a drawable exists, so the image can be fitted to the frame.
 * saveCrop cuts the bitmap on the main thread and saves it on a serial background pool. It then
 * returns the path as the activity result, posts it on the EventBus and finishes.
 */
package com.cyvabex.im.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.ToastUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * 图像裁剪
 */
@Route(path = "/cyvabex_frienduim/image_clip")
public class CropImage2Activity extends BaseActivity implements View.OnClickListener {

    private CropImageView cropImageView;
    private CropFrameView cropFrameView;
    private FloatingActionButton backButton;
    private FloatingActionButton okButton;
    private ImageView cropRectView;
    private LoadingDialog loadingDialog;

    private String imagePath;
    private final int MAX_SIZE = 720;
    /**
     * Set in onPreExecute and cleared in handleResult, so a second tap on the confirm button while
     * a save is running is ignored.
     */
    private boolean processing = false;

    /**
     * The caller gets the saved file's path back in the "result_image_path" extra, under the
     * request code given here.
     */
    public static void start(Activity activity, String filePath, int requestCode) {
        Intent intent = new Intent(activity, CropImage2Activity.class);
        intent.putExtra("extra_image_path", filePath);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBarColorRes(R.color.black);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_crop_image2);
    }

    @Override
    protected void initData() {
        cropImageView = findViewById(R.id.crop_image);
        cropFrameView = findViewById(R.id.crop_frame);
        backButton = findViewById(R.id.crop_back);
        okButton = findViewById(R.id.crop_ok);
        cropRectView = findViewById(R.id.crop_recf);


        backButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        ViewGroup.LayoutParams params = cropRectView.getLayoutParams();
        // Sizes the square overlay from the screen's short side minus a 38dp margin: with a 1080px
        // short side and 38dp converting to 114px, each side is 1080 - 114 = 966px.
        params.width = AppEnv.getScreenShortSide() - DisplayUtils.dpToPxDefault(38.0F);
        params.height = params.width;
        cropRectView.setLayoutParams(params);

        // Turns on bounded pan and pinch, so the image cannot be dragged or shrunk off the crop
        // frame.
        cropImageView.setLimit(true);

    }

    @Override
    protected void initListeners() {
        imagePath = getIntent().getStringExtra("extra_image_path");
        loadImage(imagePath);
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.crop_back:
                finish();
                break;
            case R.id.crop_ok:
                saveCrop();
                break;
        }
    }

    /**
     * Up to 40 polls 50ms apart give the asynchronous decode about two seconds to set a drawable;
     * after that fillFrameTask stops rescheduling and the image stays unfitted.
     */
    private final int MAX_TIME = 40;
    private int retryCount = 0;
    // 等待图片加载完成后再贴紧裁剪框，最多重试 MAX_TIME 次
    private Runnable fillFrameTask = new Runnable() {
        @Override
        public void run() {
            if (cropImageView.getDrawable() != null) {
                cropImageView.fitFrame(cropFrameView);
            } else {
                if (retryCount < MAX_TIME) {
                    // Removing before posting keeps at most one pending copy of the task on the
                    // shared handler.
                    AppEnv.getHandler().removeCallbacks(fillFrameTask);
                    AppEnv.getHandler().postDelayed(fillFrameTask, 50);
                    retryCount++;
                }
            }
        }
    };
    private void loadImage(String imagePath) {
        // Videos and GIFs are rejected before any decode; the activity closes with a toast instead
        // of showing an empty cropper.
        if (TextUtils.isEmpty(imagePath) || MediaFileUtils.isVideoFile(imagePath) || MediaFileUtils.isGifFile(imagePath)) {
            ToastUtils.showShortToast(R.string.file_format_not_supported);
            finish();
            return;
        }

        File file = new File(imagePath);
        if (!file.exists() || !file.isFile()) {
            ToastUtils.showShortToast(R.string.file_not_exist_toast);
            finish();
            return;
        }

        // A scale of 2 means the decode is only subsampled once the image exceeds twice the view's
        // size in either dimension.
        cropImageView.loadImageAsync(imagePath, 2);

        // The first fit attempt runs 50ms later and repeats through fillFrameTask until the
        // drawable is set.
        AppEnv.getHandler().removeCallbacks(fillFrameTask);
        AppEnv.getHandler().postDelayed(fillFrameTask, 50);
    }

    private void saveCrop() {
        if (processing) {
            return;
        }
        // Cropping reads the view's drawing cache, so it runs here on the main thread; only the
        // file write moves to the background.
        Bitmap bitmap = cropImageView.getCroppedBitmap(cropFrameView);
        if (bitmap == null) {
            ToastUtils.showShortToast(R.string.handle_failure);
            return;
        }

        AsyncExecutor.executeOnSerialPool(new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // A millisecond timestamp keeps file names distinct between saves.
                String val = System.currentTimeMillis() + "";
                String compressedFileName =  StoragePaths.imageCacheDir + "Crop_" + val + ".png";
                // A null return tells handleResult that the write failed.
                return BitmapUtils.saveBitmapToPath(bitmap, compressedFileName) ? compressedFileName : null;
            }

            @Override
            protected void onPostExecute(String filePath) {
                handleResult(filePath);
            }

            @Override
            protected void onPreExecute() {
                loadingDialog = new LoadingDialog(CropImage2Activity.this);
                loadingDialog.setCancelable(false);
                loadingDialog.setTipText(AppEnv.getAppContext().getResources().getString(R.string.is_upgrading));
                loadingDialog.show();
                processing = true;
            }

            protected void handleResult(String result) {
                processing = false;
                // The dialog is dismissed here only while the activity is not finishing; otherwise
                // onDestroy dismisses it.
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                if (TextUtils.isEmpty(result)) {
                    ToastUtils.showShortToast(R.string.handle_failure);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("result_image_path", result);
                    CropImage2Activity.this.setResult(RESULT_OK, intent);

                    // Besides the activity result, the path is broadcast, so listeners that have
                    // no result callback also receive it.
                    EventBus.getDefault().post(new EventParams.TextEvent(result));
                }
                // The activity finishes on success and failure alike, so a failed save closes the
                // cropper right after the toast.
                finish();
            }
        }, new Void[0]);
    }
}
