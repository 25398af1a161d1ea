/*
 * Hosts the bottom tab bar and swaps the home, post and app store web view fragments inside a
 * child container. onCreateView binds the bar and onActivityReady fills it and shows home. Taps
 * arrive in onTabItemSelected, which either shows a view through showView or raises the messenger
 * prompt or the menu event. addChildView is the only place that assigns currentView, which the
 * back, update and refresh paths read. This fragment is also the WebKitListener delegate of its
 * tabs and answers their load failures and window-open requests.
 */
package app.tab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import config.AppConfig
import app.login.MainViewManager
import app.menu.ThemedAlertBuilder
import app.message.BundleFactory
import app.navigation.BaseViewFragment
import app.navigation.TabBarItem
import app.navigation.TabItemListener
import app.webview.NAWebKitFragment
import app.webview.WebKitListener
import app.webview.WebKitManager
import app.webview2.ParamRunnable
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.components.NATabBar
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DispStatus.tab_appstore
import com.cyvotec.gwoneui.datastore.DispStatus.tab_home
import com.cyvotec.gwoneui.datastore.DispStatus.tab_menu
import com.cyvotec.gwoneui.datastore.DispStatus.tab_messenger
import com.cyvotec.gwoneui.datastore.DispStatus.tab_post
import com.cyvotec.gwoneui.datastore.DispStatus.tab_search
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.webkit.NAWebView
import app.util3.DialogActionListener
import app.util3.FileLogger
import app.util3.SharedDataCollector

class MainTabFragment : BaseViewFragment(), TabItemListener, WebKitListener {
    /**
     * Assigned in onCreateView. onActivityReady, onNetworkChanged, getSelectedTab and selectTabAt
     * read it, so none of them may run before the layout is inflated.
     */
    private lateinit var tabBar: NATabBar
    /**
     * Built once, on first access. The bundle carries the fragment tag and tab status, and this
     * fragment becomes its delegate. The post and app store views below follow the same pattern.
     */
    private val homeView: HomeFragment by lazy {
        val bundle = BundleFactory.createBundle("viewTag", "NATabHomeWebView")
        bundle.putString("status", tab_home.name)

        val view = HomeFragment()
        view.arguments = bundle
        view.webKitViewDelegate = this
        view
    }

    private val postView: PostFragment by lazy {
        val bundle = BundleFactory.createBundle("viewTag", "NATabPostWebView")
        bundle.putString("status", tab_post.name)

        val view = PostFragment()
        view.arguments = bundle
        view.webKitViewDelegate = this
        view
    }

    private val appstoreView: AppStoreFragment by lazy {
        val bundle = BundleFactory.createBundle("viewTag", "NATabAppstoreWebView")
        bundle.putString("status", tab_appstore.name)

        val view = AppStoreFragment()
        view.arguments = bundle
        view.webKitViewDelegate = this
        view
    }

    /**
     * The fragment last attached or shown by addChildView; it is null until the first one is
     * added.
     */
    private var currentView: BaseViewFragment? = null

    override fun getContainerId(): Int = R.id.tab_container

    override fun onActivityReady() {
        // Tab order is home, post, messenger (only when NAProperties.msgUseYN is true), then
        // settings. This puts settings at index 3 when messenger is present and at index 2 when it
        // is not.
        val tabItems = mutableListOf<TabBarItem>()

        tabItems.add(TabBarItem( "홈", onImg = R.drawable.tab_home_on, offImg = R.drawable.tab_home, tag = tab_home ))
        tabItems.add(TabBarItem( "포스트", onImg = R.drawable.tab_post_on, offImg = R.drawable.tab_post, tag = tab_post))

        val appConfig = AppConfig.instance
        val prop = NAProperties.shared
        if (NAProperties.msgUseYN) {
            tabItems.add(TabBarItem( "메신저", onImg = R.drawable.tab_msgr_on, offImg = R.drawable.tab_msgr, params = hashMapOf(
                ConstDefine.Key.PACKAGE to ConstDefine.Package.NaonTalk), tag = tab_messenger))
        }

        tabItems.add(TabBarItem( "설정", onImg = R.drawable.tab_menu_on, offImg = R.drawable.tab_menu, tag = tab_menu))

        // The list is copied into a new ArrayList, so later changes to tabItems do not reach the
        // bar.
        tabBar.TabItems = ArrayList(tabItems)
        tabBar.tabListener = this
        showView(homeView)
    }

