/*
 * Data carrier for the deregister request; authenticator nests the device's deviceID and aaID as
 * an object.
 */
package com.cyvotec.naonpasslib.fido.gson.request

/** IF_HAPP_FIDO_006_reqDeregister body. */
data class RequestDeReg(
    val reqType: String,
    val userID: String,
    val appID: String,
    val token: String,
    val authenticator: Authenticator,
    val appCode: String,
    val lang: String
) {
    data class Authenticator(val deviceID: String, val aaID: String)
}
