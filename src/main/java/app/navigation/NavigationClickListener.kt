package app.navigation

import android.view.View
import com.cyvotec.gwoneui.components.NANavigationBar

/**
 * Click listener of the navigation bar's three controls: 0 left button, 1 right image button,
 * 2 right text.
 */
class NavigationClickListener(private val bar: NANavigationBar, private val code: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (code) {
            0 -> bar.onLeftButtonClick(bar, view)
            1 -> bar.onRightButtonClick(bar, view)
            else -> bar.onRightTextClick(bar, view)
        }
    }
}
