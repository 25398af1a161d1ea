/*
 * Singleton that routes screen changes through one NAMainViewController held in parantVC, which
 * must be assigned before any other member is used. Screens are added and looked up by tag through
 * that controller. openWebBrowser either reuses the fragment tagged "NAWebBrowserView" or builds a
 * new one from a Bundle of arguments. gotoHome pops fragments off the top until a home-level tag
 * is reached, then selects the first tab. The rest shows quit and logout dialogs, toggles the
 * controller's progress bar and writes the fragment tree and back stack to the debug log.
 */
package app.login

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import app.menu.ThemedAlertBuilder
import app.navigation.BaseViewFragment
import app.tab.MainTabFragment
import app.util3.DialogActionListener
import app.util3.DialogClickListener
import app.util3.FileLogger
import app.util3.NoOpListener
import app.webview2.ActionRunnable
import app.webview2.WebBrowserFragment
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.main.NAMainViewController

object MainViewManager {

    /**
     * lateinit, so reading it, or calling any member that does, before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var parantVC: NAMainViewController
    // The name several screens use for parantVC
    val mainController: NAMainViewController
        get() = parantVC

    /**
     * Returns the object itself, so callers using the getInstance() style share the same single
     * instance.
     */
    @JvmStatic
    fun getInstance(): MainViewManager {
        return this
    }

    @JvmStatic
    fun addView(naView: BaseViewFragment) {
        parantVC.showFragment(naView)
    }

