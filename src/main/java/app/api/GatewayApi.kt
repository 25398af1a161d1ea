/*
 * Issues the app's gateway and push HTTP calls. Most public request functions put their inputs
 * into a string array and start a private HttpAsyncTaskBase worker. Index 0 of that array is a
 * command label, and the worker's doInBackground reads the other elements by position. Each worker
 * calls the server, stores the raw reply in responseBody and sets codes on info or pushInfo. Login
 * goes through callbacks passed to CookieManager.removeSessionCookies, so old session cookies are
 * cleared first. The login-type workers copy every Set-Cookie piece into the WebView cookie store
 * for both gateway domains and record the token and session cookie in NAProperties.shared. Push
 * workers that throw retry once with the base class's client and request.
 */
package app.api

import android.os.Build
import android.text.TextUtils
import android.util.Base64
import android.webkit.CookieManager
import app.util.CommonUtils
import app.util3.FileLogger
import app.util3.GwResponseParser
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DeviceStatusType
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.mobileImage.MobileImageInfoMaganger
import com.cyvotec.gwoneui.http.HttpAsyncTaskBase
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import java.io.File
import java.net.ConnectException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import kotlin.math.min
import org.json.JSONObject

object GatewayApi {
    /**
     * Built once and shared by every call. SignLogonWorker sends its JSON body with this type.
     */
    private val jsonMediaType: MediaType =
        "application/json; charset=utf-8".toMediaType()

    /**
     * Public accessor for the private media type. SignLogonWorker calls it through the object
     * name.
     */
    fun getJsonMediaType(): MediaType = jsonMediaType

    // ======================= Login =======================

    @JvmStatic
    fun requestLogin(
        id: String,
        pw: String,
        domain: String,
        deptID: String,
        listener: ResponseListener?,
    ) {
        // Nothing is sent from here. The credentials go into LoginCallback, which is handed to
        // removeSessionCookies, so whatever the callback does runs only after the WebView session
        // cookies are removed. listener may be null.
        CookieManager.getInstance().removeSessionCookies(LoginCallback(listener, id, pw, domain, deptID))
    }

    @JvmStatic
    fun requestFidoLogin(
        id: String,
        domain: String,
        deptID: String,
        fidoAuthJWT: String,
        fidoAuthKeyID: String,
        listener: ResponseListener?,
    ) {
        // This uses the same cookie-clearing step as requestLogin. The callback carries the FIDO
        // JWT and key ID instead of a password.
        CookieManager.getInstance().removeSessionCookies(
            FidoLoginCallback(listener, id, domain, deptID, fidoAuthJWT, fidoAuthKeyID)
        )
    }

    @JvmStatic
    fun requestLogout(domain: String, listener: ResponseListener?) {
        // The login flag is cleared before the logout call is sent. It stays false whether the
        // server call succeeds, fails or throws.
        NAProperties.shared.login = false
        // Element 0 is only a label. LogoutWorker reads the domain from index 1.
        LogoutWorker(listener).execute("LOGOUT", domain)
    }

    // ======================= 조직/언어/홀리데이 =======================

    @JvmStatic
    fun requestAffiliatesList(id: String, domain: String, listener: ResponseListener?) {
        // The id is sent Base64-encoded. Base64.DEFAULT output ends with a newline, and it is
        // passed on without trimming.
        val encodedId = Base64.encodeToString(id.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT)
        // The order must match AffiliatesListWorker: index 1 is the encoded id and index 2 is the
        // domain.
        AffiliatesListWorker(listener).execute("AFFILIATES_LIST", encodedId, domain)
    }

    @JvmStatic
    fun requestLanguageList(domain: String, url: String, listener: ResponseListener?) {
        // LanguageListWorker reads the domain at index 1 and the base url at index 2. It appends
        // the language-list path to that url.
        LanguageListWorker(listener).execute("LANG_LIST", domain, url)
    }

    @JvmStatic
    fun requestHolidayInfoList(
        domain: String,
        cmpID: String,
        empID: String,
        reqDt: String,
        listener: ResponseListener?,
    ) {
        // The ids are passed in plain form because HolidayInfoListWorker Base64-encodes cmpID and
        // empID itself. reqDt goes into the query unchanged.
        HolidayInfoListWorker(listener).execute("GET_HOLIDAY_INFO_LIST", domain, cmpID, empID, reqDt)
    }

    // ======================= 앱로고/보안인증 =======================

    @JvmStatic
    fun requestMobileImageInfo(domain: String, screenSize: String, listener: ResponseListener?) {
        // Only the screen size is forwarded. The worker looks up the company and employee ids from
        // the saved department.
        MobileImageInfoWorker(listener).execute("CMD_MOBILE_IMAGE_INFO", domain, screenSize)
    }

    @JvmStatic
    fun requestSecuCertConfig(
        domain: String,
        id: String,
        deptID: String,
        listener: ResponseListener?,
    ) {
        // The worker reads these three values, in this order, as domain, userId and deptId.
        SecuCertConfigWorker(listener).execute("CMD_SECU_CERTC_ONFIG", domain, id, deptID)
    }

    // ======================= Push =======================

