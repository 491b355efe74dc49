// Stand-in for microlog4android, not served by any registry: hands out the one root logger.
package com.google.code.microlog4android;

public class LoggerFactory {

    private static final Logger ROOT = new Logger("microlog");

    public static Logger getLogger() {
        return ROOT;
    }
}
