/*
 * Builds OkHttp clients that log their requests and responses at BASIC level through HttpLogSink
 * into the file log.
 */
package app.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object HttpClientFactory {
    @JvmStatic
    fun createHttpClient(): OkHttpClient {
        // Each call makes a new builder and client, so nothing is shared between callers.
        val builder = OkHttpClient.Builder()
        val logSink = HttpLogSink()
        val loggingInterceptor = HttpLoggingInterceptor(logSink)
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
        builder.addInterceptor(loggingInterceptor)
        return builder.build()
    }
}
