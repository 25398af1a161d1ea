package app.webview

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.content.Intent
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import app.login.MainViewManager
import app.navigation.BaseViewFragment
import app.tab.MainTabFragment
import app.webview2.WebBrowserFragment
import app.login.MultiViewerFragment
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyvotec.gwoneui.components.NAToolBar
import com.cyvotec.framework.contacts.NAContactsBackupActivity
import com.cyvotec.gwoneui.upload.NAFileUploadViewController
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.filedownload.FileDownloadItem
import com.cyvotec.gwoneui.download.NAFileDownloadViewController
import com.honorscredit.groupware.R
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadows.ShadowAlertDialog
import java.lang.reflect.Proxy
import java.time.Duration
import org.robolectric.shadows.ShadowToast
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.main.NAMainViewController
import com.cyvotec.gwoneui.main.NAQRCodeViewController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.gw.BridgePage
import stubs.gw.GwStandIn
import support.awaitMain
import support.awaitApp
import support.launchApp
import support.logIn
import java.net.URL

/** The hybrid page after login: the gateway page in the main tab and the page's calls of the bridge. */
@RunWith(RobolectricTestRunner::class)
class HybridPageTest {
    private lateinit var server: GwStandIn
    /**
     * Set by `homePage`, so tests must call it before reading the activity.
     */
    private lateinit var activity: NAMainViewController

    @Before
    fun setUp() {
        server = GwStandIn().install(BridgePage).start().routeThisJvm()
        // the user's home page is the bridge test page
        server.state.homePath = BridgePage.PATH
    }

    @After
    fun tearDown() = server.stop()

    private fun homePage(): NAWebKitFragment {
        activity = launchApp(server)
        logIn()
        val tab = MainViewManager.findView<MainTabFragment>("NAMainTabView")!!
        // Waits until the home web view fragment is resumed. The nullable cast keeps the wait from
        // throwing while the fragment is not yet added.
        awaitMain { (tab.childFragmentManager.findFragmentByTag("NATabHomeWebView") as NAWebKitFragment?)?.isResumed == true }
        return tab.childFragmentManager.findFragmentByTag("NATabHomeWebView") as NAWebKitFragment
    }

    /** Plays the page's part: reads the page as the web view got it and makes a tapped action's bridge call. */
    private class Page(val webView: WebView) {
        /**
         * Maps an action name to the pair (bridge method, raw argument text).
         */
        private val calls: Map<String, Pair<String, String>>

        init {
            val url = shadowOf(webView).lastLoadedUrl
            val connection = URL(url).openConnection()
            // Sends the web view's cookies, or an empty header if none, so the server answers with
            // the same session.
            connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
            val html = connection.getInputStream().use { it.readBytes().toString(Charsets.UTF_8) }
            // Matches lines such as `open: function() { JSInterface.excute('a', 'b'); }`. If an
            // action name repeats, the later match wins in `associate`.
            calls = Regex("""(\w+): function\(\) \{ JSInterface\.(\w+)\((.*)\); \}""").findAll(html)
                .associate { it.groupValues[1] to (it.groupValues[2] to it.groupValues[3]) }
        }

        fun tap(action: String): String? {
            val (method, args) = calls.getValue(action)
            // Takes each single-quoted argument and removes backslash escapes. For example,
            // `'a\'b', 'c'` gives ["a'b", "c"].
            val values = Regex("""'((?:[^'\\]|\\.)*)'""").findAll(args)
                .map { it.groupValues[1].replace(Regex("""\\(.)"""), "$1") }.toList()
            val bridge = shadowOf(webView).getJavascriptInterface("JSInterface")
            // The bridge method is chosen by name and argument count. `single` throws if none or
            // more than one matches.
            bridge.javaClass.methods.single { it.name == method && it.parameterCount == values.size }
                .invoke(bridge, *values.toTypedArray())
            awaitMain { true }
            // Returns what the bridge last loaded into the web view, normally its callback URL.
            return shadowOf(webView).lastLoadedUrl
        }
    }

    /**
     * For example, `success(5, "{\"result\":\"done\"}")` gives
     * `javascript:NAHybridApp.invokeSuccessCallback(5, ["{\"result\":\"done\"}"]);`. With no
     * arguments, the array is `[]`.
     */
    private fun success(id: Int, vararg args: String) = "javascript:NAHybridApp.invokeSuccessCallback($id, ${JSONArray(args.toList())});"

