/*
 * Orders Files for a listing: directories before files, files by modification time newest first,
 * and any other pair by case-insensitive name. compare casts both arguments to File and delegates
 * to compareFiles.
 */
package com.cyvabex.im.camera.filechoose;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((File)o1, (File)o2);
    }


    /**
     * 排序的准则主要有三个：
     * 1、文件夹优先于文件
     * 2、最近修改的文件，其次是没有被修改的文件，优先显示
     * 3、名称
     * @param lFile 左文件
     * @param rFile 右文件
     * @return -1:左边文件优先显示 0【一般不会】：系统无法确认优先显示哪个 1：右边文件优先显示
     */
    public int compareFiles(File lFile, File rFile) {
        if(lFile.isDirectory() && rFile.isFile()){
            return -1;
        }else if(lFile.isFile() && rFile.isDirectory()){
            return 1;
        }else if(lFile.isFile() && rFile.isFile()) {
            // The older left file goes after: left 1000, right 2000 returns 1. Equal times give 0,
            // so the stable Collections.sort keeps their listing order.
            if(lFile.lastModified() < rFile.lastModified()){
                return 1;
            }else if(lFile.lastModified() == rFile.lastModified()){
                return 0;
            }else{
                return -1;
            }
        }
        else{
            // Reached for two directories, and also for any pair where either entry is neither a
            // file nor a directory, such as one deleted since it was listed.
            return lFile.getName().compareToIgnoreCase(rFile.getName());
        }
    }
}
