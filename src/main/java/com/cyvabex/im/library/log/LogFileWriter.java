/*
 * Appends timestamped log lines to one text file per day under external storage. write captures
 * the time on the caller's thread and then hands the file work to an AsyncProcessor task. Both
 * date formats are used only inside those tasks. init must run before any write, or messages are
 * dropped.
 */
package com.cyvabex.im.library.log;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends FriendiumLog's lines to one file a day, <external storage><dir><yyyy-MM-dd>.txt (the
 * path FriendiumLog.getLogFileName names), on the single thread of an AsyncProcessor.
 */
public class LogFileWriter {

    /**
     * SimpleDateFormat is not thread-safe; both formats are touched only from inside the submitted
     * tasks.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd" , Locale.US);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS" , Locale.US);
    private final AsyncProcessor processor = new AsyncProcessor(true);
    private String dir;
    private String tag;

    public void init(Context context , String dir , String tag) {
        this.dir = dir;
        this.tag = tag;
    }

    public void write(final String message) {
        // Until init has set dir, messages are silently dropped.
        if (dir == null) {
            return;
        }
        // The time is taken now, not when the task runs, so queue delay cannot move a line to a
        // later time or to the next day's file.
        final Date now = new Date();
        processor.submit(new AsyncProcessor.Task() {
            @Override
            public void execute() {
                // dir is joined directly between the storage root and the file name, so it needs a
                // leading and a trailing separator. For example, "/logs/" gives
                // <root>/logs/<day>.txt.
                File file = new File(Environment.getExternalStorageDirectory() + dir + dayFormat.format(now) + ".txt");
                File parent = file.getParentFile();
                // If the folder cannot be created, this message is dropped.
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    return;
                }
                FileWriter writer = null;
                try {
                    // Append mode adds to the day's file instead of replacing it; write errors are
                    // swallowed.
                    writer = new FileWriter(file , true);
                    writer.write(timeFormat.format(now) + " " + tag + ": " + message + "\n");
                } catch (IOException ignored) {
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        });
    }
}
