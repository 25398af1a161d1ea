/*
 * Declares the two calls a browser host offers for going back and closing.
 */
package app.webview2

interface WebViewHost {
    fun showBackHistory()

    fun closeWebBrowserView(moveMain: Boolean, message: String? = null)

    object WebViewHostHelper {
        @JvmStatic
        fun toggleLoading(host: WebViewHost, isLoading: Boolean, param1: String?, param2: Int, param3: Any?) {
            val wBV = host as WebBrowserFragment
            // Only isLoading is used, passed as moveMain with a null message. A host that is not a
            // WebBrowserFragment makes the cast throw.
            wBV.closeWebBrowserView(isLoading, null)
        }
    }
}
