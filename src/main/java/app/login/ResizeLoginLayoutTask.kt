/*
 * Sizes fidoAuthGroup to fill the screen below its current y position, less the status and
 * navigation bars, and only once it has been laid out.
 */
package app.login

import android.content.res.Configuration
import android.view.ViewGroup
import com.honorscredit.groupware.R

class ResizeLoginLayoutTask(val fragment: LoginFragment,
                            val config: Configuration,
                            val screenHeight:Int,
                            val layoutParams: ViewGroup.LayoutParams,
                            val statusBarHeight:Int,
                            val navigationBarHeight:Int):Runnable {
    override fun run() {
        val groupY = fragment.fidoAuthGroup.y
        if (groupY > 0) {
            // In landscape the height falls back to the fixed land height when the group would not
            // fit: screenHeight 1080, y 700 and land height 500 give 1200, which is over 1080, so
            // the height is 500. Portrait always uses the remaining space, for example 2000 - 1200
            // - 60 - 120 = 620.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {

                val landHeight = fragment.parentResources.getDimensionPixelSize(R.dimen.login_fido_auth_group_height_land)

                if (screenHeight.toFloat() >= groupY + landHeight) {
                    layoutParams.height = (screenHeight - groupY).toInt() - statusBarHeight - navigationBarHeight
                } else {
                    layoutParams.height = landHeight
                }

            } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams.height = (screenHeight - groupY).toInt() - statusBarHeight - navigationBarHeight
            }
            fragment.fidoAuthGroup.layoutParams = layoutParams
        }
    }

}
