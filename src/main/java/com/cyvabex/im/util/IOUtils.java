/*
 * Static file and stream helpers that share one private 8 KB copy loop and closeQuietly for
 * cleanup. Copy and save create the target's parent folders first. Deletion works depth first, so
 * each folder is empty before it is removed. Zipping recurses through folders to build
 * slash-separated entry names, and unzipping checks each entry's canonical path against the output
 * folder before writing it.
 */
package com.cyvabex.im.util;

import com.cyvabex.im.library.log.FriendiumLog;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File and stream helpers: copy, delete, save, MD5, zip and unzip.
 */
public class IOUtils {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Swallows close errors so cleanup in finally blocks can't replace the original exception. It
     * accepts null for streams that never opened.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads to end of stream and closes neither stream; zip reading and writing rely on that so
     * the archive stream stays open between entries.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Copies src over dst, creating dst's folder when missing.
     */
    public static void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            // An existing dst is truncated and overwritten.
            out = new FileOutputStream(dst);
            copy(in, out);
            out.flush();
        } finally {
            // Each stream is closed even if the other fails, and an exception from copy still
            // propagates because close errors are swallowed.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Writes the stream to path and closes it; false when that fails.
     */
    public static boolean saveStream(InputStream in, String path) {
        OutputStream out = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            copy(in, out);
            out.flush();
            return true;
        } catch (IOException e) {
            FriendiumLog.error("[IOUtils] saveStream failed, path:" + path + " " + e.getMessage());
            return false;
        } finally {
            // The input stream is closed here too, so the caller hands ownership of in to this
            // method.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Deletes the files in dir, and with recursive also its sub-folders; dir itself stays.
     */
    public static void deleteFiles(File dir, boolean recursive) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        // listFiles gives null on an IO error, which counts as nothing to delete.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Without recursive, sub-folders are left whole, including the files inside them.
            if (file.isDirectory()) {
                if (recursive) {
                    deleteRecursively(file);
                }
            } else {
                // The delete result is ignored; a file that can't be removed stays without notice.
                file.delete();
            }
        }
    }

    /**
     * Deletes a file or a folder with everything in it.
     */
    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            // Children go first because File.delete removes only empty folders.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        // The result covers only this file or folder; a child that failed to delete makes its
        // folder's delete fail too.
        return file.delete();
    }

    /**
     * Puts an empty ".nomedia" file into dir so the media scanner skips it.
     */
    public static void createNoMediaFile(File dir) {
        File noMedia = new File(dir, ".nomedia");
        // An existing .nomedia file is left as it is.
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                FriendiumLog.error("[IOUtils] createNoMediaFile failed, dir:" + dir + " " + e.getMessage());
            }
        }
    }

    /**
     * MD5 digest of the file's bytes, or null when it can't be read.
     */
    public static byte[] computeMd5(String path) {
        InputStream in = null;
        try {
            // The digest is created inside the try, so an unavailable algorithm also ends in null.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new BufferedInputStream(new FileInputStream(path));
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            // 16 raw digest bytes, not hex text.
            return digest.digest();
        } catch (Exception e) {
            FriendiumLog.error("[IOUtils] computeMd5 failed, path:" + path + " " + e.getMessage());
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Adds file (a folder with its contents, or a single file) to the zip under entry names that
     * start with prefix. exclude, when not null, is left out. A folder added at the top level
     * (empty prefix) finishes and closes the stream.
     */
    public static void addToZip(ZipOutputStream zos, File file, String prefix, File exclude) throws IOException {
        // exclude is compared with File.equals, which compares abstract paths, so it matches only
        // when given in the same form as the walked files.
        if (file == null || !file.exists() || file.equals(exclude)) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                // Entry names are joined with '/' as zip requires. Example: with an empty prefix,
                // folder/a.txt becomes "a.txt" and folder/sub/b.txt becomes "sub/b.txt".
                String name = prefix.isEmpty() ? child.getName() : prefix + "/" + child.getName();
                if (child.isDirectory()) {
                    // Nested calls pass a non-empty prefix, so only the outermost call closes the
                    // stream. Folders get no entry of their own, so empty ones are not in the
                    // archive.
                    addToZip(zos, child, name, exclude);
                } else if (!child.equals(exclude)) {
                    writeEntry(zos, child, name);
                }
            }
            if (prefix.isEmpty()) {
                // Closing finishes the archive by writing its central directory, so nothing can be
                // added after a top-level folder call.
                zos.close();
            }
        } else {
            // A single file uses prefix as its full entry name, or its own name when prefix is
            // empty.
            writeEntry(zos, file, prefix.isEmpty() ? file.getName() : prefix);
        }
    }

    private static void writeEntry(ZipOutputStream zos, File file, String name) throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The file is opened before putNextEntry, so a file that can't be read fails before
            // any entry is started.
            zos.putNextEntry(new ZipEntry(name));
            copy(in, zos);
            zos.closeEntry();
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Zips the contents of folderPath into zipPath; false when that fails.
     */
    public static boolean zipFolder(String folderPath, String zipPath) {
        try {
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath));
            // zipPath is passed as the excluded file, so an archive placed inside the folder is
            // not added to itself.
            addToZip(zos, new File(folderPath), "", new File(zipPath));
            return true;
        } catch (IOException e) {
            FriendiumLog.error("[IOUtils] zipFolder failed, folder:" + folderPath + " " + e.getMessage());
            return false;
        }
    }

    /**
     * Extracts zipPath into outputDir; entries that would land outside it are refused.
     */
    public static boolean unzipFile(String zipPath, String outputDir) {
        ZipInputStream zis = null;
        try {
            File root = new File(outputDir);
            root.mkdirs();
            // The trailing separator makes the prefix test exact; without it, a sibling such as
            // out2 would pass a check against out.
            String rootPath = root.getCanonicalPath() + File.separator;
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File target = new File(root, entry.getName());
                // Canonical paths resolve ".." and symbolic links, so an entry such as ../x falls
                // outside rootPath. It ends the extraction with false, and entries already written
                // stay on disk.
                if (!target.getCanonicalPath().startsWith(rootPath)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    // An existing file at target is overwritten.
                    OutputStream out = new FileOutputStream(target);
                    try {
                        // copy reads only to the end of the current entry. Only out is closed
                        // here, so the ZipInputStream stays open for the next entry.
                        copy(zis, out);
                    } finally {
                        closeQuietly(out);
                    }
                }
                zis.closeEntry();
            }
            return true;
        } catch (IOException e) {
            FriendiumLog.error("[IOUtils] unzipFile failed, zip:" + zipPath + " " + e.getMessage());
            return false;
        } finally {
            // Closing zis also closes the file stream beneath it, on the normal, refused and
            // failed paths alike.
            closeQuietly(zis);
        }
    }
}
