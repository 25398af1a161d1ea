/*
 * Picks the next step after the login request. A failed response goes to handleSecuCertError, and
 * so does a successful one while gateway IP blocking is on. When a security certificate is
 * required, the handler opens SecuCertFragment instead. In every other case it calls
 * onLoginSucceeded.
 */
package app.login

import android.os.Bundle
import android.os.Handler
import android.view.View
import app.api.BaseResponseListener
import app.api.ResponseInfo2
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NATransition

class LoginResponseHandler(private val loginView: LoginFragment) :
    BaseResponseListener() {

    override fun onFailure(responseInfo: ResponseInfo2) {
        loginView.handleSecuCertError(responseInfo)
    }

    override fun onSuccess(responseInfo: ResponseInfo2) {

        val secuCertUseYn = NAProperties.isSecuCertUseYn
        val gwCheckYn = NAProperties.isGwIpBlocking
        val fidoAppInUse = NAProperties.shared.fidoAuthYN
        val fidoSelectInit = NAProperties.shared.fidoSelectInit
        // The certificate step is skipped only when FIDO is in use and fidoSelectInit equals 1;
        // for example, with secuCertUseYn true, fidoAuthYN true and fidoSelectInit 0, needSecuCert
        // is true.
        val needSecuCert = secuCertUseYn && (!fidoAppInUse || fidoSelectInit != 1)
        // IP blocking is tested first, so it takes precedence even when a certificate would also
        // be needed.
        if (gwCheckYn)
            loginView.handleSecuCertError(responseInfo)
        else if (needSecuCert)
        {
            // 2차 인증(보안인증) 화면 표시
            val bundle = Bundle()
            bundle.putString("viewTag", "NAM2ndAuthView")
            bundle.putString("status", DispStatus.m2nd_auth.name)
            bundle.putString("transition", NATransition.bottomToTop.name)
            bundle.putBoolean("toBackStack", false)
            val secuCertFragment = SecuCertFragment()
            secuCertFragment.arguments = bundle
            loginView.showInActivity(secuCertFragment)
            // 프로그래스 표시 제거
            MainViewManager.parantVC.progressBar.visibility = View.GONE
            loginView.hideKeyboard()
            val metaHandler = Handler()
            // Posts an ActionRunnable of type 8 to the current thread's looper, to run 500 ms
            // after the certificate screen is shown.
            metaHandler.postDelayed(ActionRunnable(loginView, 8), 500)
        } else
            loginView.onLoginSucceeded()
    }

}
