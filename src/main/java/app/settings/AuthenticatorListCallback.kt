/*
 * Hands the result of the registered-authenticator query to FidoSettingFragment, rebuilds its rows
 * and hides the progress shown by requestGetAuthenticator.
 */
package app.settings

import app.login.MainViewManager
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator
import com.cyvotec.naonpasslib.fido.http.ResponseInfo

class AuthenticatorListCallback(private val owner: FidoSettingFragment) : NAAppPassManager.NAAppPassAuthenticatorResult {

    override fun success(s: String, authenticator: List<RespAuthenticator>, serverAAID: List<String>) {
        owner.authenticators = authenticator
        owner.serverAaids = serverAAID

        owner.updateAuthenticatorItems()
        MainViewManager.getInstance().hideProgress()
    }

    override fun fail(s: String, responseInfo: ResponseInfo) {
        // serverAaids keeps its last value, and with authenticators null updateAuthenticatorItems
        // returns early, so the rows shown before stay.
        owner.authenticators = null

        owner.updateAuthenticatorItems()
        MainViewManager.getInstance().hideProgress()
    }

}
