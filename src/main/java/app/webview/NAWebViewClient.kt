/*
 * Reacts to a WebView's page lifecycle, link clicks and load errors for an NAWebKitFragment, the
 * owner, and drives its progress bar, error pages and URL handling. When a page starts, progress
 * resets to zero and the owner is marked. When it finishes, progress fills and a ParamRunnable is
 * posted after a delay. HTTP or network errors on the main document, or on exception URLs, become
 * owner.showErrorPage calls. Links are intercepted only while owner.isShowProgress is true: tel,
 * mailto and other non-http schemes go to the phone dialog, a mail chooser or an external app, and
 * http links go through the exception URL lists and owner.shouldOverrideUrl.
 */
package app.webview

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import app.menu.PhoneActionDialog
import app.webview2.ParamRunnable
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.ErrorPageStatus
import com.cyvotec.gwoneui.datastore.NAProperties
import app.util3.FileLogger.writeLog
import java.net.URL

class NAWebViewClient(context: Context?, private val host: WebViewSession, private val owner: NAWebKitFragment) : WebViewClient() {
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * client, and the runnable posted in onPageFinished runs on that thread.
     */
    private val handler = Handler()

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        writeLog(31, "onPageFinished url = $url")
        // Reaching a URL on either exception list sets the same isDestroyed flag that
        // onPageStarted sets for every page.
        if (ConstDefine.isExceptionWebUrls(url) || ConstDefine.isExceptionNativeUrls(url)) {
            owner.isDestroyed = true
        }

        // Progress is forced to 100 and setProgressVisible(true) is called, the reverse of
        // onPageStarted; onLoadError then receives the finished URL.
        owner.progressBar?.progress = 100
        owner.setProgressVisible(true)
        owner.onLoadError(url)

