/*
 * When run, opens url in the web browser through MainViewManager; every type value takes the same
 * path.
 */
package app.login

class ShareUrlRunnable(val url: String, val type: Int) : Runnable {
    override fun run() {
        when (type) {
            0 -> {
                MainViewManager.openWebBrowser(url)
            }

            else -> {
                MainViewManager.openWebBrowser(url)
            }
        }
    }
}