    override fun onBackPressed() {
        MainViewManager.showQuitDialog()
    }

    /**
     * Handles back for the shown tab. A current fragment that is not a web view goes straight to
     * the quit dialog; otherwise the visited history is handed to the toolbar events as a JSON
     * array.
     */
    fun goBackInWebView() {
        val naView = currentView
        val webView = naView as? NAWebKitFragment ?: run {
            MainViewManager.showQuitDialog()
            return
        }

        val sysList = webView.webView.copyBackForwardList()
        val currentIndex = sysList.currentIndex
        app.util3.FileLogger.writeLog(31, "currentItem ${sysList.currentIndex}")
        val urlList = ArrayList<String>()
        // Keeps entries 0 through currentIndex inclusive and drops forward entries. For example, 5
        // entries with currentIndex 2 give 3 URLs, and an empty history (index -1) gives an empty
        // list.
        if (currentIndex != -1) {
            for (i in 0..currentIndex) {
                urlList.add(sysList.getItemAtIndex(i).url)
            }
        }

        val urlListStr = NAWebView.listToJsonArray(urlList)
        val engine = WebKitManager.engine
        // CallbackDispatcher(this) has kind 0, so a false completion shows the quit dialog. A null
        // toolbar events object shows it at once.
        engine.getToolbarEvents()?.handleBackButton(urlListStr, CallbackDispatcher(this)) ?: MainViewManager.showQuitDialog()
    }
    

    /**
     * Throws NullPointerException if the bar returns no item for its selected index.
     */
    fun getSelectedTab(): Pair<Int, TabBarItem> {
        val tabIndex = tabBar.selectedIndex
        val tabItem = tabBar.getItem(tabIndex)
        return Pair(tabIndex, tabItem!!)
    }

    /**
     * jsonStr reaches runTempCallback only when the current fragment is a web view; otherwise only
     * the log lines run.
     */
    fun updateMainView(jsonStr: String?) {
        FileLogger.writeLog(31, "mainViewUpdate()")

        val naView = currentView
        FileLogger.writeLog(31, "active = ${naView?.viewTag}")

        (currentView as? NAWebKitFragment)?.runTempCallback(jsonStr)
    }

    fun selectTabAt(tabIndex: Int) {
        tabBar.selectTab(tabIndex)
    }

    /**
     * Works in two passes: the first acts on the chosen tag, and the second registers and
     * optionally reloads the current web view.
     */
    override fun onTabItemSelected(tabBarItem: TabBarItem, index: Int, reload: Boolean) {
        FileLogger.writeLog(31, "didSelectTab $tabBarItem [ $index ] reload = $reload")

        when (tabBarItem.tag) {
            tab_home -> {
                FileLogger.writeLog(31, "navigation_home")
                showView(homeView)
            }

            tab_post -> {
                FileLogger.writeLog(31, "navigation_shorcut")
                showView(postView)
            }

            tab_messenger -> {
                FileLogger.writeLog(31, "navigation_messenger")
                // Messenger does not switch views. It asks for confirmation: Yes goes to a
                // DialogActionListener bound to this fragment, and No just closes the dialog.
                val message = getStringOrEmpty(R.string.Tab_MessengerExeConfirm)
                val alertBuilder = ThemedAlertBuilder(context)
                alertBuilder.setIcon(R.drawable.pop_confirm)
                alertBuilder.setTitle(getStringOrEmpty(R.string.Information))
                alertBuilder.setMessage(message)
                alertBuilder.setPositiveButton(getStringOrEmpty(R.string.Yes), DialogActionListener(this))
                alertBuilder.setNegativeButton(getStringOrEmpty(R.string.No), null)
                alertBuilder.create().show()
            }

            tab_appstore -> {
                FileLogger.writeLog(31, "navigation_appstore")
                showView(appstoreView)
            }

            tab_menu -> {
                FileLogger.writeLog(31, "navigation_menu")
                // The settings tab raises the GW menu event on the toolbar events instead of
                // showing a child view.
                val engine = WebKitManager.engine
                engine.getToolbarEvents().notifyOpenGwMenu()
            }

            else -> { }
        }

        // Messenger, menu and search skip the refresh. Every other tag registers the current web
        // view with WebKitManager, and reloads its first request only when reload is true and the
        // fragment is resumed.
        when (tabBarItem.tag) {
            tab_messenger, tab_menu, tab_search -> {
            }

            else -> {
                FileLogger.writeLog(31, "탭 아이콘 클릭시 화면을 새로 고침한다.")
                val naView = currentView
                FileLogger.writeLog(31, "active = ${naView?.viewTag}")
                val webView = currentView as? NAWebKitFragment
                if (webView != null) {
                    WebKitManager.setWebView(webView)
                    if (reload && webView.isResumed) {
                        webView.reloadFirstRequest()
                    }
                } else {
                    FileLogger.writeLog(31, "active == null ")
                }
            }
        }
    }

