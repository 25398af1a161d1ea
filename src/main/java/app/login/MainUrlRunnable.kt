/*
 * Deferred main-screen action whose type is set by the constructor used. The URL constructor sets
 * type 0, which opens the payload as an external URL. The error-code constructor sets type 1,
 * which logs out when the code is "1" or "2".
 */
package app.login

import app.api.GatewayApi
import app.util3.SessionManager
import com.cyvotec.gwoneui.datastore.NAProperties

class MainUrlRunnable : Runnable {
    val mainController: com.cyvotec.gwoneui.main.NAMainViewController
    val runnableType: Int
    val payload: String

    constructor(mainController: com.cyvotec.gwoneui.main.NAMainViewController, strurl: String) {
        runnableType = 0
        this.mainController = mainController
        payload = strurl
    }

    /**
     * The parameter order is reversed relative to the URL constructor, which keeps the two
     * signatures distinct.
     */
    constructor(errorCode: String, mainController: com.cyvotec.gwoneui.main.NAMainViewController) {
        runnableType = 1
        payload = errorCode
        this.mainController = mainController
    }

    override fun run() {
        when (runnableType) {
            0 -> {
                mainController.openExternalUrl(payload)
            }

            else -> {
                val errorCode = payload

                // 로그아웃
                if (errorCode == "1" || errorCode == "2") {
                    GatewayApi.requestLogout(NAProperties.gwDomain, null)
                    SessionManager.removeSession(mainController, true)
                }
            }
        }
    }
}
