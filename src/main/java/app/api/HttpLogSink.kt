/*
 * Forwards OkHttp log lines to FileLogger, each tagged with an #http prefix and a tab.
 */
package app.api

import app.util3.FileLogger
import okhttp3.logging.HttpLoggingInterceptor

internal class HttpLogSink : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        FileLogger.writeLog(31, "#http\t$message")
    }
}
