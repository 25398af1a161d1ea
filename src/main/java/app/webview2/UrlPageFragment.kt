/*
 * A web page fragment whose first request comes only from its arguments. initWebView reads url,
 * postData and headers, records them in the first-request fields and loads them. onResume
 * reconnects the delegate before the base resume runs.
 */
package app.webview2

import android.os.Bundle
import app.login.MainViewManager
import app.webview.NAWebKitFragment
import app.util3.FileLogger

/**
 * 특정 URL로 URL Load만 되는 Fragment
 */
class UrlPageFragment : NAWebKitFragment() {

    override fun initWebView() {
        super.initWebView()


        // The browser's buttons are cleared before loading; this step is skipped when browserView
        // is null.
        browserView?.clearEnableButtons()
        var url = ""
        var postData = ""
        val headers: HashMap<String, String>?
        run firstRequestParam@{
            val param = arguments
            // Without arguments, url and postData stay empty and headers stays null, but the load
            // still happens.
            if (param == null) {
                headers = null
                return@firstRequestParam
            }
            url = param.getString("url", "")
            postData = param.getString("postData", "")
            val paramHeaders = param.getSerializable("headers")
            // Any HashMap is accepted. Its key and value types are not checked.
            headers = if (paramHeaders is HashMap<*, *>) paramHeaders as HashMap<String, String> else null
        }
        FileLogger.writeLog(31, "url = $url\npostData = $postData")
        firstReqUrl = url
        firstReqPostData = postData
        this.headers = headers
        loadHome(url, postData, headers)
    }

    override fun onResume() {
        // The delegate is restored only when it is null. The stored browserView is preferred;
        // otherwise the registered "NAWebBrowserView" is looked up and kept as both fields, and
        // the delegate may still end up null.
        if (webKitViewDelegate == null) {
            FileLogger.debug("....... webKitViewDelegate 재설정  .....")
            if (browserView != null) {
                webKitViewDelegate = browserView
            } else {
                browserView = MainViewManager.findView("NAWebBrowserView") as WebBrowserFragment?
                webKitViewDelegate = browserView
            }
        }

        // Called last so the base resume sees the restored delegate.
        super.onResume()
    }
}

/** The page type the in-app browser creates. */
typealias NewWebKitFragment = UrlPageFragment
