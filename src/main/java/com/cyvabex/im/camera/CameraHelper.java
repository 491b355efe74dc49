/*
 * Chooses camera preview, picture and video sizes for the legacy Camera API from lists that
 * callers store beforehand through the three setters, and adds small list and device checks plus a
 * video file path helper. Each getNext* method first scans its list from the last index down for a
 * size large enough for the screen's short side (video uses fixed floors instead). It then rescans
 * for the size whose width/height ratio is closest to the screen's long/short ratio. Sizes passed
 * to recordUsedSize go into a shared list that the picture and video choosers skip, so repeated
 * calls can give a different size; every field is static and shared by all callers.
 */
package com.cyvabex.im.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.MediaFileUtils;

import java.util.ArrayList;
import java.util.List;

public class CameraHelper {
    /**
     * These lists are set by the setters below and read by the getNext* methods; they stay null
     * until set, and each getNext* returns null while its list is null or empty.
     */
    private static List<Camera.Size> previewSizes;
    private static List<Camera.Size> pictureSizes;
    private static List<Camera.Size> videoSizes;
    /**
     * Sizes recorded through recordUsedSize, created lazily on the first record; the picture and
     * video choosers skip these sizes, but preview selection does not consult them.
     */
    private static List<TakenSize> usedSizes;

