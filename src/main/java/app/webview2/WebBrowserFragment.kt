/*
 * Hosts a stack of web page fragments under one toolbar and keeps track of which page is visible.
 * Pages are created from the fragment arguments or from script window-open requests. Each new page
 * is handed to the UI thread together with this fragment, and the companion helpers add, select
 * and remove pages through child fragment transactions. webViewList and currentIndex are the
 * shared state that every path reads and writes, and removeViewAt renumbers each page's pageIndex
 * to match its list position. Toolbar taps go to the engine's event dispatcher when one exists,
 * with a completion callback; otherwise they fall back to local navigation.
 */
package app.webview2

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentTransaction
import app.login.MainViewManager
import app.login.MultiViewerFragment
import app.menu.ResultListener
import app.navigation.BaseViewFragment
import app.navigation.ToolbarButton
import app.navigation.ToolbarButtonListener
import app.util3.FileLogger
import app.webview.NAWebKitFragment
import app.webview.WebKitListener
import app.webview.ToolbarEventDispatcher
import app.webview.WebKitManager
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.components.NAToolBar
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.datastore.ToolbarButtonName
import com.cyvotec.gwoneui.webkit.NAWebView
import java.util.ArrayList
import java.util.HashMap

class WebBrowserFragment : BaseViewFragment(), WebKitListener, WebViewHost, ToolbarButtonListener, ResultListener {

    /**
     * Assigned only in onCreateView, so any toolbar access before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _toolBar: NAToolBar

    /**
     * Only ever incremented, so view tags stay unique even after pages are removed, e.g.
     * "NANewWebKitView 0", then "NANewWebKitView 1".
     */
    private var tagCounter = 0
    /**
     * Position in webViewList of the visible page; changes go through setCurrentIndex so each one
     * is logged.
     */
    private var currentIndex = 0
    private val browserContainerId = R.id.web_browser_container

    /**
     * The JVM getter is renamed because the default name getWebViewList would clash with the
     * explicit getWebViewList() function below.
     */
    @get:JvmName("webViewList") val webViewList = ArrayList<NAWebKitFragment>()

    override fun getContainerId() = browserContainerId

    private fun setCurrentIndex(q: Int) {
        FileLogger.writeLog(31, "set curWebviewIndex  $q")
        currentIndex = q
    }

    /**
     * Reads url, postData and headers from the arguments, builds the four-button toolbar (prev,
     * home, multi, menu) and creates the first page. Missing arguments become empty strings and no
     * headers.
     */
    override fun onActivityReady() {
        val args = arguments
        val url: String
        val postData: String
        val headers: HashMap<String, String>?
        if (args == null) {
            url = ""
            postData = ""
            headers = null
        } else {
            url = args.getString("url", "")
            postData = args.getString("postData", "")
            // Any HashMap is accepted through an unchecked cast; any other value, or no value,
            // yields null.
            headers = when (val item = args.getSerializable("headers")) {
                is HashMap<*, *> -> item as HashMap<String, String>
                else -> null
            }
        }

        FileLogger.writeLog(31, "url = $url\npostData = $postData")

        _toolBar.apply {
            val items = ArrayList<ToolbarButton>()
            items.add(ToolbarButton(imageResId = R.drawable.toolbar_prev,
                    buttonName = ToolbarButtonName.prev))
            items.add(ToolbarButton(imageResId = R.drawable.toolbar_home,
                    buttonName = ToolbarButtonName.home))
            items.add(ToolbarButton(imageResId = R.drawable.toolbar_multi,
                    buttonName = ToolbarButtonName.multi))
            items.add(ToolbarButton(imageResId = R.drawable.tab_menu,
                    buttonName = ToolbarButtonName.menu))
            ToolItems = items
            toolbarListener = this@WebBrowserFragment
        }

        // Post-increment, so the first page gets tag 0; pageIndex is the slot the page will fill
        // once it is appended.
        val tagId = tagCounter++
        val pageIndex = webViewList.size
        val transition = NATransition.none

        val naView = NewWebKitFragment()
        val bundle = Bundle()
        bundle.putString("viewTag", "NANewWebKitView $tagId")
        bundle.putString("status", DispStatus.new_webkit.name)
        bundle.putString("transition", transition.name)
        bundle.putString("url", url)
        bundle.putString("postData", postData)
        // An empty header map is not stored, so the page sees no "headers" key at all.
        headers?.let { if (it.isNotEmpty()) bundle.putSerializable("headers", headers) }

        naView.arguments = bundle
        naView.pageIndex = pageIndex
        naView.browserView = this
        naView.webKitViewDelegate = this
        // Set before the page is appended, so it points at the slot the new page will occupy; with
        // two pages it becomes 2.
        setCurrentIndex(webViewList.size)

        mainActivity.runOnUiThread(ParamRunnable(naView, this))
    }

