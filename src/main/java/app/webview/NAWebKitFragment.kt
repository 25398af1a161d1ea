/*
 * Hosts a web view inside a fragment: it configures the view with chrome and page clients and a
 * script bridge, loads pages with optional POST data and headers, and routes named calls from page
 * script to navigation, upload, browser and shortcut actions. loadHome loads a page and also posts
 * a WebViewTask on the activity handler after timeoutMS. retryLoad reposts that loadRunnable and
 * reloads while the fragment is attached, not destroyed and its activity not finishing, and
 * onDestroy removes it. Results from other screens return through onActivityResult and go to page
 * script or the web view. A callback and params parked with setTempCallback and setTempParams are
 * answered once by runTempCallback, which then clears both.
 */
package app.webview

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.WebSettings
import android.widget.ProgressBar
import android.widget.Toast
import app.login.ErrorPageFragment
import app.login.MainViewManager
import app.menu.ThemedAlertBuilder
import app.navigation.BaseViewFragment
import app.webview2.ActionRunnable
import app.webview2.WebBrowserFragment
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.ErrorPageStatus
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.upload.NAFileUploadViewController
import com.cyvotec.gwoneui.webkit.NAWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.util3.AppLauncher
import app.util3.FileLogger
import app.util3.SessionManager
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLDecoder

/**
 * Registers itself as the web view's DownloadListener in initWebView. Subclasses can override the
 * open hooks, such as shouldOverrideUrl, onUrlChanged, loadHome, onLoadError and onWindowClose.
 */
open class NAWebKitFragment : BaseViewFragment(), DownloadListener {

    protected lateinit var jsInterface: JSInterface
    /**
     * Assigned in onCreateView and first used by initWebView from onActivityCreated, so any use
     * before the view is created throws, because the property is lateinit.
     */
    lateinit var webView: NAWebView
    var progressBar: ProgressBar? = null
        private set
    /**
     * Keeps the last download prompt, so a second download that starts while the prompt is showing
     * does not open another one.
     */
    private var dialog: AlertDialog? = null
    var browserView: WebBrowserFragment? = null
    var webKitViewDelegate: WebKitListener? = null
    /**
     * Held until runTempCallback answers it, then reset to null together with tempParams.
     */
    private var tempCallback: CallbackContext? = null
    private var tempParams: Map<String, Any>? = null

    var pageIndex: Int
    @JvmField var isDestroyed: Boolean = false
    var isShowProgress: Boolean = true
    /**
     * The URL and POST body that reloadFirstRequest loads again; both start as empty strings in
     * init.
     */
    var firstReqUrl: String
    var firstReqPostData: String

    var headers: HashMap<String, String>? = null

    // The same state and loads under the names the subclasses and helpers use.
    var showProgress: Boolean
        get() = isShowProgress
        /**
         * Kotlin names the setter of isShowProgress setShowProgress, and this setter would get the
         * same JVM name, so the JvmName keeps the two from clashing.
         */
        @JvmName("setShowProgressAlias") set(value) { isShowProgress = value }
    var progressView: Boolean
        get() = isShowProgress
        set(value) { isShowProgress = value }
    val viewName: String get() = viewTag
    fun getUploadBridge(): NAWebView = webView
    /**
     * Goes through loadHome rather than loadWithData, so the delayed retry task is scheduled as
     * well.
     */
    open fun loadUrl(url: String) = loadHome(url)
    fun setBrowserParams(params: Map<String, Any>?) = setTempParams(params)
    fun setBrowserCallback(callback: CallbackContext?) = setTempCallback(callback)
    /**
     * Reported to the delegate as onLoadFailed carrying the message, the same path notifyDelegate
     * uses.
     */
    fun closeInAppBrowser(message: String?) = notifyDelegate(message)

    /**
     * The pending timeout task from loadHome. It is kept so onDestroy can remove it from the
     * handler and retryLoad can post it again.
     */
    private var loadRunnable: Runnable? = null
    /**
     * Delay in milliseconds, used both for the first retry after loadHome and for each repost in
     * retryLoad.
     */
    private val timeoutMS: Long = 2000

