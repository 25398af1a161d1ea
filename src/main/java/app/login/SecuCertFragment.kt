package app.login

import app.util3.FileLogger
import app.webview.NAWebKitFragment
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties

class SecuCertFragment : NAWebKitFragment() {

    override fun initWebView() {
        super.initWebView()

        // The path is appended to the current domain, so the page follows the configured server.
        val url = ConstDefine.getDomain() + NAProperties.secuCertURL

        FileLogger.writeLog(31, "url = $url")

        // 보안인증 화면은 Progress 표시하지 않는다.
        progressView = false

        // WebView에 url을 지정하여 로드한다.
        loadUrl(url)
    }

    /**
     * Not calling super keeps this screen in place on back.
     */
    override fun onBackPressed() {
        // 보안인증 프래그먼트는 백버튼 막음
    }
}
