package app.login

import app.webview.NAWebKitFragment

class PrivacyPolicyFragment : NAWebKitFragment() {

    override fun initWebView() {
        // Base setup runs first so the settings below override it.
        super.initWebView()

        // 개인정보 처리방침 화면은 프로그래스 표시하지 않음
        progressView = false

        val url = "http://www.vendor.example/html/pop_privacy.html"

        // WebView에 url을 지정하여 로드한다.
        loadUrl(url)
    }

    /**
     * Closes by removing this fragment from the main controller by its view tag.
     */
    override fun onWindowClose() {
        // 팝업의 창 닫기
        val mainController = MainViewManager.parantVC
        val viewTag = viewTag
        mainController.removeFragment(viewTag)
    }
}