    /**
     * Back handling runs in this order: ignore while full screen, run a pending GwLink callback,
     * go back in history, close the browser if only one page is left, and otherwise drop the
     * current page and show the last one.
     */
    override fun onBackPressed() {
        // The toolbar is GONE only in full-screen mode, so back presses are swallowed there.
        if (_toolBar.visibility == View.GONE) return

        FileLogger.writeLog(31, "$viewTag onBackPressed()")
        if (webViewList.isEmpty())
            closeWebBrowserView(true)
        else {
            val current = webViewList[currentIndex]
            val wv = current.webView

            val plugin = WebKitManager.engine.pluginManager.getSuper("GwLink")
            if (plugin != null && plugin.hasCallback()) {
                plugin.executeCallback()
            }

            if (NAProperties.shared.isDevMode) {
                val list = wv.copyBackForwardList()
                if (list.size > 0) {
                    var i = 0
                    while (i < list.size) {
                        FileLogger.writeLog(31, "history [$i]     ${list.getItemAtIndex(i).url}")
                        i++
                    }
                }
                FileLogger.writeLog(31, "currentItem ${list.currentIndex}")
            }

            // History navigation inside the page takes priority over closing or removing pages.
            if (wv.canGoBack())
                wv.goBack()
            else if (webViewList.size <= 1) {
                closeWebBrowserView(true)
            } else {
                // When run on the UI thread, removal happens at once. With three pages and
                // currentIndex 0, page 0 is removed, the rest are renumbered 0 and 1, and
                // replaceWebView(1) selects the former page 2. If currentIndex was already last,
                // it simply moves to the new last index.
                if (currentIndex != webViewList.size - 1) {
                    removeWebKitView(currentIndex)
                    replaceWebView(webViewList.size - 1)
                } else {
                    removeWebKitView(webViewList.size - 1)
                    setCurrentIndex(webViewList.size - 1)
                }
                // The page now on top is re-registered with WebKitManager and refreshed without a
                // message.
                val updateWebKit = webViewList.last()
                updateWebBrowserView(updateWebKit, null)
                WebKitManager.setWebView(updateWebKit)
            }
        }
    }

    /**
     * Long presses are only logged; toolbar actions are dispatched from the tap callback below.
     */
    override fun onButtonLongPress(barButton: ToolbarButton, tabIndex: Int) {
        FileLogger.writeLog(31, "didLongClickBarButton [ ${barButton.buttonName} ]")
    }

