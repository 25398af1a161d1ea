/*
 * Routes a toolbar completion result to one of four WebBrowserFragment actions, chosen by the raw
 * kind value 0 to 3 that the creator passes in.
 */
package app.webview2

import app.webview.ToolbarEventDispatcher

/**
 * ToolbarEventDispatcher.CompletionHandler 계열 (여러 콜백을 단일 타입으로 묶음).
 * kind 로 4 가지 콜백을 구분한다.
 */
internal class BooleanCallback(
    private val owner: WebBrowserFragment,
    private val kind: Int
) : ToolbarEventDispatcher.CompletionHandler {

    override fun complete(result: Boolean) {
        when (kind) {
            0 -> {
                // For kind 0, the owner's own back handling runs only when the toolbar handler
                // reported false.
                if (!result) {
                    owner.onBackPressed()
                }
            }
            1 -> WebBrowserFragment.goForwardIfUnhandled(owner, result)
            2 -> WebBrowserFragment.reloadCurrentView(owner, result)
            3 -> owner.openMultiViewer(owner, result)
        }
    }
}
