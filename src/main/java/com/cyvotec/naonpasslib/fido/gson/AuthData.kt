package com.cyvotec.naonpasslib.fido.gson

/** Signed authentication data of IF_HAPP_FIDO_005. */
data class AuthData(
    val userID: String,
    val aaID: String,
    val appID: String,
    val facetID: String,
    val keyID: String,
    val deviceID: String,
    val token: String,
    val loginIdType: String
)
