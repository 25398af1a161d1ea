package com.cyvotec.gwoneui.http

import android.os.AsyncTask
import app.api.HttpClientFactory
import app.api.NameValuePair
import app.api.ResponseInfo2
import app.api.ResponseListener
import app.api.ResponsePushInfo
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import o5.b0_2
import o5.d0_2
import o5.e0_2
import o5.f0_2
import o5.t_2
import o5.z_2
import t5.e_2
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

/**
 * Base for HTTP tasks whose status string from doInBackground is handed back to a ResponseListener
 * in onPostExecute.
 */
abstract class HttpAsyncTaskBase(private var callback: ResponseListener?) : AsyncTask<Any?, Any?, Any?>() {
    val successCode = "SUCCESS"
    val errorCode = "ERROR"
    private val failCode = "FAIL"

    val primaryResult = ResponseInfo2()
    val secondaryResult = ResponsePushInfo()

    // Selects which result object is handed to the callback
    var useAltResult = false

    lateinit var client: b0_2
    lateinit var request: d0_2
    @JvmField
    var fallbackUrl: String? = null
    lateinit var requestUrl: String
    /**
     * Starts as failCode, so a task that never sets it reports the failCode status.
     */
    var resultStatus = failCode

    fun sendPostRequest(host: String, reqUrl: String, body: String? = null, inputType: z_2, timeoutMillis: Long = -1L, referer: String): f0_2 {
        requestUrl = if (reqUrl.startsWith("http://", false) || reqUrl.startsWith("https://", false)) reqUrl else ConstDefine.getDomain(host) + reqUrl

        // Dev mode always uses the factory client and ignores timeoutMillis. Otherwise the timeout
        // is applied only when it is at least 2000 ms. The default -1, or a value like 1500, falls
        // to the plain client.
        val httpClient = if (NAProperties.isDevMode) {
            HttpClientFactory.createHttpClient()
        } else if (timeoutMillis >= 2000) {
            b0_2.a_2().apply {
                b(timeoutMillis, TimeUnit.MILLISECONDS)
                w(timeoutMillis, TimeUnit.MILLISECONDS)
                x(timeoutMillis, TimeUnit.MILLISECONDS)
            }.let { b0_2(it) }
        } else {
            b0_2()
        }

        // A null or empty body still sends a body of inputType. Text is sent as UTF-8 bytes, so
        // "é" counts as 2 bytes.
        val postBody = if (body.isNullOrEmpty()) {
            e0_2.a.a("", inputType)
        } else {
            val bytes = body.toByteArray(Charset.forName("UTF-8"))
            e0_2.a.b(bytes, inputType, 0, bytes.size)
        }

        val request = d0_2.a_2().apply {
            h(requestUrl)
            f(postBody)
            c("User-Agent", ConstDefine.HTTP_USER_AGENT)
            c("Connection", "keep-alive")
            c("Cache-Control", "no-cache")
            // The Host header is added only for a non-empty host.
            if (host.isNotEmpty()) {
                c("Host", host)
            }
        }.b()

        return (httpClient.s(request) as e_2).e()
    }

    /**
     * Unlike the other senders, this keeps its client and request in the shared properties and
     * takes no timeout.
     */
    fun sendRequest(url: String): f0_2 {
        requestUrl = url

        client = if (NAProperties.isDevMode) {
            HttpClientFactory.createHttpClient()
        } else {
            b0_2()
        }

        request = d0_2.a_2().apply {
            h(url)
            c("User-Agent", ConstDefine.userAgent)
            c("Connection", "keep-alive")
            c("Cache-Control", "no-cache")
            c("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
        }.b()

        return (client.s(request) as e_2).e()
    }

    fun sendGetRequest(host: String?, reqUrl: String, params: List<NameValuePair>?, timeoutMillis: Long = -1L): f0_2 {
        // A null host looks up the domain for the empty string.
        requestUrl = if (reqUrl.startsWith("http://") || reqUrl.startsWith("https://")) reqUrl else ConstDefine.getDomain(host ?: "") + reqUrl
        val logBuilder = StringBuffer(requestUrl)

        val httpClient = if (NAProperties.isDevMode) {
            HttpClientFactory.createHttpClient()
        } else if (timeoutMillis >= 2000) {
            b0_2.a_2().apply {
                b(timeoutMillis, TimeUnit.MILLISECONDS)
                w(timeoutMillis, TimeUnit.MILLISECONDS)
                x(timeoutMillis, TimeUnit.MILLISECONDS)
            }.let { b0_2(it) }
        } else {
            b0_2()
        }

        val request = d0_2.a_2().apply {
            h(requestUrl)

            // With null params nothing is attached. With a list, even an empty one, the pairs go
            // into a form body rather than the URL.
            params?.let { paramList ->
                logBuilder.append("?")
                val formBody = t_2.a_2().apply {
                    paramList.forEach { param ->
                        val key = param.name
                        val value = param.value
                        a(key, value)
                        logBuilder.append("$key=$value&")
                    }
                }.b()
                f(formBody)
            }

            c("User-Agent", ConstDefine.HTTP_USER_AGENT)
            if (!host.isNullOrEmpty()) c("Host", host)
            c("Connection", "keep-alive")
            c("Cache-Control", "no-cache")
            c("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
        }.b()

        return (httpClient.s(request) as e_2).e()
    }

    /**
     * result must be null or a String, or the cast throws. Nothing is called when callback is
     * null.
     */
    public override fun onPostExecute(result: Any?) {
        val status = result as String?
        val info = if (useAltResult) secondaryResult else primaryResult
        when {
            callback != null && status == successCode -> callback?.onTimeout(info)
            callback != null && status == failCode -> callback?.onResponse(info)
            callback != null -> callback?.onFailure(info)
        }
    }
}
