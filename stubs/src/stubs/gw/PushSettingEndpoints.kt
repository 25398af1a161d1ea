// The groupware stand-in's (GwStandIn) push-setting endpoints, which the push settings screen
// calls on the mobile domain: IF_MPUSH_getPushSettingInfo reads a device's notification settings,
// IF_MPUSH_setMoblNotiInfo writes them. Each device (employee id + push token) keeps its own
// master status ("U" on, "S" off) and notice kinds (bits: 1 mail, 2 note, 4 biometric), limited
// to the modules the server has.
package stubs.gw

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object PushSettingEndpoints : GwModule {
    const val GET_SETTING = "/ekp/service/openapi/IF_MPUSH_getPushSettingInfo"
    const val SET_NOTI = "/ekp/service/openapi/IF_MPUSH_setMoblNotiInfo"

    /** The modules this server sends pushes for (bits as in noticeKind). */
    @Volatile
    var moduleKind = 7

    /** What one device asked for. */
    class Device(val empId: String, val fcmToken: String) {
        var deviceStatus = "U"
        var noticeKind = 7
        var platformVer = ""
        var modelName = ""
        var lang = ""
    }

    /** Devices by "empId|fcmToken"; a device is added with everything on when first seen. */
    val devices: MutableMap<String, Device> = ConcurrentHashMap()

    fun device(empId: String, fcmToken: String): Device =
        devices.getOrPut("$empId|$fcmToken") { Device(empId, fcmToken) }

    override fun install(server: GwStandIn) {
        server.handle(GET_SETTING) { settingInfo(it) }
        server.handle(SET_NOTI) { setNotiInfo(it) }
    }

    private fun reply(code: String, message: String = "", extra: Map<String, Any> = emptyMap()): GwReply {
        val json = JSONObject()
            .put("resultCode", code)
            .put("resultMsg", message)
            .put("serverErrMsg", if (code == "1") "" else message)
            .put("gwVer", "")
            .put("mPushVer", "")
        extra.forEach { (key, value) -> json.put(key, value) }
        return GwReply.json(json)
    }

    /** The common parameters; null when one is missing. */
    private fun deviceOf(request: GwRequest): Device? {
        val empId = request.param("empId").orEmpty()
        val fcmToken = request.param("fcmToken").orEmpty()
        if (empId.isEmpty() || fcmToken.isEmpty()) return null
        if (request.param("appKindCd") != "02" || request.param("platformTypCd") != "A") return null
        return device(empId, fcmToken)
    }

    private fun settingInfo(request: GwRequest): GwReply {
        val device = deviceOf(request) ?: return reply("-1", "empId, fcmToken, appKindCd=02 and platformTypCd=A are required")
        return reply(
            "1", extra = mapOf(
                "noticeKind" to (device.noticeKind and moduleKind),
                "moduleKind" to moduleKind,
                "deviceStatus" to device.deviceStatus,
            )
        )
    }

    private fun setNotiInfo(request: GwRequest): GwReply {
        val device = deviceOf(request) ?: return reply("-1", "empId, fcmToken, appKindCd=02 and platformTypCd=A are required")
        val noticeKind = request.param("noticeKind")?.toIntOrNull()
        if (noticeKind == null || noticeKind < 0 || noticeKind and moduleKind.inv() != 0) {
            return reply("-2", "noticeKind ${request.param("noticeKind")} is not a set of this server's modules ($moduleKind)")
        }
        val status = request.param("deviceStatus")
        if (status != "U" && status != "S") return reply("-3", "deviceStatus must be U or S")
        device.noticeKind = noticeKind
        device.deviceStatus = status
        device.platformVer = request.param("platformVer").orEmpty()
        device.modelName = request.param("modelName").orEmpty()
        device.lang = request.param("lang").orEmpty()
        return reply("1")
    }
}
