/*
 * Starts a FIDO login once the boolean callback fires: it clears the shared login flag, then runs
 * the gateway FIDO login worker with the stored user, domain, department and FIDO credential
 * values.
 */
package app.api

import android.webkit.ValueCallback
import com.cyvotec.gwoneui.datastore.NAProperties

internal class FidoLoginCallback(
    private val listener: ResponseListener?,
    private val userId: String,
    private val domain: String,
    private val deptId: String,
    private val fidoAuthJwt: String,
    private val fidoAuthKeyId: String,
) : ValueCallback<Boolean> {
    override fun onReceiveValue(result: Boolean?) {
        NAProperties.shared.login = false
        GatewayApi.FidoLoginWorker(listener).execute(
            "LOGIN_FIDO",
            userId,
            domain,
            deptId,
            fidoAuthJwt,
            fidoAuthKeyId,
            "",
        )
    }
}