    /**
     * This is a linear scan that calls equals on val, so a null val throws NullPointerException
     * while null entries in the list simply fail to match.
     */
    public static boolean containsString(List<String> list, String val) {
        for (int i = 0; i < list.size(); i++) {
            if (val.equals(list.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each element is unboxed before the comparison, so values match by number rather than by
     * Integer identity.
     */
    public static boolean containsInt(List<Integer> list, int val) {
        for (int i = 0; i < list.size(); i++) {
            if (val == list.get(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the Camera2 characteristics for the given id; before Lollipop, or if the lookup throws
     * (for example for an unknown id), the result stays false.
     */
    public static boolean hasFlash(Context context, String cameraId) {
        boolean flashAvailable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return flashAvailable;
    }

    // 仅当厂商为htc且型号不在列表中时返回true
    public static boolean isHtc802t() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        boolean match = false;
        String[] models = {"htc 802t"};

        for (String m : models) {
            if (m.equals(model)) {
                match = true;
                break;
            }
        }

        return !match && "htc".equals(manufacturer);
    }

    /**
     * The isUsedSize check drops duplicates, so each width/height pair is stored at most once;
     * 1920x1080 and 1080x1920 count as different pairs.
     */
    public static void recordUsedSize(int width, int height) {
        if (usedSizes == null) {
            usedSizes = new ArrayList<>();
        }

        if (isUsedSize(width, height)) {
            return;
        }

        TakenSize size = new TakenSize(width, height);
        usedSizes.add(size);
    }

    /**
     * Matches exact width and height in the same order, so 1080x1920 does not match a recorded
     * 1920x1080.
     */
    public static boolean isUsedSize(int width, int height) {
        if (usedSizes == null || usedSizes.isEmpty()) {
            return false;
        }

        for (TakenSize size : usedSizes) {
            if (width == size.width && height == size.height) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null argument is ignored and the previously set list stays in place; a non-null list is
     * stored by reference, not copied.
     */
    public static void setVideoSizes(List<Camera.Size> videoSizes) {
        if (videoSizes != null) {
            CameraHelper.videoSizes = videoSizes;
        }
    }

    /**
     * A plain mutable width/height pair used only for the used-size record.
     */
    public static class TakenSize {
        public int width;
        public int height;

        public TakenSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Uses the same null handling as setVideoSizes.
     */
    public static void setPictureSizes(List<Camera.Size> pictureSizes) {
        if (pictureSizes != null) {
            CameraHelper.pictureSizes = pictureSizes;
        }
    }

    /**
     * Uses the same null handling as setVideoSizes.
     */
    public static void setPreviewSizes(List<Camera.Size> previewSizes) {
        if (previewSizes != null) {
            CameraHelper.previewSizes = previewSizes;
        }
    }

    /**
     * Requires an exact width and height match against the stored picture sizes; returns false
     * while that list is unset or empty.
     */
    public static boolean isPictureSize(Camera.Size v) {
        if (pictureSizes == null || pictureSizes.isEmpty()) {
            return false;
        }

        for (Camera.Size size : pictureSizes) {
            if (size.width == v.width && size.height == v.height) {
                return true;
            }
        }

        return false;
    }

    public static Camera.Size getNextPictureSize() {
        if (pictureSizes == null || pictureSizes.isEmpty()) {
            return null;
        }

        int screenWidth = AppEnv.getScreenShortSide();
        int screenHeight = AppEnv.getScreenLongSide();
        Camera.Size pictureSize = null;

        // 宽：要匹配屏幕
        for (int i = pictureSizes.size() - 1; i >= 0; i--) {
            Camera.Size s = pictureSizes.get(i);
            // Takes the highest-index unused size whose shorter side reaches the screen's shorter
            // side; if no size qualifies, the method returns null instead of falling back to a
            // smaller size.
            if (!isUsedSize(s.width, s.height) && Math.min(s.width, s.height) >= screenWidth) {
                pictureSize = s;
                break;
            }
        }

        if (pictureSize == null) {
            return null;
        }

        // 令尺寸接近屏幕比例
        float ratio = (float) screenHeight / screenWidth;
        // The size's width/height is compared with the screen's long/short ratio, so landscape
        // sizes are matched against a portrait screen's shape. Example: for a 1080x1920 screen
        // (ratio about 1.778) and sizes [4000x3000, 1920x1080, 640x480], the first pass picks
        // 1920x1080 with diff 0, and 4000x3000 (diff about 0.444) cannot replace it.
        float diff = Math.abs((float) pictureSize.width / pictureSize.height - ratio);

        for (Camera.Size s : pictureSizes) {
            float d = Math.abs((float) s.width / s.height - ratio);

            // Only a strictly smaller difference replaces the current pick, so on a tie the
            // earlier choice stays.
            if (d < diff && Math.min(s.width, s.height) >= screenWidth) {
                if (!isUsedSize(s.width, s.height)) {
                    diff = d;
                    pictureSize = s;
                }
            }
        }

        Log.w("getNextCameraPicture", "width:" + pictureSize.width + "   height:" + pictureSize.height);
        return pictureSize;
    }

    /**
     * Picks an unused video size in up to four steps: a short side of at least 720, then at least
     * 300, then the closest match to the screen ratio, and finally a preference for small
     * landscape sizes 480 or 720 pixels high.
     */
    public static Camera.Size getNextVideoSize() {
        if (videoSizes == null || videoSizes.isEmpty()) {
            return null;
        }

        Camera.Size videoSize = null;
        Camera.Size last720 = null;
        Camera.Size last485 = null;


        // 短边至少720
        for (int i = videoSizes.size() - 1; i >= 0; i--) {
            Camera.Size s = videoSizes.get(i);
            if (!isUsedSize(s.width, s.height) && Math.min(s.width, s.height) >= 720) {
                videoSize = s;
                break;
            }
        }

        // 其次短边至少300
        if (videoSize == null) {
            for (int i = videoSizes.size() - 1; i >= 0; i--) {
                Camera.Size s = videoSizes.get(i);
                if (!isUsedSize(s.width, s.height) && Math.min(s.width, s.height) >= 300) {
                    videoSize = s;
                    break;
                }
            }

            // With no unused size whose short side is at least 300, nothing is left to fall back
            // to.
            if (videoSize == null) {
                return null;
            }
        }
        // 令尺寸接近屏幕比例
        int screenWidth = AppEnv.getScreenShortSide();
        int screenHeight = AppEnv.getScreenLongSide();
        float ratio = (float) screenHeight / screenWidth;
        float diff = Math.abs((float) videoSize.width / videoSize.height - ratio);

        // This pass replaces the pick only with sizes whose short side is at least 720, so a pick
        // from the 300 floor is kept unless a 720+ size is closer in shape. Because the loop runs
        // toward index 0, last720 and last485 end up holding the lowest-index match.
        for (int i = videoSizes.size() - 1; i >= 0; i--) {
            Camera.Size s = videoSizes.get(i);
            float d = Math.abs((float) s.width / s.height - ratio);

            boolean isUsedSize = isUsedSize(s.width, s.height);
            if (d < diff && Math.min(s.width, s.height) >= 720 && !isUsedSize) {
                diff = d;
                videoSize = s;
            }

            if (s.width > s.height && s.height == 720 && s.width < 960 && !isUsedSize) {
                last720 = s;
            }

            if (s.width > s.height && s.height == 480 && s.width < 960 && !isUsedSize) {
                last485 = s;
            }
        }

        // A qualifying 480-high size beats a 720-high one, and either beats the ratio-based pick.
        // Example: with unused [1920x1080, 1280x720, 640x480], the first pass picks 1280x720.
        // Since 1280 is not under 960, last720 stays null, and 640x480 qualifies as last485 and is
        // returned.
        if(last485!=null){
            Log.w("getNextCameraVideoSize", "480 width:" + last485.width + "   height:" + last485.height);
            return last485;

        }else if(last720!=null){
            Log.w("getNextCameraVideoSize", "720 width:" + last720.width + "   height:" + last720.height);
            return last720;
        }

        Log.w("getNextCameraVideoSize", "width:" + videoSize.width + "   height:" + videoSize.height);
        return videoSize;
    }


    /**
     * Unlike the picture and video choosers, this ignores used sizes and never returns null for a
     * non-empty list: if no size's short side reaches the screen's, it keeps index 0.
     */
    public static Camera.Size getNextPreviewSize() {
        if (previewSizes == null || previewSizes.isEmpty()) {
            return null;
        }

        Camera.Size previewSize = previewSizes.get(0);

        // 宽：要匹配屏幕
        int screenWidth = AppEnv.getScreenShortSide();
        int screenHeight = AppEnv.getScreenLongSide();
        FriendiumLog.verbose("[getNextCameraPreviewSize] [screenWidth] :" + screenWidth + " [screenHeight]: " + screenHeight);
        for (int i = previewSizes.size() - 1; i >= 0; i--) {
            Camera.Size s = previewSizes.get(i);
            if (Math.min(s.width, s.height) >= screenWidth) {
                previewSize = s;
                break;
            }
        }

        // With a single size there is nothing to compare, and index 0 is returned on either path.
        if (previewSizes.size() == 1) {
            return previewSize;
        }

        // 令尺寸接近屏幕比例
        float ratio = (float) screenHeight / screenWidth;
        float diff = Math.abs((float) previewSize.width / previewSize.height - ratio);

        for (int i = previewSizes.size() - 1; i >= 0; i--) {
            Camera.Size s = previewSizes.get(i);
            float d = Math.abs((float) s.width / s.height - ratio);

            // Only sizes whose short side is at least the screen's short side may replace the
            // pick, so the index-0 fallback survives when none qualifies.
            if (d < diff && Math.min(s.width, s.height) >= screenWidth) {
                diff = d;
                previewSize = s;
            }
        }

        return previewSize;
    }

    /**
     * Builds a .3gp name from the current local time and passes it, with the app directory, to
     * AppUtils.getUniqueFilePath to get the final path.
     */
    public static String newVideoFilePath() {
        String filePath = AppUtils.getUniqueFilePath(MediaFileUtils.getAppDirectory(),
                DateFormat.format("yyyyMMdd-hh-mm-ss", System.currentTimeMillis()).toString() + ".3gp");

        return filePath;
    }
}
