/*
 * Forwards every JavaScript evaluation result, cast to String, to GwResponseParser.parseGwMenu;
 * instance wraps it as a ValueCallback<String>.
 */
package app.login

import android.webkit.ValueCallback
import app.util3.GwResponseParser

object JsValueLogCallback : ValueCallback<Any?> {
    val instance = ValueCallback<String> { onReceiveValue(it) }

    override fun onReceiveValue(value: Any?) {
        val result = value as String
        GwResponseParser.parseGwMenu(result)
    }
}
