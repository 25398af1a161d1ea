/*
 * An AsyncTask base for HTTP calls made through OkHttp, whose finished status string is passed to
 * a ResponseListener. The send methods block until the response arrives, so they belong in the
 * background step; each one records the final URL in requestUrl. Each send method picks a client
 * the same way: the factory client in dev mode, a client with a custom timeout when timeoutMillis
 * is at least 2000, and otherwise a default OkHttpClient. Subclasses fill primaryResult or
 * secondaryResult and return a status string. onPostExecute then uses useAltResult to choose the
 * result object and the status to choose the listener method.
 */
package com.cyvotec.gwoneui.http

import android.os.AsyncTask
import app.api.HttpClientFactory
import app.api.NameValuePair
import app.api.ResponseInfo2
import app.api.ResponseListener
import app.api.ResponsePushInfo
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

/**
 * The callback may be null, and then onPostExecute reports nothing.
 */
abstract class HttpAsyncTaskBase(private var callback: ResponseListener?) : AsyncTask<String?, Any?, Any?>() {
    val successCode = "SUCCESS"
    val errorCode = "ERROR"
    private val failCode = "FAIL"

    val primaryResult = ResponseInfo2()
    val secondaryResult = ResponsePushInfo()

    // Selects which result object is handed to the callback
    var useAltResult = false

    lateinit var client: OkHttpClient
    lateinit var request: Request
    @JvmField
    var fallbackUrl: String? = null
    lateinit var requestUrl: String
    /**
     * Starts as the FAIL status, so a task that never sets it reports through onResponse.
     */
    var resultStatus = failCode

    // The names the GatewayApi workers use for the members above
    val info: ResponseInfo2
        get() = primaryResult
    val pushInfo: ResponsePushInfo
        get() = secondaryResult
    val successResult: String
        get() = successCode
    val failResult: String
        get() = failCode
    var result: String
        get() = resultStatus
        set(value) { resultStatus = value }
    var responseBody: String? = null

    /**
     * Despite its name, this goes through sendGetRequest, which becomes a form POST whenever
     * params is non-null.
     */
    fun sendRequest(host: String?, reqUrl: String, params: List<NameValuePair>?, timeoutMillis: Long = -1L): Response =
        sendGetRequest(host, reqUrl, params, timeoutMillis)

    /**
     * Always sends a POST with the library default timeout, because timeoutMillis keeps its -1
     * default.
     */
    fun sendBodyRequest(host: String, reqUrl: String, body: String?, inputType: MediaType): Response =
        sendPostRequest(host, reqUrl, body, inputType, referer = "")

    fun sendUrlRequest(url: String): Response = sendRequest(url)

    fun sendPostRequest(host: String, reqUrl: String, body: String? = null, inputType: MediaType, timeoutMillis: Long = -1L, referer: String): Response {
        requestUrl = if (reqUrl.startsWith("http://", false) || reqUrl.startsWith("https://", false)) reqUrl else ConstDefine.getDomain(host) + reqUrl

        // In dev mode the timeout is ignored. Otherwise -1 or 1500 gives OkHttp's defaults, and
        // 5000 sets connect, read and write timeouts to 5 s each.
        val httpClient = if (NAProperties.isDevMode) {
            HttpClientFactory.createHttpClient()
        } else if (timeoutMillis >= 2000) {
            OkHttpClient.Builder().apply {
                connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            }.build()
        } else {
            OkHttpClient()
        }

        // A null or empty body still sends a POST, with a zero-length body of the given media
        // type.
        val postBody = if (body.isNullOrEmpty()) {
            "".toRequestBody(inputType)
        } else {
            val bytes = body.toByteArray(Charset.forName("UTF-8"))
            bytes.toRequestBody(inputType, 0, bytes.size)
        }

        val request = Request.Builder().apply {
            url(requestUrl)
            post(postBody)
            header("User-Agent", ConstDefine.HTTP_USER_AGENT)
            header("Connection", "keep-alive")
            header("Cache-Control", "no-cache")
            // Only a non-empty host overrides the Host header. An empty host keeps the header
            // OkHttp derives from the URL.
            if (host.isNotEmpty()) {
                header("Host", host)
            }
        }.build()

        // execute() blocks the calling thread, and on Android it must not run on the main thread.
        // The caller owns the returned Response and must close it.
        return httpClient.newCall(request).execute()
    }

    /**
     * Unlike the other send methods, this one stores its client and request in the lateinit
     * fields, so reading those fields before this call throws
     * UninitializedPropertyAccessException.
     */
    fun sendRequest(url: String): Response {
        requestUrl = url

        client = if (NAProperties.isDevMode) {
            HttpClientFactory.createHttpClient()
        } else {
            OkHttpClient()
        }

        request = Request.Builder().apply {
            url(url)
            header("User-Agent", ConstDefine.UserAgent)
            header("Connection", "keep-alive")
            header("Cache-Control", "no-cache")
            header("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
        }.build()

        return client.newCall(request).execute()
    }

    /**
     * A null params list sends a plain GET. Any non-null list, even an empty one, turns the
     * request into a POST with a form body built from the pairs.
     */
    fun sendGetRequest(host: String?, reqUrl: String, params: List<NameValuePair>?, timeoutMillis: Long = -1L): Response {
        requestUrl = if (reqUrl.startsWith("http://") || reqUrl.startsWith("https://")) reqUrl else ConstDefine.getDomain(host ?: "") + reqUrl
        val logBuilder = StringBuffer(requestUrl)

        val httpClient = if (NAProperties.isDevMode) {
            HttpClientFactory.createHttpClient()
        } else if (timeoutMillis >= 2000) {
            OkHttpClient.Builder().apply {
                connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            }.build()
        } else {
            OkHttpClient()
        }

        val request = Request.Builder().apply {
            url(requestUrl)

            // For params [a=1, b=2], the form body carries a=1 and b=2.
            params?.let { paramList ->
                logBuilder.append("?")
                val formBody = FormBody.Builder().apply {
                    paramList.forEach { param ->
                        val key = param.name
                        val value = param.value
                        add(key, value)
                        logBuilder.append("$key=$value&")
                    }
                }.build()
                post(formBody)
            }

            header("User-Agent", ConstDefine.HTTP_USER_AGENT)
            // The Host header is set only when host is neither null nor empty.
            if (!host.isNullOrEmpty()) header("Host", host)
            header("Connection", "keep-alive")
            header("Cache-Control", "no-cache")
            header("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
        }.build()

        return httpClient.newCall(request).execute()
    }

    /**
     * The result must be a String or null, or the cast throws. "SUCCESS" goes to onSuccess and
     * "FAIL" goes to onResponse. "ERROR", null or any other value goes to onFailure.
     */
    public override fun onPostExecute(result: Any?) {
        val status = result as String?
        val info = if (useAltResult) secondaryResult else primaryResult
        when {
            callback != null && status == successCode -> callback?.onSuccess(info)
            callback != null && status == failCode -> callback?.onResponse(info)
            callback != null -> callback?.onFailure(info)
        }
    }
}
