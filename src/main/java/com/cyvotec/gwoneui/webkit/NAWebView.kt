/*
 * Wraps a WebView with helpers that build JavaScript call strings and run them on the owning
 * Activity's UI thread. Event and upload notifications both go through runJavascriptOnUiThread,
 * which logs the script and posts a ParamRunnable holding this view and the script via
 * runOnUiThread. The companion helpers turn a string list or varargs into JSON array text for
 * those calls.
 */
package com.cyvotec.gwoneui.webkit

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import app.util3.FileLogger
import org.json.JSONArray
import app.webview2.ParamRunnable

class NAWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : WebView(context, attrs) {

    /**
     * Params are encoded with varargsToJsonArray, so callEventListener("save", "a", "b") runs
     * NAHybridApp.invokeEventListenerCallback('save', ["a","b"]); a null eventName is only logged
     * and no script runs.
     */
    fun callEventListener(eventName: String?, vararg params: String) {
        FileLogger.writeLog(31, "sendEventListenerCallback ==> $eventName")
        if (eventName == null) {
            FileLogger.writeLog(31, "eventName == null")
            return
        }
        FileLogger.writeLog(31, "send event ==> $eventName")
        val paramString = varargsToJsonArray(*params)
        //javascript에서 bridge 로 받을 메서드 지정
        runJavascriptOnUiThread("NAHybridApp.invokeEventListenerCallback('$eventName', $paramString);")
    }

    override fun destroy() {
        FileLogger.writeLog(31, "NAWebView destroy !!!")
        super.destroy()
    }

    fun notifyUploadComplete(identifyString: String?) {
        // identifyString is inserted unquoted, and a null becomes the text null, giving
        // fnUploadComplete(null);.
        runJavascriptOnUiThread("fnUploadComplete($identifyString);")
    }

    fun sendResult(identifyString: String?) = notifyUploadComplete(identifyString)

    companion object {
        const val DEFAULT_STATE = 0

        @JvmStatic
        fun listToJsonArray(list: List<String>): String {
            if (list.isEmpty()) {
                return "[]"
            }

            val arraySize = list.size
            val jsonArray = JSONArray()
            for (i in 0 until arraySize) {
                jsonArray.put(list[i])
            }

            return jsonArray.toString()
        }

        @JvmStatic
        fun toJsonArrayString(list: List<String>) = listToJsonArray(list)

        @JvmStatic
        fun varargsToJsonArray(vararg params: String?): String {
            val argLength = params.size
            // Both converters return "[]" when there are no elements.
            if (argLength == 0) {
                return "[]"
            } else {
                val jArr = JSONArray()
                for (value in params)
                    jArr.put(value)
                return jArr.toString()
            }
        }
    }

    fun runJavascriptOnUiThread(jsFunction: String) {
        FileLogger.writeLog(31, "sendJavascriptMessage() ===>>\njavascript:$jsFunction")
        (this.getContext() as Activity).runOnUiThread(ParamRunnable(this, jsFunction))
    }


}
