/*
 * Tears down the in-app browser and brings back the screens it hid. It queues the owner's view
 * cleanup on the UI thread, then removes the multi-viewer (when one is registered) and the browser
 * itself from the parent controller. Next it shows every remaining fragment in a single
 * transaction. When flag is true, it reselects the main tab and updates the main view with url.
 */
package app.webview2

import app.login.MainViewManager
import app.login.MultiViewerFragment
import app.navigation.BaseViewFragment
import app.tab.MainTabFragment
import app.util3.FileLogger

internal class ShowAllViewsRunnable(
    private val owner: WebBrowserFragment,
    private val flag: Boolean,
    private val url: String?
) : Runnable {
    override fun run() {
        // If this already runs on the UI thread, runOnUiThread executes the cleanup immediately;
        // otherwise the cleanup is queued.
        owner.requireActivity().runOnUiThread(ActionRunnable(owner))
        val multiViewer = MainViewManager.findView("NAMultiWebKitViewer") as MultiViewerFragment?
        if (multiViewer != null) {
            MainViewManager.parantVC.removeFragment(multiViewer.viewTag)
        }
        MainViewManager.parantVC.removeFragment(owner.viewTag)

        // 모든 Fragment 를 다시 보이도록 한다
        FileLogger.writeLog(31, "showAllView()")
        val fm = MainViewManager.parantVC.supportFragmentManager
        val fragments = fm.fragments
        val transaction = fm.beginTransaction()
        // Every fragment is cast, so any fragment that is not a BaseViewFragment throws here.
        val views = fragments.map { it as BaseViewFragment }
        for (view in views) {
            transaction.show(view)
        }
        // With no fragments, nothing was queued and the commit is skipped.
        if (!transaction.isEmpty) {
            transaction.commit()
        }

        val mainTab = MainViewManager.findView("NAMainTabView") as MainTabFragment?
        if (flag && mainTab != null) {
            // The tab is re-selected and the view updated only if a selected tab object comes
            // back.
            val (index, tab) = mainTab.getSelectedTab()
            if (tab != null) {
                mainTab.onTabItemSelected(tab, index, false)
                mainTab.updateMainView(url)
            }
        }
    }
}
