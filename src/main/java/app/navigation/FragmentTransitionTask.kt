/*
 * Runnable that defers one of two actions, chosen by its constructor: showing a view through the
 * activity's support fragment manager, or passing a push message to
 * PushNotificationHelper.handlePushInApp. Both constructors fill the same three untyped slots, and
 * run casts them back according to mode.
 */
package app.navigation

import android.content.Context
import androidx.fragment.app.FragmentTransaction

import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.components.NAViewController
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.push.NAFcmPushData

import app.push.PushNotificationHelper

// Mode 1 shows a view in the controller's container, mode 2 hands a push message to the helper.
class FragmentTransitionTask : Runnable {

    /**
     * Holds the fragment to replace in mode 1 and the helper in mode 2; payload and target
     * likewise swap roles between the modes.
     */
    val owner: Any?
    val payload: Any?
    val target: Any?

    val mode: Int

    constructor(controller: NAViewController, fragment: BaseViewFragment?, view: BaseViewFragment) {
        mode = 1
        payload = controller
        owner = fragment
        target = view
    }

    constructor(helper: PushNotificationHelper, context: Context, pushData: NAFcmPushData) {
        mode = 2
        owner = helper
        target = context
        payload = pushData
    }

    override fun run() {
        // Any mode other than 1 takes the push branch.
        when (mode) {
            1 -> {
                val controller = payload as NAViewController
                val fragment = owner as BaseViewFragment?
                val view = target as BaseViewFragment
                val t = controller.supportFragmentManager.beginTransaction()
                // A given fragment that is not visible is removed, and the view takes its place.
                if (fragment != null && !fragment.isVisible) {
                    t.remove(fragment)
                }
                // Unlike in addChildFragment, fadeIn here gets the standard fade transition.
                when (view.transition) {
                    NATransition.popup -> t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    NATransition.fadeIn -> t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    NATransition.bottomToTop -> t.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down, R.anim.slide_out_up, R.anim.slide_out_down)
                    NATransition.leftToRight -> t.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_left_in, R.anim.push_left_out)
                    NATransition.none -> { }
                    else -> { }
                }
                // The view goes into the controller's containerId and, as in addChildFragment,
                // joins the back stack under its viewTag unless it opted out.
                t.add(controller.containerId, view, view.viewTag)
                if (!view.shouldAddToBackStack) { }
                else t.addToBackStack(view.viewTag)
                if (t.isEmpty) { }
                else t.commit()
            }
            else -> {
                PushNotificationHelper.handlePushInApp(
                    owner as PushNotificationHelper,
                    target as Context,
                    payload as NAFcmPushData
                )
            }
        }
    }
}