        // ParamRunnable gets this client and the view and runs 100 ms later on the handler's
        // thread, after the owner updates above.
        handler.postDelayed(ParamRunnable(this, view), 100)
    }

    override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        writeLog(31, "onPageStarted = $url")
        owner.isDestroyed = true

        // Progress restarts from zero for each navigation, and setProgressVisible(false) mirrors
        // the true passed in onPageFinished.
        owner.progressBar?.progress = 0
        owner.setProgressVisible(false)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // The base implementation forwards main-frame errors to the deprecated four-argument
        // onReceivedError below, which picks the error page; subresource errors end with this log
        // line.
        super.onReceivedError(view, request, error)
        writeLog(31, "onReceivedError() errorCode = " + error.errorCode + ", description = " + error.description + ", failingUrl = " + request.url)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        super.onReceivedHttpError(view, request, errorResponse)
        writeLog(31, "onReceivedHttpError() getStatusCode = " + errorResponse.statusCode + ", description = " + errorResponse.reasonPhrase + ", failingUrl = " + request.url)
        writeLog(31, "view url = " + view.url)

        val statusCode = errorResponse.statusCode
        val viewUrl = view.url
        val requestUrl = request.url.toString()

        // Only the main document's error counts: the request URL must equal the WebView's current
        // URL, unless the request is on the web exception list or the current URL is on the native
        // list. A failing image or script on an ordinary page shows nothing.
        if (ConstDefine.isExceptionWebUrls(requestUrl) || ConstDefine.isExceptionNativeUrls(viewUrl)
            || (!TextUtils.isEmpty(viewUrl) && viewUrl == requestUrl)) {
            // Only 404 and 502 or above show the server error page; a 500, 501 or 403 is logged
            // and otherwise ignored.
            if (statusCode == 404 || statusCode >= 502) {
                owner.showErrorPage(ErrorPageStatus.server_error, requestUrl)
            }
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Neither proceed nor cancel is called here; the outcome is left to the base
        // implementation, and only the error's string form is logged.
        super.onReceivedSslError(view, handler, error)
        writeLog(31, "onReceivedSslError() ")
        val urlStr = error.toString()
        writeLog(31, "webViewDidError() \nurl = $urlStr")
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        writeLog(31, "onRenderProcessGone() -----!-----")
        return super.onRenderProcessGone(view, detail)
    }

    override fun onTooManyRedirects(view: WebView, cancelMsg: Message, continueMsg: Message) {
        super.onTooManyRedirects(view, cancelMsg, continueMsg)
        writeLog(31, "onTooManyRedirects() -----!-----")
    }

    /**
     * Returns true when the URL is consumed here and the WebView must not load it, false to let
     * the WebView load it.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // 이 메서드를 사용하여 url 을 가로채지 않으면 os 가 알아서 url 을 로딩한다.
        writeLog(31, "shouldOverrideUrlLoading()")

        writeLog(31, "NAWebViewClient    shouldOverrideUrlLoadingDefault    ")
        writeLog(31, "   url = $url")

        val wContext = host.activity
        if (TextUtils.isEmpty(url) || url.startsWith("file://")) {
            return true
        }

        // All interception depends on owner.isShowProgress; when it is false every URL goes to the
        // WebView unchanged.
        if (owner.isShowProgress) {
            if (url.startsWith("tel:")) {
                // For tel:'0212345678' the split gives [tel, '0212345678'] and the quotes are
                // stripped, so the dialog receives 0212345678.
                val arr = url.split(":")
                val tel = if (arr.size == 1) "" else arr[1]
                PhoneActionDialog( wContext, tel.replace("'", ""))
                return true
            } else if (url.startsWith("mailto:")) {
                val arr = arrayOf(url.split(":")[1].replace("'", ""))
                val sendMail = Intent(Intent.ACTION_SEND)
                sendMail.type = "text/csv"
                sendMail.putExtra(Intent.EXTRA_EMAIL, arr)
                sendMail.putExtra(Intent.EXTRA_SUBJECT, "")
                sendMail.putExtra(Intent.EXTRA_TEXT, "")
                // Goes through a chooser so the user picks the mail app, started for a result with
                // request code 0.
                wContext.startActivityForResult(Intent.createChooser(sendMail, "메일보내기"), 0)
                return true
            } else if (!url.startsWith("http")) { // http , https 제외한 url scheme 처리
                try {
                    val intent: Intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    // Adding BROWSABLE and clearing component and selector means only activities
                    // that declare the browsable category and match the action and data can be
                    // chosen, not a class named in the URL.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null

                    // NEW_TASK starts the target app in its own task, outside this activity's back
                    // stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                    if (intent.resolveActivity(wContext.packageManager) != null) {
                        wContext.startActivity(intent)
                        return true
                    }

                    val packageName: String? = intent.`package`
                    if (packageName != null && packageName != "") {
                        val intent = Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$packageName"))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        if (intent.resolveActivity(wContext.packageManager) != null) {
                            wContext.startActivity(intent)
                            return true
                        }
                    }
                } catch (e: Exception) {
                }
                // Any non-http scheme that could not be opened ends here and is still consumed, so
                // the WebView never tries to load it.
                Toast.makeText(wContext, wContext.getText(R.string.url_scheme_error), Toast.LENGTH_LONG)
                    .show()
                writeLog(31, ">>> pass urlscheme = $url")
                return true
            } else {
                // The parsed host is used only in the log lines below; a malformed URL leaves it
                // empty.
                var host = ""
                try {
                    val urlObj = URL(url)
                    host = urlObj.host
                } catch (e: Exception) {
                }
                writeLog(31, "   getGwDomain = " + NAProperties.gwDomain)
                writeLog(31, "   getGwMobileDomain = " + NAProperties.gwMobileDomain)
                writeLog(31, "   host = $host")

                // URLs carrying isMobileAppDownload=Y skip every check and reach return false, so
                // the WebView loads them itself.
                if (!url.contains("isMobileAppDownload=Y")) {
                    // A web exception URL is only logged and then returns false, so the WebView
                    // loads the server's own page; a native exception URL is replaced by the app's
                    // error page.
                    if (ConstDefine.isExceptionWebUrls(url)) {
                        writeLog(31, "웹 에러페이지 화면을 보여준다.")
                    } else if (ConstDefine.isExceptionNativeUrls(url)) {
                        writeLog(31, "네이티브 에러페이지 화면을 보여준다.")
                        owner.showErrorPage(ErrorPageStatus.server_error, url)
                        return true
                    } else if (owner.shouldOverrideUrl(null, url)) {
                        return true
                    }
                }
            }
            return false
        }

        return false
    }


    /**
     * Receives main-frame load errors, including those forwarded by the base implementation of the
     * request-based overload above, and shows the native error page.
     */
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        writeLog(31, "onReceivedError() errorCode = $errorCode, description = $description, failingUrl = $failingUrl")
        // Failed app-download URLs are only logged, leaving whatever the WebView already shows.
        if (failingUrl.contains("isMobileAppDownload=Y")) {
            writeLog(31, "isMobileAppDownload 무시.")
            return
        }

        // The description is tested as a substring of the constant, so the exact text
        // net::ERR_INTERNET_DISCONNECTED selects the disconnect page, while one such as
        // net::ERR_NAME_NOT_RESOLVED gets the server error page.
        if ("net::ERR_INTERNET_DISCONNECTED".contains(description)) {
            owner.showErrorPage(ErrorPageStatus.net_disconnect_error, failingUrl)
        } else {
            owner.showErrorPage(ErrorPageStatus.server_error, failingUrl)
        }

        writeLog(31, "webViewDidError() \nurl = $failingUrl")
    }

    companion object {
        const val DEFAULT_FLAG = 0

        @JvmStatic
        fun loadUrl(client: NAWebViewClient, url: String) {
            client.owner.onUrlChanged(url)
        }
    }
}
