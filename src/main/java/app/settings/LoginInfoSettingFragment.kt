/*
 * Shows and edits the signed-in user's login settings: ID, language, department, default
 * authenticator and auto-login. onCreateView binds the navigation bar and list, and
 * onActivityReady builds the SettingItem rows from NAProperties and NADataStore and attaches the
 * adapter. Taps arrive through onClick from the adapter or onItemClick from the list, and open a
 * language or department dialog or the authenticator picker. The picker and onResume both query
 * the server's registered authenticators, and either FidoLoginDialog's onResult or a stale stored
 * method leads to refreshAuthenticatorSetting. Rows live in the shared settingItems list, are
 * found by tag, changed in place and redrawn with notifyDataSetChanged.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import app.login.MainViewManager
import app.menu.DepartmentSelectDialog
import app.menu.FidoLoginDialog
import app.menu.LanguageSelectDialog
import app.menu.ResultListener
import app.navigation.BaseViewFragment
import app.navigation.TabSelectListener
import app.navigation.TabTitleSpec
import app.util3.FileLogger
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.SettingItemType
import com.cyvotec.naonpasslib.fido.AuthenticatorInfo
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.common.DeviceUtil
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator
import com.cyvotec.naonpasslib.fido.http.ResponseInfo

/**
 * Acts as its own tab, click, item-click and dialog-result listener, so every callback routes back
 * into the same settingItems list.
 */
class LoginInfoSettingFragment: BaseViewFragment(), TabSelectListener, View.OnClickListener, AdapterView.OnItemClickListener, ResultListener {
    lateinit var navigationBar: NANavigationBar
    lateinit var listView: ListView
    lateinit var settingAdapter: SettingAdapter
    /**
     * Rows are looked up by their tag id rather than by position, so reordering this list does not
     * break the click and refresh handlers.
     */
    private var settingItems = ArrayList<SettingItem>()

    /**
     * Resolved on first use from MainViewManager.parantVC, so that parent must already be set when
     * the picker or onResume first runs.
     */
    private val appPassManager by lazy {
        MainViewManager.parantVC.appPassManager
    }

   private fun showAuthenticatorSelection() {
        FileLogger.writeLog(31, "gwLoginMethodButtonClick()")

        val loginInfoList = MainViewManager.parantVC.appPassManager.getLoginInfoList(viewController,  NAProperties.shared.gwDomain)
        FileLogger.writeLog(31, "loginInfoList = $loginInfoList")

        val userID = NAProperties.shared.userId
        val empId = NAProperties.shared.empId
        val cmpId = NAProperties.shared.cmpId
        // Keeps only the stored entries for the current company, employee and user, and reduces
        // them to their AAID strings.
        val authenticators = loginInfoList.filter { it.cmpId == cmpId && it.empId == empId && it.userId == userID }.map { it.aaID }

        val loginInfo = AuthenticatorInfo()
        loginInfo.userID = NAProperties.shared.userId
        loginInfo.empId = NAProperties.shared.empId
        loginInfo.reqType = "APP"
        loginInfo.deviceID = DeviceUtil.getDeviceId(viewController.applicationContext)
        loginInfo.lang = NAProperties.shared.currLanguage.code
        // The dialog opens only from within this asynchronous callback, once the server has
        // answered.
        appPassManager.getRegisteredAuthenticators(loginInfo, object : NAAppPassManager.NAAppPassAuthenticatorResult {
            override fun success(
                url: String,
                authenticator: List<RespAuthenticator>,
                serverAAID: List<String>
            ) {
                // Keeps local AAIDs the server also lists, preserving local order; for example
                // local [A, B] and server [B, C] give [B].
                val availableAuthenticator = authenticators.map { if (serverAAID.contains(it)) it else null }.filterNotNull()
                FidoLoginDialog(
                    viewController,
                    this@LoginInfoSettingFragment,
                    availableAuthenticator
                )

            }

            // On a failed request the picker still opens, but with an empty authenticator list.
            override fun fail(url: String, responseInfo: ResponseInfo) {
                FidoLoginDialog(
                    viewController,
                    this@LoginInfoSettingFragment,
                    listOf()
                )
            }
        })
    }

