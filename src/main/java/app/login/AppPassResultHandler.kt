/*
 * Decides how the login screen proceeds after the app-pass authenticator query. On success it
 * hides the progress indicator and stores the returned authenticators on MainViewManager.parantVC.
 * It copies their aaID values into loginView.allowedAaIds. If the stored gwLoginMethod is one of
 * those IDs, it starts FIDO authentication. Otherwise it clears the saved password, login method
 * and auto login, and returns to the login view. On failure it shows the login view and a default
 * server error alert.
 */
package app.login

import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.LoginMainViewType
import com.cyvotec.gwoneui.datastore.LoginMethodType
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator
import com.cyvotec.naonpasslib.fido.http.ResponseInfo
import app.text.StringUtils
import app.util3.FileLogger

class AppPassResultHandler(private val loginView: LoginFragment) :
    NAAppPassManager.NAAppPassAuthenticatorResult {

    override fun success(result: String, authenticator: List<RespAuthenticator>, serverAAID: List<String>) {
        MainViewManager.getInstance().hideProgress()
        val mainController = MainViewManager.parantVC
        mainController.registeredAuthenticators = authenticator

        val selectMethod = NAProperties.shared.gwLoginMethod

        val reaIds = ArrayList<String>()
        // Reads back the list just stored on parantVC, so reaIds holds each returned aaID in
        // response order; an empty response gives an empty list and falls to the last branch.
        for (authenticator in MainViewManager.parantVC.registeredAuthenticators) {
            reaIds.add(authenticator.aaID)
        }
        loginView.allowedAaIds = reaIds

        //현재 fido 아이디저장 여부와 해당하는 값이 없으면 실패 처리
        if (loginView.allowedAaIds.isNotEmpty() && reaIds.isNotEmpty() ) {
            // For example, with returned IDs [A, B] and a stored method C, the saved credentials
            // are dropped and the user must log in again by hand.
            if (!reaIds.contains(selectMethod)) {
                loginView.loginPwView.setText("")
                NAProperties.shared.setPassword("")
                NAProperties.shared.gwLoginMethod = ""
                loginView.autoLoginButton.setSelected(false)
                NAProperties.shared.autoLogin = false
                // fidoSelectInit is reset to 0 only when it is 0 or above; a negative value is
                // kept.
                if (NAProperties.shared.fidoSelectInit > -1)
                    NAProperties.shared.fidoSelectInit = 0

                loginView.validateInputs()
                loginView.setLoginMainViewType(LoginMainViewType.login)
            } else {
                loginView.requestFidoAuthentication(loginView.allowedAaIds)
            }
        } else {
            FileLogger.writeLog(31, ">>> 허용된 단말 없음")
            loginView.loginPwView.setText("")
            NAProperties.shared.setPassword("")
            loginView.autoLoginButton.setSelected(false)
            NAProperties.shared.autoLogin = false
            if (NAProperties.shared.fidoSelectInit > -1) NAProperties.shared.fidoSelectInit = 0
            NAProperties.shared
                .gwLoginMethod = ""
            // Unlike the mismatch branch, this one also switches the input layout to ID/password,
            // because no authenticator came back at all.
            loginView.setLoginMethodLayout(LoginMethodType.idpw)
            loginView.setLoginMainViewType(LoginMainViewType.login)
        }
    }

    override fun fail(result: String, responseInfo: ResponseInfo) {
        loginView.setLoginMainViewType(LoginMainViewType.login)
        loginView.viewController.showAlert(loginView.getStringOrEmpty(R.string.Information), StringUtils.formatMessage(loginView.getStringOrEmpty(R.string.error_default_server_message) + "(result : 500)"))
    }
}
