// Stand-in for microlog4android, not served by any registry: appends log lines to a file; the file
// name is taken under the external storage directory.
package com.google.code.microlog4android.appender;

import android.os.Environment;
import android.util.Log;

import com.google.code.microlog4android.Level;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileAppender {

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private String fileName = "microlog.txt";
    private boolean append = true;
    private PrintWriter writer;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    /** Opens the file, making its folder when needed; an appender already open is closed first. */
    public synchronized void open() throws IOException {
        close();
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8));
    }

    /** One line: time, level, client id, name and message, then the stack trace of t if any. */
    public synchronized void doLog(String clientID, String name, long time, Level level, Object message, Throwable t) {
        if (writer == null) {
            Log.w("microlog", "FileAppender not open: " + message);
            return;
        }
        StringBuilder line = new StringBuilder();
        line.append(timeFormat.format(new Date(time))).append(' ').append(level).append(' ').append(clientID);
        if (name != null && !name.isEmpty()) {
            line.append(' ').append(name);
        }
        line.append(' ').append(message);
        writer.println(line);
        if (t != null) {
            t.printStackTrace(writer);
        }
        writer.flush();
    }

    public synchronized void close() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }
}
