/*
 * Starts a token sign-on when the callback fires: it clears the shared login flag, then runs the
 * CMD_SIGN_LOGON worker with domain and token.
 */
package app.api

import android.webkit.ValueCallback
import com.cyvotec.gwoneui.datastore.NAProperties

internal class SignLogonCallback(private val listener: ResponseListener?, private val domain: String, private val token: String) : ValueCallback<Boolean> {
    override fun onReceiveValue(result: Boolean?) {
        NAProperties.shared.login = false
        GatewayApi.SignLogonWorker(listener).execute("CMD_SIGN_LOGON", domain, token)
    }
}
