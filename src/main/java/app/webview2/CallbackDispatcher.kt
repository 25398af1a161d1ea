/*
 * Adapts four WebView ValueCallback uses into one generic type. Each constructor fixes kind and
 * target, and onReceiveValue casts the value to whatever that kind expects. T is not checked, so
 * kinds 0, 2 and 3 simply read the value as a String.
 */
package app.webview2

import android.webkit.ValueCallback
import app.webview.NAWebKitFragment
import app.webview.NAWebViewClient
import app.webview.ToolbarEventDispatcher
import app.util3.FileLogger
import app.util3.SessionCookies

/**
 * ValueCallback 계열 (여러 콜백을 단일 타입으로 묶음).
 * kind+target 로 4 가지 콜백을 구분한다.
 */
internal class CallbackDispatcher<T> private constructor(
    private val kind: Int,
    private val target: Any?
) : ValueCallback<T> {

    constructor(b: NAWebKitFragment) : this(0, b)

    constructor(b: SessionCookies.SessionCallback?) : this(1, b)

    constructor(b: ToolbarEventDispatcher.CompletionHandler) : this(2, b)

    constructor(b: NAWebViewClient) : this(3, b)

    override fun onReceiveValue(value: T?) {
        when (kind) {
            0 -> (target as NAWebKitFragment).onUrlChanged(value as String?)
            1 -> (target as SessionCookies.SessionCallback?)?.onDone()
            2 -> {
                val completionHandler = target as ToolbarEventDispatcher.CompletionHandler
                // This cast is non-null, so a null result throws here.
                val result = value as String
                FileLogger.writeLog(31, "return = $result")
                // evaluateJavascript delivers JSON-encoded results. A script returning boolean
                // true therefore arrives as "true" and counts as success, while a string "true"
                // arrives quoted and counts as false.
                completionHandler.complete("true" == result)
            }
            // A null value is turned into an empty string before it reaches loadUrl.
            3 -> NAWebViewClient.loadUrl(target as NAWebViewClient, value as String? ?: "")
        }
    }
}
