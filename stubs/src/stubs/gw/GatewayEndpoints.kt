// The groupware stand-in's (GwStandIn) gateway endpoints used by start-up and login: language
// list, additional check (departments of an id), app logo/branding, login, security-certificate
// config, sign-logon, logout, holidays, and the web pages the login and main screens open.
// Every reply is computed from the request and GwState.
package stubs.gw

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

object GatewayEndpoints : GwModule {
    const val API = "/ekp/service/openapi/"

    override fun install(server: GwStandIn) {
        val state = server.state
        server.handle(API + "IF_HAPP_007_getLangList") { languageList(state) }
        server.handle(API + "IF_HAPP_005_mobileAdditionalCheck") { additionalCheck(server, it) }
        server.handle(API + "IF_HAPP_009_getAppLogo") { appLogo(state, it) }
        server.handlePrefix("/stub/images/") { image(state, it) }
        server.handle(API + "IF_HAPP_000_mobileAppsLogin") { login(server, it) }
        server.handle(API + "IF_GWER_020_checkSecuCertConfig") { secuCertConfig(state, it) }
        server.handle(API + "IF_GWER_signLogOn") { signLogon(server, it) }
        server.handle(API + "IF_HAPP_003_mobileAppsLogout") { logout(state, it) }
        server.handle(API + "IF_HAPP_016_getHolidayInfoList") { holidays(state, it) }
        server.handlePrefix("/ekp/moblmain/") { mobilePage(state, it) }
        server.handle("/ekp/moblview/openapi/IF_HAPP_010_changePassword") { changePasswordPage(state, it) }
        server.handle("/ekp/moblview/secuCert") { secondAuthPage(state, it) }
        server.handle("/ekp/moblview/momdm/mdmMeCert") { personalAuthPage(state, it) }
        server.handle("/html/pop_privacy.html") { GwReply.html(page("Privacy policy", "<p>Personal information handled by ${server.domain}.</p>")) }
    }

    /** FIDO login (fidoAuthJWT + fidoAuthKeyID) is checked by this, when an area sets it. */
    var fidoLoginCheck: ((GwRequest) -> GwUser?)? = null

    private fun result(code: String, message: String = "") = JSONObject().put("result", code).put("resultMsg", message)

    private fun languageList(state: GwState): GwReply {
        val langs = JSONArray()
        state.languages.forEach { (code, name) -> langs.put(JSONObject().put("code", code).put("name", name)) }
        return GwReply.json(result("00").put("lang", langs))
    }

    private fun decodeId(value: String?): String? = try {
        value?.trim()?.let { String(Base64.getMimeDecoder().decode(it), Charsets.UTF_8) }
    } catch (e: IllegalArgumentException) {
        null
    }

    private fun additionalCheck(server: GwStandIn, request: GwRequest): GwReply {
        val id = decodeId(request.param("id")) ?: return GwReply.json(result("-1", "id missing"))
        val user = server.state.users[id]
            ?: return GwReply.json(result("-14", "No user '$id'").put("kisaIssue", "N").put("dept", JSONArray()))
        val depts = JSONArray()
        for (dept in user.depts) {
            depts.put(
                JSONObject()
                    .put("cmpId", dept.cmpId).put("cmpName", dept.cmpName)
                    .put("deptId", dept.deptId).put("deptName", dept.deptName)
                    .put("userId", user.id).put("empId", user.empId).put("empName", user.empName)
                    .put("additionValue", "${dept.cmpId}|${dept.deptId}|${server.domain}")
                    .put("additionText", "${dept.cmpName} / ${dept.deptName}")
                    .put("fidoAuthYN", yn(dept.fidoAuthYN)).put("userAuthYN", yn(dept.userAuthYN))
                    .put("bioCertRegRequiredYN", yn(dept.bioCertRegRequiredYN))
                    .put("meCertRequiredYN", yn(dept.meCertRequiredYN))
                    .put("psnEmailCertUseYN", "N")
                    .put("bassDeptYn", yn(dept === user.depts.first())).put("bassAfftlsYn", "Y"),
            )
        }
        return GwReply.json(
            result("00").put("autoLoginYN", yn(user.autoLoginAllowed)).put("deviceCertYN", "N")
                .put("naonCallUseYn", "N").put("kisaIssue", "N").put("dept", depts),
        )
    }

    private fun appLogo(state: GwState, request: GwRequest): GwReply {
        val cmpId = request.param("cmpId") ?: ""
        val images = state.images[cmpId] ?: return GwReply.json(result("01", "No branding for '$cmpId'"))
        val screenSize = request.param("screenSize") ?: "HD"
        val imageArray = JSONArray()
        images.forEach {
            imageArray.put(
                JSONObject().put("useCode", it.useCode).put("url", state.imageUrl(it))
                    .put("screenSize", screenSize).put("hash", GwState.headSha1Hex(it.data)),
            )
        }
        val colorArray = JSONArray()
        state.colors[cmpId]?.forEach { (code, color) -> colorArray.put(JSONObject().put("useCode", code).put("color", color)) }
        return GwReply.json(result("00").put("colors", colorArray).put("images", imageArray))
    }

    private fun image(state: GwState, request: GwRequest): GwReply {
        val image = state.findImage(request.path.substringAfterLast('/')) ?: return GwReply.notFound(request.path)
        return GwReply.bytes(image.data, "image/png")
    }