    override fun onLoadFailed(webView: NAWebKitFragment?, url: String?) {
        MainViewManager.showQuitDialog()
    }

    override fun onNetworkChanged(isMainUrl: Boolean) {
        FileLogger.writeLog(31, "NAMainTabView setWebUIFullScreen = $isMainUrl")
        // True hides the tab bar with GONE, so it also gives up its layout space; false shows it
        // again.
        tabBar.visibility = if (isMainUrl) View.GONE else View.VISIBLE
    }

    override fun onPageEvent(webKitView: NAWebKitFragment, tab: String, userList: String) {
    }

    override fun onScriptResult(webView: NAWebKitFragment?, url: String, postData: String, options: HashMap<String, String>?) {
        FileLogger.writeLog(31, "$viewTag jsWindowOpen()")
        // postData and options are ignored; the URL opens with the same arguments the tabs use for
        // outside links.
        MainViewManager.openWebBrowserWithDefaults(url, null, null, 6)
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
    }

    override fun showView(view: BaseViewFragment) {
        // Committing a transaction after the child fragment manager has saved its state would
        // throw IllegalStateException, so the request is dropped here and not queued.
        if (getChildFragmentManager().isStateSaved) return
        viewController.runOnUiThread(ParamRunnable(this, view))
    }

    override fun onResume() {
        super.onResume()

        // Pending push data takes priority. It is forwarded and then cleared so a later resume
        // does not handle it again, and only when there is none is the shared-content flag
        // checked.
        val fcmPushData = NADataStore.shared.fcmPushData
        if (fcmPushData == null) {
            if (SharedDataCollector.getInstance().handled) {
                MainViewManager.parantVC.handleShareMessage()
            }
        } else {
            FileLogger.writeLog(31, "pushData 를 처리한다.")
            MainViewManager.parantVC.onPushMessageReceived(fcmPushData)
            NADataStore.shared.fcmPushData = null
        }
    }

    companion object {
        const val defaultTabIndex = 0

        /**
         * Shows view in tabView's child container, keyed by viewTag. If a fragment with that tag
         * is already attached, every other child is removed and the existing one is shown.
         * Otherwise view is added on top without removing or hiding the others, and it is recorded
         * in childViews.
         */
        fun addChildView(tabView: MainTabFragment, view: BaseViewFragment) {
            FileLogger.debug("${tabView.viewTag} addChildView()")
            FileLogger.debug("naView = ${view.viewTag}")


            try {
                val existingView = tabView.getChildFragmentManager().findFragmentByTag(view.viewTag) as? BaseViewFragment
                val children = tabView.getChildFragmentManager().getFragments()
                val transaction = tabView.getChildFragmentManager().beginTransaction()

                // Example: with home shown, tapping post adds post over home. Tapping home again
                // removes post and shows home. Tapping post again finds no fragment with that tag,
                // so it is added anew.
                if (existingView != null) {
                    // A child that is not a BaseViewFragment makes this cast throw; the catch
                    // below logs it, and nothing is committed.
                    children.map { it as BaseViewFragment }.forEach {
                        if (view.viewTag != it.viewTag) {
                            transaction.remove(it)
                        }
                    }
                    transaction.show(existingView)
                    transaction.commit()
                    // currentView is set to the attached instance found by tag, which may differ
                    // from the view argument.
                    tabView.currentView = existingView
                } else {
                    transaction.add(tabView.getContainerId(), view, view.viewTag)
                    transaction.commit()

                    tabView.currentView = view
                    tabView.childViews.add(view)
                }
            } catch (ex: Exception) {
                FileLogger.writeLog(31, ex.toString())
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching to container, since the framework attaches the returned view
        // itself.
        val view = inflater.inflate(R.layout.content_main_tab, container, false)
        tabBar = view.findViewById(R.id.main_tab_bar)
        return view
    }
}
