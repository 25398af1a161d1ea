package app.navigation

import android.view.View

/**
 * Holds the touch listener that swallows every touch on a screen's root view, so touches do not
 * fall through to the screens below it.
 */
object UserInfoDialog {
    @JvmField
    val noOpTouchListener = View.OnTouchListener { _, _ -> true }
}
