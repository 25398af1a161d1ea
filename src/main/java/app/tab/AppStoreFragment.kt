/*
 * Web view tab that opens the ConstDefine app store URL first and keeps it in firstReqUrl so a
 * reload can return there. On reload it notifies the engine's toolbar events of a resume, and on
 * resume it notifies them of a data refresh.
 */
package app.tab

import app.login.MainViewManager
import app.webview.NAWebKitFragment
import app.webview.WebKitListener
import app.webview.WebKitManager
import com.cyvotec.gwoneui.datastore.ConstDefine
import app.util3.FileLogger

class AppStoreFragment: NAWebKitFragment() {
    override fun initWebView() {
        super.initWebView()
        val appStoreUrl = ConstDefine.appStoreUrl
        firstReqUrl = appStoreUrl
        loadWithData(appStoreUrl)
    }

    override fun reloadFirstRequest() {
        // A null or empty firstReqUrl falls back to the app store URL, so the base reload still
        // gets a target.
        if (firstReqUrl.isNullOrEmpty()) {
            firstReqUrl = ConstDefine.appStoreUrl
        }
        super.reloadFirstRequest()
        val engine = WebKitManager.engine
        engine.getToolbarEvents().notifyResume()
    }

    override fun onResume() {
        // The delegate is looked up and restored before super.onResume() runs.
        if (webKitViewDelegate == null) {
            FileLogger.debug("....... webKitViewDelegate 재설정  .....")
            webKitViewDelegate = MainViewManager.findView<Any>("NAMainTabView") as WebKitListener
        }

        super.onResume()
        FileLogger.writeLog(31, "onDataRefresh...")
        val engine = WebKitManager.engine
        engine.getToolbarEvents().notifyDataRefresh()
    }
}
