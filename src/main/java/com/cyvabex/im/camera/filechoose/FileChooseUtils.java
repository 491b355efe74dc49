/*
 * Lists a directory's entries through a FileFilter and turns them into FileItem records in
 * FileComparator's order: folders first, then files newest first, then the rest by name.
 * listFileItems hands its listing to toSortedFileItems, which sorts a fixed-size list view of the
 * array in place and wraps each File with its modification time, read after sorting. The two
 * formatSize methods turn a byte count into a B, KB, MB or GB string, dividing by 1024 at each
 * step.
 */
package com.cyvabex.im.camera.filechoose;

import com.cyvabex.im.library.log.FriendiumLog;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileChooseUtils {
    /**
     *
     * @param strPath 路径，输入筛选的根目录路径
     * @param filter 文件解析器，用于筛选指定的文件名
     * @return 返回排序后的文件列表
     */
    public static ArrayList<FileItem> listFileItems(String strPath, FileFilter filter){
        ArrayList<FileItem> arrayList = null;
        // listFiles gives null when the path is not a readable directory, and that null is passed
        // on to toSortedFileItems.
        File[] files = new File(strPath).listFiles(filter);

        arrayList = toSortedFileItems(files);
        return arrayList;
    }

    public static ArrayList<FileItem> toSortedFileItems(File[] files){
        assert files != null;

        ArrayList<FileItem> arrayList = null;
        List<File> asList = null;

        // Arrays.asList on a null array throws, and the catch turns that into a null return rather
        // than an empty list.
        try {
            asList = Arrays.asList(files);
        }catch (Exception e){
            FriendiumLog.verbose("Exception happened, ex = " + e.getMessage());
        }
        if(asList == null){return null;}

        // 设置会使用旧版的合并排序，防止报错
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

        // Sorting the asList view reorders the caller's files array itself.
        Collections.sort(asList,new FileComparator());
        arrayList = new ArrayList<>();
        for (File file : asList){
            FileItem info = new FileItem(file,file.lastModified());
            arrayList.add(info);
        }

        return arrayList;
    }

    public static String formatSizeWithTwoDecimals(long totalBytes) {
        // Anything under 1024, negatives included, is printed as whole bytes, e.g. 1023 gives
        // "1023B".
        if(totalBytes < 1024){
            return totalBytes + "B";
        }else{
            // Trailing zeros are dropped: 1500 bytes gives 1500/1024 = 1.4648, printed as
            // "1.46KB", and 1048576 bytes gives "1MB". The decimal separator follows the default
            // locale.
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            double KB = totalBytes / 1024.0;
            if(KB < 1024) {
                return decimalFormat.format(KB) + "KB";
            }else {
                double MB= KB/1024.0;
                if(MB < 1024) {
                    return decimalFormat.format(MB) + "MB";
                }else{
                    return decimalFormat.format(MB / 1024.0D) + "GB";
                }
            }
        }
    }

    public static String formatSizeWithOneDecimal(long totalBytes) {
        if(totalBytes < 1024){
            return totalBytes + "B";
        }else{
            // Same steps with one decimal, so 1500 bytes gives "1.5KB".
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            double KB = totalBytes / 1024.0;
            if(KB < 1024) {
                return decimalFormat.format(KB) + "KB";
            }else {
                double MB= KB/1024.0;
                if(MB < 1024) {
                    return decimalFormat.format(MB) + "MB";
                }else{
                    return decimalFormat.format(MB / 1024.0D) + "GB";
                }
            }
        }
    }

}
