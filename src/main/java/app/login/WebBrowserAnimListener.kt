package app.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class WebBrowserAnimListener(private val webPanelView: MultiViewerFragment,
                             private val webViewId: Int) : AnimatorListenerAdapter() {
    private var cleanedUp = false

    override fun onAnimationStart(animation: Animator) {
        cleanedUp = false
    }

    // 애니메이션이 종료될 때
    override fun onAnimationEnd(animation: Animator) {
        if (cleanedUp) return
        cleanedUp = true
        // End and cancel run the same cleanup, so the web view is replaced and the stack popped
        // however the animation stops.
        webPanelView.animator = null
        webPanelView.webBrowserView.replaceWebView(webViewId)
        webPanelView.popNewestView()
    }

    // 애니메이션이 취소될 때
    override fun onAnimationCancel(animation: Animator) {
        if (cleanedUp) return
        cleanedUp = true
        webPanelView.animator = null
        webPanelView.webBrowserView.replaceWebView(webViewId)
        webPanelView.popNewestView()
    }
}
