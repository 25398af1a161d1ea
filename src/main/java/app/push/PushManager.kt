/*
 * Turns relative paths into absolute URLs on the mobile domain and starts push registration.
 * register() logs, requests the Firebase instance id and hands a successful result to
 * PushRegistrationListener.
 */
package app.push

import app.util3.FileLogger
import com.google.firebase.iid.FirebaseInstanceId
import com.cyvotec.gwoneui.datastore.ConstDefine

object PushManager {

    /**
     * 상대 경로를 모바일 도메인 기준의 절대 URL로 변환
     */
    @JvmStatic
    fun toAbsoluteUrl(url: String?): String {
        if (url.isNullOrEmpty()) return ""
        return if (url.startsWith("http://") ||
            url.startsWith("https://")
        ) {
            url
        } else {
            // For example, "/a/b" becomes the mobile domain followed by "/ekp/a/b"; null or empty
            // input has already returned an empty string.
            String.format("%s/ekp%s", ConstDefine.mobileDomain, url)
        }
    }

    @JvmStatic
    fun getInstance(): PushManager = this

    /**
     * FCM 토큰 취득 및 서버 전송
     */
    fun register() {
        FileLogger.writeLog(
            31,
            "register()"
        )

        val instanceResult = FirebaseInstanceId.getInstance().instanceId
        instanceResult.addOnSuccessListener(PushRegistrationListener)
    }
}
