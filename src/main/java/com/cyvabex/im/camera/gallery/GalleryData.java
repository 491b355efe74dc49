/*
 * Holds the photo picker's shared static state and reads media from the device. imageList and
 * folderNames are plain slots that callers set and read. selectedItems keeps chosen CursorItemData
 * keyed by path in selection order, and selectMode is a flag that is cleared together with the
 * selection. getItemsByType drives queryImages and queryVideos, which read MediaStore rows into
 * CursorItemData. The EXIF helpers turn an image's orientation tag into degrees, and the directory
 * helpers build camera and screenshot paths under external storage.
 */
package com.cyvabex.im.camera.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;

import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.PreferenceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GalleryData {
    private static List<PhotoPickerActivity.CursorItemData> imageList;
    private static List<String> folderNames;
    /**
     * LinkedHashMap keeps the order in which paths were first added; adding the same path again
     * replaces the value but keeps its original position.
     */
    private static Map<String, PhotoPickerActivity.CursorItemData> selectedItems = new LinkedHashMap<>();

    /**
     * Changed only by setSelectMode and clearSelected; addSelected and removeSelected leave it
     * alone.
     */
    private static boolean selectMode = false;

    public static void setImageList(List<PhotoPickerActivity.CursorItemData> list){
        imageList = list;
    }

    public static List<PhotoPickerActivity.CursorItemData> getImageList(){
        return imageList;
    }

    public static void setFolderNames(List<String> list){
        folderNames = list;
    }

    public static List<String> getFolderNames(){
        return folderNames;
    }


    public static String getCameraDirectory(){
        // Built from the external storage root without checking that the folder exists.
        return Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM/Camera";
    }

    public static String getScreenshotDirectory() {
        //如果打开截屏单独显示则比如vivo的机型此处应该返回 screenshot的路径

        //不同机型的截屏目录不一样，下面是收集效果比较好的
        if(AppUtils.isVivo()){
            return Environment.getExternalStorageDirectory().getAbsolutePath()+"/Screenshot";
        }else if(AppUtils.isNokia() || AppUtils.isHuawei()){
            return Environment.getExternalStorageDirectory().getAbsolutePath()+"/Pictures/Screenshots";
        }else if(AppUtils.isSamsung() || AppUtils.isXiaomi() || AppUtils.isOppo()){

        }else{
            String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Pictures/Screenshots";
            String dcimPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM/Screenshots";
            String vivoPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Screenshot";
            File defaultDir = new File(defaultPath);
            File dcimDir = new File(dcimPath);
            File vivoDir = new File(vivoPath);
            // Probe order matters: Pictures/Screenshots wins over DCIM/Screenshots when both
            // exist.
            if(defaultDir.exists() && defaultDir.isDirectory()){
                return defaultPath;
            }else if(dcimDir.exists() && dcimDir.isDirectory()){
                return dcimPath;
            }else if(vivoDir.exists()&& vivoDir.isDirectory()){
                return vivoPath;
            }
        }
        // Fallback for the empty branch and for the case where none of the probed folders exists;
        // this path itself is not checked.
        return Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM/Screenshots";
    }


    /**
     * Returns 90, 180 or 270 for the rotate tags and the raw tag value for the two flip tags. It
     * returns 0 for any other tag, a missing tag, or a file that cannot be read.
     */
    public static int getExifOrientation(String filepath) {
        int degree = 0;
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(filepath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        // The flip cases return the orientation constant itself, not an angle, so
                        // callers must tell it apart from 90, 180 and 270.
                        degree = orientation;
                        break;
                }
            }
        } catch (Exception e) {
            // Any exception is caught, not only IOException, so a bad path still yields 0.
            FriendiumLog.error("getExifOrientation  IOException:" +e.getMessage());
        }
        return degree;
    }

    /**
     * Same mapping as getExifOrientation, but applied to an ExifInterface that is already open; a
     * null from createExifInterface gives 0.
     */
    public static int toRotationDegrees(ExifInterface exifInterface) {
        //获取图片旋转角度
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        if(exifInterface != null) {
           orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
           switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return orientation;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Returns null when the file cannot be read, and toRotationDegrees accepts that null.
     */
    public static ExifInterface createExifInterface(String filepath){
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(filepath);
        } catch (IOException e) {
            FriendiumLog.error("getExifOrientation  IOException:" + e.getMessage());
        }
        return  exif;
    }

    public static ArrayList<PhotoPickerActivity.CursorItemData> getSelectedItems(){
        // A new list is built from the values, so callers can change it without touching the
        // selection.
        return new ArrayList<>(selectedItems.values());
    }

    //已选择文件的路径
    public static ArrayList<String> getSelectedFolderNames(){
        ArrayList<String> paths = new ArrayList<>();
        // Values are walked in selection order and each path is added once.
        for (PhotoPickerActivity.CursorItemData item : selectedItems.values()) {
            if (!paths.contains(item.path)) {
                paths.add(item.path);
            }
        }
        return paths;
    }

    public static void addSelected(PhotoPickerActivity.CursorItemData data){
        // A null item is ignored rather than stored.
        if (data == null) return;
        // Keyed by path, so two items with the same path count as one selection.
        selectedItems.put(data.path, data);
    }
    public static void removeSelected(PhotoPickerActivity.CursorItemData data){
        if (data == null) return;
        // Removal matches by path only, so any item with that path clears the entry.
        selectedItems.remove(data.path);
    }
    public static void clearSelected(){
        // Emptying the selection also leaves select mode.
        selectedItems.clear();
        selectMode = false;
    }

    //已选择 or 取消选择
    public static boolean isSelectMode(){
        return selectMode;
    }
    public static void setSelectMode(boolean mode){
        selectMode = mode;
    }

    /**
     * key_user_gallery_show_select
     */
    public static boolean isShowSelect(){
        // Stored in preferences under this key; it reads true when it has never been set.
        return PreferenceUtils.getUserBoolean("key_user_gallery_show_select", true);
    }
    public static void setShowSelect(boolean show){
        PreferenceUtils.setUserBoolean("key_user_gallery_show_select", show);
        FriendiumLog.warn("setShowSelect  = " +show);
    }

    public static List<PhotoPickerActivity.CursorItemData> getItemsByType(int type){
        // The type codes here differ from CursorItemData.type: 1 means images, 2 videos and 0
        // both, while the rows themselves carry 0 for image and 1 for video. Any other code gives
        // an empty list.
        if (type == 1) {
            return queryImages();
        } else if (type == 2) {
            return queryVideos();
        } else if (type == 0) {
            List<PhotoPickerActivity.CursorItemData> items = new ArrayList<>();

            List<PhotoPickerActivity.CursorItemData> palyItems = queryImages();
            if (palyItems != null && !palyItems.isEmpty()) {
                items.addAll(palyItems);
            }

            List<PhotoPickerActivity.CursorItemData> pauseItems = queryVideos();
            if (pauseItems != null && !pauseItems.isEmpty()) {
                items.addAll(pauseItems);
            }

            // Each query was sorted only by its own _ID, so the merged images and videos are
            // reordered here by CursorItemData's own compareTo.
            Collections.sort(items);
            return items;
        }

        return new ArrayList<>();
    }

    public static List<PhotoPickerActivity.CursorItemData> queryImages() {
        List<PhotoPickerActivity.CursorItemData> list = new ArrayList<>();
        final String[] projectionImage = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
        };

        ContentResolver contentResolver = AppEnv.getAppContext().getContentResolver();
        // Rows come newest _ID first; a null cursor yields an empty list.
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectionImage, null, null,
                MediaStore.Images.Media._ID + " DESC");
        if (cursor == null) {
            return list;
        }
        if(cursor.moveToFirst()){
            do{
                PhotoPickerActivity.CursorItemData data = new PhotoPickerActivity.CursorItemData();
                data.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                data.path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                data.bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                data.bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                data.type = 0; //0 image, 1 video

                try {
                    // A failure reading width or height is printed and the row is kept with the
                    // item's default sizes.
                    data.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                    data.height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // DATE_MODIFIED is read as text and parsed. A row whose value is null or not a
                    // number is skipped, and continue jumps to the moveToNext test so the loop
                    // goes on.
                    data.dateModified = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)));
                }catch (Exception ignored){
                    continue;
                }
                    list.add(data);
                }while(cursor.moveToNext());
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    public static List<PhotoPickerActivity.CursorItemData> queryVideos() {
        List<PhotoPickerActivity.CursorItemData> list = new ArrayList<>();
        final String[] projectionVideo = {
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.BUCKET_ID,
                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Video.VideoColumns.SIZE,
                MediaStore.Video.VideoColumns.MIME_TYPE,
                MediaStore.Video.VideoColumns.DATE_MODIFIED,
                MediaStore.Video.VideoColumns.WIDTH,
                MediaStore.Video.VideoColumns.HEIGHT,
        };

        ContentResolver contentResolver = AppEnv.getAppContext().getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projectionVideo, null, null, MediaStore.Video.VideoColumns._ID + " DESC");
        if (cursor == null) {
            return list;
        }
        if(cursor.moveToFirst()){
            do{
                PhotoPickerActivity.CursorItemData data = new PhotoPickerActivity.CursorItemData();
                data.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                data.path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                // DURATION is in milliseconds and is truncated to whole seconds, so 65432 becomes
                // 65.
                data.duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION))/1000;
                data.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE));
                // Videos are tagged 1, images 0.
                data.type = 1;

                try {
                    data.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.WIDTH));
                    data.height = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.HEIGHT));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try{
                    // Same rule as for images: a row with an unparsable date is dropped.
                    data.dateModified = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_MODIFIED)));
                }catch (Exception ignored){
                    continue;
                }
                    list.add(data);
            }while(cursor.moveToNext());
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

}
