/*
 * Runs one of three deferred web view jobs, chosen by which constructor built it: kind 0 shows a
 * prompt dialog, kind 1 retries a fragment's load, and kind 2 fires a page event. Each constructor
 * records its kind code and stores target and extra as Any, and run casts them back according to
 * that code.
 */
package app.webview

import android.webkit.JsPromptResult
import app.tab.CallbackDispatcher as PromptResultHandler
import app.webview2.CallbackDispatcher as ScriptResultCallback
import com.cyvotec.gwoneui.webkit.NAWebView
import app.util3.FileLogger
import java.util.HashMap

class WebViewTask : Runnable {

	private val kind: Int
	private val target: Any
	private val eventName: String?
	private val params: String?
	private val extra: Any?

	constructor(target: NAWebView, eventName: String?, params: String?, extra: ToolbarEventDispatcher.CompletionHandler) {
		this.kind = 2
		this.target = target
		this.eventName = eventName
		this.params = params
		this.extra = extra
	}

	constructor(target: WebChromeClientImpl, eventName: String?, params: String?, extra: JsPromptResult) {
		this.kind = 0
		this.target = target
		this.eventName = eventName
		this.params = params
		this.extra = extra
	}

	constructor(target: NAWebKitFragment, eventName: String?, params: String?, extra: HashMap<String, String>?) {
		this.kind = 1
		this.target = target
		this.eventName = eventName
		this.params = params
		this.extra = extra
	}

	override fun run() {
		when (kind) {
			0 -> {
				val chromeClient = target as WebChromeClientImpl
				chromeClient.dialogs.showPrompt(eventName, params, PromptResultHandler(extra as JsPromptResult))
			}
			1 -> {
				@Suppress("UNCHECKED_CAST")
				NAWebKitFragment.retryLoad(target as NAWebKitFragment, eventName ?: "", params ?: "", extra as HashMap<String, String>?)
			}
			else -> {
				// The script returns false when NADefine.Events has no entry for eventName;
				// otherwise it calls the page's listener and returns true, and that result goes to
				// the completion handler. eventName and params are pasted in verbatim, so params
				// must already be a JavaScript expression such as a JSON object.
				val webView = target as NAWebView
				val completionHandler = extra as ToolbarEventDispatcher.CompletionHandler
				FileLogger.writeLog(31, "getInvokeEventScript()")
				FileLogger.writeLog(31, "eventName = $eventName")
				FileLogger.writeLog(31, "params = $params")
				val sb = StringBuilder().apply {
					append("javascript:(function() {\n")
					append("               if(!NADefine.Events.").append(eventName).append("){\n")
					append("                   return false;\n")
					append("               }\n")
					append("                NAHybridApp.invokeEventListenerCallback('").append(eventName).append("', ").append(params).append(");\n")
					append("                return true;\n")
					append("            })()")
				}
				val script = sb.toString()
				FileLogger.writeLog(31, "script ==> \n$script")
				webView.evaluateJavascript(script, ScriptResultCallback(completionHandler))
			}
		}
	}
}
