/*
 * Installs a process-wide hook for uncaught exceptions. register saves the previous default
 * handler and installs the single shared instance. Each crash is then written through FriendiumLog
 * as the message and then the full stack trace text, and is passed on to the saved handler.
 */
package com.cyvabex.im.library.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;

    private static CrashHandler instance;

    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Call this only once: a second call would save this instance as its own predecessor.
     */
    public void register() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t , Throwable e) {
        try {
            FriendiumLog.error("CrashHandler: " + e.getMessage());
            e.printStackTrace();;
            StringWriter writer = new StringWriter();
            PrintWriter printer = new PrintWriter(writer);
            e.printStackTrace(printer);
            FriendiumLog.error("CrashHandler: " + writer.toString());
            printer.flush();
            writer.flush();
            writer.close();
            printer.close();
            // Hands the exception to whatever handler was installed before register; if there was
            // none, handling ends here.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t , e);
            }
        } catch (Exception e1) {
            FriendiumLog.error("CrashHandler: uncaughtException Exception:" + e1.getMessage());
        }
    }
}