    @JvmStatic
    fun requestPushLogin(
        url: String?,
        empId: String?,
        fcmToken: String?,
        lang: String?,
        noticeKind: String?,
        deviceStatus: String?,
        listener: ResponseListener?,
        flags: Int,
    ) {
        // The fixed "02" and "A" fill appKindCd and platformTypCd. The OS release and device model
        // fill platformVer and modelName, which PushLoginWorker reads at indices 6 and 7.
        PushLoginWorker(listener).execute(
            "CMD_PUSH_LOGIN",
            url, empId, fcmToken, "02", "A",
            Build.VERSION.RELEASE.toString(), Build.MODEL, lang, noticeKind, deviceStatus,
        )
    }

    @JvmStatic
    fun requestPushLogout(
        url: String?,
        empId: String?,
        fcmToken: String?,
        listener: ResponseListener?,
        flags: Int,
    ) {
        // This uses the same fixed appKindCd and platformTypCd values as requestPushLogin.
        // PushLogoutWorker reads them at indices 4 and 5.
        PushLogoutWorker(listener).execute("CMD_PUSH_LOGOUT", url, empId, fcmToken, "02", "A")
    }

    @JvmStatic
    fun requestPushSettingInfo(
        url: String?,
        empId: String?,
        fcmToken: String?,
        listener: ResponseListener?,
    ) {
        // The argument layout matches requestPushLogout. The worker parses a device-info reply
        // instead of the plain push result, and it also updates the stored push state.
        PushSettingWorker(listener).execute("CMD_PUSH_SETTINGINFO", url, empId, fcmToken, "02", "A")
    }

    @JvmStatic
    fun requestPushNotiInfo(
        url: String?,
        empId: String?,
        fcmToken: String?,
        noticeKind: String?,
        lang: String?,
        deviceStatus: String?,
        listener: ResponseListener?,
    ) {
        // The order differs from requestPushLogin: "02" comes before noticeKind and "A" after it.
        // This matches PushNotiInfoWorker, which reads appKindCd at 4, noticeKind at 5 and
        // platformTypCd at 6.
        PushNotiInfoWorker(listener).execute(
            "CMD_PUSH_MOBL_NOTIINFO",
            url, empId, fcmToken, "02", noticeKind, "A",
            Build.VERSION.RELEASE.toString(), Build.MODEL, lang, deviceStatus,
        )
    }

    // Fills the push result fields from the response body; a broken body clears the result code
    private fun parsePushResult(body: String?, info: ResponseInfo) {
        // Malformed JSON makes the constructor throw before any field is set. A later failure
        // leaves the fields read so far in place. In both cases the empty resultCode never equals
        // "1", so every push worker treats the reply as a failure.
        try {
            val json = JSONObject(body)
            info.resultCode = CommonUtils.getJsonString(json, "resultCode")
            info.resultMsg = CommonUtils.getJsonString(json, "resultMsg")
            info.serverErrMsg = CommonUtils.getJsonString(json, "serverErrMsg")
            info.gwVer = CommonUtils.getJsonString(json, "gwVer")
            info.mPushVer = CommonUtils.getJsonString(json, "mPushVer")
        } catch (ex: Exception) {
            FileLogger.writeLog(31, ex.toString())
            info.resultCode = ""
        }
    }

    // ======================= Tasks =======================

    private class LanguageListWorker(listener: ResponseListener?) : HttpAsyncTaskBase(listener) {
        /**
         * The base class's result is returned unchanged unless a 200 reply with resultCode "00"
         * sets successResult. Any exception sets failResult and resultCode "99".
         */
        override fun doInBackground(vararg arg: String?): Any? {
            val domain = arg[1]
            val url = arg[2]
            try {
                // The language path is appended to the caller's url rather than passed alone. The
                // fourth argument is the slot LoginWorker fills with its timeout; here it is fixed
                // at 3000.
                val response = sendRequest(domain, url + ConstDefine.OPA_GW_URL_LANGLIST, null, 3000L)
                if (response != null && response.code == 200) {
                    responseBody = response.body?.string()
                    val languageList = NADataStore.shared.languageList
                    // The shared list is emptied before parsing. After a failed parse it therefore
                    // never holds the previous language set.
                    languageList.clear()
                    GwResponseParser.parseLanguages(responseBody, info, languageList)
                    // A 200 reply with any other code leaves result unchanged and keeps the
                    // parser's code in info.
                    if (info.resultCode == "00") {
                        result = successResult
                    }
                } else {
                    // A null or non-200 response sets only the code; result is not touched.
                    info.resultCode = "-15"
                }
            } catch (ex: Exception) {
                result = failResult
                info.resultCode = "99"
                FileLogger.writeLog(31, "<<< response error : $ex")
            }
            return result
        }
    }

