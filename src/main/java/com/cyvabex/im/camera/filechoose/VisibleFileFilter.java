/*
 * Decides which entries FileChooseActivity lists: readable entries whose names don't start with a
 * dot, and folders only when they can be listed and have entries.
 */
package com.cyvabex.im.camera.filechoose;

import java.io.File;
import java.io.FileFilter;

/**
 * 过滤当前用户可见的文件
 */
public class VisibleFileFilter implements FileFilter {

    // 隐藏文件返回false
    // 有读取不了的文件或者目录返回false
    @Override
    public boolean accept(File pathname) {
        // A folder holding only hidden files still passes, since listFiles counts them.
        return pathname != null
                && pathname.exists()
                && pathname.canRead()
                && !pathname.getName().toLowerCase().startsWith(".")   //对文件名进行过滤，不是以"."开头的文件才可以显示
                && (!pathname.isDirectory() || pathname.listFiles() != null)   //读不到内容的文件夹不可以显示
                && (!pathname.isDirectory() || pathname.listFiles() == null || pathname.listFiles().length != 0);    //空文件夹也不应该显示
    }
}
