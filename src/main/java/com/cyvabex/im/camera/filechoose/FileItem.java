/*
 * Pairs a File with a modification time captured when the item is built, and orders items newest
 * first through compareTo.
 */
package com.cyvabex.im.camera.filechoose;

import java.io.File;

public class FileItem implements Comparable {
    public File file;
    public long lastModified;

    @Override
    public int compareTo(Object o) {
        // Comparing with anything but a FileItem throws ClassCastException.
        FileItem rObject = (FileItem)o;
        return this.compareByModified(rObject);
    }

    public FileItem(File file, long lastModified) {
        this.file = file;
        this.lastModified = lastModified;
    }

    public int compareByModified(FileItem rObject) {
        // A smaller time means older, so that item sorts after: 1000 against 2000 returns 1.
        if(this.lastModified < rObject.lastModified){
            return 1;
        }else if(this.lastModified == rObject.lastModified){
            return 0;
        }else{
            return -1;
        }
    }
}