    /**
     * Must run before any refresh or click path, because it creates settingAdapter, which is
     * lateinit.
     */
    override fun onActivityReady() {
        blockTouch()

        navigationBar.setTitle(this.getStringOrEmpty(R.string.Login_Settings))
        navigationBar.leftIconProvider = 
            TabTitleSpec(
                iconRes = R.drawable.icon_back
            )
        
        navigationBar.rightIconProvider = 
            TabTitleSpec()
        
        navigationBar.navigationListener = this
        navigationBar.invalidate()

        // When no department matches the stored deptId, the row shows an empty name.
        val department = NADataStore.shared.departmentList.firstOrNull { NAProperties.shared.deptId == it.deptId }
        val deptName = if (department != null) department.additionText else ""

        FileLogger.writeLog(31, "currLanguage = ${NAProperties.shared.currLanguage.name}")
        // Row order here is the display order; each row's first argument is the tag the handlers
        // match on.
        settingItems = arrayListOf(
            SettingItem(R.id.login_info_setting_id, SettingItemType.default_, title = getStringOrEmpty(R.string.Login_ID), value = NAProperties.shared.userId),
            SettingItem(
                R.id.login_info_setting_language,
                SettingItemType.button,
                title = getStringOrEmpty(R.string.login_info_setting_language),
                value = NAProperties.shared.currLanguage.name
            ),
            SettingItem(
                R.id.login_info_setting_dept,
                SettingItemType.button,
                title = getStringOrEmpty(R.string.Config_LoginDept),
                value = deptName
            ),
            SettingItem(
                R.id.login_info_setting_default_auth,
                SettingItemType.button,
                title = getStringOrEmpty(R.string.login_info_setting_default_auth),
                value = if (NAProperties.shared.gwLoginMethod.isEmpty()) getStringOrEmpty(
                    R.string.fido_authenticator_id_pw) else {
                    // A non-empty stored method that matches none of the three codes falls back to
                    // the ID/PW label, the same label used for an empty value.
                    when (NAProperties.shared.gwLoginMethod) {
                        "0000#0008" -> viewController.getString(R.string.fido_authenticator_pattern)
                        "0000#0004" -> viewController.getString(R.string.fido_authenticator_pin)
                        "0000#0002" -> viewController.getString(R.string.fido_authenticator_fp)
                        else ->  viewController.getString(R.string.fido_authenticator_id_pw)
                    }
                }
            ),
            SettingItem(
                R.id.login_info_setting_autologin,
                SettingItemType.checkBox,
                title = getStringOrEmpty(R.string.Login_AutoLogin),
                checked = NAProperties.shared.autoLogin)
        )

        settingAdapter = SettingAdapter(context, settingItems)
        settingAdapter.setItemClickListener(this)
        listView.adapter = settingAdapter
        listView.onItemClickListener = this

    }

    /**
     * Rebuilds only the default-authenticator label from the current gwLoginMethod, so callers
     * must update that property before calling.
     */
    fun refreshAuthenticatorSetting() {
        val defaultAuth = settingItems.firstOrNull{it.tag == R.id.login_info_setting_default_auth}
        defaultAuth?.value = when (NAProperties.shared.gwLoginMethod) {
            "0000#0008" -> getStringOrEmpty(R.string.fido_authenticator_pattern)
            "0000#0004" -> getStringOrEmpty(R.string.fido_authenticator_pin)
            "0000#0002" -> getStringOrEmpty(R.string.fido_authenticator_fp)
            else ->  getStringOrEmpty(R.string.fido_authenticator_id_pw)
        }
        // Persists the login properties, including any change a caller made just before this
        // refresh, and then redraws the list.
        NAProperties.shared.saveLoginInfo()
        settingAdapter.notifyDataSetChanged()
    }

    /**
     * Callback from the dialogs opened here; data is not used.
     */
    override fun onResult(resultCode: Int, data: Any?) {

        FileLogger.writeLog(31, "onSelect()" + resultCode)
        // Only result codes 6 and 8 refresh the authenticator row; every other code is only
        // logged.
        if (resultCode == 6 || resultCode == 8) {
            refreshAuthenticatorSetting()
        }
    }

