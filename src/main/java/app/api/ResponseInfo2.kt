/*
 * Holds a gateway response's result code, message, version and flag fields, and renders them all
 * with toString.
 */
package app.api

open class ResponseInfo2 {

    /**
     * Result code and message start as non-null strings, although their type allows null.
     */
    var resultCode: String? = ""
    var resultMsg: String? = ""

    var appVer: String? = ""
    var updateYn: String? = ""
    /**
     * Unlike the other Yn fields, deviceCertYn starts null and autoLoginYn starts as Y.
     */
    var deviceCertYn: String? = null
    var autoLoginYn: String = "Y"

    /**
     * Stays -1 unless a caller assigns a status.
     */
    var statusCode: Int = -1
    var naonCallUseYn: Boolean = false
    var kisaIssue: Boolean = false
    // The name the affiliates worker reads it under
    val isKisaIssue: Boolean
        get() = kisaIssue

    override fun toString(): String {
        return "ResponseInfo(command=null, " +
                "resultCode=$resultCode, " +
                "resultMsg=$resultMsg, " +
                "retXmlData=, " +
                "appVer=${appVer}, " +
                "updateYn=${updateYn}, " +
                "deviceCertYN=${deviceCertYn}, " +
                "autoLoginYN='${autoLoginYn}', " +
                "empId=null, " +
                "statusCode=${statusCode}, " +
                "naonCallUseYn=${naonCallUseYn}, " +
                "kisaIssue=${kisaIssue}" +
                ")"
    }
}
