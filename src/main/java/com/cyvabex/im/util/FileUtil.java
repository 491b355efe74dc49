/*
 * Reads a whole file into memory in 8 KB chunks and decodes it as UTF-8. Malformed bytes become
 * replacement characters, and read errors propagate to the caller. The stream is closed by
 * try-with-resources.
 */
package com.cyvabex.im.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

    /**
     * The file's text (UTF-8).
     */
    public static String readFileToString(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
