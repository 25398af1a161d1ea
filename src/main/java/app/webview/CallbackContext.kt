/*
 * Sends results of a page's script call back into the WebView. Each send builds a call to the
 * page's NAHybridApp callback, keyed by callbackId, with the arguments packed as a JSON array, and
 * runs it on the UI thread.
 */
package app.webview

import com.cyvotec.gwoneui.webkit.NAWebView
import app.util3.FileLogger

class CallbackContext(
	var webView: NAWebView,
	var callbackId: String?,
	var webKitView: NAWebKitFragment
) {
	/**
	 * Does nothing when callbackId is null; otherwise the id is spliced unquoted into the script.
	 */
	fun sendError(vararg params: String?) {
		FileLogger.writeLog(31, "error() webKitView : $webKitView")
		if (callbackId != null) {
			val args = NAWebView.varargsToJsonArray(*params)
			webView.runJavascriptOnUiThread("NAHybridApp.invokeErrorCallback($callbackId, $args);")
		}
	}

	fun sendSuccess(vararg params: String?) {
		FileLogger.writeLog(31, "success() $webKitView")
		if (callbackId != null) {
			val args = NAWebView.varargsToJsonArray(*params)
			webView.runJavascriptOnUiThread("NAHybridApp.invokeSuccessCallback($callbackId, $args);")
		}
	}

	// sendSuccess/sendError under the names the activity calls them by
	fun success(vararg params: String?) = sendSuccess(*params)

	fun error(vararg params: String?) = sendError(*params)

	override fun toString(): String = "NACallbackContext{" +
		"callbackId='" + callbackId + '\'' +
		", webView=" + webView +
		'}'
}
