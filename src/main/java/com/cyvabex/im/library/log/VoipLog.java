/*
 * Appends timestamped VoIP log lines to one file per day in the app's external files folder, and
 * echoes each line to FriendiumLog. writeLog stamps the message, adds it to a shared synchronized
 * list, and submits a task to a daemon AsyncProcessor. On that processor's single worker, the task
 * prunes old day files, opens the shared FileAppender on today's file and drains the whole list.
 * One task may drain lines added by later calls, so later tasks can find the list empty and return
 * early.
 */
package com.cyvabex.im.library.log;

import android.os.Environment;
import android.util.Pair;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.appender.FileAppender;
import com.google.code.microlog4android.config.PropertyConfigurator;
import com.cyvabex.im.R;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.PermissionHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VoipLog {
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss aaa", Locale.US);
    private static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    static {
        // Static initializers run in textual order, so microlog is configured from the raw
        // resource before the logger field below is created.
        PropertyConfigurator.getConfigurator(AppEnv.getAppContext()).configure(R.raw.microlog);
    }

    private static Logger logger = LoggerFactory.getLogger();
    public static String logDir = "/Android/data/com.cyvabex.im/files/";
    private static int keepDays = 15;
    public static FileAppender appender;
    /**
     * The daemon worker does not keep the process alive; it is created once here and only started
     * by the first submit.
     */
    private static AsyncProcessor asyncProcessor = new AsyncProcessor(true);

    private static List<Pair<String,Throwable>> pendingLogs = Collections.synchronizedList(new ArrayList<Pair<String, Throwable>>());
    private static void writeLog(final String msg, final Throwable t){
        if(asyncProcessor == null){
            FriendiumLog.verbose("[VoipLog]mAsyncProcessor is null");
            return;
        }
        // Without the permission, checked with code 2 through PermissionHelper, the line is
        // dropped rather than queued.
        if(!PermissionHelper.hasPermission(AppEnv.getAppContext(), 2)){
            FriendiumLog.verbose("[VoipLog]has no permission_file");
            return;
        }
        // The timestamp is taken on the caller's thread, so each line carries the time it was
        // logged, not the time it is written.
        pendingLogs.add(new Pair(String.format("%1$s %2$s", timeFormat.format(new Date()), msg), t));
        asyncProcessor.submit(new AsyncProcessor.Task() {
            @Override
            public void execute() {
                if(pendingLogs.isEmpty()){
                    FriendiumLog.verbose("[VoipLog]log is empty");
                    return;
                }
                try {
                    final long now = System.currentTimeMillis();
                    File logDirectory = new File(Environment.getExternalStorageDirectory(), logDir);
                    if(logDirectory.isDirectory()){
                        File[] removedFiles = logDirectory.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                if (!filename.endsWith(".txt")) {
                                    return false;
                                }
                                try {
                                    // Strips the ".txt" suffix; names that do not begin with a
                                    // yyyy-MM-dd date, such as "zegoavlog1.txt", throw
                                    // ParseException and are kept.
                                    String dateStr = filename.substring(0, filename.length() - 4);
                                    Date logDate = dayFormat.parse(dateStr);
                                    long timestamp = logDate.getTime();
                                    // 15 days is 15 * 86,400,000 = 1,296,000,000 ms. The int part,
                                    // 1,296,000, fits, and the product becomes long at 1000L. A
                                    // file is deleted once the start of its day lies more than
                                    // this far before now.
                                    return (now - timestamp > keepDays * 24 * 60 * 60 * 1000L);
                                } catch (ParseException e) {
                                    // invalid file
                                }
                                return false;
                            }
                        });
                        if (removedFiles != null) {
                            for (File file : removedFiles) {
                                file.delete();
                            }
                        }
                    }
                    else{
                        logDirectory.mkdirs();
                    }

                    String formattedDate = dayFormat.format(new java.util.Date(now));
                    final String fileName = logDir + formattedDate + ".txt";
                    if (appender == null) {
                        appender = new FileAppender();
                    }
                    appender.setFileName(fileName);
                    appender.setAppend(true);
                    // The file name is set again for every drain, so a task that runs after
                    // midnight writes to the new day's file.
                    appender.open();

                    while (!pendingLogs.isEmpty()) {
                        Pair<String, Throwable> log = pendingLogs.remove(0);
                        appender.doLog("Friendium", "", System.currentTimeMillis(), Level.INFO, log.first, log.second);
                    }
                    appender.close();
                }
                catch (Exception e){
                    FriendiumLog.verbose("[VoipLog]" + e.getMessage());
                }
            }
        });
    }
    public static void log(String msg){
        try{
            writeLog(msg, null);
            FriendiumLog.verbose(msg);
        }
        catch (OutOfMemoryError error){
            FriendiumLog.verbose("[VoipLog]log oom");
        }
    }

    public static void error(String msg){
        writeLog(msg, null);
        FriendiumLog.error(msg);
    }
}