    private class AffiliatesListWorker(listener: ResponseListener?) : HttpAsyncTaskBase(listener) {
        override fun doInBackground(vararg arg: String?): Any? {
            // The id arrives already Base64-encoded from requestAffiliatesList. A null becomes an
            // empty string.
            val id = arg[1] ?: ""
            val domain = arg[2]
            // The language code comes from the shared properties when the worker runs, not from
            // the caller.
            val code = NAProperties.shared.currLanguage.code
            try {
                val params = ArrayList<RequestParam>(2)
                params.add(RequestParam("id", id))
                params.add(RequestParam("lang", code))
                params.add(RequestParam("appCode", ConstDefine.AppCode.AGWMOBL))
                val response = sendRequest(domain, ConstDefine.OPA_GW_URL_COMPANYLIST, params)
                if (response != null && response.code == 200) {
                    val body = response.body?.string()
                    responseBody = body
                    // parseDeptList gets only the body and info. The department list checked below
                    // is read from NADataStore after the parse.
                    GwResponseParser.parseDeptList(body, info)
                    val departmentList = NADataStore.shared.departmentList
                    // Success needs result "00", isKisaIssue false and at least one department.
                    // The auto-login flag is stored once the first two hold, even when the list is
                    // empty and result stays unchanged.
                    if (info.resultCode == "00" && !info.isKisaIssue) {
                        // Only the exact string "Y" turns auto-login on. Null or any other value
                        // stores false.
                        NAProperties.shared.autoLoginYN = "Y" == info.autoLoginYn
                        if (departmentList.size > 0) {
                            result = successResult
                        }
                    }
                } else {
                    info.resultCode = "-15"
                }
            } catch (ex: Exception) {
                result = failResult
                info.resultCode = "99"
                FileLogger.writeLog(1, "<<< response error : $ex")
            }
            return result
        }
    }

    private class MobileImageInfoWorker(listener: ResponseListener?) : HttpAsyncTaskBase(listener) {
        override fun doInBackground(vararg arg: String?): Any? {
            try {
                val domain = arg[1]
                val screenSize = arg[2] ?: ""
                val deptId = NAProperties.shared.deptId
                // If no department matches the saved deptId, both cmpId and empId are sent as
                // empty strings.
                val department = NADataStore.shared.findDepartment(deptId)
                val cmpId: String
                val empId: String
                if (department != null) {
                    cmpId = department.cmpId
                    empId = department.empId
                } else {
                    empId = ""
                    cmpId = ""
                }
                val params = ArrayList<RequestParam>()
                params.add(RequestParam("cmpId", cmpId))
                params.add(RequestParam("empId", empId))
                params.add(RequestParam("screenSize", screenSize))
                params.add(RequestParam("appCode", ConstDefine.AppCode.AGWMOBL))
                val response = sendRequest(domain, ConstDefine.OPA_GW_URL_GET_APPLOGO, params)
                if (response != null && response.code == 200) {
                    responseBody = response.body?.string()
                    val json = JSONObject(responseBody)
                    // This endpoint's code is read from the "result" key. The push and holiday
                    // replies use "resultCode".
                    info.resultCode = CommonUtils.getJsonString(json, "result")
                    info.resultMsg = CommonUtils.getJsonString(json, "resultMsg")
                    if (info.resultCode == "00") {
                        result = successResult
                        // The raw body is first kept in the shared properties, then saved and
                        // loaded by the image manager, in that order. A null body stores an empty
                        // string in the properties.
                        NAProperties.shared.mobileImageInfo = responseBody ?: ""
                        MobileImageInfoMaganger.getInstance().saveMobileImageInfo(responseBody)
                        MobileImageInfoMaganger.getInstance().loadMobileImageInfo(responseBody)
                    } else {
                        // Any code other than "00" clears the image directory and the stored image
                        // info. No earlier image data survives a refused request.
                        CommonUtils.clearDirectory("NaLog", File(ConstDefine.mobileImagePath))
                        MobileImageInfoMaganger.getInstance().removeMobileImageInfo()
                    }
                } else {
                    // A null or non-200 response keeps the existing image data. Only a non-"00"
                    // reply or an exception clears it.
                    info.resultCode = "-15"
                }
            } catch (ex: Exception) {
                result = failResult
                // A JSON or network failure also wipes the image data, the same as a refused
                // reply, before "99" is set.
                CommonUtils.clearDirectory("NaLog", File(ConstDefine.mobileImagePath))
                MobileImageInfoMaganger.getInstance().removeMobileImageInfo()
                info.resultCode = "99"
                FileLogger.writeLog(1, "<<< response error : $ex")
            }
            return result
        }
    }

    private class SecuCertConfigWorker(listener: ResponseListener?) : HttpAsyncTaskBase(listener) {
        override fun doInBackground(vararg arg: String?): Any? {
            // Missing arguments become empty strings, so the request is still sent with blank
            // values.
            val domain = arg[1] ?: ""
            val userId = arg[2] ?: ""
            val deptId = arg[3] ?: ""
            try {
                val code = NAProperties.shared.currLanguage.code
                // Three fixed Y/N flags are sent along with the user, the department and the
                // current language code.
                val params = mutableListOf(
                    RequestParam("userId", userId),
                    RequestParam("deptId", deptId),
                    RequestParam("isAppYn", "Y"),
                    RequestParam("isMoblYn", "Y"),
                    RequestParam("isMsgrYn", "N"),
                    RequestParam("langCd", code),
                )
                // The request uses the same fixed 3000 timeout slot as the language list.
                val response = sendRequest(domain, ConstDefine.OPA_GW_URL_SECUCERT_CONFIG, params, 3000L)
                if (response != null && response.code == 200) {
                    val body = response.body?.string()
                    responseBody = body
                    GwResponseParser.parseSecuCertConfig(body, info)
                    if (info.resultCode == "00") {
                        result = successResult
                    }
                } else {
                    info.resultCode = "-15"
                }
            } catch (ex: Exception) {
                result = failResult
                info.resultCode = "99"
                FileLogger.writeLog(1, "<<< response error : $ex")
            }
            return result
        }
    }

