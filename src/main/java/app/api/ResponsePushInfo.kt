/*
 * Extends the base response with push fields: server error text, notice and module kinds, gateway
 * and push versions, and device status.
 */
package app.api

class ResponsePushInfo : ResponseInfo2() {
    /**
     * String fields start null and the kinds start at 0 until assigned.
     */
    var serverErrMsg: String? = null
    var noticeKind: Int = 0
    var gwVer: String? = null
    var mPushVer: String? = null
    var moduleKind: Int = 0
    var deviceStatus: String? = null

    /**
     * Replaces the parent's format and prints only resultCode, resultMsg and statusCode from the
     * parent, with most values wrapped in single quotes.
     */
    override fun toString(): String {
        return "ResponsePushInfo{" +
                "serverErrMsg='" + serverErrMsg + '\''.toString() +
                ", noticeKind=" + noticeKind +
                ", gwVer='" + gwVer + '\''.toString() +
                ", mPushVer='" + mPushVer + '\''.toString() +
                ", moduleKind='" + moduleKind + '\''.toString() +
                ", resultCode='" + resultCode + '\''.toString() +
                ", resultMsg='" + resultMsg + '\''.toString() +
                ", empId='null'" +
                ", statusCode=" + statusCode +
                ", deviceStatus=" + deviceStatus +
                "}"
    }
}

// The name GatewayApi's push parser uses for it
typealias ResponseInfo = ResponsePushInfo