    private fun login(server: GwStandIn, request: GwRequest): GwReply {
        val state = server.state
        val id = request.param("id") ?: ""
        val fidoJwt = request.param("fidoAuthJWT")
        val user: GwUser? = if (!fidoJwt.isNullOrEmpty()) {
            fidoLoginCheck?.invoke(request)?.takeIf { it.id == id }
        } else {
            state.users[id]?.takeIf { GwState.sha256Hex(it.password) == request.param("password") }
        }
        if (user == null) return GwReply.json(result("-14", "Wrong id or password"))
        if (!user.groupwareUser) return GwReply.json(result("02", "Not a groupware user"))
        val deptId = request.param("loginDeptId")?.takeIf { d -> user.depts.any { it.deptId == d } }
            ?: user.depts.first().deptId
        user.expiredCode?.let { code ->
            val token = java.util.UUID.randomUUID().toString()
            state.certifyTokens[token] = user to deptId
            return GwReply.json(result(code, "The password has expired.").put("data", JSONObject().put("certifyToken", token)))
        }
        return loggedIn(server, user, deptId)
    }

    private fun loggedIn(server: GwStandIn, user: GwUser, deptId: String): GwReply {
        val state = server.state
        val session = state.newSession(user, deptId)
        val data = JSONObject()
            .put("mobileDomain", server.mobileDomain).put("mobileMailDomain", server.mobileDomain)
            .put("empId", user.empId).put("empName", user.empName)
            .put("msgUseYN", yn(user.messengerUse)).put("gwVer", state.gwVer).put("pushMode", "")
            .put("gwUrl", JSONObject().put("home", state.homePath).put("post", state.postPath).put("share", state.sharePath))
            .put("incommingCall", JSONObject().put("incommingCallListVersion", "").put("incommingCallDisplayYN", "N"))
            .put("secuCert", JSONObject().put("isSecuCertUseYn", yn(user.secuCertRequired)).put("secuCertURL", "/ekp/moblview/secuCert"))
            .put("certifyToken", "")
        return GwReply.json(result("00").put("data", data))
            .header("Set-Cookie", "JSESSIONID=${session.id}; Path=/")
            .header("Set-Cookie", "accessToken=${session.accessToken}; Path=/")
    }

    private fun secuCertConfig(state: GwState, request: GwRequest): GwReply {
        val user = state.users[request.param("userId") ?: ""]
            ?: return GwReply.json(JSONObject().put("resultCode", "-1").put("resultMsg", "No user"))
        return GwReply.json(
            JSONObject().put("resultCode", "00").put("resultMsg", "")
                .put("isGwIpBlocking", yn(user.ipBlocked)).put("isSecuCertUseYn", yn(user.secuCertRequired))
                .put("secuCertURL", "/ekp/moblview/secuCert?userId=${user.id}"),
        )
    }

    private fun signLogon(server: GwStandIn, request: GwRequest): GwReply {
        val token = try {
            JSONObject(request.body).optString("certifyToken")
        } catch (e: Exception) {
            ""
        }
        val (user, deptId) = server.state.certifyTokens.remove(token)
            ?: return GwReply.json(result("-13", "Unknown certify token"))
        return loggedIn(server, user, deptId)
    }

    private fun logout(state: GwState, request: GwRequest): GwReply {
        val session = request.cookies["JSESSIONID"]?.let { state.sessions.remove(it) }
        return GwReply.json(result(if (session != null) "00" else "01", if (session != null) "" else "No session"))
    }

    private fun holidays(state: GwState, request: GwRequest): GwReply {
        val cmpId = decodeId(request.param("cmpId")) ?: ""
        val day = request.param("reqDt") ?: SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val holiday = state.holidays[cmpId]?.contains(day) == true
        return GwReply.json(JSONObject().put("resultCode", if (holiday) "0" else "01").put("resultMsg", ""))
    }

    private fun mobilePage(state: GwState, request: GwRequest): GwReply {
        val session = state.sessionOf(request)
            ?: return GwReply.html(page("Session expired", "<p>Please log in again.</p>"), 401)
        val title = when (request.path) {
            state.homePath -> "Home"
            state.postPath -> "Post"
            else -> request.path.substringAfterLast('/')
        }
        return GwReply.html(page(title, "<p>${session.user.empName}</p><ul id=\"mainMenuList\"></ul>"))
    }

    private fun changePasswordPage(state: GwState, request: GwRequest): GwReply {
        val user = state.users[request.param("userId") ?: ""] ?: return GwReply.notFound(request.path)
        return GwReply.html(page("Change password", "<p>${user.empName}</p><form><input type=\"password\" name=\"newPassword\"/></form>"))
    }

    private fun secondAuthPage(state: GwState, request: GwRequest): GwReply {
        val session = state.sessionOf(request)
            ?: return GwReply.html(page("Session expired", "<p>Please log in again.</p>"), 401)
        return GwReply.html(page("Second authentication", "<p>${session.user.empName}</p>"))
    }

    private fun personalAuthPage(state: GwState, request: GwRequest): GwReply {
        val user = state.users[request.param("userId") ?: ""] ?: return GwReply.notFound(request.path)
        return GwReply.html(page("Personal authentication", "<p>${user.empName}</p>"))
    }

    private fun page(title: String, body: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>"

    private fun yn(flag: Boolean) = if (flag) "Y" else "N"
}