    /**
     * The navigation bar's only configured icon is the back arrow, so any tab selection goes back.
     */
    override fun onTabSelected(index: Int) {
        viewController.onBackPressed()
    }

    override fun onClick(v: View?) {
        if (v == null)
            return
        // The view's tag carries the row id set by SettingAdapter, which is what lets one handler
        // serve all rows.
        when (v.tag) {
            R.id.login_info_setting_autologin -> {
                val item = settingItems.firstOrNull{it.tag == R.id.login_info_setting_autologin}
                if (item != null)
                {
                    // Flips the row, mirrors the new state into NAProperties.autoLogin, redraws,
                    // then saves.
                    item.checked = !item.checked
                    NAProperties.shared.autoLogin = item.checked
                    settingAdapter.notifyDataSetChanged()
                    NAProperties.shared.saveLoginInfo()
                }
            }

            // Language and department dialogs report back through onResult, which ignores their
            // codes except 6 and 8.
            R.id.login_info_setting_language -> LanguageSelectDialog(context, this).setListener(null)
            R.id.login_info_setting_dept -> DepartmentSelectDialog(context, this)
            R.id.login_info_setting_default_auth -> showAuthenticatorSelection()

        }
    }

    /**
     * Only binds views here; populating them waits for onActivityReady.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.content_setting_list, container, false)
        navigationBar = view.findViewById(R.id.setting_navigation_bar)
        listView = view.findViewById(R.id.setting_listview)
        return view
    }


    /**
     * Handles list-row taps for the same button rows as onClick; the auto-login checkbox row is
     * not handled here.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        FileLogger.writeLog(31, "onItemClick()")
        val listView = parent ?: return
        val adapter = listView?.adapter ?: return
        // The adapter item is cast to SettingItem and its tag selects the action.
        val item = adapter?.getItem(position) as SettingItem

        when (item.tag) {
            R.id.login_info_setting_language -> LanguageSelectDialog(context, this).setListener(null)
            R.id.login_info_setting_dept -> DepartmentSelectDialog(context, this)
            R.id.login_info_setting_default_auth-> showAuthenticatorSelection()
        }
    }


    /**
     * On every resume the stored default method is checked against the server's registered AAIDs.
     */
    override fun onResume() {
        super.onResume()

        val loginInfo = AuthenticatorInfo()
        loginInfo.userID = NAProperties.shared.userId
        loginInfo.empId = NAProperties.shared.empId
        loginInfo.reqType = "APP"
        loginInfo.deviceID = DeviceUtil.getDeviceId(viewController.applicationContext)
        loginInfo.lang = NAProperties.shared.currLanguage.code
        appPassManager.getRegisteredAuthenticators(loginInfo, object : NAAppPassManager.NAAppPassAuthenticatorResult {
            override fun success(
                url: String,
                authenticator: List<RespAuthenticator>,
                serverAAID: List<String>
            ) {
                // An empty method means ID/PW login and is never cleared; a non-empty one is
                // cleared only when the server list lacks it.
                val gwLoginMethod = NAProperties.shared.gwLoginMethod
                if (gwLoginMethod.isNotEmpty() &&
                    !serverAAID.contains(gwLoginMethod)
                ) {
                    // 서버 목록에 없는 값이므로 로컬에 등록된 fido 로그인 방식 삭제 및 기본값인 ID/PW로그인을 디폴트로 변경
                    NAProperties.shared.gwLoginMethod = ""
                    NAProperties.shared.autoLoginFido = false
                    // A value of -1 is left unchanged; any other value is reset to 0.
                    if (NAProperties.shared.fidoSelectInit != -1) {
                        NAProperties.shared.fidoSelectInit = 0
                    }

                    // Runs after gwLoginMethod is cleared, so the row shows the ID/PW label and
                    // the cleared values are saved.
                    refreshAuthenticatorSetting()
                }
            }

            override fun fail(url: String, responseInfo: ResponseInfo) {

            }
        })
    }
}
