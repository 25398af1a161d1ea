/*
 * Starts a password login when the callback fires: it clears the shared login flag, then runs the
 * gateway LOGIN worker with user, password, domain and department.
 */
package app.api

import android.webkit.ValueCallback
import com.cyvotec.gwoneui.datastore.NAProperties

internal class LoginCallback(private val listener: ResponseListener?, private val userId: String, private val password: String, private val domain: String, private val deptId: String) : ValueCallback<Boolean> {
    override fun onReceiveValue(result: Boolean?) {
        NAProperties.shared.login = false
        GatewayApi.LoginWorker(listener).execute("LOGIN", userId, password, domain, deptId, "")
    }

}
