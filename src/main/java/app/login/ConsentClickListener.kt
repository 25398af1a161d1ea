/*
 * Click handler whose behaviour is fixed by a case number. Case 0 passes the fragment and the
 * clicked view to PermissionFragment.onConsentClick. Every other number opens
 * PrivacyPolicyFragment through the fragment's viewController, with a bottom-to-top transition.
 */
package app.login

import android.os.Bundle
import android.view.View
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.NATransition

class ConsentClickListener(val fragment: PermissionFragment, val caseNumber:Int) : View.OnClickListener {
    override fun onClick(view: View?) {

        when (this.caseNumber) {
            0 -> PermissionFragment.onConsentClick(fragment, view)
            // Case 1 and the else branch build the same bundle. Unlike the password expiry page in
            // ActionRunnable, no toBackStack flag is set and the page goes through
            // viewController.showFragment.
            1 -> {
                val vc = fragment.viewController
                val bundle = Bundle()
                bundle.putString("viewTag", "NAPersonalInfoConsentView")
                bundle.putString("status", DispStatus.personal_info_consent.name)
                bundle.putString("transition", NATransition.bottomToTop.name)
                val privacyPolicyFragment = PrivacyPolicyFragment()
                privacyPolicyFragment.setArguments(bundle)
                vc.showFragment(privacyPolicyFragment)
            }
            else -> {
                val vc = fragment.viewController
                val bundle = Bundle()
                bundle.putString("viewTag", "NAPersonalInfoConsentView")
                bundle.putString("status", DispStatus.personal_info_consent.name)
                bundle.putString("transition", NATransition.bottomToTop.name)
                val privacyPolicyFragment = PrivacyPolicyFragment()
                privacyPolicyFragment.setArguments(bundle)
                vc.showFragment(privacyPolicyFragment)
            }
        }

    }

}
