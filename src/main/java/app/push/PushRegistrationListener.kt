/*
 * Handles a successful Firebase instance-id lookup by logging the token and, when it is non-empty,
 * asking the mobile domain for the current employee's push setting info.
 */
package app.push

import android.text.TextUtils
import app.api.GatewayApi
import app.util3.FileLogger
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult

object PushRegistrationListener : OnSuccessListener<InstanceIdResult> {

    override fun onSuccess(t: InstanceIdResult) {
        val token: String = t.token

        FileLogger.writeLog(4, ">>> token = $token")

        if (!TextUtils.isEmpty(token)) {
            val url = ConstDefine.mobileDomain
            FileLogger.writeLog(31, "url = $url")

            NAProperties.shared
            val empId = NAProperties.empId
            // Passing this handler as the listener means that the push login request is sent only
            // after the setting-info request succeeds.
            val lh = LoginResponseHandler(url, empId, token)
            GatewayApi.requestPushSettingInfo(
                url + ConstDefine.OPA_PUSH_URL_GET_PUSHSETTINGINFO, empId,
                token, lh
            )
        }
    }
}
