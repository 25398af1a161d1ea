/*
 * Keeps a map from event names to ValueHolder callbacks registered by a web page and fires them
 * into the current NAWebKitFragment's WebView. The notify methods call callEventListener directly
 * with the stored value. The toolbar button handlers go through dispatchToolbarEvent, which
 * reports false to the CompletionHandler when there is no fragment or no non-empty callback, and
 * otherwise runs a WebViewTask on the activity's UI thread. A callback must be registered under
 * the exact key its method looks up, such as onResume or Toolbar.onBackButtonClick.
 */
package app.webview

import android.app.Activity
import android.text.TextUtils
import com.cyvotec.gwoneui.webkit.NAWebView
import app.util3.FileLogger.writeLog

class ToolbarEventDispatcher(private val host: WebViewSession) {

    /**
     * Null values are allowed, and find treats a key mapped to null the same as a missing key.
     */
    private val handlers = mutableMapOf<String, ValueHolder?>()
    /**
     * Registering an existing key replaces its callback; null keys are ignored here and by
     * unregister and find.
     */
    fun register(key: String?, value: ValueHolder?) {
        if (key == null) {
            return
        }

        handlers[key] = value
    }

    fun unregister(key: String?) {
        if (key == null) {
            return
        }

        handlers.remove(key)
    }

    // find callback method.
    fun find(key: String?): ValueHolder? {
        if (key == null) {
            return null
        }

        return handlers[key]
    }

    fun notifyDataRefresh() {
        // With no fragment attached the event is dropped silently; unlike the toolbar path, an
        // empty callback value is not filtered out here.
        val webViewFragment: NAWebKitFragment = host.webViewBridge ?: return

        val callback = find("onDataRefresh")
        if (callback != null) {
            webViewFragment.webView.callEventListener(callback.value)
        }
    }

    fun notifyOpenGwMenu() {
        val webViewFragment: NAWebKitFragment = host.webViewBridge ?: return

        val callback = find("onOpenGwMenu")
        if (callback != null) {
            webViewFragment.webView.callEventListener(callback.value)
        }
    }

    fun notifyResume() {
        val webViewFragment: NAWebKitFragment = host.webViewBridge ?: return

        val callback = find("onResume")
        if (callback != null) {
            webViewFragment.webView.callEventListener(callback.value)
        }
    }

    fun handleBackButton(params: String, completionHandler: CompletionHandler) {
        dispatchToolbarEvent(params, "Toolbar.onBackButtonClick", completionHandler)
    }

    fun handleForwardButton(params: String, completionHandler: CompletionHandler) {
        dispatchToolbarEvent(params, "Toolbar.onForwardButtonClick", completionHandler)
    }

    fun handleHomeButton(params: String, completionHandler: CompletionHandler) {
        dispatchToolbarEvent(params, "Toolbar.onHomeButtonClick", completionHandler)
    }

    fun handleMultiButton(params: String, completionHandler: CompletionHandler) {
        dispatchToolbarEvent(params, "Toolbar.onMultiButtonClick", completionHandler)
    }

    fun handleRefreshButton(params: String, completionHandler: CompletionHandler) {
        dispatchToolbarEvent(params, "Toolbar.onRefreshButtonClick", completionHandler)
    }

    /**
     * The key is a fixed event name from one of the handle methods, not taken from params; params
     * passes to WebViewTask untouched.
     */
    private fun dispatchToolbarEvent(params: String, key: String, completionHandler: CompletionHandler) {
        writeLog(31, "onToolbarButtonClick()")
        val webViewFragment: NAWebKitFragment? = host.webViewBridge
        if (webViewFragment == null) {
            completionHandler.complete(false)
            return
        }

        val callback = find(key)
        if (callback == null || TextUtils.isEmpty(callback.value)) {
            completionHandler.complete(false)
            return
        }

        val webView: NAWebView = webViewFragment.webView
        val event = callback.value

        // Every failure above completes with false at once; on success the completion handler is
        // handed to WebViewTask and not called here.
        writeLog(31, "sendEvent ==>")
        (webView.getContext() as Activity).runOnUiThread(
            WebViewTask(webView, event, params, completionHandler)
        )
    }

    interface CompletionHandler {
        fun complete(success: Boolean)
    }
}
