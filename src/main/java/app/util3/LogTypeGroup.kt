package app.util3

/**
 * Log levels for FileLogger.writeLog, matched against the logWriteKind mask (1 openapi, 2 login,
 * 4 push, 8 webview, 16 console; 31 all).
 */
object LogTypeGroup {
    const val SHARE = 31
}