    /**
     * Each case logs the tap, then either asks the event dispatcher (which reports back through
     * BooleanCallback with codes 1–3) or performs the local fallback.
     */
    override fun onButtonTap(barButton: ToolbarButton, tabIndex: Int) {
        FileLogger.writeLog(31, "didSelectToolbarItem [ ${barButton.buttonName} ]")
        barButton.apply {
            when (buttonName) {
                ToolbarButtonName.prev -> {
                    FileLogger.writeLog(31, "prev >>>")
                    showBackHistory()
                }
                ToolbarButtonName.next -> {
                    FileLogger.writeLog(31, "next >>>")
                    // Collects URLs from the current entry through the end of the history. For a
                    // list of size 5 with currentIndex 2, entries 2, 3 and 4 are sent.
                    val list = webViewList[currentIndex].webView.copyBackForwardList()
                    var index = list.currentIndex
                    FileLogger.writeLog(31, "currentItem ${list.currentIndex}")
                    val historyList = ArrayList<String>()
                    if (index != -1 && index < list.size) {
                        do {
                            historyList.add(list.getItemAtIndex(index).url)
                            index++
                        } while (index < list.size)
                    }
                    val historyItems = NAWebView.toJsonArrayString(historyList)

                    val eventDispatcher = WebKitManager.engine.eventDispatcher
                    if (eventDispatcher == null)
                        // With no dispatcher, the page moves forward directly; otherwise the
                        // dispatcher decides, and goForwardIfUnhandled is the companion helper for
                        // the unhandled case.
                        goForward()
                    else
                        eventDispatcher.handleForwardButton(historyItems, BooleanCallback(this@WebBrowserFragment, 1))
                }
                ToolbarButtonName.search -> {
                    FileLogger.writeLog(31, "search >>>")
                }
                ToolbarButtonName.home -> {
                    FileLogger.writeLog(31, "home >>>")
                    val handler = WebKitManager.engine.eventDispatcher
                    if (handler == null)
                        MainViewManager.gotoHome()
                    else
                        handler.handleHomeButton("", HomeCallback.instance)
                }
                ToolbarButtonName.refresh -> {
                    FileLogger.writeLog(31, "refresh >>>")
                    val handler = WebKitManager.engine.eventDispatcher
                    if (handler == null)
                        webViewList[currentIndex].webView.reload()
                    else
                        handler.handleRefreshButton("", BooleanCallback(this@WebBrowserFragment, 2))
                }
                ToolbarButtonName.multi -> {
                    FileLogger.writeLog(31, "multi >>>")
                    val urlList = ArrayList<String>()
                    for ((index, item) in webViewList.withIndex()) {
                        FileLogger.writeLog(31, "index = $index , ${item.viewTag} itemIndex = ${item.pageIndex}")
                        // URLs are sent in list order, so index i matches pageIndex i; a page
                        // without a URL contributes an empty string.
                        urlList.add(item.webView.url ?: "")
                    }
                    val historyItems = NAWebView.toJsonArrayString(urlList)

                    val eventDispatcher = WebKitManager.engine.eventDispatcher
                    if (eventDispatcher == null)
                        startMultiViewer(this@WebBrowserFragment)
                    else
                        eventDispatcher.handleMultiButton(historyItems, BooleanCallback(this@WebBrowserFragment, 3))
                }
                ToolbarButtonName.menu -> {
                    FileLogger.writeLog(31, "menu >>>")
                    WebKitManager.engine.eventDispatcher.notifyOpenGwMenu()
                }
                else -> {}
            }
        }
    }

