// The groupware stand-in's (GwStandIn) push-server endpoints: the device registration the app
// asks for (IF_MPUSH_getPushSettingInfo), registers (IF_MPUSH_login), removes (IF_MPUSH_logout)
// and changes (IF_MPUSH_setMoblNotiInfo). Each reply is computed from the request and the
// registrations kept here, per employee id and FCM token.
package stubs.gw

import org.json.JSONObject

/**
 * Keeps push registrations in memory, keyed by "empId/fcmToken", and answers four endpoints that
 * install registers under API; install must run before any request, since every reply reads the
 * server's gwVer. Each handler first calls caller, which rejects with code "0" unless appKindCd is
 * "02", platformTypCd is "A", the token is not empty and some user has that empId. login creates
 * or overwrites a device, setNotiInfo changes only one already registered, and logout removes it;
 * both login and setNotiInfo require noticeKind in 0..7 and deviceStatus U or S.
 */
class PushDevice(val empId: String, val fcmToken: String) {
    var noticeKind = PushEndpoints.ALL_KINDS
    var deviceStatus = "U"
    var platformVer = ""
    var modelName = ""
    var lang = ""
}

class PushEndpoints : GwModule {
    /** Registered devices, keyed by "empId/fcmToken". */
    val devices = LinkedHashMap<String, PushDevice>()
    /** Modules (mail 1, note 2, bio 4) the push server offers each employee; all when absent. */
    val moduleKinds = LinkedHashMap<String, Int>()
    var mPushVer = "2.0.1"

    private lateinit var server: GwStandIn

    override fun install(server: GwStandIn) {
        this.server = server
        server.handle(API + "IF_MPUSH_getPushSettingInfo") { settingInfo(it) }
        server.handle(API + "IF_MPUSH_login") { login(it) }
        server.handle(API + "IF_MPUSH_logout") { logout(it) }
        server.handle(API + "IF_MPUSH_setMoblNotiInfo") { setNotiInfo(it) }
    }

    fun device(empId: String, fcmToken: String): PushDevice? = devices[key(empId, fcmToken)]

    private fun key(empId: String, fcmToken: String) = "$empId/$fcmToken"

    private fun reply(code: String, message: String = "") = JSONObject()
        .put("resultCode", code).put("resultMsg", message).put("serverErrMsg", if (code == "1" || code == "2") "" else message)
        .put("gwVer", server.state.gwVer).put("mPushVer", mPushVer)

    /** The request's employee and token, or the failure reply when either is unknown or empty. */
    private fun caller(request: GwRequest): Pair<Pair<String, String>?, GwReply?> {
        val empId = request.param("empId") ?: ""
        val token = request.param("fcmToken") ?: ""
        if (request.param("appKindCd") != "02" || request.param("platformTypCd") != "A") {
            return null to GwReply.json(reply("0", "unsupported app kind or platform"))
        }
        if (token.isEmpty()) return null to GwReply.json(reply("0", "fcmToken missing"))
        if (server.state.users.values.none { it.empId == empId }) {
            return null to GwReply.json(reply("0", "no employee '$empId'"))
        }
        return (empId to token) to null
    }

    private fun settingInfo(request: GwRequest): GwReply {
        val (who, failure) = caller(request)
        val (empId, token) = who ?: return failure!!
        val known = device(empId, token)
        // "1": this device is registered; "2": not yet, the defaults a registration would get.
        return GwReply.json(
            reply(if (known != null) "1" else "2")
                .put("noticeKind", known?.noticeKind ?: ALL_KINDS)
                .put("moduleKind", moduleKinds[empId] ?: ALL_KINDS)
                .put("deviceStatus", known?.deviceStatus ?: "U")
        )
    }

    private fun login(request: GwRequest): GwReply {
        val (who, failure) = caller(request)
        val (empId, token) = who ?: return failure!!
        val status = request.param("deviceStatus") ?: ""
        val kind = request.param("noticeKind")?.toIntOrNull()
        if (status != "U" && status != "S") return GwReply.json(reply("0", "deviceStatus must be U or S"))
        if (kind == null || kind < 0 || kind > ALL_KINDS) return GwReply.json(reply("0", "bad noticeKind"))
        val device = devices.getOrPut(key(empId, token)) { PushDevice(empId, token) }
        device.noticeKind = kind
        device.deviceStatus = status
        device.platformVer = request.param("platformVer") ?: ""
        device.modelName = request.param("modelName") ?: ""
        device.lang = request.param("lang") ?: ""
        return GwReply.json(reply("1"))
    }

    private fun logout(request: GwRequest): GwReply {
        val (who, failure) = caller(request)
        val (empId, token) = who ?: return failure!!
        return if (devices.remove(key(empId, token)) != null) GwReply.json(reply("1"))
        else GwReply.json(reply("0", "device not registered"))
    }

    private fun setNotiInfo(request: GwRequest): GwReply {
        val (who, failure) = caller(request)
        val (empId, token) = who ?: return failure!!
        val device = device(empId, token) ?: return GwReply.json(reply("0", "device not registered"))
        val kind = request.param("noticeKind")?.toIntOrNull()
        val status = request.param("deviceStatus") ?: ""
        if (kind == null || kind < 0 || kind > ALL_KINDS) return GwReply.json(reply("0", "bad noticeKind"))
        if (status != "U" && status != "S") return GwReply.json(reply("0", "deviceStatus must be U or S"))
        device.noticeKind = kind
        device.deviceStatus = status
        request.param("lang")?.let { device.lang = it }
        return GwReply.json(reply("1"))
    }

    companion object {
        const val API = "/ekp/service/openapi/"
        /** mail 1 | note 2 | bio 4. */
        const val ALL_KINDS = 7
    }
}