    private fun browser() = MainViewManager.findView<WebBrowserFragment>("NAWebBrowserView")

    /**
     * Advances the main looper's clock by the given milliseconds and runs what falls due.
     */
    private fun settle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun browserPage(index: Int): NAWebKitFragment {
        // `getOrNull` lets the wait continue while the browser or its list of pages is not yet
        // long enough.
        awaitMain { browser()?.webViewList?.getOrNull(index)?.isResumed == true }
        return browser()!!.webViewList[index]
    }

    @Test
    fun gatewayPageLoadsWithProgressAndShowsTheErrorPageWithRetry() {
        val home = homePage()
        val web = shadowOf(home.webView)
        val url = web.lastLoadedUrl
        assertEquals("http://${server.mobileDomain}${BridgePage.PATH}", url)
        // Calls the client's callbacks directly: the progress bar shows when the page starts, and
        // reaches 100 and hides when it finishes.
        web.webViewClient.onPageStarted(home.webView, url, null)
        assertEquals(View.VISIBLE, home.progressBar!!.visibility)
        web.webViewClient.onPageFinished(home.webView, url)
        assertEquals(100, home.progressBar!!.progress)
        assertEquals(View.GONE, home.progressBar!!.visibility)

        @Suppress("DEPRECATION")
        web.webViewClient.onReceivedError(home.webView, -2, "net::ERR_NAME_NOT_RESOLVED", url)
        awaitMain { MainViewManager.findView<BaseViewFragment>("NANativeErrorPageView")?.isResumed == true }
        // Loads a blank page first, so the retry's reload shows up as a change of `lastLoadedUrl`.
        home.webView.loadUrl("about:blank")
        MainViewManager.findView<BaseViewFragment>("NANativeErrorPageView")!!.requireView()
            .findViewById<View>(R.id.error_page_retry).performClick()
        awaitMain { MainViewManager.findView<BaseViewFragment>("NANativeErrorPageView") == null }
        assertEquals(url, web.lastLoadedUrl)
    }

    @Test
    fun browserPageIsReloadedUntilItStartsAndErrorUrlsGetTheNativePage() {
        val page = Page(homePage().webView)
        page.tap("shortcut")
        val post = browserPage(0)
        val url = "http://${server.mobileDomain}${server.state.postPath}"
        assertEquals(url, shadowOf(post.webView).lastLoadedUrl)
        // Before the page has started, a blank load is replaced by the post URL again after 2100
        // ms.
        post.webView.loadUrl("about:blank")
        settle(2100)
        assertEquals(url, shadowOf(post.webView).lastLoadedUrl)
        // Once the page has reported a start, a later blank load is left alone.
        shadowOf(post.webView).webViewClient.onPageStarted(post.webView, url, null)
        post.webView.loadUrl("about:blank")
        settle(2100)
        assertEquals("about:blank", shadowOf(post.webView).lastLoadedUrl)

        val error = "http://${server.mobileDomain}/ekp/common/error/notFound.jsp"
        // An error-page URL is intercepted, returning true, and the native error page is shown
        // instead.
        assertTrue(shadowOf(post.webView).webViewClient.shouldOverrideUrlLoading(post.webView, error))
        awaitMain { MainViewManager.findView<BaseViewFragment>("NANativeErrorPageView")?.isResumed == true }
    }

    @Test
    fun pluginsAnswerThePageThroughTheirCallbacks() {
        val home = homePage()
        val page = Page(home.webView)
        // Each tap's return value is the callback the bridge loaded. Unsupported calls get
        // `invokeErrorCallback`, and an unknown plugin gets a message naming it.
        assertEquals("javascript:NAHybridApp.invokeEventListenerCallback('onDeviceReady', [\"\"]);", page.tap("ready"))
        assertTrue(page.tap("device")!!.startsWith("javascript:NAHybridApp.invokeSuccessCallback(1, [\"{\\\"modelName\\\""))
        assertEquals(success(2), page.tap("fullScreen"))
        // Full screen hides the main tab bar.
        assertEquals(View.GONE, MainViewManager.findView<MainTabFragment>("NAMainTabView")!!.requireView().findViewById<View>(R.id.main_tab_bar).visibility)
        assertEquals("javascript:NAHybridApp.invokeErrorCallback(8, []);", page.tap("shared"))
        assertEquals(success(13), page.tap("secondAuth"))
        assertEquals("javascript:NAHybridApp.invokeErrorCallback(15, [\"[Calendar] not found plugin!!\"]);", page.tap("unknown"))
    }