    private fun goForward() {
        val wv = webViewList[currentIndex].webView
        if (wv.canGoForward()) {
            wv.goForward()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun openMultiViewer(browserView: WebBrowserFragment, forceExit: Boolean) {
        startMultiViewer(browserView)
    }

    /**
     * Opens the page switcher through MainViewManager rather than this fragment's child manager,
     * preselecting the current page index.
     */
    private fun startMultiViewer(webBrowserView: WebBrowserFragment) {
        val index = webBrowserView.currentIndex
        val bundle = Bundle().apply {
            putString("viewTag", "NAMultiWebKitViewer")
            putString("status", DispStatus.multi_viewer.name)
        }
        MultiViewerFragment().also {
            it.arguments = bundle
            it.webBrowserView = webBrowserView
            it.selectItemIndex = index
        }.also {
            MainViewManager.addView(it)
        }
    }

    /**
     * Sends the history from the first entry through the current one inclusive. With currentIndex
     * 2 the do-while adds 0, 1 and 2: it compares i before incrementing and stops once i equals 2.
     * A currentIndex of -1 sends an empty list.
     */
    override fun showBackHistory() {
        val list = webViewList[currentIndex].webView.copyBackForwardList()
        val index = list.currentIndex
        FileLogger.writeLog(31, "currentItem ${list.currentIndex}")
        val historyList = ArrayList<String>()
        if (index != -1 && index >= 0) {
            var i = 0
            do {
                historyList.add(list.getItemAtIndex(i).url)
            } while (i++ != index)
        }
        val historyItems = NAWebView.toJsonArrayString(historyList)

        val eventDispatcher = WebKitManager.engine.eventDispatcher
        // With no dispatcher, the safe call yields null and the elvis falls through to
        // onBackPressed.
        @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "USELESS_ELVIS")
        eventDispatcher?.handleBackButton(historyItems, BooleanCallback(this@WebBrowserFragment, 0))
                ?: onBackPressed()
    }

    /**
     * 웹 창을 모두 닫고 메인화면으로 간다
     * @param moveMain 메인화면으로 비동기로 이동한다
     * @param message script message
     */
    override fun closeWebBrowserView(moveMain: Boolean, message: String?) {
        FileLogger.writeLog(31,
                "webBrowserViewClose() isGotoHome = $moveMain, $message")

        // Closing is deferred by 100 ms on the activity's handler and carried out by
        // ShowAllViewsRunnable with both arguments.
        mainActivity.handler.postDelayed(ShowAllViewsRunnable(this, moveMain, message), 100)
    }

    /**
     * For a non-null page, it requests the script version through evaluateJavascript, runs the
     * page's temporary callback with src (the failure message from onLoadFailed, or null), and
     * clears toolbar highlights through the page's browserView. A null page is only logged.
     */
    fun updateWebBrowserView(updateWebKit: NAWebKitFragment?, src: String?) {
        FileLogger.writeLog(31,
                "webBrowserViewUpdate() ${updateWebKit?.viewTag}")

        updateWebKit?.let {
            it.webView.evaluateJavascript(ConstDefine.javascriptVersionString, CallbackDispatcher(it))

            it.runTempCallback(src)
            it.browserView?.clearEnableButtons()
        }
    }

    /**
     * Returns the live list itself, so callers see later additions and removals.
     */
    fun getWebViewList(): List<NAWebKitFragment> {
        return webViewList
    }

    fun getWebViewArrayList() = webViewList

    /**
     * Renamed for the same reason as webViewList: the default getter name would clash with
     * getWebViewArrayList().
     */
    @get:JvmName("webViewArrayList")
    val webViewArrayList get() = webViewList

    private val mainActivity get() = viewController

    /**
     * Delegates to the shared helper with fixed trailing arguments (null, 0, null).
     */
    fun toggleLoading(moveMain: Boolean) = WebViewHost.WebViewHostHelper.toggleLoading(this, moveMain, null, 0, null)

    /**
     * The menu button stays highlighted for as long as recentVisible is true.
     */
    override fun onVisibilityChanged(recentVisible: Boolean) {
        _toolBar.setItemSelected(ToolbarButtonName.menu, recentVisible)
    }

    /**
     * 리스트에서 해당 웹뷰를 삭제한다
     * @param removeIndex 리스트의 삭제하고자 하는 뷰의 인덱스
     */
    fun removeWebKitView(removeIndex: Int) {
        FileLogger.writeLog(31, "removeWebKitView index = $removeIndex")
        if (webViewList.size <= removeIndex) return
        mainActivity.runOnUiThread { removeViewAt(this, removeIndex) }
    }

    /**
     * Keeps currentIndex on the same page where possible. With pages 0–3 and currentIndex 2:
     * closing 1 moves currentIndex to 1, which is still the same page; closing 2 moves it to the
     * last index; closing 3 leaves it unchanged. The only remaining page closes the whole browser.
     */
    fun closeWebView(index: Int) {
        WebKitManager.engine.pluginManager.getSuper("GwLink").let {
            if (it != null && it.hasCallback())
                it.executeCallback()
        }

        if (webViewList.size > 1) {
            removeWebKitView(index)
            if (index <= currentIndex) {
                if (index < currentIndex)
                    setCurrentIndex(--currentIndex)
                else
                    setCurrentIndex(webViewList.lastIndex)
            }
            FileLogger.writeLog(31, "curWebviewIndex 재설정 = $currentIndex")
        } else
            closeWebBrowserView(true)
    }

    fun replaceWebView(selectIndex: Int) {
        FileLogger.writeLog(31, "replaceWebview index = $selectIndex")
        // Looks the page up by its pageIndex, not by list position; if no page matches, nothing
        // changes.
        val selectedView = webViewList.firstOrNull { it.pageIndex == selectIndex } ?: return
        // When the last page is selected, selectView shows every page instead of hiding the
        // others.
        val isLastIndex = selectIndex == webViewList.size - 1
        mainActivity.runOnUiThread { selectView(this, selectIndex, selectedView, isLastIndex) }
    }

    override
    /**
     * A failed page is dropped with the same rules as onBackPressed. A single page closes the
     * browser and passes the message along.
     */
    fun onLoadFailed(naView: NAWebKitFragment?, message: String?) {
        FileLogger.writeLog(31, "NAWebBrowserView jsWebViewDidClose() $message")
        // 스크립트 콜백이 남아있으면 동작 시킨다
        WebKitManager.engine.pluginManager.getSuper("GwLink")?.let {
            FileLogger.writeLog(31, "NAPluginGwLink ===>>> ")
            if (it.hasCallback())
                it.executeCallback()
        }

        FileLogger.writeLog(31, "curWebviewIndex = $currentIndex")
        if (webViewList.size > 1) {
            // Follows the same removal and selection rules as onBackPressed. The message is
            // handed to the page that becomes visible.
            if (currentIndex != webViewList.size - 1) {
                removeWebKitView(currentIndex)
                replaceWebView(webViewList.size - 1)
            } else {
                removeWebKitView(webViewList.size - 1)
                setCurrentIndex(webViewList.size - 1)
            }
            val last = webViewList.last()
            WebKitManager.setWebView(last)
            updateWebBrowserView(last, message)
        } else
            closeWebBrowserView(true, message)
    }

    fun clearEnableButtons() {
        FileLogger.writeLog(31, "clearEnableButtons()")
        _toolBar.resetSelection()
    }

    /**
     * A value that is not a Boolean counts as false, and unknown keys are ignored.
     */
    fun setEnableButtons(buttons: Map<String, Any>) {
        FileLogger.writeLog(31, "setEnableButtons() $buttons")

        for ((key, v) in buttons) {
            val isEnable = (v as? Boolean) ?: false
            when (key) {
                "home" -> _toolBar.setItemSelected(ToolbarButtonName.home, isEnable)
                "prev" -> _toolBar.setItemSelected(ToolbarButtonName.prev, isEnable)
                "next" -> _toolBar.setItemSelected(ToolbarButtonName.next, isEnable)
                "refresh" -> _toolBar.setItemSelected(ToolbarButtonName.refresh, isEnable)
                "multi" -> _toolBar.setItemSelected(ToolbarButtonName.multi, isEnable)
                "search" -> _toolBar.setItemSelected(ToolbarButtonName.search, isEnable)
                "menu" -> _toolBar.setItemSelected(ToolbarButtonName.menu, isEnable)
            }
        }
    }

    /**
     * First brings the browser screen forward in the parent fragment manager, then opens a new
     * page with a slide-in transition. Every fragment there must be a BaseViewFragment, or the
     * casts throw.
     */
    override fun onScriptResult(naView: NAWebKitFragment?, url: String, postData: String, headers: HashMap<String, String>?) {
        FileLogger.writeLog(31, "$viewTag jsWindowOpen()")

        val status = DispStatus.webBrowser
        // 웹 브라우저 화면이 있으면 그 화면까지 위의 화면들을 숨기고 보이게 한다
        FileLogger.writeLog(31, "showView()")
        val fm = MainViewManager.parantVC.supportFragmentManager
        val fragments = fm.fragments
        if (fragments.firstOrNull { (it as BaseViewFragment).status == status } != null) {
            // Walking from the top down, each fragment is hidden until the first one with
            // webBrowser status is reached; that one is shown and the walk stops.
            fragments.reverse()
            val t = fm.beginTransaction()
            for (view in fragments.map { it as BaseViewFragment }) {
                if (view.status == status) {
                    t.show(view)
                    break
                }
                t.hide(view)
            }
            // Committing is skipped when the walk added no operations.
            if (!t.isEmpty)
                t.commit()
        }

        val tagId = tagCounter++
        val pageIndex = webViewList.size
        val transition = NATransition.leftToRight

        val newNAView = NewWebKitFragment()
        val bundle = Bundle()
        bundle.putString("viewTag", "NANewWebKitView $tagId")
        bundle.putString("status", DispStatus.new_webkit.name)
        bundle.putString("transition", transition.name)
        bundle.putString("url", url)
        bundle.putString("postData", postData)
        headers?.let { if (it.isNotEmpty()) bundle.putSerializable("headers", headers) }

        newNAView.arguments = bundle
        newNAView.pageIndex = pageIndex
        newNAView.browserView = this
        newNAView.webKitViewDelegate = this
        // Same rule as in onActivityReady: currentIndex points at the slot the new page will take.
        setCurrentIndex(webViewList.size)
        mainActivity.runOnUiThread(ParamRunnable(newNAView, this))
    }

    /**
     * Only request code 10 is handled, and only with Int data, which is treated as the pageIndex
     * to show.
     */
    override fun onResult(requestCode: Int, data: Any?) {
        if (requestCode == 10)
            (data as? Int)?.let { replaceWebView(it) }
    }

    /** 웹킷 프래그먼트에서 인터페이스로 호출되는 콜백
     * @param naView 호출하는 웹킷 프래그먼트
     * @param tab 폴더의 정렬 인덱스
     * @param userList 조회 문자열
     */
    @Suppress("UNUSED_PARAMETER")
    override
    /**
     * Drops the top page, makes the new top page current and, if one remains, delivers tab and
     * userList to it as an activity result with request code 3010 and RESULT_OK.
     */
    fun onPageEvent(naView: NAWebKitFragment, tab: String, userList: String) {
        FileLogger.writeLog(31, "adressbookAttachUsers() tab = $tab, userList = $userList")
        removeWebKitView(webViewList.lastIndex)
        setCurrentIndex(webViewList.lastIndex)

        if (webViewList.isNotEmpty()) {
            val last = webViewList.last()
            val data = Intent()
            data.putExtra("attachTabSort", tab)
            data.putExtra("attachUserList", userList)
            last.onActivityResult(3010, Activity.RESULT_OK, data)

            WebKitManager.setWebView(last)
        }
    }

    /**
     * 웹킷 프래그먼트에서 인터페이스로 호출되는 콜백
     * @param isFullScreen CSS의 상태값
     */
    override
    /**
     * Only toolbar visibility changes here; the pages themselves are left untouched.
     */
    fun onNetworkChanged(isFullScreen: Boolean) {
        FileLogger.writeLog(31, "NAWebBrowserView setWebUIFullScreen = $isFullScreen")
        // Hiding the toolbar here also turns off back handling in onBackPressed.
        _toolBar.visibility = if (isFullScreen) View.GONE else View.VISIBLE
    }

    /**
     * Inflates the layout and binds _toolBar, the only place it is set.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.content_web_browser, container, false)
        _toolBar = view.findViewById(R.id.web_browser_tool_bar)
        return view
    }

    companion object {
        /**
         * Removes every page fragment in one transaction; the list itself is left as is.
         * commitAllowingStateLoss lets this run even after the state has been saved.
         */
        fun removeAllViews(fragment: WebBrowserFragment) {
            FileLogger.writeLog(31, "removeAllView() ")
            val fm = fragment.childFragmentManager
            FileLogger.debug("webViewList count = ${fragment.webViewList.size}")
            val t = fm.beginTransaction()
            for (view in fragment.webViewList) {
                FileLogger.debug("remove ${view.viewTag}")
                t.remove(view)
            }
            t.commitAllowingStateLoss()
        }

        /**
         * With a non-last selection, only the selected page is shown and the others are hidden.
         * With the last selection, all pages are shown and the last one sits on top in the
         * container.
         */
        private fun selectView(fragment: WebBrowserFragment, selectIndex: Int, selectedView: NAWebKitFragment, isLastIndex: Boolean) {
            val t = fragment.childFragmentManager.beginTransaction()
            for (view in fragment.webViewList) {
                if (!isLastIndex) {
                    if (view.pageIndex != selectIndex)
                        t.hide(view)
                    else
                        t.show(view)
                } else
                    t.show(view)
            }
            t.commit()
            fragment.setCurrentIndex(selectIndex)

            // 선택한 WebKit View를 WebKitManager에 지정한다
            WebKitManager.setWebView(selectedView)
            fragment.updateWebBrowserView(selectedView, null)
            FileLogger.writeLog(31, "curWebviewIndex = ${fragment.currentIndex}")
            FileLogger.writeLog(31, "webViewList size = ${fragment.webViewList.size}")
        }

        /**
         * The transition picks the animation: popup uses the standard open transition, while
         * leftToRight and bottomToTop use custom animations; the rest use none. The page is added
         * under its viewTag as both fragment tag and back-stack name.
         */
        fun addWebKitView(webKitView: NAWebKitFragment, fragment: WebBrowserFragment) {
            FileLogger.writeLog(31, "addWebKitView")
            FileLogger.writeLog(31, "naView = $webKitView")
            val t = fragment.childFragmentManager.beginTransaction()
            when (webKitView.transition) {
                NATransition.popup -> t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                NATransition.leftToRight -> t.setCustomAnimations(
                        R.anim.push_left_in, R.anim.push_left_out,
                        R.anim.push_left_in, R.anim.push_left_out
                )
                NATransition.bottomToTop -> t.setCustomAnimations(
                        R.anim.slide_in_up, R.anim.slide_in_down,
                        R.anim.slide_out_up, R.anim.slide_out_down
                )
                else -> {}
            }
            t.add(fragment.browserContainerId, webKitView, webKitView.viewTag)
            t.addToBackStack(webKitView.viewTag)
            t.commit()
            // The list is appended right away even though commit takes effect later, and the multi
            // button's badge shows the new count.
            fragment.webViewList.add(webKitView)

            fragment._toolBar.findItem(ToolbarButtonName.multi)?.apply {
                setCountText("${fragment.webViewList.size}")
            }
        }

        /**
         * Detaches both callbacks first so the removed page stops reporting to this browser, then
         * removes it with only an exit animation.
         */
        private fun removeViewAt(fragment: WebBrowserFragment, removeIndex: Int) {
            val webView = fragment.webViewList.removeAt(removeIndex)
            webView.webKitViewDelegate = null
            webView.browserView = null
            val t = fragment.childFragmentManager.beginTransaction()

            t.setCustomAnimations(0, R.anim.push_left_out)
            t.remove(webView)
            t.commit()

            fragment._toolBar.findItem(ToolbarButtonName.multi)?.apply {
                setCountText("${fragment.webViewList.size}")
            }

            // Renumbers every page so pageIndex equals list position: removing index 1 from [A0,
            // B1, C2] leaves [A0, C1].
            for ((i, view) in fragment.webViewList.withIndex()) {
                view.pageIndex = i
                FileLogger.writeLog(31, "${view.viewTag} [$i] changed itemIndex = ${view.pageIndex}")
            }
        }

        /**
         * The forceExit flag has no effect; the page at currentIndex is reloaded.
         */
        fun reloadCurrentView(fragment: WebBrowserFragment, @Suppress("UNUSED_PARAMETER") forceExit: Boolean) {
            fragment.webViewList[fragment.currentIndex].webView.reload()
        }

        /**
         * Moves forward only when the page reports that it did not handle the forward event.
         */
        fun goForwardIfUnhandled(fragment: WebBrowserFragment, handled: Boolean) {
            if (!handled)
                fragment.goForward()
        }
    }
}

/**
 * Answer to the browser's home button: when the page does not handle the event, go to the main
 * home screen.
 */
internal class HomeCallback private constructor() : ToolbarEventDispatcher.CompletionHandler {

    override fun complete(success: Boolean) {
        if (!success) {
            MainViewManager.gotoHome()
        }
    }

    companion object {
        /**
         * A single shared instance; the private constructor allows no other instances.
         */
        val instance = HomeCallback()
    }
}
