/*
 * Is a shared, stateless Runnable whose run only reads a static field and writes a fixed message
 * to the file log.
 */
package app.webview;

import app.util3.FileLogger;

public final class SilentRunnable implements Runnable {
    public static final SilentRunnable INSTANCE = new SilentRunnable();

    private SilentRunnable() {
        // Empty
    }

    @Override
    public void run() {
        int mode = NAWebKitFragment.MODE;
        FileLogger.writeLog(31, "비어있는 Runnable!!!");
    }
}
