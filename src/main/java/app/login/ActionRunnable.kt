/*
 * Runs one of several LoginFragment actions, picked by the case number fixed at construction, so
 * one Runnable type can be posted for each deferred step. Cases 0 to 5 call into the fragment or
 * its viewController. Case 6 opens the password expiry page. Case 7, or any other number, switches
 * the login main view to the login type.
 */
package app.login

import android.os.Bundle
import app.util3.DeviceSettings
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.LoginMainViewType
import com.cyvotec.gwoneui.datastore.NATransition

class ActionRunnable(val fragment: LoginFragment, val caseNumber:Int) : Runnable {

    override fun run() {


        when (this.caseNumber) {
            0 -> fragment.onSettingsClick()
            1 -> fragment.onAffiliateDialogDone()
            2 -> {
                DeviceSettings.openAppSettings(fragment.viewController)
                fragment.viewController.finish()
            }
            3 -> fragment.viewController.finish()
            4 -> fragment.onDelayedAction()
            5 -> fragment.onSettingsRetry()
            6 -> {
                val bundle = Bundle()
                bundle.putString("viewTag", "NAPasswordExpView")
                bundle.putString("status", DispStatus.password_exp.name)
                bundle.putString("transition", NATransition.bottomToTop.name)
                bundle.putBoolean("toBackStack", false)
                val passwordExpFragment = PasswordExpFragment()
                passwordExpFragment.setArguments(bundle)
                // Shown through the fragment's showInActivity, not through
                // viewController.showFragment as in ConsentClickListener.
                fragment.showInActivity(passwordExpFragment)
            }
            7 -> fragment.setLoginMainViewType(LoginMainViewType.login)
            else -> fragment.setLoginMainViewType(LoginMainViewType.login)
        }

    }

}
