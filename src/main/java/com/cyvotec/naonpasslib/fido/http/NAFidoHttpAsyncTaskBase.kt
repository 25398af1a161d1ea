/*
 * Gives AsyncTask subclasses a blocking OkHttp POST helper. post logs the call, picks a client,
 * sends the params as a UTF-8 body with fixed headers, and returns the raw Response on the calling
 * thread. responseString is a shared slot that subclasses may fill.
 */
package com.cyvotec.naonpasslib.fido.http

import android.os.AsyncTask
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido._globalLog
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

internal abstract class NAFidoHttpAsyncTaskBase() : AsyncTask<String, Int, String>() {

    protected fun post(url: String, type: MediaType?, params: String): Response {
        with (NAFidoLog) {
            logT("NAFidoHttpAsyncTaskBase post()")
            log(">>> \nurl = $url\ntype = $type\nparams = $params")
        }

        // With _globalLog on, the client comes from logHttpClient, which logs full bodies and sets
        // no timeouts of its own; otherwise the client is built with 10-second connect, read and
        // write timeouts.
        val client = if (_globalLog) {
            logHttpClient()
        }
        else {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build()
        }

        val body = RequestBody.create(type, params.toByteArray(Charset.forName("UTF-8")))

        val request =  Request.Builder()
            .url(url)
            .post(body)
            .addHeader("Accept", "*/*")
            .addHeader("Connection", "keep-alive")
            .addHeader("Cache-Control", "no-cache")
            .build()

        // execute() blocks until the response arrives, so post belongs in doInBackground and not
        // on the main thread; the caller owns the Response and must close its body.
        return client.newCall(request).execute()
    }

    var responseString: String? = null
}
