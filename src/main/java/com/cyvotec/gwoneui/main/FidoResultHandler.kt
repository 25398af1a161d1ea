/*
 * Handles FIDO completion results that have the same function signature as the controller's
 * fidoCompletion calls.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.datastore.FidoCallbackResult
import com.cyvotec.gwoneui.datastore.NAProperties
import app.api.GatewayApi

/**
 * Only pcAuthSuccess triggers any work. Every other result is ignored.
 */
object FidoResultHandler : (FidoCallbackResult, Map<String, String>?) -> Unit {
    override fun invoke(result: FidoCallbackResult, data: Map<String, String>?) {
        when (result) {
            FidoCallbackResult.pcAuthSuccess -> {
                val deptID = NAProperties.shared.deptId
                val userID = NAProperties.shared.userId
                val domain = NAProperties.shared.gwDomain
                // A null map or a missing key yields an empty string, so the login request is
                // still sent with that field empty.
                val token = data?.get("token") ?: ""
                val keyId = data?.get("keyID") ?: ""
                GatewayApi.requestFidoLogin(userID, domain, deptID, token, keyId, null)
            }

            else -> {}
        }
    }
}
