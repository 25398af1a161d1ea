/*
 * Handles the deregistration result for one aaId: both outcomes clear the fragment's
 * requestInProgress flag, and success also drops that aaId as the saved login method.
 */
package app.settings

import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.http.ResponseInfo

class DeregisterResultCallback(private val owner: FidoSettingFragment, private val aaId: String) : NAAppPassManager.NAAppPassResult {

    override fun success(s: String, responseInfo: ResponseInfo) {
        owner.requestInProgress = false

        if (NAProperties.shared.gwLoginMethod == aaId) {
            NAProperties.shared.gwLoginMethod = ""
        }
        // Login info is saved on every success, even when the method was unchanged.
        NAProperties.shared.saveLoginInfo()
    }

    override fun fail(s: String, responseInfo: ResponseInfo) {
        owner.requestInProgress = false
    }

}