    /**
     * Password login worker. Its arguments are id, password, gateway url, deptId and an optional
     * timeout string at indices 1 to 5. The worker is public, so it can be started from outside
     * this object.
     */
    class LoginWorker(listener: ResponseListener?) : HttpAsyncTaskBase(listener) {
        override fun doInBackground(vararg arg: String?): Any? {
            val id = arg[1] ?: ""
            val pw = arg[2] ?: ""
            val url = arg[3] ?: ""
            var deptId = arg[4] ?: ""
            val timeoutValue = arg[5]
            // -1 is kept when the timeout string is null, empty or not a number. A parse failure
            // is only printed, and the request still goes out.
            var timeout = -1L
            if (timeoutValue != null) {
                try {
                    if (!TextUtils.isEmpty(timeoutValue)) {
                        timeout = timeoutValue.toLong()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            try {
                val code = NAProperties.shared.currLanguage.code
                val params = ArrayList<RequestParam>()
                params.add(RequestParam("url", url))
                params.add(RequestParam("id", id))
                params.add(RequestParam("password", pw))
                params.add(RequestParam("lang", code))
                params.add(RequestParam("deptId", deptId))
                val departmentList = NADataStore.shared.departmentList
                // If the caller gave no deptId and departments are known, loginDeptId uses the
                // first department's id, trimmed of spaces and control characters. The earlier
                // deptId parameter keeps the caller's value. Example: deptId "" and first
                // department " D01 " send deptId "" and loginDeptId "D01".
                if (departmentList.size > 0) {
                    if (deptId == "") {
                        deptId = departmentList[0].deptId.trim { it <= ' ' }
                    }
                    params.add(RequestParam("loginDeptId", deptId))
                } else {
                    params.add(RequestParam("loginDeptId", deptId))
                }
                params.add(RequestParam("appCode", ConstDefine.AppCode.AGWMOBL))
                val response = sendRequest(url, ConstDefine.OPA_GW_URL_LOGIN, params, timeout)
                // The HTTP status is recorded before the body is checked. A null response records
                // -1.
                info.statusCode = response?.code ?: -1
                if (response != null && response.code == 200) {
                    responseBody = response.body?.string()
                    val json = JSONObject(responseBody)
                    val resultCode = CommonUtils.getJsonString(json, "result")
                    info.resultCode = resultCode
                    info.resultMsg = CommonUtils.getJsonString(json, "resultMsg")

                    // parseLogin reads the same body after resultCode and resultMsg are filled.
                    // The success check below uses the locally read resultCode, not info.
                    GwResponseParser.parseLogin(responseBody, info)

                    if (resultCode == "00") {
                        result = successResult
                        // Each Set-Cookie header is split on ';'. Every piece, attributes
                        // included, is passed to setCookie for both the gateway and the mobile
                        // domain.
                        val cookies = response.headers("Set-Cookie")
                        val gwDomain = NAProperties.shared.gwDomain
                        val gwMobileDomain = NAProperties.shared.gwMobileDomain
                        FileLogger.writeLog(31, "gwDomain = $gwDomain")
                        FileLogger.writeLog(31, "mobileDomain = $gwMobileDomain")

                        var accessToken = ""
                        var jsessionId = ""
                        for (headerValue in cookies) {
                            for (cookieValue in headerValue.split(";".toRegex()).toTypedArray()) {
                                CookieManager.getInstance().setCookie(gwDomain, cookieValue)
                                CookieManager.getInstance().setCookie(gwMobileDomain, cookieValue)
                                // A later matching piece replaces an earlier one, so the last
                                // match wins. The whole piece is stored, including the leading
                                // space left by the split. For example, "a=1; JSESSIONID=x" yields
                                // " JSESSIONID=x".
                                if (cookieValue.contains("accessToken")) accessToken = cookieValue
                                if (cookieValue.contains("JSESSIONID")) jsessionId = cookieValue
                            }
                        }
                        NAProperties.shared.accessToken = accessToken
                        NAProperties.shared.JSESSOINID = jsessionId
                        // flush writes the cookie store to persistent storage. It runs only after
                        // every piece has been set.
                        CookieManager.getInstance().flush()
                    }
                } else {
                    info.resultCode = "-15"
                }
            } catch (ex: UnknownHostException) {
                result = failResult
                info.statusCode = 1501
                FileLogger.writeLog(1, "<<< response error : $ex")
            } catch (ex: ConnectException) {
                result = failResult
                info.statusCode = 1502
                FileLogger.writeLog(1, "<<< response error : $ex")
            } catch (ex: Exception) {
                result = failResult
                info.resultCode = "99"
                FileLogger.writeLog(1, "<<< response error : $ex")
            }
            return result
        }
    }

    /**
     * This follows the LoginWorker flow with the indices shifted: id, url, deptId, JWT, key ID and
     * timeout sit at 1 to 6. No password parameter is sent.
     */
    class FidoLoginWorker(listener: ResponseListener?) : HttpAsyncTaskBase(listener) {
        override fun doInBackground(vararg arg: String?): Any? {
            val id = arg[1] ?: ""
            val url = arg[2] ?: ""
            var deptId = arg[3] ?: ""
            val fidoAuthJWT = arg[4] ?: ""
            val fidoAuthKeyID = arg[5] ?: ""
            val timeoutValue = arg[6]
            var timeout = -1L
            if (timeoutValue != null) {
                try {
                    if (!TextUtils.isEmpty(timeoutValue)) {
                        timeout = timeoutValue.toLong()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            // Only the id, domain, department and raw timeout string are logged. The JWT and key
            // ID are left out of the log line.
            FileLogger.writeLog(
                31,
                String.format(
                    ">>> id = %s, domain = %s, deptID = %s, timeout = %s",
                    id,
                    url,
                    deptId,
                    timeoutValue,
                ),
            )
            try {
                val code = NAProperties.shared.currLanguage.code
                val params = ArrayList<RequestParam>()
                params.add(RequestParam("id", id))
                params.add(RequestParam("lang", code))
                params.add(RequestParam("url", url))
                params.add(RequestParam("deptId", deptId))
                // Each FIDO value is added only when non-empty. An empty JWT or key ID omits that
                // parameter entirely.
                if (!TextUtils.isEmpty(fidoAuthJWT)) {
                    params.add(RequestParam("fidoAuthJWT", fidoAuthJWT))
                }
                if (!TextUtils.isEmpty(fidoAuthKeyID)) {
                    params.add(RequestParam("fidoAuthKeyID", fidoAuthKeyID))
                }
                val departmentList = NADataStore.shared.departmentList
                if (departmentList.size > 0) {
                    if (deptId == "") {
                        // The same fallback as LoginWorker applies: an empty deptId takes the
                        // first department's trimmed id for loginDeptId only.
                        deptId = departmentList[0].deptId.trim { it <= ' ' }
                    }
                    params.add(RequestParam("loginDeptId", deptId))
                } else {
                    params.add(RequestParam("loginDeptId", deptId))
                }
                params.add(RequestParam("appCode", ConstDefine.AppCode.AGWMOBL))
                val response = sendRequest(url, ConstDefine.OPA_GW_URL_LOGIN, params, timeout)
                info.statusCode = response?.code ?: -1
                if (response != null && response.code == 200) {
                    responseBody = response.body?.string()
                    val json = JSONObject(responseBody)
                    val resultCode = CommonUtils.getJsonString(json, "result")
                    info.resultCode = resultCode
                    info.resultMsg = CommonUtils.getJsonString(json, "resultMsg")

                    // As in LoginWorker, the success check below uses the locally read resultCode.
                    GwResponseParser.parseLogin(responseBody, info)

                    if (resultCode == "00") {
                        result = successResult
                        val cookies = response.headers("Set-Cookie")
                        val gwDomain = NAProperties.shared.gwDomain
                        val gwMobileDomain = NAProperties.shared.gwMobileDomain
                        FileLogger.writeLog(31, "gwDomain = $gwDomain")
                        FileLogger.writeLog(31, "mobileDomain = $gwMobileDomain")

                        var accessToken = ""
                        var jsessionId = ""
                        for (headerValue in cookies) {
                            for (cookieValue in headerValue.split(";".toRegex()).toTypedArray()) {
                                CookieManager.getInstance().setCookie(gwDomain, cookieValue)
                                CookieManager.getInstance().setCookie(gwMobileDomain, cookieValue)
                                if (cookieValue.contains("accessToken")) accessToken = cookieValue
                                if (cookieValue.contains("JSESSIONID")) jsessionId = cookieValue
                            }
                        }
                        NAProperties.shared.accessToken = accessToken
                        NAProperties.shared.JSESSOINID = jsessionId
                        CookieManager.getInstance().flush()
                    }
                } else {
                    info.resultCode = "-15"
                }
            } catch (ex: UnknownHostException) {
                result = failResult
                info.statusCode = 1501
                FileLogger.writeLog(1, "<<< response error : $ex")
            } catch (ex: ConnectException) {
                result = failResult
                info.statusCode = 1502
                FileLogger.writeLog(1, "<<< response error : $ex")
            } catch (ex: Exception) {
                result = failResult
                info.resultCode = "99"
                FileLogger.writeLog(1, "<<< response error : $ex")
            }
            return result
        }
    }

    /**
     * Logs in with a certifyToken sent as a JSON body rather than form parameters. The cookie and
     * token handling afterwards matches LoginWorker.
     */
    class SignLogonWorker(listener: ResponseListener?) : HttpAsyncTaskBase(listener) {
        override fun doInBackground(vararg arg: String?): Any? {
            val domain = arg[1] ?: ""
            val certifyToken = arg[2] ?: ""
            try {
                val jsonData = JSONObject()
                jsonData.put("certifyToken", certifyToken)

                // sendBodyRequest takes the serialized JSON and the shared media type. A missing
                // token is sent as an empty certifyToken value.
                val response = sendBodyRequest(
                    domain,
                    ConstDefine.OPA_GW_URL_SIGN_LOGON,
                    jsonData.toString(),
                    GatewayApi.getJsonMediaType(),
                )
                // The response is used without a null check, so there is no -1 fallback here,
                // unlike the form logins.
                info.statusCode = response.code
                if (response.code == 200) {
                    responseBody = response.body?.string()
                    val json = JSONObject(responseBody)
                    val resultCode = CommonUtils.getJsonString(json, "result")
                    info.resultCode = resultCode
                    info.resultMsg = CommonUtils.getJsonString(json, "resultMsg")

                    GwResponseParser.parseLogin(responseBody, info)

                    if (resultCode == "00") {
                        result = successResult
                        // Cookies are split and copied the same way as in LoginWorker. The last
                        // piece containing each name is the one stored.
                        val cookies = response.headers("Set-Cookie")
                        val gwDomain = NAProperties.shared.gwDomain
                        val gwMobileDomain = NAProperties.shared.gwMobileDomain
                        FileLogger.writeLog(31, "gwDomain = $gwDomain")
                        FileLogger.writeLog(31, "mobileDomain = $gwMobileDomain")

                        var accessToken = ""
                        var jsessionId = ""
                        for (headerValue in cookies) {
                            for (cookieValue in headerValue.split(";".toRegex()).toTypedArray()) {
                                CookieManager.getInstance().setCookie(gwDomain, cookieValue)
                                CookieManager.getInstance().setCookie(gwMobileDomain, cookieValue)
                                if (cookieValue.contains("accessToken")) accessToken = cookieValue
                                if (cookieValue.contains("JSESSIONID")) jsessionId = cookieValue
                            }
                        }
                        NAProperties.shared.accessToken = accessToken
                        NAProperties.shared.JSESSOINID = jsessionId
                        CookieManager.getInstance().flush()
                    }
                } else {
                    info.resultCode = "-15"
                }
            } catch (ex: UnknownHostException) {
                result = failResult
                info.statusCode = 1501
                FileLogger.writeLog(1, "<<< response error : $ex")
            } catch (ex: ConnectException) {
                result = failResult
                info.statusCode = 1502
                FileLogger.writeLog(1, "<<< response error : $ex")
            } catch (ex: Exception) {
                result = failResult
                info.resultCode = "99"
                FileLogger.writeLog(1, "<<< response error : $ex")
            }
            return result
        }
    }

    private class LogoutWorker(listener: ResponseListener?) : HttpAsyncTaskBase(listener) {
        override fun doInBackground(vararg arg: String?): Any? {
            try {
                val domain = arg[1]
                // No parameters are sent. The reply body is stored but not parsed, so only the
                // HTTP status decides success.
                val response = sendRequest(domain, ConstDefine.OPA_GW_URL_LOGOUT, null)
                if (response != null && response.code == 200) {
                    result = successResult
                    responseBody = response.body?.string()
                } else {
                    info.resultCode = "-15"
                }
            } catch (ex: Exception) {
                // Exceptions are only logged; result and resultCode keep their earlier values.
                FileLogger.writeLog(1, "<<< response error : $ex")
            }
            return result
        }
    }

    private class PushLoginWorker(listener: ResponseListener?) : HttpAsyncTaskBase(listener) {
        override fun doInBackground(vararg arg: String?): Any? {
            // The indices follow requestPushLogin: 1 url, 2 empId, 3 token, 4 appKindCd, 5
            // platformTypCd, 6 OS version, 7 model, 8 lang, 9 noticeKind and 10 deviceStatus.
            val url = arg[1]
            val empId = arg[2]
            val fcmToken = arg[3]
            val appKindCd = arg[4]
            val platformTypCd = arg[5]
            val platformVer = arg[6]
            val modelName = arg[7]
            val lang = arg[8]
            val noticeKind = arg[9]
            val deviceStatus = arg[10]
            try {
                // The query is appended directly to url, so the url must already end in '?' or
                // '&'. Only empId and fcmToken are URL-encoded. A null lang or deviceStatus is
                // sent as the text null.
                val requestUrl = url + ("empId=" + URLEncoder.encode(empId)) +
                    ("&fcmToken=" + URLEncoder.encode(fcmToken)) +
                    ("&appKindCd=" + appKindCd) +
                    ("&platformTypCd=" + platformTypCd) +
                    ("&platformVer=" + platformVer) +
                    ("&modelName=" + modelName) +
                    ("&lang=" + lang) +
                    ("&noticeKind=" + noticeKind) +
                    ("&deviceStatus=" + deviceStatus)
                val response = sendUrlRequest(requestUrl)
                if (response != null && response.code == 200) {
                    val body = response.body?.string() ?: ""
                    responseBody = body
                    GatewayApi.parsePushResult(body, pushInfo)
                    // Push replies succeed on resultCode "1", not on "00" as the gateway calls do.
                    if ("1" == pushInfo.resultCode) {
                        result = successResult
                    }
                }
            } catch (ex: Exception) {
                FileLogger.writeLog(4, ">>> response error : $ex")
                FileLogger.writeLog(4, ">>> 재요청")
                try {
                    // On any exception the base class's client and request fields are executed
                    // once more instead of rebuilding the URL. A second failure is only logged.
                    val response = client.newCall(request).execute()
                    if (response.code == 200) {
                        // A null body makes !! throw, and the retry catch absorbs it.
                        val body = response.body!!.string()
                        responseBody = body
                        GatewayApi.parsePushResult(body, pushInfo)
                        if ("1" == pushInfo.resultCode) {
                            result = successResult
                        }
                    }
                } catch (retryError: Exception) {
                    FileLogger.writeLog(4, ">>> response error 2 : $retryError")
                }
            }
            return result
        }
    }

    private class PushLogoutWorker(listener: ResponseListener?) : HttpAsyncTaskBase(listener) {
        override fun doInBackground(vararg arg: String?): Any? {
            val url = arg[1]
            val empId = arg[2]
            val fcmToken = arg[3]
            val appKindCd = arg[4]
            val platformTypCd = arg[5]
            try {
                // This builds the same raw query as the push login, with only the first four
                // fields. empId and fcmToken are encoded.
                val requestUrl = url + ("empId=" + URLEncoder.encode(empId)) +
                    ("&fcmToken=" + URLEncoder.encode(fcmToken)) +
                    ("&appKindCd=" + appKindCd) +
                    ("&platformTypCd=" + platformTypCd)
                val response = sendUrlRequest(requestUrl)
                if (response != null && response.code == 200) {
                    val body = response.body?.string() ?: ""
                    responseBody = body
                    GatewayApi.parsePushResult(body, pushInfo)
                    if ("1" == pushInfo.resultCode) {
                        result = successResult
                    }
                }
            } catch (ex: Exception) {
                FileLogger.writeLog(4, ">>> response error : $ex")
                FileLogger.writeLog(4, ">>> 재요청")
                try {
                    // The retry works as in PushLoginWorker: one more call with the base class's
                    // client and request, and errors are only logged.
                    val response = client.newCall(request).execute()
                    if (response.code == 200) {
                        val body = response.body!!.string()
                        responseBody = body
                        GatewayApi.parsePushResult(body, pushInfo)
                        if ("1" == pushInfo.resultCode) {
                            result = successResult
                        }
                    }
                } catch (retryError: Exception) {
                    FileLogger.writeLog(4, ">>> response error 2 : $retryError")
                }
            }
            return result
        }
    }

    private class PushSettingWorker(listener: ResponseListener?) : HttpAsyncTaskBase(listener) {
        override fun doInBackground(vararg arg: String?): Any? {
            val url = arg[1]
            val empId = arg[2]
            val fcmToken = arg[3]
            val appKindCd = arg[4]
            val platformTypCd = arg[5]
            // The flag is set before any request, so it is already true on every return path.
            useAltResult = true
            try {
                val requestUrl = url + ("empId=" + URLEncoder.encode(empId)) +
                    ("&fcmToken=" + URLEncoder.encode(fcmToken)) +
                    ("&appKindCd=" + appKindCd) +
                    ("&platformTypCd=" + platformTypCd)
                val response = sendUrlRequest(requestUrl)
                if (response != null && response.code == 200) {
                    val body = response.body?.string() ?: ""
                    responseBody = body
                    // The device-info parser fills pushInfo with the code, the kinds and the
                    // device status used below.
                    GwResponseParser.parseDeviceInfo(body, pushInfo)
                    // Both "1" and "2" count as success here. The other push calls accept only
                    // "1".
                    if ("1" == pushInfo.resultCode || "2" == pushInfo.resultCode) {
                        result = successResult
                        // noticeKind is capped at moduleKind. For example, noticeKind 3 with
                        // moduleKind 1 stores 1.
                        NAProperties.shared.noticeKind = min(pushInfo.noticeKind, pushInfo.moduleKind)
                        NAProperties.shared.moduleKind = pushInfo.moduleKind
                        // A missing device status falls back to stop. Push is enabled only when
                        // the status equals use exactly.
                        NAProperties.shared.deviceStatus = pushInfo.deviceStatus ?: DeviceStatusType.stop.value
                        NAProperties.shared.pushEnable = DeviceStatusType.use.value == pushInfo.deviceStatus
                    }
                }
            } catch (ex: Exception) {
                FileLogger.writeLog(4, ">>> response error : $ex")
                FileLogger.writeLog(4, ">>> 재요청")
                try {
                    val response = client.newCall(request).execute()
                    if (response.code == 200) {
                        val body = response.body!!.string()
                        responseBody = body
                        GwResponseParser.parseDeviceInfo(body, pushInfo)
                        if ("1" == pushInfo.resultCode || "2" == pushInfo.resultCode) {
                            result = successResult
                            NAProperties.shared.noticeKind = min(pushInfo.noticeKind, pushInfo.moduleKind)
                            NAProperties.shared.moduleKind = pushInfo.moduleKind
                            NAProperties.shared.deviceStatus = pushInfo.deviceStatus ?: DeviceStatusType.stop.value
                            NAProperties.shared.pushEnable = DeviceStatusType.use.value == pushInfo.deviceStatus
                        }
                    }
                } catch (retryError: Exception) {
                    FileLogger.writeLog(4, ">>> response error 2 : $retryError")
                }
            }
            // Any outcome other than success, including exceptions on both attempts, turns push
            // off and sets the status to stop. The writes above happen only on success, so nothing
            // from a failed call survives.
            if (successResult != result) {
                NAProperties.shared.pushEnable = false
                NAProperties.shared.deviceStatus = DeviceStatusType.stop.value
            }
            // This flag follows the final device status. It is true only after a successful reply
            // whose status is use.
            NAProperties.shared.registeredFcmToken = 
                NAProperties.shared.deviceStatus == DeviceStatusType.use.value
            
            return result
        }
    }

    private class PushNotiInfoWorker(listener: ResponseListener?) : HttpAsyncTaskBase(listener) {
        override fun doInBackground(vararg arg: String?): Any? {
            // The indices follow requestPushNotiInfo: 4 appKindCd, 5 noticeKind, 6 platformTypCd,
            // then version, model, lang and deviceStatus.
            val url = arg[1]
            val empId = arg[2]
            val fcmToken = arg[3]
            val appKindCd = arg[4]
            val noticeKind = arg[5]
            val platformTypCd = arg[6]
            val platformVer = arg[7]
            val modelName = arg[8]
            val lang = arg[9]
            val deviceStatus = arg[10]
            // The push settings screen reads serverErrMsg/resultMsg of a refused save from pushInfo.
            useAltResult = true
            try {
                // The query order here differs from the push login, with noticeKind placed right
                // after appKindCd. As before, only empId and fcmToken are encoded.
                val requestUrl = url + ("empId=" + URLEncoder.encode(empId)) +
                    ("&fcmToken=" + URLEncoder.encode(fcmToken)) +
                    ("&appKindCd=" + appKindCd) +
                    ("&noticeKind=" + noticeKind) +
                    ("&platformTypCd=" + platformTypCd) +
                    ("&platformVer=" + platformVer) +
                    ("&modelName=" + modelName) +
                    ("&lang=" + lang) +
                    ("&deviceStatus=" + deviceStatus)
                val response = sendUrlRequest(requestUrl)
                if (response != null && response.code == 200) {
                    val body = response.body?.string() ?: ""
                    responseBody = body
                    GatewayApi.parsePushResult(body, pushInfo)
                    if ("1" == pushInfo.resultCode) {
                        result = successResult
                    }
                }
            } catch (ex: Exception) {
                FileLogger.writeLog(4, ">>> response error : $ex")
                FileLogger.writeLog(4, ">>> 재요청")
                try {
                    // The retry repeats the call once with the base class's client and request.
                    // Its reply is parsed the same way.
                    val response = client.newCall(request).execute()
                    if (response.code == 200) {
                        val body = response.body!!.string()
                        responseBody = body
                        GatewayApi.parsePushResult(body, pushInfo)
                        if ("1" == pushInfo.resultCode) {
                            result = successResult
                        }
                    }
                } catch (retryError: Exception) {
                    FileLogger.writeLog(4, ">>> response error 2 : $retryError")
                }
            }
            return result
        }
    }

    private class HolidayInfoListWorker(listener: ResponseListener?) : HttpAsyncTaskBase(listener) {
        override fun doInBackground(vararg arg: String?): Any? {
            try {
                val domain = arg[1]
                val cmpId = arg[2] ?: ""
                val empId = arg[3] ?: ""
                val reqDt = arg[4]
                // Each id is Base64-encoded and trimmed to drop the trailing newline that
                // Base64.DEFAULT adds. reqDt is added unencoded.
                val encodedCmpId = Base64.encodeToString(
                    cmpId.toByteArray(charset("UTF-8")),
                    Base64.DEFAULT
                ).trim()
                val encodedEmpId = Base64.encodeToString(
                    empId.toByteArray(charset("UTF-8")),
                    Base64.DEFAULT
                ).trim()
                val query = "?cmpId=" + encodedCmpId + "&empId=" + encodedEmpId + "&reqDt=" + reqDt
                // The query is joined into the path argument, so no separate parameters are
                // passed. The timeout slot is fixed at 3000.
                val response = sendRequest(domain, ConstDefine.OPA_GW_URL_GET_HOLIDAYINFOLIST + query, null, 3000L)
                if (response != null && response.code == 200) {
                    responseBody = response.body?.string()
                    val json = JSONObject(responseBody)
                    info.resultCode = CommonUtils.getJsonString(json, "resultCode")
                    info.resultMsg = CommonUtils.getJsonString(json, "resultMsg")
                    // Success accepts "0" or "01". A null or non-200 reply sets no code at all,
                    // unlike the other gateway workers.
                    if ("0" == info.resultCode || "01" == info.resultCode) {
                        result = successResult
                    }
                }
            } catch (ex: Exception) {
                // Errors are only logged; result and resultCode stay as they were.
                FileLogger.writeLog(1, "<<< response error : $ex")
            }
            return result
        }
    }
}
