/*
 * Acts on a gateway response by sending a push login request. On success, it appends the
 * push-login path to the stored base URL and sends the employee id, token, current language code,
 * notice kind and device status through GatewayApi.
 */
package app.push

import app.api.BaseResponseListener
import app.api.GatewayApi
import app.api.ResponseInfo2
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties

class LoginResponseHandler(
    private val mUrl: String?,
    private val mEmpId: String?,
    private val mToken: String
) : BaseResponseListener() {

    /**
     * Failure is ignored; only a success leads to a request.
     */
    override fun onFailure(info: ResponseInfo2) {
    }

    override fun onSuccess(info: ResponseInfo2) {
        val url = this.mUrl + ConstDefine.OPA_PUSH_URL_LOGIN
        NAProperties.shared
        val code = NAProperties.currLanguage.code
        NAProperties.shared
        val noticeKind = NAProperties.noticeKind.toString()
        NAProperties.shared
        // The last two arguments are always null and 0, so this handler gets no callback from the
        // login request itself.
        GatewayApi.requestPushLogin(
            url,
            this.mEmpId,
            this.mToken,
            code,
            noticeKind,
            NAProperties.deviceStatus, null, 0
        )
    }
}
