/*
 * Shows a settings list with one row each for the fingerprint, PIN and pattern authenticators the
 * server accepts, each labelled register or deregister by whether the user already has it.
 * requestGetAuthenticator shows progress and queries registered authenticators, and
 * AuthenticatorListCallback stores authenticators and serverAaids and then calls
 * updateAuthenticatorItems. Tapping a row opens a yes/no dialog through showAuthToggleDialog,
 * which records selectedAaid, so requestRegisterAuth and requestDeRegister must run after it.
 * requestInProgress is shared: the dialog sets it, the result callbacks clear it, and while it is
 * set requestGetAuthenticator does nothing.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import app.login.MainViewManager
import app.navigation.BaseViewFragment
import app.navigation.TabSelectListener
import app.navigation.TabTitleSpec
import app.util3.FileLogger
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.SettingItemType
import com.cyvotec.naonpasslib.fido.AuthenticatorInfo
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.common.DeviceUtil
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator

class FidoSettingFragment : BaseViewFragment(), TabSelectListener, View.OnClickListener, AdapterView.OnItemClickListener  {
    // UI
    lateinit var navigationBar: NANavigationBar
    lateinit var listView : ListView
    lateinit var settingAdapter : SettingsListAdapter

    private val appPassManager: NAAppPassManager by lazy { MainViewManager.mainController.appPassManager }

    // 상태
    internal var requestInProgress = false
    /**
     * updateAuthenticatorItems clears and refills this list in place, and onActivityReady hands it
     * to the adapter.
     */
    private var settingItems = ArrayList<SettingItem>()
    /**
     * Holds the AAIDs the server offers and starts empty, so no row appears until a successful
     * query fills it.
     */
    internal var serverAaids: List<String> = ArrayList()
    /**
     * Holds the authenticators already registered for the user. It is null before the first
     * successful query and after a failed one, and then every row reads as unregistered on click.
     */
    internal var authenticators: List<RespAuthenticator>? = null

    /**
     * Holds the AAID of the last row whose dialog was opened, and the companion requests read it.
     * It keeps its initial value until the first dialog.
     */
    private var selectedAaid = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.content_setting_list, container, false)
        navigationBar = root.findViewById<View>(R.id.setting_navigation_bar) as NANavigationBar
        listView = root.findViewById<View>(R.id.setting_listview) as ListView

        return root
    }

    override fun onActivityReady() {
        blockTouch()
        // 네비게이션 초기화
        navigationBar.setTitle(getStringOrEmpty(R.string.login_auth_setting_title))
        navigationBar.leftIconProvider = TabTitleSpec(null, R.drawable.icon_back)
        navigationBar.rightIconProvider = TabTitleSpec()
        navigationBar.navigationListener = this
        navigationBar.invalidate()

        // List 에 데이터 어댑터 연결
        settingAdapter = SettingsListAdapter(context, settingItems)
        // The fragment listens twice, through the adapter's itemClickListener and through the
        // ListView row listener, and both paths lead to showAuthToggleDialog.
        settingAdapter.itemClickListener = this
        listView.adapter = settingAdapter
        listView.onItemClickListener = this
    }

    override fun onResume() {
        super.onResume()

        // Each resume posts a mode 1 ModeRunnable after 500 ms on the controller's handler, so
        // returning to the screen repeats it.
        viewController.handler.postDelayed(ModeRunnable(this, 1), 500)
    }

    fun updateAuthenticatorItems() {
        FileLogger.writeLog(31, "updateFidoAuthenticators()")
        if (isDetached()) {
            return
        }

        // Any nonzero result from the fingerprint check counts as available.
        val fpAvaliable = appPassManager.isFingerprintAvaliable() != 0
        // Null authenticators end the method before the list is cleared, so the rows from the
        // previous build stay on screen.
        val authenticators = authenticators ?: return

        var isRegFingerprint = false
        var isRegPIN = false
        var isRegPattern = false
        this.settingItems.clear()

        // Sets one flag per known AAID; other AAIDs are ignored and duplicates change nothing.
        authenticators?.let {
            for (authenticator in it) {
                if (authenticator.aaID == FINGERPRINT_AAID) {
                    isRegFingerprint = true
                } else if (authenticator.aaID == PIN_AAID) {
                    isRegPIN = true
                } else if (authenticator.aaID == PATTERN_AAID) {
                    isRegPattern = true
                }
            }
        }
        // Rows are added in the fixed order fingerprint, PIN, pattern, and the fingerprint row
        // also needs device support. For example, serverAaids holding PIN and pattern with only
        // PIN registered gives two rows: PIN labelled deregister and pattern labelled register.
        if (fpAvaliable && this.serverAaids.contains(FINGERPRINT_AAID)) {
            val bioAuthSwitchItem = SettingItem(R.id.auth_setting_bio, SettingItemType.button, 0, null,
                    getStringOrEmpty(R.string.fido_authenticator_fp),
                    if (isRegFingerprint) getStringOrEmpty(R.string.fido_authenticator_setting_dereg) else getStringOrEmpty(R.string.fido_authenticator_setting_reg), null, false, null, null, null)
            settingItems.add(bioAuthSwitchItem)

        }

        if (this.serverAaids.contains(PIN_AAID)) {
            val pinAuthSwitchItem = SettingItem(R.id.auth_setting_pin, SettingItemType.button, 0, null,
                    getStringOrEmpty(R.string.fido_authenticator_pin),
                    if (isRegPIN) getStringOrEmpty(R.string.fido_authenticator_setting_dereg) else getStringOrEmpty(R.string.fido_authenticator_setting_reg), null, false, null, null, null)
            settingItems.add(pinAuthSwitchItem)
        }

        if (this.serverAaids.contains(PATTERN_AAID)) {
            val patternAuthSwitchItem = SettingItem(R.id.auth_setting_pattern, SettingItemType.button, 0, null,
                    getStringOrEmpty(R.string.fido_authenticator_pattern),
                    if (isRegPattern) getStringOrEmpty(R.string.fido_authenticator_setting_dereg)  else getStringOrEmpty(R.string.fido_authenticator_setting_reg), null, false, null, null, null)
            settingItems.add(patternAuthSwitchItem)
        }

        // The refresh runs even when no rows were added, so an empty server list shows an empty
        // screen.
        settingAdapter.notifyDataSetChanged()
    }

    override fun onTabSelected(index: Int) {
        viewController.onBackPressed()
        MainViewManager.getInstance().hideProgress()
    }

    override fun onItemClick(parentView: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
        val item = (parentView?.getAdapter() ?: return).getItem(position) as SettingItem

        // Flags are recomputed from authenticators on each click, so they follow the latest query
        // result.
        var isRegFingerprint = false
        var isRegPIN = false
        var isRegPattern = false
        authenticators?.let {
            for (authenticator in it) {
                when (authenticator.aaID) {
                    FINGERPRINT_AAID -> isRegFingerprint = true
                    PIN_AAID -> isRegPIN = true
                    PATTERN_AAID -> isRegPattern = true
                }
            }
        }

        when (item.tag) {
            R.id.auth_setting_bio -> showAuthToggleDialog(isRegFingerprint, FINGERPRINT_AAID)
            R.id.auth_setting_pin -> showAuthToggleDialog(isRegPIN, PIN_AAID)
            R.id.auth_setting_pattern -> showAuthToggleDialog(isRegPattern, PATTERN_AAID)
        }
    }

    override fun onClick(v : View?) {
        // The view tag must be an Int or null; null ends the call, and the rest matches
        // onItemClick.
        val tag = v?.tag as Int?
        tag?.let {
            var isRegFingerprint = false
            var isRegPIN = false
            var isRegPattern = false

            authenticators?.let {
                for (authenticator in it) {
                    if (authenticator.aaID == FINGERPRINT_AAID) {
                        isRegFingerprint = true
                    } else if (authenticator.aaID == PIN_AAID) {
                        isRegPIN = true
                    } else if (authenticator.aaID == PATTERN_AAID) {
                        isRegPattern = true
                    }
                }
            }

            when(it) {
                R.id.auth_setting_bio -> showAuthToggleDialog(isRegFingerprint, FINGERPRINT_AAID)
                R.id.auth_setting_pin -> showAuthToggleDialog(isRegPIN, PIN_AAID)
                R.id.auth_setting_pattern -> showAuthToggleDialog(isRegPattern, PATTERN_AAID)
            }
        }
    }

    /**
     * Marking the request before the dialog opens keeps requestGetAuthenticator blocked while the
     * dialog is up, until a result callback clears the flag.
     */
    private fun showAuthToggleDialog(isRegisteredState : Boolean, aaId : String) {
        requestInProgress = true
        selectedAaid = aaId

        var msgId = ""
        if (isRegisteredState) {
            when (aaId) {
                FINGERPRINT_AAID -> msgId = getStringOrEmpty(R.string.fido_fp_dereg_message)
                PIN_AAID -> msgId = getStringOrEmpty(R.string.fido_pin_dereg_message)
                PATTERN_AAID -> msgId = getStringOrEmpty(R.string.fido_pattern_dereg_message)
            }

            // Registered authenticators get ModeRunnable modes 0 and 3, and unregistered ones get
            // 2 and 3, so mode 3 is shared by both dialogs.
            MainViewManager.mainController.showNoYesDialog(msgId, ModeRunnable(this, 0), ModeRunnable(this, 3))
        } else {
            when (aaId) {
                FINGERPRINT_AAID -> msgId = getStringOrEmpty(R.string.fido_fp_reg_message)
                PIN_AAID -> msgId = getStringOrEmpty(R.string.fido_pin_reg_message)
                PATTERN_AAID -> msgId = getStringOrEmpty(R.string.fido_pattern_reg_message)
            }

            MainViewManager.mainController.showNoYesDialog(msgId, ModeRunnable(this, 2), ModeRunnable(this, 3))
        }
    }

    companion object {

        /**
         * These constants are compared with RespAuthenticator.aaID and with serverAaids. They are
         * also stored as selectedAaid and passed to the register and deregister requests.
         */
        private const val FINGERPRINT_AAID : String = "0000#0002"
        private const val PIN_AAID  : String = "0000#0004"
        private const val PATTERN_AAID  : String = "0000#0008"

        /**
         * Starts registration for selectedAaid. FidoResultCallback only clears requestInProgress,
         * so this path does not rebuild the list.
         */
        @JvmStatic
        fun requestRegisterAuth(baseActivity: FidoSettingFragment) {
            val aaId = baseActivity.selectedAaid
            val mainCtrl = MainViewManager.mainController
            mainCtrl.fidoSettingRegisterCheck(aaId, FidoResultCallback(baseActivity))
        }

        /**
         * Builds the deregister request for selectedAaid from the stored user, department,
         * employee and language settings plus this device's id and facet id.
         */
        @JvmStatic
        fun requestDeRegister(baseActivity : FidoSettingFragment) {
            val aaId = baseActivity.selectedAaid
            FileLogger.writeLog(31, "UIConfig requestDeRegister()")
            val i = AuthenticatorInfo()
            i.aaID = aaId
            i.userID = NAProperties.shared.userId
            i.deptId = NAProperties.shared.deptId
            i.empId = NAProperties.shared.empId
            i.reqType = "APP"
            i.deviceID = DeviceUtil.getDeviceId(baseActivity.viewController.applicationContext)
            i.createFacetID(baseActivity.viewController.applicationContext)
            i.lang = NAProperties.shared.currLanguage.code

            // DeregisterResultCallback also clears the saved login method when it matches this
            // AAID; no list refresh happens here.
            baseActivity.appPassManager.deRegister(baseActivity.viewController, i, DeregisterResultCallback(baseActivity, aaId))
        }

        /**
         * Skipped while requestInProgress is set. Otherwise progress is shown here, and
         * AuthenticatorListCallback hides it on both outcomes.
         */
        @JvmStatic
        fun requestGetAuthenticator(baseActivity: FidoSettingFragment) {
            FileLogger.writeLog(31, "requestGetAuthenticator()")

            if (baseActivity.requestInProgress) {
                FileLogger.writeLog(31, ">>> 요청 중지")
                return
            }

            MainViewManager.getInstance().showProgress()

            // Unlike requestDeRegister, no aaID, deptId or facet ID is set.
            val i = AuthenticatorInfo()
            i.userID = NAProperties.shared.userId
            i.empId = NAProperties.shared.empId
            i.reqType = "APP"
            i.deviceID = DeviceUtil.getDeviceId(baseActivity.viewController.applicationContext)
            i.lang = NAProperties.shared.currLanguage.code

            baseActivity.appPassManager.getRegisteredAuthenticators(i, AuthenticatorListCallback(baseActivity))
        }

    }

}
