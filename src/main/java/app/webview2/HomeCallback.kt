package app.webview2

import app.login.MainViewManager
import app.webview.ToolbarEventDispatcher

/**
 * Answer to the browser's home button: when the page does not handle the event, go to the main
 * home screen.
 */
internal class HomeCallback private constructor() : ToolbarEventDispatcher.CompletionHandler {

    override fun complete(success: Boolean) {
        if (!success) {
            MainViewManager.gotoHome2()
        }
    }

    companion object {
        val instance = HomeCallback()
    }
}
