package com.cyvotec.naonpasslib.fido.gson.request

/** IF_HAPP_FIDO_005_reqAuthenticationResponse body; data is the hex of AuthData's JSON. */
data class RequestAuthResponse(
    val reqType: String,
    val data: String,
    val appCode: String,
    val signData: String,
    val lang: String
)