    @Test
    fun badArgumentsGetAnError() {
        val home = homePage()
        val bridge = shadowOf(home.webView).getJavascriptInterface("JSInterface") as JsBridge
        fun call(plugin: String, method: String, id: Int): String? {
            // A one-element array holding "x" is sent as the arguments of each plugin call.
            bridge.excute(plugin, method, "[\"x\"]", "$id")
            awaitMain { true }
            return shadowOf(home.webView).lastLoadedUrl
        }
        assertEquals("javascript:NAHybridApp.invokeErrorCallback(20, []);", call("App", "setFullScreen", 20))
        // For these calls, the error callback carries the `JSONException` text as its first
        // argument.
        assertTrue(call("InAppBrowser", "open", 21)!!.startsWith("javascript:NAHybridApp.invokeErrorCallback(21, [\"org.json.JSONException"))
        assertTrue(call("Share", "reqFileUpload", 22)!!.startsWith("javascript:NAHybridApp.invokeErrorCallback(22, [\"org.json.JSONException"))
    }

    @Test
    fun oneArgumentUploadKeepsItsFolder() {
        (shadowOf(homePage().webView).getJavascriptInterface("JSInterface") as JsBridge).upLoadFile("F200")
        awaitMain { true }
        assertEquals("F200", NAProperties.uploadFolderID)
    }

