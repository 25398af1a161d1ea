package com.cyvotec.naonpasslib.fido.gson.request

/** Body of the facet list request sent to the appID URL. */
data class RequestFacetID(
    val reqType: String,
    val userID: String,
    val token: String,
    val lang: String,
    val appCode: String
)
