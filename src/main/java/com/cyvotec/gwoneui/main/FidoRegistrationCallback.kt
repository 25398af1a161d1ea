/*
 * Receives the outcome of a FIDO authenticator registration for the main controller. On failure it
 * clears the pending flag and, in the login flow, deletes the local authenticator data before
 * reporting an error or offering to cancel. On success it stores the chosen login method and
 * passes the token and hashed key ID to fidoCompletion.
 */
package com.cyvotec.gwoneui.main

import app.login.MainActionRunnable
import com.cyvotec.gwoneui.datastore.FidoCallbackResult
import com.cyvotec.gwoneui.datastore.FidoStatus
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.naonpasslib.fido.AuthenticatorInfo
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.http.ResponseInfo
import common.util.CommonUtils

class FidoRegistrationCallback(private val controller: NAMainViewController, private val info: AuthenticatorInfo) : NAAppPassManager.NAAppPassResult {

    override fun fail(resultCode: String, responseInfo: ResponseInfo) {
        controller.fidoPending = false
        // In the login flow a failed registration removes the local entry for this user, employee
        // and aaID, so no half-registered authenticator is left behind.
        if (controller.fidoStatus == FidoStatus.login) {
            controller.appPassManager.deleteLocalData(info.userID, info.empId, arrayListOf(info.aaID))
            // When registration is mandatory the failure is final. Otherwise the user sees a
            // cancel alert whose two buttons run MainActionRunnable actions 12 and 13.
            if (NAProperties.shared.bioCertRegRequiredYN) {
                controller.fidoCompletion?.invoke(FidoCallbackResult.error, null)
            } else {
                controller.showFidoInitCancelAlert(MainActionRunnable(controller, 12), MainActionRunnable(controller, 13))
            }
        } else {
            controller.fidoCompletion?.invoke(FidoCallbackResult.error, null)
        }
    }

    override fun success(resultCode: String, responseInfo: ResponseInfo) {
        // These values come from the manager's current authenticatorInfo, not from the info given
        // to the constructor.
        NAProperties.shared.fidoSelectInit = 1
        NAProperties.shared.gwLoginMethod = controller.appPassManager.authenticatorInfo.aaID
        // Only the SHA-256 hex of the key ID leaves this callback.
        val hashed: String = CommonUtils.sha256Hex(controller.appPassManager.authenticatorInfo.keyID)
        val param: MutableMap<String, String> = mutableMapOf()
        param.put("token", responseInfo.token)
        param.put("keyID", hashed)
        controller.fidoCompletion?.invoke(FidoCallbackResult.regSuccessAndLogin, param)
    }
}

/** The name the main controller uses for this callback. */
typealias RegisterAuthenticationCallback = FidoRegistrationCallback
