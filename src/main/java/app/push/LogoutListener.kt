package app.push

import android.text.TextUtils
import app.api.GatewayApi
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.upload.FileRequestBody
import com.cyvotec.gwoneui.upload.FileUploader
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult
import java.io.File

class LogoutListener : OnSuccessListener<InstanceIdResult>, FileRequestBody.FileProgressListener {

    /**
     * Sets kind 2, with the uploader as target and the file as payload.
     */
    constructor(target: FileUploader?, payload: File?) {
        this.kind = 2
        this.target = target
        this.payload = payload
    }

    /**
     * d() casts target and payload to String.
     */
    constructor(target: String?, payload: String?, kind: Int) {
        this.kind = kind
        this.target = target
        this.payload = payload
    }

    // 0: 도메인 기준 로그아웃, 그 외: URL 기준 로그아웃
    val kind: Int
    val target: Any?
    val payload: Any?

    override fun onSuccess(t: InstanceIdResult) {
        val token: String = t.token
        // Both branches send the same logout request: target plus OPA_PUSH_URL_LOGOUT, with
        // payload as the employee id. An empty token skips the request.
        when (kind) {
            0 -> {
                val domain = target as String
                val empId = payload as String

                if (!TextUtils.isEmpty(token)) {
                    GatewayApi.requestPushLogout(domain + ConstDefine.OPA_PUSH_URL_LOGOUT, empId, token, null, 0)
                }
            }

            else -> {
                val url = target as String
                val empId = payload as String
                if (!TextUtils.isEmpty(token)) {
                    GatewayApi.requestPushLogout(url + ConstDefine.OPA_PUSH_URL_LOGOUT, empId, token, null, 0)
                }
            }
        }
    }
}
