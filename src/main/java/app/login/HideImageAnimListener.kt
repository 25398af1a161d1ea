/*
 * Hides the image and clears the viewer's animator reference whether the animation finishes or is
 * cancelled, so both paths leave the same state.
 */
package app.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.ImageView

class HideImageAnimListener(private val img: ImageView, private val webPanelView: MultiViewerFragment) : AnimatorListenerAdapter() {
    // 애니메이션이 종료될 때
    override fun onAnimationEnd(animation: Animator) {
        img.visibility = View.GONE
        webPanelView.animator = null
    }

    // 애니메이션이 취소될 때
    override fun onAnimationCancel(animation: Animator) {
        img.visibility = View.GONE
        webPanelView.animator = null
    }
}