    @Test
    fun pluginActionsReachTheActivity() {
        val home = homePage()
        val page = Page(home.webView)
        // The settings call answers at once and opens the app-manage screen.
        assertEquals(success(10), page.tap("settings"))
        awaitMain { MainViewManager.findView<BaseViewFragment>("NAAppManageSettingView") != null }
        val before = page.tap("scan")
        assertEquals(NAQRCodeViewController::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // the Fido page's result goes to the activity and is not answered
        assertEquals(before, page.tap("fido"))
        // After the positive button of the dialog `startApp` opens, callback 14 succeeds and the
        // latest dialog shows the app update message.
        page.tap("startApp")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(success(14), shadowOf(home.webView).lastLoadedUrl)
        val install = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(activity.getString(R.string.app_update_message), install.message)
    }

    @Test
    fun inAppBrowserPageAnswersItsOpenerWhenItCloses() {
        val home = homePage()
        // Opens the same bridge page inside the in-app browser. Its "close" action answers the
        // browser page (6), closes the browser, and sends callback 5 with the result to the home
        // page.
        Page(home.webView).tap("open")
        val opened = browserPage(0)
        assertEquals("http://${server.mobileDomain}${BridgePage.PATH}", shadowOf(opened.webView).lastLoadedUrl)
        assertEquals(success(6), Page(opened.webView).tap("close"))
        settle()
        assertEquals(null, browser())
        assertEquals(success(5, "{\"result\":\"done\"}"), shadowOf(home.webView).lastLoadedUrl)
    }

    @Test
    fun portalLinkIsAnsweredWhenTheBrowserLeavesItsPage() {
        val home = homePage()
        val before = Page(home.webView).tap("portal")
        val post = browserPage(0)
        assertEquals("http://${server.mobileDomain}${server.state.postPath}", shadowOf(post.webView).lastLoadedUrl)
        // The home page gets no answer while the browser is open. Leaving it with back sends
        // callback 11 with the URL and target "self".
        assertEquals(before, shadowOf(home.webView).lastLoadedUrl)
        activity.onBackPressed()
        settle()
        assertEquals(null, browser())
        val params = JSONObject().put("url", "http://${server.mobileDomain}${server.state.postPath}").put("target", "self").toString()
        assertEquals(success(11, params), shadowOf(home.webView).lastLoadedUrl)
    }

    @Test
    fun contactsPluginStartsTheBackupWithTheExtrasItReads() {
        val home = homePage()
        assertEquals(success(9), Page(home.webView).tap("importContacts"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(NAContactsBackupActivity::class.java.name, started.component!!.className)
        // Every extra the backup activity reads is checked, including the session cookie for the
        // server's only session.
        assertEquals("REQ_CONTACTS_IMPORT", started.getStringExtra("CONTACTS_REQUEST_MODE"))
        assertEquals("http://${server.mobileDomain}", started.getStringExtra("mobileDomain"))
        assertEquals("E1001", started.getStringExtra("empId"))
        assertEquals("3", started.getStringExtra("contactsVer"))
        assertEquals(1, started.getIntExtra("contactsCode", 0))
        assertTrue(started.getStringExtra("cookie")!!.contains("JSESSIONID=" + server.state.sessions.keys.single()))
    }

    @Test
    fun locationIsAnsweredFromThePermissionResult() {
        val home = homePage()
        val before = Page(home.webView).tap("location")
        // No answer is sent until the permission result arrives.
        assertEquals(before, shadowOf(home.webView).lastLoadedUrl)
        val request = shadowOf(activity).lastRequestedPermission
        // Denies every requested permission with the same request code the activity asked with.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        settle()
        // A denial is answered with an error callback carrying result "2" and the permission
        // message.
        val answer = JSONObject().put("result", "2").put("resultMsg", activity.getString(R.string.gw_location_error_location_permission))
        assertEquals("javascript:NAHybridApp.invokeErrorCallback(12, ${JSONArray(listOf(answer.toString()))});", shadowOf(home.webView).lastLoadedUrl)
    }

    @Test
    fun bridgeMethodsOpenAndCloseBrowserPages() {
        val home = homePage()
        Page(home.webView).tap("shortcut")
        val post = browserPage(0)
        fun settings() = MainViewManager.findView<BaseViewFragment>("NAAppManageSettingView")
        Page(home.webView).tap("settings")
        awaitMain { settings()?.isVisible == true }
        // the new page hides the settings above the browser; asked for again, they show
        Page(home.webView).tap("addressBook")
        val addressBook = Page(browserPage(1).webView)
        // Opening the address book page hides the settings screen, and tapping settings again
        // shows it.
        assertFalse(settings()!!.isVisible)
        Page(home.webView).tap("settings")
        awaitMain { settings()?.isVisible == true }
        // "attachUsers" closes the address book page, leaving only the post page, and loads
        // `fnSetAddr` with the picked values into it.
        addressBook.tap("attachUsers")
        settle()
        assertEquals(listOf(post), browser()!!.webViewList)
        assertEquals("javascript:fnSetAddr(\"D100\",\"kim,lee\")", shadowOf(post.webView).lastLoadedUrl)
        Page(home.webView).tap("windowClose")
        // "windowClose" asks for confirmation to quit, and "mainHome" closes the browser.
        assertEquals(activity.getString(R.string.QuitConfirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        Page(home.webView).tap("mainHome")
        settle()
        assertEquals(null, browser())
    }

    @Test
    fun bridgeMethodsReachUploadLogoutAndSessionTimeout() {
        val home = homePage()
        val page = Page(home.webView)
        page.tap("upload")
        // The upload call starts the upload activity and stores the module name and folder id from
        // the page.
        assertEquals(NAFileUploadViewController::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("board", NAProperties.uploadFileModuleName)
        assertEquals("F100", NAProperties.uploadFolderID)
        page.tap("logout")
        assertEquals(activity.getString(R.string.LogoutConfirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        page.tap("sessionTimeout")
        // A session timeout logs out with its own message, shown in a dialog.
        loggedOutWith(activity.getString(R.string.login_gw_session_timeout_logout_2))
    }

    private fun loggedOutWith(message: String) {
        // Waits until a dialog with the message shows. Then the main tab must be gone, the login
        // view present, and the login flag cleared.
        awaitApp { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } == message }
        assertEquals(null, MainViewManager.findView<BaseViewFragment>("NAMainTabView"))
        assertNotNull(MainViewManager.findView<BaseViewFragment>("NALoginView"))
        assertFalse(NAProperties.login)
    }

    @Test
    fun jwtErrorLogsOutToTheLoginScreenWithTheServersMessage() {
        Page(homePage().webView).tap("jwtError")
        // The logout message is the text the server sent with the JWT error.
        loggedOutWith("Token expired")
    }

    /** A JsResult as the web view hands it to the app, with its answer readable. */
    private class JsAnswer<T : JsResult>(type: Class<T>) {
        private val receiver = Class.forName("android.webkit.JsResult\$ResultReceiver")
        /**
         * Builds the `JsResult` by reflection, passing a proxy for its nested `ResultReceiver`
         * interface that returns null for every call, so answering the result needs no real web
         * view.
         */
        val result: T = type.getDeclaredConstructor(receiver)
            .newInstance(Proxy.newProxyInstance(receiver.classLoader, arrayOf(receiver)) { _, _, _ -> null })
        /**
         * Reads the answer back by reflection after the app's dialog has set it.
         */
        val confirmed get() = JsResult::class.java.getMethod("getResult").invoke(result) as Boolean
        val text get() = JsPromptResult::class.java.getMethod("getStringResult").invoke(result) as String?
    }

    private fun press(button: Int) {
        // Settling before the click lets the dialog show, and settling after lets the click's work
        // run.
        settle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        settle()
    }

    @Test
    fun pageDialogsLocationPromptAndLinksGoThroughTheApp() {
        val home = homePage()
        val view = home.webView
        val url = shadowOf(view).lastLoadedUrl
        val chrome = shadowOf(view).webChromeClient
        val alert = JsAnswer(JsResult::class.java)
        // OK on the alert confirms it, Cancel on the confirm dialog refuses it, and OK on the
        // prompt returns its default text "Seoul".
        assertTrue(chrome.onJsAlert(view, url, "Saved", alert.result))
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(alert.confirmed)
        val confirm = JsAnswer(JsResult::class.java)
        chrome.onJsConfirm(view, url, "Delete?", confirm.result)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(confirm.confirmed)
        val prompt = JsAnswer(JsPromptResult::class.java)
        chrome.onJsPrompt(view, url, "City?", "Seoul", prompt.result)
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(prompt.confirmed)
        assertEquals("Seoul", prompt.text)

        var allowed: Boolean? = null
        // The lambda stands in for the geolocation callback and records the allow flag the app
        // passes.
        chrome.onGeolocationPermissionsShowPrompt(url) { _, allow, _ -> allowed = allow }
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(true, allowed)

        val client = shadowOf(view).webViewClient
        // `tel:` links are intercepted and shown in a dialog titled with the number, and `mailto:`
        // links start a chooser with the address.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0212345678"))
        assertEquals("0212345678", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:lee@example.com"))
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("lee@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;package=com.example.absent;end"))
        assertEquals(activity.getString(R.string.url_scheme_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageDownloadGoesToTheDownloadScreenUnderTheDownloadRoot() {
        val home = homePage()
        val url = "http://${server.mobileDomain}/ekp/service/file/download/1/a.bin?isMobileAppDownload=Y"
        // The content disposition carries a percent-encoded name with an encoded slash.
        shadowOf(home.webView).downloadListener.onDownloadStart(url, "", "attachment; filename=\"x%2F2026%20report.pdf\"", "application/pdf", 2048)
        press(DialogInterface.BUTTON_POSITIVE)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(NAFileDownloadViewController::class.java.name, started.component!!.className)
        val item = started.getParcelableArrayListExtra<FileDownloadItem>("items")!!.single()
        // The download URL gets `&mobile=Y` appended. The file name is decoded and keeps only the
        // part after the slash, and the path is the download root.
        assertEquals("$url&mobile=Y", item.fileUrl)
        assertEquals("2026 report.pdf", item.fileName)
        assertEquals(ConstDefine.downloadRoot, item.fileDownloadPath)
    }

    /**
     * A depth-first search that returns the first view of the type in child order, or null.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    @Test
    fun browserToolbarOpensTheMultiViewerWhichShowsEachPageAndSelects() {
        val home = homePage()
        Page(home.webView).tap("shortcut")
        browserPage(0)
        Page(home.webView).tap("addressBook")
        browserPage(1)
        val bar = find(browser()!!.requireView(), NAToolBar::class.java)!!
        ((bar.getChildAt(0) as ViewGroup).getChildAt(2)).performClick()
        awaitApp { MainViewManager.findView<MultiViewerFragment>("NAMultiWebKitViewer")?.isResumed == true }
        val viewer = MainViewManager.findView<MultiViewerFragment>("NAMultiWebKitViewer")!!
        settle()
        // The viewer lists one entry per open browser page: two here.
        assertEquals(2, viewer.requireView().findViewById<RecyclerView>(R.id.multi_viewer_recycler_view).adapter!!.itemCount)
        viewer.requireView().findViewById<View>(R.id.multi_viewer_complete).performClick()
        awaitApp { MainViewManager.findView<MultiViewerFragment>("NAMultiWebKitViewer") == null }
        // Completing the viewer closes it and leaves the second page visible.
        assertTrue(browser()!!.webViewList[1].isVisible)
    }
}
