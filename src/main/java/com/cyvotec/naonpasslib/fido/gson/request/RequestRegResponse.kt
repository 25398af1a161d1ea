package com.cyvotec.naonpasslib.fido.gson.request

/** IF_HAPP_FIDO_002_reqRegisterResponse body; data is the hex of RegRegResponseData's JSON. */
data class RequestRegResponse(
    val reqType: String,
    val data: String,
    val appCode: String,
    val signData: String,
    val deviceInfo: DeviceInfo,
    val lang: String
) {
    data class DeviceInfo(val dist: String, val os: String, val device: String)
}
