/*
 * Shows the permission and personal information consent screen and reports the user's choice
 * through ConsentListener. Buttons are found in onCreateView and get click listeners in
 * onActivityReady, each a ConsentClickListener carrying its own index. Agreeing saves
 * personalInfoConsent as true, notifies true and pops the view. Leaving by back press or by tab 0
 * notifies false and stores nothing.
 */
package app.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.navigation.BaseViewFragment
import app.navigation.TabSelectListener
import app.util3.FileLogger
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.NAProperties

class PermissionFragment : BaseViewFragment(), TabSelectListener {

    private var permissionDetailSettingButton: TextView? = null
    private var permissionButton: TextView? = null
    private var consentDetailButton: TextView? = null
    /**
     * Set through setConsentListener; while null, consent changes are not reported to anyone.
     */
    private var consentListener: ConsentListener? = null

    interface ConsentListener {
        fun onConsentChanged(isChecked: Boolean)
    }

    fun setConsentListener(listener: ConsentListener?) {
        consentListener = listener
    }
    companion object {
        val initialTab: Int = 0

        /**
         * Saves the flag first, then notifies the owner's listener, then pops the owner off the
         * view stack.
         */
        fun onConsentClick(owner: PermissionFragment, view: View?) {
            // 개인정보 수집 동의 여부를 true로 저장
            NAProperties.shared.personalInfoConsent = true

            owner.consentListener?.onConsentChanged(true)

            owner.popNewestView()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.content_permission, container, false)

        permissionDetailSettingButton = view.findViewById(R.id.btnPermissionDetailSetting)
        permissionButton = view.findViewById(R.id.btnConsent)
        consentDetailButton = view.findViewById(R.id.btnConsentDesc)
        return view
    }

    override fun onActivityReady() {
        // Touch is blocked before the three buttons receive their listeners.
        blockTouch()

        permissionDetailSettingButton?.setOnClickListener(ConsentClickListener(this, 0))
        permissionButton?.setOnClickListener(ConsentClickListener(this, 1))
        consentDetailButton?.setOnClickListener(ConsentClickListener(this, 2))
    }

    override fun onBackPressed() {
        // 동의하지 않은 것으로 알림
        consentListener?.onConsentChanged(false)
        super.onBackPressed()
    }

    override fun onTabSelected(index: Int) {
        FileLogger.writeLog(31, "didSelectNavigationBarItem selectedIndex = $index")

        // Only tab index 0 acts; every other index is just logged.
        if (index == 0) {
            hideKeyboard()

            // 동의하지 않은 것으로 알림
            consentListener?.onConsentChanged(false)

            popNewestView()
        }
    }
}