  /**
   * Both clients are created in initWebView, each given the engine from WebKitManager and this
   * fragment.
   */
  protected lateinit var webViewClient: NAWebViewClient
  protected lateinit var webChromeClient: WebChromeClientImpl

    init {
        pageIndex = 0
        firstReqUrl = ""
        firstReqPostData = ""
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs here because onCreateView has already set webView by this point.
        initWebView()
    }

    /**
     * A null url becomes an empty string, and an empty url shows no prompt. The Yes button passes
     * contentDisposition, url, mimetype and contentLength to FileDownloadClickListener; the No
     * button uses SilentClickListener.INSTANCE.
     */
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        var url = url
        isDestroyed = true

        if (url == null) {
            url = ""
        }

        FileLogger.writeLog(31, "reqFileDownload()")
        FileLogger.writeLog(31, "url = $url")
        FileLogger.writeLog(31, "userAgent = $userAgent")
        FileLogger.writeLog(31, "contentDisposition = $contentDisposition")
        FileLogger.writeLog(31, "contentLength = $contentLength")
        FileLogger.writeLog(31, "mimetype = $mimetype")

        // Copying the mutable field into a local lets the null check smart-cast it for the
        // isShowing test.
        val dialog = this.dialog
            if( dialog == null || !dialog.isShowing) {
                if (url.isNotEmpty()) {
                    val dialog2 =  ThemedAlertBuilder(viewController).run {
                        setIcon(R.drawable.pop_confirm)
                        setTitle(getStringOrEmpty(R.string.Information))
                        setMessage(getStringOrEmpty(R.string.Download_FileDownload))
                        setPositiveButton(getStringOrEmpty(R.string.Yes), FileDownloadClickListener(this@NAWebKitFragment, contentDisposition, url, mimetype, contentLength) )
                        setNegativeButton(getStringOrEmpty(R.string.No), SilentClickListener.INSTANCE)
                        create()
                    }
                    this.dialog  = dialog2
                    dialog2?.show()
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.content_new_webview, container, false)

        webView = view.findViewById(R.id.new_webview)
        progressBar = view.findViewById(R.id.new_webview_progressBar)

        return view
    }

