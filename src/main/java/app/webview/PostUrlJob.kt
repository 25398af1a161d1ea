/*
 * Sends a POST with OkHttp outside the WebView, using the session's cookies and the WebView user
 * agent, then shows the response in the NAWebView with loadDataWithBaseURL so relative links
 * resolve against the posted URL. The blocking call runs on Dispatchers.IO, and the WebView is
 * touched only after withContext returns to the caller's dispatcher. If no response arrives, or
 * the response cannot be loaded, the same body is posted through the WebView's own postUrl.
 */
package app.webview

import app.api.HttpClientFactory
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.webkit.NAWebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util3.FileLogger.writeLog
import app.util3.SessionCookies.getCookies
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.coroutines.cancellation.CancellationException

suspend fun postUrlJob(
    headers: HashMap<String, String>,
    body: String,
    url: String,
    webView: NAWebView
) {
    // The body type defaults to form-urlencoded and switches to application/json only when the
    // caller's Content-Type header contains it.
    var type: MediaType? = "application/x-www-form-urlencoded".toMediaTypeOrNull()
    if (headers["Content-Type"]?.contains("application/json") == true) {
        type = "application/json".toMediaTypeOrNull()
    }
    val cookie = getCookies(ConstDefine.mobileDomain)
    val postbody = if (body.isEmpty()) body.toRequestBody(type)
    else body.toByteArray(Charsets.UTF_8).toRequestBody(type)

    writeLog(31, "type = $type")
    writeLog(31, "cookie = " + if (cookie.isNullOrEmpty()) "" else "<hidden>")

    val client = HttpClientFactory.createHttpClient()
    val requestBuilder = Request.Builder().apply {
        url(url.trim())
        post(postbody)
        // header sets these two values, but the caller's entries are appended with addHeader, so a
        // caller Cookie or User-Agent is sent as a second value rather than a replacement.
        header("Cookie", cookie)
        header("User-Agent", ConstDefine.webviewUserAgent)
        headers.forEach { (key, value) ->
            writeLog(31, "add key = $key, value = $value")
            addHeader(key, value)
        }
    }

    var responded = false
    try {
        // 네트워크 요청 스레드로 전환
        var responseBody = ""
        var responseType = "text/html"
        var encoding = "UTF-8"

        withContext(Dispatchers.IO) {
            val response = client.newCall(requestBuilder.build()).execute()
            // Set as soon as execute returns, so the outer catch reposts only when no response
            // arrived; a failure while reading the body is just logged.
            responded = true
            val contentType = response.body?.contentType()
            responseBody = response.body?.string() ?: ""
            // A Content-Type of text/html; charset=ISO-8859-1 gives type text/html and encoding
            // ISO-8859-1; with no content type both fall back to text/html and UTF-8.
            responseType = contentType?.toString()?.split(";")?.first() ?: "text/html"
            encoding = contentType?.charset(charset("UTF-8"))?.toString() ?: "UTF-8"
        }

        // 원래 스레드로 돌아와 웹뷰에 로드
        try {
            webView.loadDataWithBaseURL(
                url,
                responseBody,
                responseType,
                encoding,
                null
            )
        } catch (e: Exception) {
            writeLog(31, e.toString())
            webView.postUrl(url, body.toByteArray(Charsets.UTF_8))
        }

    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of triggering the postUrl
        // fallback.
        throw e
    } catch (e: Exception) {
        writeLog(31, e.toString())
        if (!responded) webView.postUrl(url, body.toByteArray(Charsets.UTF_8))
    }
}