    /**
     * The cast is unchecked because T is erased, so a fragment of the wrong type fails with
     * ClassCastException where the caller uses the result, not here; null passes through as null.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> findView(tag: String): T? {
        return parantVC.findFragmentByTag(tag) as T?
    }

    @JvmStatic
    fun openWebBrowser(url: String, postData: String = "", headers: HashMap<String, String>? = null) {
        FileLogger.writeLog(31, "openWebBrowserView()")
        val webBrowserFragment = findView<WebBrowserFragment>("NAWebBrowserView")
        // An open browser is reused: the new url and postData go through onScriptResult, and
        // headers are ignored on this path.
        if (webBrowserFragment != null) {
            webBrowserFragment.onScriptResult(null, url, postData)
        } else {
            val naTransition = NATransition.leftToRight
            val bundle = Bundle()
            bundle.putString("viewTag", "NAWebBrowserView")
            bundle.putString("status", DispStatus.webBrowser.name)
            bundle.putString("transition", naTransition.name)
            // The new browser fragment is not put on the back stack.
            bundle.putBoolean("toBackStack", false)
            bundle.putString("url", url)
            bundle.putString("postData", postData)
            // Null and empty header maps are treated alike: the fragment then finds no "headers"
            // argument.
            if (headers != null && headers.isNotEmpty()) {
                bundle.putSerializable("headers", headers)
            }
            val webBrowserFragment = WebBrowserFragment()
            webBrowserFragment.arguments = bundle
            addView(webBrowserFragment)
        }
    }

    // The form the tab pages and JS events call: postData and headers optional, the last value unused
    @JvmStatic
    fun openWebBrowserWithDefaults(url: String, postData: String? = "", headers: HashMap<String, String>? = null, flags: Int = 0) {
        // A null postData becomes "" to satisfy openWebBrowser's non-null parameter.
        openWebBrowser(url, postData ?: "", headers)
    }

    @JvmStatic
    fun showQuitDialog() {
        // NAMainViewController is an Activity, so it serves as the dialog's context; the
        // isFinishing check skips the dialog on a closing activity, and any exception while
        // building or showing it is logged, not rethrown.
        val activity: Activity = parantVC
        try {
            if (!activity.isFinishing) {
                val quit = activity.getString(R.string.Quit)
                val quitConfirm = activity.getString(R.string.QuitConfirm)
                val builder = ThemedAlertBuilder(activity)
                builder.setIcon(R.drawable.pop_confirm)
                builder.setCancelable(false)
                builder.setTitle(quit)
                builder.setMessage(quitConfirm)
                builder.setPositiveButton(activity.getString(R.string.Yes), DialogClickListener(null, activity))
                // "No" has no listener attached; only "Yes" triggers DialogClickListener.
                builder.setNegativeButton(activity.getString(R.string.No), null)
                builder.create().show()
            }
        } catch (e: Exception) {
            FileLogger.writeLog(31, e.toString())
        }
    }

    @JvmStatic
    fun showLogoutDialog() {
        val activity: Activity = parantVC
        try {
            if (!activity.isFinishing) {
                val builder = ThemedAlertBuilder(activity)
                builder.setIcon(R.drawable.pop_confirm)
                builder.setTitle(activity.getString(R.string.Logout))
                builder.setCancelable(false)
                builder.setMessage(activity.getString(R.string.LogoutConfirm))
                // Logout confirms through DialogActionListener, while "No" goes to NoOpListener.
                builder.setPositiveButton(activity.getString(R.string.Yes), DialogActionListener(activity))
                builder.setNegativeButton(activity.getString(R.string.No), NoOpListener)
                builder.create().show()
            }
        } catch (e: Exception) {
            FileLogger.writeLog(31, e.toString())
        }
    }

    /**
     * Changes view visibility, so like hideProgress it must be called on the UI thread.
     */
    fun showProgress() {
        val progressBar = parantVC.progressBar
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgress() {
        val progressBar = parantVC.progressBar
        progressBar.visibility = View.GONE
    }

    fun gotoHome() {
        FileLogger.writeLog(31, "gotoHome()")

        val webBrowserFragment = findView<WebBrowserFragment>("NAWebBrowserView")
        // Stops the browser's loading indicator first, if a browser is open.
        webBrowserFragment?.toggleLoading(false)

        // Tags of the views that count as home level; removal stops at the first of these.
        val tagArray = arrayOf("NAMainTabView", "NABioPersonanlAuthView")
        val fragmentManager = parantVC.supportFragmentManager

        // Every top-level fragment must be a BaseViewFragment, or this cast throws.
        val fragments = fragmentManager.fragments.map { it as BaseViewFragment }
        // Remove views from the top down until a home-level view is reached
        for (naView in fragments.reversed()) {
            // Matches on Fragment.tag but removes by viewTag. Example: fragments [NAMainTabView,
            // A, B] are visited B, A, then removal stops at NAMainTabView; if no home tag exists,
            // all are removed.
            if (tagArray.contains(naView.tag)) {
                break
            }

            FileLogger.writeLog(31, "removeChildView() ${naView.viewTag}")
            parantVC.removeFragment(naView.viewTag)
        }

        val mainTabFragment = findView<MainTabFragment>("NAMainTabView")
        // Lands on tab 0, but only when the main tab view is still present.
        mainTabFragment?.selectTabAt(0)
    }

    fun postMainTask() {
        val activity = parantVC
        // runOnUiThread runs ActionRunnable at once when already on the UI thread, and otherwise
        // posts it to that thread.
        activity.runOnUiThread(ActionRunnable(activity))
    }

    fun logFragments() {
        FileLogger.debug("\nNAMainViewManager getFragments()")
        FileLogger.debug("\n-----------------")

        val fragmentManager = parantVC.supportFragmentManager
        // Walks each top-level fragment depth-first through logChildViews.
        val fragments = fragmentManager.fragments.map { it as BaseViewFragment }

        for (naView in fragments) {
            logChildViews(naView, 0)
        }

        FileLogger.debug("-----------------\n")
    }

    fun logBackStack() {
        FileLogger.debug("\nNAMainViewManager getBackStack()")
        FileLogger.debug("\n-----------------")

        val fragmentManager = parantVC.supportFragmentManager

        // Only top-level entries are listed here; logBackStackEntry descends into nested back
        // stacks.
        val backStackEntryCount = fragmentManager.backStackEntryCount
        if (backStackEntryCount > 0) {
            for (index in 0 until backStackEntryCount) {
                val backStackEntry = fragmentManager.getBackStackEntryAt(index)
                logBackStackEntry(backStackEntry, 0)
            }
        }

        FileLogger.debug("-----------------\n")
    }

    /**
     * Indents by two tabs per level (depth 2 gives four tabs), then uses the entry's name as a
     * fragment tag to find that fragment and recurse into its child back stack.
     */
    private fun logBackStackEntry(entry: FragmentManager.BackStackEntry?, depth: Int) {
        if (entry == null) {
            return
        }

        var spacing = ""
        for (level in 0 until depth) {
            spacing += "\t\t"
        }

        FileLogger.debug("$spacing\u3134 ${entry.id} ${entry.name}\n")

        val fragmentManager = parantVC.supportFragmentManager
        // Recursion ends when no fragment carries the entry's name as its tag.
        val fragment = fragmentManager.findFragmentByTag(entry.name) ?: return
        val childFragmentManager = fragment.childFragmentManager
        val backStackEntryCount = childFragmentManager.backStackEntryCount
        if (backStackEntryCount <= 0) {
            return
        }

        for (index in 0 until backStackEntryCount) {
            val backStackEntryAt = childFragmentManager.getBackStackEntryAt(index)
            logBackStackEntry(backStackEntryAt, depth + 1)
        }
    }

    /**
     * Logs each view's viewTag and visibility, then its child fragments one level deeper; each
     * child must be a BaseViewFragment.
     */
    private fun logChildViews(naView: BaseViewFragment?, depth: Int) {
        if (naView == null) return

        var spacing = ""
        for (level in 0 until depth) {
            spacing += "\t\t"
        }

        FileLogger.debug("$spacing\u3134 ${naView.viewTag} isVisible = ${naView.isVisible}\n")

        naView.childFragmentManager.fragments
            .map { it as BaseViewFragment }
            .forEach { childView ->
                logChildViews(childView, depth + 1)
            }
    }
}
