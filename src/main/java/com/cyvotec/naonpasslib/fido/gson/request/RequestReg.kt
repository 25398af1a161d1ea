package com.cyvotec.naonpasslib.fido.gson.request

/** IF_HAPP_FIDO_001_reqRegister body. */
data class RequestReg(
    val reqType: String,
    val userID: String,
    val deptId: String,
    val lang: String,
    val appCode: String
)
