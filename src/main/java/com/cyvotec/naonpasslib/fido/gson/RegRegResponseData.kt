package com.cyvotec.naonpasslib.fido.gson

/** Signed registration data of IF_HAPP_FIDO_002; publicKey is "<modulus>;<exponent>". */
data class RegRegResponseData(
    val userID: String,
    val aaID: String,
    val appID: String,
    val facetID: String,
    val keyID: String,
    val publicKey: String,
    val deviceID: String,
    val token: String
)
