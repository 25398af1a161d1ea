/*
 * Builds the cookie string for a request: the stored session values when access tokens are
 * enabled, otherwise whatever the WebView cookie store holds for the URL.
 */
package app.util3

import android.text.TextUtils
import android.webkit.CookieManager
import com.cyvotec.gwoneui.datastore.NAProperties

object SessionCookies {
    interface SessionCallback {
        fun onDone()
    }


    @JvmStatic
    fun getCookies(url: String): String {
        var cookies = ""
        FileLogger.writeLog(
                31,
                "AccessTokenManager getCookies()"
        )
        FileLogger.writeLog(31, ">>> url = $url")
        if (NAProperties.useAccesstoken) {
            if (!TextUtils.isEmpty(NAProperties.JSESSOINID) || !TextUtils.isEmpty(NAProperties.accessToken)) {
                // Joined even if one part is empty, e.g. an empty id gives ";token", so the string
                // is never empty and the early return always fires.
                cookies = NAProperties.JSESSOINID + ";" + NAProperties.accessToken
                FileLogger.writeLog(
                        31,
                        ">>> cookies = (hidden)"
                )
                if (!TextUtils.isEmpty(cookies)) return cookies
            }
        }
        val cookieManager = CookieManager.getInstance()
        // A null from the cookie store becomes an empty string, and the branches below return
        // cookies unchanged.
        cookies = cookieManager.getCookie(url) ?: ""
        FileLogger.writeLog(
                31,
                ">>> CookieManager cookies = (hidden)"
        )
        return if (!TextUtils.isEmpty(cookies)) {
            cookies
        } else if (TextUtils.isEmpty(cookies)) {
            ""
        } else {
            cookies
        }
    }

}
