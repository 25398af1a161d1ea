package com.cyvotec.naonpasslib.fido.gson.request

/** IF_HAPP_FIDO_009_getAuthenticators body. */
data class RequestGetAuthenticators(
    val reqType: String,
    val empId: String,
    val deviceID: String,
    val lang: String,
    val appCode: String
)