    override fun onDestroy() {
        // Removes the pending timeout task so it cannot fire after the fragment is gone.
        loadRunnable?.let {
            viewController.handler.removeCallbacks(it)
        }
        // With isDestroyed set, retryLoad takes its else branch and stops reposting.
        isDestroyed = true

        // The web view is taken out of its parent before destroy() is called on it.
        webView.let { view ->
            val parent = view.parent as ViewGroup
            parent.removeView(view)

            view.destroy()
        }

        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        FileLogger.writeLog(31, "$viewTag onActivityResult requestCode = $requestCode, resultCode = $resultCode")

        // Any result without an intent is ignored for every request code, including a cancelled
        // pick.
        if (data == null) {
            return
        }

        when (requestCode) {
            // Request 3010 returns the chosen address-book users. They are passed to the page
            // function fnSetAddr as two double-quoted arguments, the user list first and the tab
            // sort second.
            3010 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // 1. 첨부파일 : 선택된 사용자 리스트 가져오기
                    val attachTabSort = data.getStringExtra("attachTabSort")
                    val attachUserList = data.getStringExtra("attachUserList")
                    FileLogger.writeLog(31,"attachTabSort : $attachTabSort")
                    FileLogger.writeLog(31,"attachUserList : $attachUserList")
                    // 2. webView에  선택된 사용자 리스트 javascript Call 하기
                    webView.loadUrl("javascript:fnSetAddr(\"" + attachUserList + "\",\"" + attachTabSort + "\")")
                }
            }
            // Request 60000 returns the upload outcome. Only the upload_result string extra is
            // forwarded to notifyUploadComplete; if that extra is missing, nothing is sent.
            60000 -> {
                // 파일 업로드 완료 후,  WebView 로퍼로 처리 결과 전송
                val upLoadResultReceiveData = data?.run { extras?.let { it.getString("upload_result") } }
                upLoadResultReceiveData?.let { upload_result -> webView.notifyUploadComplete(upLoadResultReceiveData) }
            }
            else -> { }
        }
    }

    override fun onResume() {
        super.onResume()

        FileLogger.debug("onResume() [ $viewTag ] ")
        FileLogger.debug("webKitViewDelegate = $webKitViewDelegate ")
        FileLogger.debug("browserView = $browserView ")

        // Only a visible fragment registers itself with WebKitManager as the current web view, so
        // a hidden one that resumes does not take over.
        if (isVisible) {
            WebKitManager.setWebView(this)
        }
    }

    fun setTempCallback(callback: CallbackContext?) {
        FileLogger.writeLog(31, "SET tempCallback [ $callback ] -- $viewTag ")
        tempCallback = callback
    }

    fun setTempParams(params: Map<String, Any>?) {
        FileLogger.writeLog(31, "SET tempParams [ $params ] -- $viewTag ")
        tempParams = params
    }

  // JS에서 요청된 메소드를 UI 스레드에서 실행

    fun onJsCall(method: String, params: String) {
        FileLogger.writeLog(31, "jscallMessage method = $method, params = $params")

        if (viewController.isFinishing) {
            return
        }

        viewController.runOnUiThread(DeferredTask(method,this, params))
    }

    /** URL shouldOverride 시 호출할 함수 */
    open fun shouldOverrideUrl(browserView: NAWebKitFragment?, url: String): Boolean {
        // The base version never asks to override a URL; subclasses return true to take one over.
        return false
    }

    open fun onUrlChanged(url: String?) {
        // A null URL, an empty one or the literal text "null" all hide the delegate's view; any
        // other URL shows it.
        if (url == null || url.length == 0 || "null" == url) {
            webKitViewDelegate?.run { onVisibilityChanged(false) }
        } else {
            webKitViewDelegate?.run { onVisibilityChanged(true) }
        }

    }

    /**
     * tempCallback 실행 후 초기화
     */

    fun runTempCallback(params: String?) {
        FileLogger.writeLog(31, "#test\t\tNAWebKitView excuteTempCallback()")
        tempCallback?.run {
          FileLogger.writeLog(31,"Temp params : \n$params")
          // An empty string calls sendSuccess() with no argument. A null params gives null?.length
          // == 0, which is false, so it calls sendSuccess(null).
          if(params?.length == 0) { sendSuccess() }
          else { sendSuccess(params) }
        }

        FileLogger.writeLog(31, "#test\t\tNAWebKitView clearTempCallback()")
        // Both fields are cleared even when no callback was set, so each parked callback is
        // answered at most once.
        setTempParams(null)
        setTempCallback(null)
    }

  /**  최상위 url 리로드 */
    open fun reloadFirstRequest() {
        FileLogger.writeLog(31, "$viewTag firstReqUrlReload() firstReqUrl = $firstReqUrl")
        // The delegate is told the network is down before history is cleared, so Back cannot
        // return to pages from before the reload.
        webKitViewDelegate?.run { onNetworkChanged(false) }
        webView.clearHistory()
        loadWithData(firstReqUrl, firstReqPostData, headers)
    }
  /**
   * WebView 초기화
   */
    open fun initWebView() {
        FileLogger.writeLog(31, "$viewTag initWebView()")

        webChromeClient = WebChromeClientImpl(viewController, WebKitManager.engine, this)
        webViewClient = NAWebViewClient(viewController, WebKitManager.engine, this)
        jsInterface = JSInterface(WebKitManager.engine, this)

        webView.apply {

            // The app's agent text is appended to the default user agent after "; ", not put in
            // its place.
            val userAgent = webView.settings.userAgentString + "; " + ConstDefine.HTTP_USER_AGENT

            with(settings) {
                setUserAgentString(userAgent)
                setJavaScriptEnabled(true)
                setJavaScriptCanOpenWindowsAutomatically(true)
                setSupportMultipleWindows(true)
                // An https page is never allowed to load http subresources.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

                setSupportZoom(true)
                setBuiltInZoomControls(true)
                // Pinch zoom works but no on-screen zoom buttons are drawn.
                setDisplayZoomControls(false)
                setDomStorageEnabled(true)
                setDatabaseEnabled(true)
                // Text stays at 100 percent whatever font size the device is set to.
                setTextZoom(100) // 기기 폰트 크기 영향 받지 않도록
            }
            setWebChromeClient(this@NAWebKitFragment.webChromeClient)
            setWebViewClient(this@NAWebKitFragment.webViewClient)
            setDownloadListener(this@NAWebKitFragment)
            // "JSInterface" is the global name page script uses to reach the bridge.
            addJavascriptInterface(jsInterface, "JSInterface")
        }
    }

    fun notifyDelegate(message: String?) {
        webKitViewDelegate?.run { onLoadFailed(this@NAWebKitFragment, message) }
    }

    fun loadUrlInDelegate(url: String) {
        webKitViewDelegate?.run {
            // Hands the URL to the delegate as a script result with an empty second argument, the
            // same call openAdressbookPage makes.
            onScriptResult(this@NAWebKitFragment, url, "")
        }
    }

    /**
     * Loads the page right away, then posts a WebViewTask after timeoutMS. Each call replaces
     * loadRunnable with the new task.
     */
    open fun loadHome(url: String, postData: String = "", headers: HashMap<String, String>? = null) {
        FileLogger.writeLog(31, "$viewTag loadHome() $url")

        loadWithData(url, postData, headers)

        loadRunnable = WebViewTask(this, url, postData, headers).also {
            viewController.handler.postDelayed(checkNotNull(it), timeoutMS)
        }
    }

    /**
     * url과 postData를 webView에 로드 합니다.
     *
     * @param url          로드할 url
     * @param postData     POST로 전송할 데이터
     * @param headers      Http 헤더 정보
     */
    fun loadWithData(url: String, postData: String = "", headers: HashMap<String, String>? = null) {
        FileLogger.writeLog(31, " load() \nurl : $url\npostData : $postData\nheader : $headers")

        // url에 javascript:가 있으면 타지 않음.
        if (url.startsWith("javascript:")) {
            webView.loadUrl("about:blank")
            var toast = Toast.makeText(viewController, getStringOrEmpty(R.string.webpage_error), Toast.LENGTH_SHORT)
            toast.show()
            return
        }

        // url에 file://이 있으면 타지 않음.
        if (url.startsWith("file://")) {
            webView.loadUrl("about:blank")
            var toast = Toast.makeText(viewController, getStringOrEmpty(R.string.webpage_error), Toast.LENGTH_SHORT)
            toast.show()
            return
        }

        if (postData.isNotEmpty()) {

            if (headers == null || headers.isEmpty()) {
                // toByteArray encodes the body as UTF-8, Kotlin's default charset.
                webView.postUrl(url, postData.toByteArray())
            } else {
                val view = webView
                FileLogger.writeLog(31, "\nloadPost()")
                CoroutineScope(Dispatchers.Main).launch {
                    view.postUrl(url, postData.toByteArray())
                }
            }
        } else {
            if (headers == null || headers.isEmpty()) {
                webView.loadUrl(url)
            } else {
                webView.loadUrl(url, headers)
            }
        }
    }

    /**
     * WebView의 프로그래스바 표시 여부를 설정한다.
     *
     * @param visible true이면 프로그래스바를 숨기고, false이면 표시한다.
     */
    fun setProgressVisible(visible: Boolean) {
        when {
            visible -> progressBar?.run { this.visibility = View.GONE }
            !visible -> progressBar?.run { this.visibility = View.VISIBLE }
        }
    }

    open fun onLoadError(url: String) {
        // Tells the hosting browser view to update with null in place of extra data.
        browserView?.run { updateWebBrowserView(this@NAWebKitFragment, null) }
    }

    /**
     * If the URL cannot be parsed, host stays empty. A server_error is then turned into
     * other_error whenever the host is empty or differs from gwMobileDomain. With a browserView
     * present, other_error opens as a child fragment; every other case goes through
     * MainViewManager.
     */
    fun showErrorPage(pageStatus: ErrorPageStatus, url: String) {
        var pageStatus = pageStatus
        val saasDomain: String = NAProperties.shared.gwMobileDomain
        var host: CharSequence = ""
        try {
            host = URL(url).host
        } catch (ex: MalformedURLException) {
        }

        // GW 모바일 도메인이 아닌 경우 기타 오류로 처리
        if (pageStatus == ErrorPageStatus.server_error && (host.length == 0 || host != saasDomain))
        {
            pageStatus = ErrorPageStatus.other_error
        }

        if (browserView != null && pageStatus == ErrorPageStatus.other_error) {

            val argumentBundle = Bundle().apply {
                putString("viewTag", "NANativeErrorPageView")
                putString("status", DispStatus.error_page.name)
                putString("transition", NATransition.none.name)
                putString("errorStatus", pageStatus.name)
            }

            val errorPageFragment = ErrorPageFragment().apply {
                arguments = argumentBundle
                webView = this@NAWebKitFragment
            }

            addChildFragment(errorPageFragment)
        } else {
            // In the MainViewManager path, other_error is shown as server_error, so that path
            // never shows other_error.
            if( pageStatus == ErrorPageStatus.other_error) pageStatus = ErrorPageStatus.server_error

            val argumentBundle = Bundle().apply {
                putString("viewTag", "NANativeErrorPageView")
                putString("status", DispStatus.error_page.name)
                putString("transition", NATransition.none.name)
                putString("errorStatus", pageStatus.name)
            }

            val errorPageFragment = ErrorPageFragment().apply {
                arguments = argumentBundle
                webView = this@NAWebKitFragment
            }
            MainViewManager.addView(errorPageFragment)
        }
    }

  companion object {
    const val TAG_DEFAULT = 0
    /**
     * MODE is the same value as TAG_DEFAULT, which is 0.
     */
    const val MODE = TAG_DEFAULT
    @JvmStatic
    fun dispatchJsMethod(method: String, fragment: NAWebKitFragment, rawParams: String) {
        var params = rawParams

        try {
            when (method) {
                "onWindowClose" -> fragment.onWindowClose()
                "adressbookClose" -> fragment.webKitViewDelegate?.run {
                    onLoadFailed(fragment)
                }
                "openAdressbookPage" -> {
                    try {
                        // Params arrive URL-encoded. If decoding throws
                        // UnsupportedEncodingException, the raw string is kept and still passed
                        // on.
                        params = URLDecoder.decode(params, "UTF-8")
                    } catch (ex: UnsupportedEncodingException) {
                        FileLogger.writeLog(31, ex.toString())
                    }
                    val tempParams = params
                    params?.run { fragment.webKitViewDelegate?.run { onScriptResult(fragment, tempParams, "") } }
                }
                "gotoMainHome" -> {
                    MainViewManager.gotoHome()
                }
                "webLogout" -> {
                    MainViewManager.showLogoutDialog()
                }
                "webSessionTimeout" -> {

                    val parantVC = MainViewManager.parantVC
                    // The session-expired flag is set before the server logout is requested with
                    // code 1 and an empty string.
                    NAProperties.shared.sessionExfired = true
                    SessionManager.serverLogoutForTimeout(1, "")
                }
                "runMobileBrowser" -> {
                    // Only the text before the first ';' is opened, in an ACTION_VIEW intent;
                    // anything after it is ignored.
                    val arrayString = params.split(";").toTypedArray()
                    val openURL = arrayString[0]

                    val openURLIntent = Intent(Intent.ACTION_VIEW, Uri.parse(openURL))
                    fragment.viewController.startActivity(openURLIntent)
                }
                "upLoadFile" -> {
                    val arrayString = params.split(";").toTypedArray()
                    val moduleName = arrayString[0]
                    val attachFolderId = arrayString[1]
                    fragment.startFileUpload(moduleName, attachFolderId)
                }
                "adressbookAttachUsers" -> {
                    // Expects "tabSort;userNames". The two parts go to the delegate's onPageEvent
                    // in that order.
                    val arrayString = params.split(";").toTypedArray()
                    val tabSort = arrayString[0]
                    val userNames = arrayString[1]
                    fragment.webKitViewDelegate?.run { onPageEvent(fragment, tabSort, userNames) }
                }
                "onClickWebShortcutIcon" -> {
                    val shortcutDataArr = params.split(";").toTypedArray()
                    val shortcutUrl = shortcutDataArr[0]
                    MainViewManager.openWebBrowser(shortcutUrl)
                }
                "onClickAppShortcutIcon" -> fragment.handleAppShortcut(params)
            }
        } catch (ex: Exception) {
            FileLogger.writeLog(31, ex.toString())
        }
        }

    /**
     * Nothing happens once the fragment is detached. While it is not destroyed and the activity is
     * not finishing, the retry task is posted again after timeoutMS and the page reloads, so the
     * retry repeats every 2000 ms. If loadRunnable is null, SilentRunnable.INSTANCE is posted in
     * its place.
     */
    fun retryLoad(fragment: NAWebKitFragment, url: String, postData: String, headers: HashMap<String, String>?) {
        // loadUrl를 하려는 시점에 페이지가 이미 넘어가면 로딩 하면 안됨
        if (!fragment.isDetached) {
            if (!fragment.isDestroyed && !fragment.viewController.isFinishing) {
                FileLogger.writeLog(31, "초기 페이지가 3초 안에 로딩되지 않는 경우 새로고침한다.")
                fragment.viewController.handler.postDelayed(fragment.loadRunnable ?: SilentRunnable.INSTANCE, fragment.timeoutMS)
                fragment.loadWithData(url, postData, headers)
            } else {
                FileLogger.writeLog(31, "초기 페이지 로딩 완료!!!")
            }
        }
    }
  }

  /**
     * 앱 바로가기 아이콘 클릭 처리
     *
     * @param menuUrl  앱 목록 인덱스가 첫 항목인 ';' 구분 문자열
     */
    fun handleAppShortcut(menuUrl: String) {
        // The first ';' field is read as the app index, and text that is not a number falls back
        // to 0. For "2;x" the index is 2, which selects packageNameList[2] and classNameList[2].
        // The class name is only logged; only the package name goes to AppLauncher.openApp.
        var index = 0

        try {
            val shortcutDataArr = menuUrl.split(";").toTypedArray()

            index = shortcutDataArr[0].toInt()
        } catch (exception: NumberFormatException) {
            index = 0
        }

        val mobileApp = ConstDefine.MobileApp
        val packageNameList = mobileApp.packageNameList
        val classNameList = mobileApp.classNameList

        val packagename = packageNameList[index]
        val classname = classNameList[index]

        FileLogger.writeLog(31, "onIconClickEvent packagename : $packagename classname : $classname")
        AppLauncher.openApp(viewController, packagename)
    }

    open fun onWindowClose() {
        // Closing the window is reported as onLoadFailed without a message.
        webKitViewDelegate?.run { onLoadFailed(this@NAWebKitFragment) }
    }

    fun startFileUpload(moduleName: String, attachFolderId: String) {
        // The module name and folder id are stored in NAProperties.shared before the upload screen
        // starts, so that screen can read them.
        NAProperties.shared.apply {
            uploadFileModuleName = moduleName
            uploadFolderID = attachFolderId
        }

        // An ActionRunnable is posted only when NAFileUploadViewController is not already the top
        // activity, so a repeated request while the upload screen is showing does not start
        // another.
        if (!AppLauncher.isTopActivity(viewController, NAFileUploadViewController::class.java.name)) {
            viewController.runOnUiThread(ActionRunnable(this))
        }
    }
}

/** The page's bridge object, added to the web view as "JSInterface". */
typealias JSInterface = JsBridge
