/*
 * Home tab web view. It loads the ConstDefine home URL first and remembers it for reloads. Links
 * outside the home and post pages go to an external browser through MainViewManager.
 */
package app.tab

import app.login.MainViewManager
import app.webview.NAWebKitFragment
import app.webview.WebKitListener
import com.cyvotec.gwoneui.datastore.ConstDefine
import app.util3.FileLogger

class HomeFragment: NAWebKitFragment() {
    override fun initWebView() {
        super.initWebView()
        val gwHomeUrl = ConstDefine.gwHomeUrl
        firstReqUrl = gwHomeUrl
        loadWithData(gwHomeUrl)
    }

    override fun reloadFirstRequest() {
        // Falls back to the home URL when firstReqUrl was cleared or never set.
        if (firstReqUrl.isNullOrEmpty()) {
            firstReqUrl = ConstDefine.gwHomeUrl
        }
        super.reloadFirstRequest()
    }

    override fun onResume() {
        if (webKitViewDelegate == null) {
            FileLogger.debug("....... webKitViewDelegate 재설정  .....")
            webKitViewDelegate = MainViewManager.findView<Any>("NAMainTabView") as WebKitListener
        }
        super.onResume()
    }

    override fun shouldOverrideUrl(webKitView: NAWebKitFragment?, url: String): Boolean {
        FileLogger.writeLog(31, "webViewShouldStart()")

        var overrided = false
        // Home and post URLs return false and stay in this view. Any other URL, such as a
        // third-party link, is opened through MainViewManager, and the method returns true only in
        // that case.
        if (!ConstDefine.isGwHomeUrl(url) && !ConstDefine.isGwPostUrl(url)) {
            MainViewManager.openWebBrowserWithDefaults(url, null, null, 6)
            overrided = true
        }

        return overrided
    }
}
