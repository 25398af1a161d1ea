package app.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class WebBrowserAnimListener(private val webPanelView: MultiViewerFragment,
                             private val webViewId: Int) : AnimatorListenerAdapter() {
    // 애니메이션이 종료될 때
    override fun onAnimationEnd(animation: Animator) {
        // A cancelled animation ends here too (cancel is followed by end), so the web view is
        // replaced and the stack popped once however the animation stops.
        webPanelView.animator = null
        webPanelView.webBrowserView.replaceWebView(webViewId)
        webPanelView.popNewestView()
    }
}
