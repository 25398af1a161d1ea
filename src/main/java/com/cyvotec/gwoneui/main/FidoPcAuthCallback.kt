/*
 * Receives the outcome of a FIDO authentication started for PC login and reports it to the
 * controller's fidoCompletion handler.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.gwoneui.datastore.FidoCallbackResult
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.http.ResponseInfo
import common.util.CommonUtils

class FidoPcAuthCallback(private val controller: NAMainViewController) : NAAppPassManager.NAAppPassResult {

    /**
     * Reports the error with no data and leaves fidoPending as it is.
     */
    override fun fail(s: String, responseInfo: ResponseInfo) {
        controller.fidoCompletion?.invoke(FidoCallbackResult.error, null)
    }

    override fun success(s: String, responseInfo: ResponseInfo) {
        controller.fidoPending = false
        // When the user is already logged in, nothing is reported to fidoCompletion.
        if (!NAProperties.shared.isLogin) {
            // The handler receives only the SHA-256 hex of the authenticator key ID, never the raw
            // value, together with the server token.
            val hashed: String = CommonUtils.sha256Hex(controller.appPassManager.authenticatorInfo.keyID)
            val param: MutableMap<String, String> = mutableMapOf()
            param.put("token", responseInfo.token)
            param.put("keyID", hashed)
            controller.fidoCompletion?.invoke(FidoCallbackResult.pcAuthSuccess, param)
        }
    }
}

/** The name the main controller uses for this callback. */
typealias PcAuthenticationCallback = FidoPcAuthCallback
