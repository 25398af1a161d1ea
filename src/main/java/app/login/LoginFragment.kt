/*
 * Runs the login screen, switching between a launcher splash and the login form and driving a
 * chain of gateway calls that ends in MainTabFragment. onActivityReady resets session state in
 * NAProperties.shared and NADataStore.shared, restores stored images and saved credentials, and
 * checks permissions and consent. runAutoLoginDelayed then requests the language list and the
 * affiliate list, and handleLoginSuccess applies the department, restores the saved login method,
 * fetches mobile images and registered FIDO authenticators, and calls processAutoLogin.
 * processAutoLogin picks biometric auto-login, password auto-login or the plain form. Password and
 * FIDO logins both finish in goToMain, and the flags serverInfoLoaded and autoLoginInProgress gate
 * processAutoLogin.
 */
package app.login

import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import com.google.firebase.iid.FirebaseInstanceId
import com.honorscredit.groupware.R
import com.cyvotec.framework.widget.NAButton
import com.cyvotec.gwoneui.components.CEditText
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.FidoCallbackResult
import com.cyvotec.gwoneui.datastore.LoginMainViewType
import com.cyvotec.gwoneui.datastore.LoginMethodType
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.datastore.mobileImage.MobileImageInfoMaganger
import com.cyvotec.gwoneui.filedownload.FileDownloadItem
import com.cyvotec.gwoneui.push.NAFcmPushData
import com.cyvotec.naonpasslib.fido.AuthenticatorInfo
import com.cyvotec.naonpasslib.fido.FidoLoginInfo
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.common.DeviceUtil
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator
import com.cyvotec.naonpasslib.fido.http.ResponseInfo
import app.api.BaseResponseListener
import app.api.GatewayApi
import app.api.ResponseInfo2
import app.util.CommonUtils
import app.fileio.FileUtil
import app.menu.AffiliateSelectDialog
import app.menu.ResultListener
import app.menu.ThemedAlertBuilder
import app.message.BundleFactory
import app.navigation.BaseViewFragment
import app.events.FileDownloadManager
import app.push.LogoutListener
import app.push.PushManager
import app.push.PushScheduler
import app.tab.MainTabFragment
import app.util3.CommonUtil
import app.util3.RunnableDialogClickListener
import app.util3.DisplayUtil
import app.util3.FileLogger
import app.util3.PermissionChecker
import app.util3.SessionManager
import app.webview2.ParamRunnable
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Serves as the click listener for every wired view, as the result target passed to
 * AffiliateSelectDialog and LoginMethodPopup, and as the consent listener of PermissionFragment,
 * so all user choices on the screen come back through this class.
 */
class LoginFragment : BaseViewFragment(),
    View.OnClickListener,
    ResultListener,
    ResultCallback,
    PermissionFragment.ConsentListener {

    lateinit var launcherCopyrightView: ImageView

    lateinit var loginLogoView: ImageView

    lateinit var loginFormRoot: ConstraintLayout

    lateinit var autoLoginRoot: LinearLayout

    lateinit var loginFidoSelectRoot: LinearLayout

    lateinit var loginFidoSelectText: TextView

    lateinit var loginAuthGroup: LinearLayout

    lateinit var loginFidoAuthGroup: View

    lateinit var loginFidoAuthImage: ImageView

    lateinit var loginFidoAuthText: TextView

    /**
     * Read from the "logoutResult" argument. onActivityReady handles 0, 1, 2 and 6; create
     * defaults it to -1, which matches no branch, so no message is shown and no field is cleared.
     */
    private var logoutResultCode: Int = 0

    /**
     * While true, processAutoLogin never takes the biometric auto-login branch; onResult clears it
     * once the user picks a login method.
     */
    private var isLogoutStatus = false

    /**
     * Set from the pending push's isFidoPush flag; when true it forces the PC-auth biometric path
     * even without a saved biometric auto-login.
     */
    private var fcmLoginPending: Boolean = false

    /**
     * Set true only at the end of handleLoginSuccess and set false when onResult clears the login
     * method; processAutoLogin returns early while it is false.
     */
    private var serverInfoLoaded = false

    /**
     * Guards processAutoLogin against running a second time: it is set true just before a login
     * request goes out and at logout, and cleared by runAutoLoginDelayed and onResult.
     */
    private var autoLoginInProgress: Boolean = false // 자동 로그인 진행 상황

    /**
     * Keeps the push data after NADataStore's copy has been cleared, so startFidoPcAuthPushCheck
     * can still receive it.
     */
    private var fcmPushData: NAFcmPushData? = null

    lateinit var loginAffiliatesView: TextView

    lateinit var loginId: CEditText

    lateinit var loginPw: CEditText

    lateinit var loginBtn: NAButton

    lateinit var autoLoginButton: Button

    lateinit var autoLoginTextView: TextView

    lateinit var loginSettingButton: ImageView

    lateinit var loginLauncherRoot: View

    lateinit var launcherCenterLogo: ImageView

    lateinit var appVersionView: TextView

    /**
     * Rebuilt on each successful mobile image response; it holds only images whose local file is
     * missing or whose hash differs from the server's.
     */
    var downloadList = ArrayList<FileDownloadItem>()

    /**
     * Shown as the alert text when the logout result is 6; empty means no alert.
     */
    private var jwtErrorMessage = ""

    /**
     * The aaIDs of the authenticators registered for this user. processAutoLogin drops a saved
     * gwLoginMethod that is not in it, and requestFidoAuthentication limits authentication to it.
     * A failed lookup leaves the previous list in place.
     */
    var allowedAaIds = ArrayList<String>()

    /**
     * Filled with the server's aaID list alongside allowedAaIds; here it is only logged.
     */
    var serverAaIds: List<String> = emptyList()

    // false면 저장된 비밀번호를 다시 SHA256 암호화하지 않는다
    private var shouldHashPassword = true

    /**
     * Handles the language list response started by runAutoLoginDelayed; a failure shows the form
     * and wipes both the typed and the stored credentials.
     */
    private val languageListCallback = object : BaseResponseListener() {
        override fun onFailure(responseInfo: ResponseInfo2) {
            FileLogger.writeLog(2, "responseErrorLanguageList")
            val resultMsg = responseInfo.resultMsg
            // A null or empty server message falls back to the default server error string; the
            // same fallback is used by every error handler below.
            val resultMessage = if (resultMsg.isNullOrEmpty()) getStringOrEmpty(R.string.error_default_server_message) else resultMsg
            MainViewManager.getInstance().hideProgress()
            setLoginMainViewType(LoginMainViewType.login)
            viewController.showAlert(getStringOrEmpty(R.string.Information), resultMessage)

            // Clears the stored ID, password and auto-login flag as well as the form, so the next
            // launch does not retry the same credentials.
            loginId.setText("")
            loginPw.setText("")
            autoLoginButton.isSelected = false

            NAProperties.shared.userId = ""
            NAProperties.shared.password = ""
            NAProperties.shared.autoLogin = false
            loginId.editText?.requestFocus()
        }

        override fun onSuccess(responseInfo: ResponseInfo2) {
            // onSuccess carries on the normal flow: login resumes through
            // handleLanguageListSuccess.
            handleLanguageListSuccess()
        }
    }
    /**
     * Receives the affiliate list requested by requestLanguageAndLogin. Success means the user's
     * departments are known, and login setup goes on in handleLoginSuccess.
     */
    private val domainCheckCallback = object : BaseResponseListener() {
        override fun onFailure(responseInfo: ResponseInfo2) {
            handleDomainCheckError(responseInfo)
        }

        override fun onSuccess(responseInfo: ResponseInfo2) {
            // onSuccess continues to handleLoginSuccess with the fetched departments.
            handleLoginSuccess()
        }
    }
    /**
     * Used both by the login button and by password auto-login in processAutoLogin, so both paths
     * go on to the security certificate request.
     */
    val loginCallback = object : BaseResponseListener() {
        override fun onFailure(responseInfo: ResponseInfo2) {
            handleLoginError(responseInfo)
        }

        override fun onSuccess(responseInfo: ResponseInfo2) {
            // After a password login, onSuccess goes on to request the security certificate
            // settings. LoginResponseHandler takes over from here.
            FileLogger.writeLog(31, "checkM2ndAuth()")
            GatewayApi.requestSecuCertConfig(
                NAProperties.shared.gwDomain,
                NAProperties.shared.userId,
                NAProperties.shared.deptId,
                LoginResponseHandler(this@LoginFragment)
            )
        }
    }
    /**
     * Final step of every FIDO route: manual biometric login, registration followed by login, and
     * the PC-auth push. On success the auto-login flag copies the checkbox and the app moves to
     * the main screen.
     */
    val fidoLoginCallback = object : BaseResponseListener() {
        override fun onFailure(responseInfo: ResponseInfo2) {
            handleLoginError(responseInfo)
        }

        override fun onSuccess(responseInfo: ResponseInfo2) {
            FileLogger.writeLog(2, "responseSuccessLoginFido")
            try {
                NAProperties.shared.userId = loginId.getText().toString()
                if (autoLoginButton.isSelected) {
                    NAProperties.shared.autoLogin = true
                    FileLogger.writeLog(2, "자동 로그인 설정 true")
                } else {
                    NAProperties.shared.autoLogin = false
                    FileLogger.writeLog(2, "자동 로그인 설정 false")
                }
                goToMain()
            } catch (e: Exception) {
                MainViewManager.getInstance().hideProgress()
                FileLogger.writeLog(31, ">>> $e")
            }
        }
    }
    /**
     * Answers requestMobileImageInfo from handleLoginSuccess; both outcomes end by applying images
     * and the background.
     */
    private val mobileImageCallback = object : BaseResponseListener() {
        override fun onFailure(responseInfo: ResponseInfo2) {
            handleMobileImageError()
        }

        override fun onSuccess(responseInfo: ResponseInfo2) {
            handleMobileImageSuccess()
        }
    }

    /**
     * idpw shows the ID/password group and hides the biometric group. Any other type hides the
     * form, shows the biometric group with a matching icon and label, and shows the department
     * label. For example, bio_fingerprint matches neither inner case and keeps the fingerprint
     * defaults.
     */
    fun setLoginMethodLayout(loginMethodType: LoginMethodType) {
        FileLogger.writeLog(31, "setLoginMethodTypeLayout() loginMethodType = $loginMethodType")
        when (loginMethodType) {
            LoginMethodType.idpw -> {
                FileLogger.writeLog(31, "LoginMethodType.idpw 설정")
                loginAuthGroup.visibility = View.VISIBLE
                loginFidoAuthGroup.visibility = View.GONE
            }
            else -> {
                hideKeyboard()
                FileLogger.writeLog(31, "생체인증 설정")
                var textResId = R.string.login_fido_auth_text_fp
                var imageResId = R.drawable.icon_finger
                when (loginMethodType) {
                    LoginMethodType.bio_pattern -> {
                        imageResId = R.drawable.icon_pattern
                        textResId = R.string.login_fido_auth_text_pattern
                    }
                    LoginMethodType.bio_passcode -> {
                        imageResId = R.drawable.icon_pin
                        textResId = R.string.login_fido_auth_text_pin
                    }
                    else -> {}
                }
                loginFidoAuthImage.setImageResource(imageResId)
                loginFidoAuthText.setText(textResId)

                loginAuthGroup.visibility = View.GONE
                loginFidoAuthGroup.visibility = View.VISIBLE

                // The department label stays visible in biometric mode because it is the only
                // input left on screen; the group size is then recalculated for the current
                // screen.
                setDepartmentVisible(true)
                updateLoginLayoutSize()
            }
        }
    }

    /**
     * Opens the keyboard on the first empty field, ID before password; when both hold text it does
     * nothing.
     */
    fun focusEmptyField() {
        if (loginId.getText().length == 0) {
            loginId.showKeyboard(context)
            return
        }
        if (loginPw.getText().length == 0) {
            loginPw.showKeyboard(context)
        }
    }

    /**
     * The label is shown only when asked and at least one department is loaded. With more than one
     * department it gets the selectable background, which matches onClick opening the picker only
     * for more than one; with exactly one it gets the plain box.
     */
    private fun setDepartmentVisible(isVisible: Boolean) {
        val departmentList = NADataStore.shared.departmentList
        if (isVisible && departmentList.size > 0) {
            if (departmentList.size > 1) {
                loginAffiliatesView.setBackgroundResource(R.drawable.login_input_select_dept)
            } else {
                loginAffiliatesView.setBackgroundResource(R.drawable.login_input_box_dept)
            }
            loginAffiliatesView.visibility = View.VISIBLE
        } else {
            loginAffiliatesView.visibility = View.GONE
        }
    }

    /**
     * Copies one department's company, employee, FIDO, certificate and domain settings into
     * NAProperties.shared and shows its label. An empty deptId picks the first department. For any
     * other id the list is searched: with departments D1 and D2, deptId "D2" copies D2's values.
     * An id that matches none leaves NAProperties unchanged but still shows the first department's
     * text.
     */
    private fun applyDepartment(deptId: String) {
        if (NADataStore.shared.departmentList.size == 0) {
            setDepartmentVisible(false)
            return
        }

        val departmentList = NADataStore.shared.departmentList
        var additionText: String
        if (deptId.isEmpty()) {
            FileLogger.writeLog(31, "0번째 부서로 설정")
            val department = departmentList[0]
            NAProperties.shared.deptId = department.deptId
            NAProperties.shared.cmpId = department.cmpId
            NAProperties.shared.deptName = department.deptName
            NAProperties.shared.empId = department.empId
            NAProperties.shared.cmpName = department.cmpName
            NAProperties.shared.fidoAuthYN = department.fidoAuthYN
            NAProperties.shared.userAuthYN = department.fidoUserAuthYN
            NAProperties.shared.bioCertRegRequiredYN = department.bioCertRegRequiredYN
            NAProperties.shared.meCertRequiredYN = department.meCertRequiredYN
            NAProperties.shared.gwDomain = department.additionlDomain
            loginAffiliatesView.text = department.additionText
            // Returns early because the label was already set from the first department.
            return
        } else {
            additionText = departmentList[0].additionText
            // Stops at the first department whose deptId matches, so with duplicate ids the
            // earlier entry wins.
            for (i in 0..departmentList.size - 1) {
                val department = departmentList[i]
                if (deptId == department.deptId) {
                    additionText = department.additionText
                    NAProperties.shared.gwDomain = department.additionlDomain
                    NAProperties.shared.deptId = department.deptId
                    NAProperties.shared.cmpId = department.cmpId
                    NAProperties.shared.deptName = department.deptName
                    NAProperties.shared.empId = department.empId
                    NAProperties.shared.cmpName = department.cmpName
                    NAProperties.shared.fidoAuthYN = department.fidoAuthYN
                    NAProperties.shared.userAuthYN = department.fidoUserAuthYN
                    NAProperties.shared.bioCertRegRequiredYN = department.bioCertRegRequiredYN
                    NAProperties.shared.meCertRequiredYN = department.meCertRequiredYN
                    FileLogger.writeLog(31, "부서 변경 strAdditionText = $additionText")
                    break
                }
            }
        }

        loginAffiliatesView.text = additionText
    }

    /**
     * Applies the server-defined intro and login background colors when stored image info exists;
     * otherwise both roots get the fixed color value -1.
     */
    private fun applyDefaultBackground() {
        MobileImageInfoMaganger.getInstance().loadMobileImageInfo()
        if (MobileImageInfoMaganger.getInstance().isMobileImageInfoExsit()) {
            applyBackgroundColor("INTRO_BG_COLOR")
            applyBackgroundColor("LOGIN_BG_COLOR")
        } else {
            loginLauncherRoot.setBackgroundColor(-1)
            loginFormRoot.setBackgroundColor(-1)
        }
    }

    /**
     * Applies every stored server image by its use code, or the bundled drawables when no image
     * info is stored. Files that fail to decode are skipped inside applyMobileImage, so the
     * current image stays.
     */
    private fun loadDefaultMobileImage() {
        FileLogger.writeLog(2, "updateDefaultMobileImage")
        MobileImageInfoMaganger.getInstance().loadMobileImageInfo()
        if (MobileImageInfoMaganger.getInstance().isMobileImageInfoExsit()) {
            val mobileImageInfo = MobileImageInfoMaganger.getInstance().getMobileImageInfo()
            if (mobileImageInfo != null) {
                for (key in mobileImageInfo.getImageInfoList().keys) {
                    val imageInfo = mobileImageInfo.getImageInfoList()[key]
                    if (imageInfo != null) {
                        val filePath = ConstDefine.mobileImagePath + "/" + imageInfo.getFileName()
                        FileLogger.writeLog(31, "filePath : $filePath")
                        applyMobileImage(filePath, imageInfo.getUseCode())
                    }
                }
            }
        } else {
            launcherCenterLogo.setImageResource(R.drawable.intro_center_logo)
            launcherCopyrightView.setImageResource(R.drawable.intro_bottom_copyright)
            loginLogoView.setImageResource(R.drawable.login_logo)
        }
    }

    /**
     * Only the login case hides the progress indicator; switching to the launcher leaves it as it
     * is, and any other view type changes nothing.
     */
    fun setLoginMainViewType(loginMainViewType: LoginMainViewType) {
        FileLogger.writeLog(31, "setLoginMainViewLayout = $loginMainViewType")
        when (loginMainViewType) {
            LoginMainViewType.launcher -> {
                loginFormRoot.visibility = View.GONE
                loginLauncherRoot.visibility = View.VISIBLE
            }
            LoginMainViewType.login -> {
                loginFormRoot.visibility = View.VISIBLE
                loginLauncherRoot.visibility = View.GONE
                MainViewManager.getInstance().hideProgress()
            }
            else -> {}
        }
    }

    /**
     * Runs on both focus gain and loss because hasFocus is not checked.
     */
    fun onLoginIdFocusChanged(editText: CEditText, hasFocus: Boolean) {
        checkUserChanged()
    }

    private fun applyBackgroundColor(type: String) {
        // A use code with no stored color leaves the background as it is.
        val colorString = MobileImageInfoMaganger.getInstance().findColor(type) ?: return
        val color = Color.parseColor(colorString)
        if ("INTRO_BG_COLOR" == type) {
            loginLauncherRoot.setBackgroundColor(color)
        } else if ("LOGIN_BG_COLOR" == type) {
            loginFormRoot.setBackgroundColor(color)
        }
    }

    /**
     * This and the other thin entry points (onSettingsClickAlt, onAffiliateDialogDone,
     * onSettingsRetry, onDelayedAction) all just open the login settings screen.
     */
    fun onSettingsClick() {
        openLoginSettings()
    }

    /**
     * BitmapFactory.decodeFile returns null for a missing or undecodable file, which leaves the
     * view unchanged; an unknown use code is ignored.
     */
    fun applyMobileImage(filePath: String, useCode: String) {
        val bitmap = BitmapFactory.decodeFile(filePath) ?: return
        if ("INTRO_CENTER_LOGO" == useCode) {
            launcherCenterLogo.setImageBitmap(bitmap)
        } else if ("INTRO_BOTTOM_COPYRIGHT" == useCode) {
            launcherCopyrightView.setImageBitmap(bitmap)
        } else if ("LOGIN_LOGO" == useCode) {
            loginLogoView.setImageBitmap(bitmap)
        }
    }

    fun onSettingsClickAlt() {
        openLoginSettings()
    }

    /**
     * Collects the display height, the status bar height and the version label's current height,
     * then posts ResizeLoginLayoutTask to the biometric group so the resize runs from the view's
     * message queue on the UI thread. If the system has no status_bar_height resource,
     * getIdentifier returns 0 and the height stays 0.
     */
    private fun updateLoginLayoutSize() {
        val configuration = resources.configuration
        val layoutParams = loginFidoAuthGroup.layoutParams
        val displayMetrics = DisplayMetrics()
        viewController.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
        val screenHeight = displayMetrics.heightPixels
        val context = viewController
        var statusBarHeight = 0
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            statusBarHeight = context.resources.getDimensionPixelSize(resourceId)
        }
        loginFidoAuthGroup.post(ResizeLoginLayoutTask(this, configuration, screenHeight, layoutParams, appVersionView.height, statusBarHeight))
    }

    /**
     * Entry point of the startup chain, with four cases checked in order. With no domain it opens
     * login settings and posts ActionRunnable(this, 7) after 500 ms. With no cached language list
     * it requests one. With a typed ID it requests the affiliate list. Otherwise it shows an empty
     * form with auto-login off.
     */
    fun runAutoLoginDelayed(handler: Handler) {
        // Clears the in-progress flag, including the one set at logout, so the later
        // processAutoLogin call is not blocked by it.
        autoLoginInProgress = false
        val companyUrl = NAProperties.shared.gwDomain
        val userId = loginId.getText().toString()
        if (companyUrl.length == 0) {
            val bundle = Bundle()
            bundle.putString("viewTag", "NALoginSettingView")
            bundle.putString("status", DispStatus.loginSetting.name)
            bundle.putString("transition", NATransition.bottomToTop.name)
            val fragment = LoginSettingFragment()
            fragment.setArguments(bundle)
            viewController.showFragment(fragment)
            handler.postDelayed(ActionRunnable(this, 7), 500L)
        } else if (NAProperties.shared.languageListInfo.length == 0) {
            MainViewManager.getInstance().showProgress()
            GatewayApi.requestLanguageList(NAProperties.shared.gwDomain, ConstDefine.getDomain(), languageListCallback)
        } else if (userId.length > 0) {
            requestLanguageAndLogin()
        } else {
            FileLogger.writeLog(2, "로그인 화면 표시")
            MainViewManager.getInstance().hideProgress()
            setDepartmentVisible(false)
            autoLoginButton.setSelected(false)
            NAProperties.shared.autoLogin = false
            setLoginMainViewType(LoginMainViewType.login)
        }
    }

    /**
     * Moving into the password field requests the affiliate list for the typed ID;
     * requestLanguageAndLogin returns early once departments are loaded, so repeated focus changes
     * do not refetch.
     */
    fun onLoginPwFocusChanged(editText: CEditText, hasFocus: Boolean) {
        checkUserChanged()
        requestLanguageAndLogin()
    }

    fun onAffiliateDialogDone() {
        openLoginSettings()
    }

    fun onSettingsRetry() {
        openLoginSettings()
    }

    /**
     * For a KISA issue response it only shows the form and keeps what was typed. Any other failure
     * hides the department label, rechecks auto-login visibility and clears the typed and stored
     * credentials.
     */
    private fun handleDomainCheckError(responseInfo: ResponseInfo2) {
        if (responseInfo.isKisaIssue) {
            setDepartmentVisible(false)
            setLoginMainViewType(LoginMainViewType.login)
            return
        }
        val resultMsg = responseInfo.resultMsg
        val message = if (resultMsg.isNullOrEmpty()) getStringOrEmpty(R.string.error_default_server_message) else resultMsg
        setDepartmentVisible(false)
        updateAutoLoginVisibility()
        setLoginMainViewType(LoginMainViewType.login)

        // The alert appears only when an ID had been typed, so a failure with an empty ID field
        // clears state silently.
        if (loginId.getEditText().length() > 0) {
            viewController.showAlert(getStringOrEmpty(R.string.Information), message)
        }

        loginId.setText("")
        loginPw.setText("")
        autoLoginButton.setSelected(false)

        NAProperties.shared.userId = ""
        NAProperties.shared.password = ""
        NAProperties.shared.autoLogin = false
        loginId.editText?.requestFocus()
    }

    /**
     * The server-side autoLoginYN decides whether the option exists at all; when it is off, the
     * checkbox is hidden, disabled and unselected, and the stored flag is cleared.
     */
    private fun updateAutoLoginVisibility() {
        if (NAProperties.shared.autoLoginYN) {
            autoLoginRoot.visibility = View.VISIBLE
            autoLoginButton.setEnabled(true)
        } else {
            autoLoginRoot.visibility = View.GONE
            autoLoginButton.setEnabled(false)
            autoLoginButton.setSelected(false)
            NAProperties.shared.autoLogin = false
        }
    }

    /**
     * Maps a failed login to an alert, then clears credentials. Result codes are checked before
     * HTTP status codes, so result "-14" with status 503 still shows the wrong ID or password
     * message.
     */
    private fun handleLoginError(responseInfo: ResponseInfo2) {
        FileLogger.writeLog(31, "responseErrorLogin")
        loginId.hideKeyboard(context)
        loginPw.hideKeyboard(context)
        setLoginMainViewType(LoginMainViewType.login)

        val resultMsg = responseInfo.resultMsg
        val resultCode = responseInfo.resultCode
        val resultMessage = if (resultMsg.isNullOrEmpty()) getStringOrEmpty(R.string.error_default_server_message) else resultMsg

        when {
            resultCode == "-1" || resultCode == "-13" ->
                viewController.showAlert(getStringOrEmpty(R.string.Information), getStringOrEmpty(R.string.error_not_found_loginreqpage))
            "-14" == resultCode ->
                viewController.showAlert(getStringOrEmpty(R.string.Information), getStringOrEmpty(R.string.login_error_incorrect_idorpass))
            "02" == resultCode ->
                viewController.showAlert(getStringOrEmpty(R.string.Information), getStringOrEmpty(R.string.login_error_not_groupware_user))
            // Codes 03 and 04 show the server text, or the expired-password text when it is empty,
            // and attach ActionRunnable(this, 6) to the alert; they are also the only codes that
            // keep the typed ID.
            resultCode == "03" || resultCode == "04" ->
                viewController.showAlert(getStringOrEmpty(R.string.Information),
                    if (resultMessage.isEmpty()) getStringOrEmpty(R.string.login_exfired_password) else resultMessage,
                    ActionRunnable(this, 6))
            "81" == resultCode ->
                viewController.showAlert(getStringOrEmpty(R.string.Information), resultMessage)
            "82" == resultCode ->
                viewController.showAlert(getStringOrEmpty(R.string.Information), resultMessage)
            responseInfo.statusCode == 1502 ->
                viewController.showAlert(getStringOrEmpty(R.string.Information), getStringOrEmpty(R.string.error_connection_message), ActionRunnable(this, 0), false)
            responseInfo.statusCode == 1501 ->
                viewController.showAlert(getStringOrEmpty(R.string.Information), getStringOrEmpty(R.string.domain_error), ActionRunnable(this, 1))
            // 1501 and 1502 are tested first because they are also at least 500; any other status
            // of 500 or above gets the generic server error.
            responseInfo.statusCode >= 500 ->
                viewController.showAlert(getStringOrEmpty(R.string.Information), getStringOrEmpty(R.string.server_error))
            else ->
                viewController.showAlert(getStringOrEmpty(R.string.Information), resultMessage)
        }

        FileLogger.writeLog(31, "로그인실패시 인증정보 초기화")
        // Keeps the ID for 03 and 04; for every other failure the ID is cleared as well as the
        // password.
        if (resultCode != "03" && resultCode != "04") {
            loginId.setText("")
            NAProperties.shared.userId = ""
        }
        loginPw.setText("")
        NAProperties.shared.password = ""
        autoLoginButton.setSelected(false)
        NAProperties.shared.autoLogin = false
        setDepartmentVisible(false)
        loginId.editText?.requestFocus()
    }

    /**
     * Called through handleSecuCertError when the certificate settings request fails after a
     * password login; it keeps the ID and department and clears only the password and auto-login.
     */
    fun handleSecuCertConfigError(responseInfo: ResponseInfo2) {
        FileLogger.writeLog(31, "responseSecuCertConfig")
        loginId.hideKeyboard(context)
        loginPw.hideKeyboard(context)
        setLoginMainViewType(LoginMainViewType.login)
        val resultMsg = responseInfo.resultMsg
        val resultMessage = if (resultMsg.isNullOrEmpty()) getStringOrEmpty(R.string.error_default_server_message) else resultMsg
        viewController.showAlert(getStringOrEmpty(R.string.Information), resultMessage)
        loginPw.setText("")
        autoLoginButton.setSelected(false)
        NAProperties.shared.password = ""
        NAProperties.shared.autoLogin = false
    }

    /**
     * If the typed ID no longer equals the stored userId, the stored password, department,
     * auto-login flag and department list are dropped. applyDepartment then finds an empty list
     * and hides the label. With an unchanged ID it just reapplies the stored department.
     */
    private fun checkUserChanged() {
        if (loginId.getText().toString() != NAProperties.shared.userId) {
            FileLogger.writeLog(31, "사용자 변경!!")
            NAProperties.shared.password = ""
            NAProperties.shared.deptId = ""
            NAProperties.shared.autoLogin = false
            autoLoginButton.setSelected(false)
            NADataStore.shared.departmentList.clear()
        }
        applyDepartment(NAProperties.shared.deptId)
    }

    /**
     * Without fresh server data, the images and colors already stored on the device are applied.
     */
    private fun handleMobileImageError() {
        FileLogger.writeLog(2, "responseErrorMobileImageInfo")
        loadDefaultMobileImage()
        applyDefaultBackground()
    }

    /**
     * Goes on to the affiliate request only when an ID is typed; otherwise it shows the form and
     * clears the typed and stored credentials.
     */
    private fun handleLanguageListSuccess() {
        FileLogger.writeLog(2, "responseSuccessLanguageList")
        if (loginId.getText().toString().length > 0) {
            requestLanguageAndLogin()
        } else {
            MainViewManager.getInstance().hideProgress()
            setLoginMainViewType(LoginMainViewType.login)
            loginId.setText("")
            loginPw.setText("")
            autoLoginButton.setSelected(false)
            NAProperties.shared.setUserId("")
            NAProperties.shared.setPassword("")
            NAProperties.shared.autoLogin = false
            loginId.editText?.requestFocus()
        }
    }

    /**
     * For each server image, the local file is checked. A missing file or a hash mismatch queues a
     * download; a match applies the file at once. FileDownloadManager is then started with
     * FileDownloadListener(this), even when the queue is empty.
     */
    private fun handleMobileImageSuccess() {
        FileLogger.writeLog(2, "responseSuccessMobileImageInfo")
        downloadList.clear()
        val mobileImageInfo = MobileImageInfoMaganger.getInstance().mobileImageInfo
        if (mobileImageInfo != null) {
            val imageInfoList = mobileImageInfo.getImageInfoList()
            if (imageInfoList != null) {
                for (key in imageInfoList.keys) {
                    val imageInfo = imageInfoList[key] ?: continue
                    FileLogger.writeLog(31, "imageInfo = $imageInfo")
                    val filePath = ConstDefine.mobileImagePath + "/" + imageInfo.getFileName()
                    FileLogger.writeLog(31, "filePath = $filePath")
                    var isFiledownload = false
                    if (FileUtil.exists(filePath)) {
                        // If reading throws, imageData stays null, the hash comparison is skipped
                        // and isFiledownload stays false, so the file is treated as current and
                        // applyMobileImage is tried on it.
                        var imageData: ByteArray? = null
                        try {
                            val file = File(filePath)
                            if (file.exists()) {
                                val fileInputStream = FileInputStream(file)
                                val available = fileInputStream.available()
                                imageData = ByteArray(available)
                                fileInputStream.read(imageData)
                                fileInputStream.close()
                            }
                        } catch (e: Exception) {
                            imageData = null
                        }
                        FileLogger.writeLog(31, "imageData = $imageData")
                        if (imageData != null) {
                            var localHash: String? = null
                            // 파일 앞부분 최대 2048바이트의 SHA-1 값으로 비교한다
                            val hashBufferSize = if (imageData.size < 2048) imageData.size else 2048
                            if (hashBufferSize <= imageData.size) {
                                val buffer = ByteArray(hashBufferSize)
                                System.arraycopy(imageData, 0, buffer, 0, hashBufferSize)
                                try {
                                    val digester = MessageDigest.getInstance("SHA-1")
                                    digester.update(buffer)
                                    val digestBuffer = digester.digest()
                                    val stringBuilder = StringBuilder()
                                    for (digestByte in digestBuffer) {
                                        // Each byte is masked to 0..255 and written as two
                                        // lowercase hex digits, so a byte of -1 becomes "ff" and
                                        // the 20-byte SHA-1 digest becomes 40 characters.
                                        stringBuilder.append(String.format("%02x", digestByte.toInt() and 255))
                                    }
                                    localHash = stringBuilder.toString()
                                } catch (e: NoSuchAlgorithmException) {
                                }
                            }
                            FileLogger.writeLog(31, "localHash = $localHash")
                            FileLogger.writeLog(31, "imageInfo.hash = ${imageInfo.getHash()}")
                            // Kotlin's != compares string content and is case-sensitive, so the
                            // server hash must use the same lowercase hex to count as a match. For
                            // a 5000-byte file only its first 2048 bytes were hashed.
                            isFiledownload = imageInfo.getHash() != localHash
                            FileLogger.writeLog(31, "isFiledownload = $isFiledownload")
                        }
                    } else {
                        isFiledownload = true
                    }
                    if (isFiledownload) {
                        val fileDownloadItem = FileDownloadItem()
                        val fileName = imageInfo.getFileName()
                        fileDownloadItem.fileId = imageInfo.getUseCode()
                        fileDownloadItem.fileName = fileName
                        fileDownloadItem.fileUrl = imageInfo.getUrl()
                        fileDownloadItem.extension = imageInfo.getFileExtention(fileName)
                        fileDownloadItem.fileDownloadPath = ConstDefine.mobileImagePath
                        downloadList.add(fileDownloadItem)
                        FileLogger.writeLog(31, "downloadList = $downloadList")
                    } else {
                        applyMobileImage(filePath, imageInfo.getUseCode())
                    }
                }
            }
        }
        FileLogger.writeLog(31, "Logo downloadList = $downloadList")
        FileLogger.writeLog(31, "downloadList size = ${downloadList.size}")
        // Background colors are applied from the stored info before the downloads start, not after
        // they finish.
        applyDefaultBackground()
        val fileDownloadManager = FileDownloadManager(context)
        fileDownloadManager.setListener(FileDownloadListener(this))
        fileDownloadManager.startDownload(downloadList)
    }

    /**
     * Requests the affiliate list for the typed ID through domainCheckCallback. It returns if the
     * activity is finishing or departments are already loaded, shows an alert for a missing or
     * invalid domain, and does nothing for an empty ID.
     */
    private fun requestLanguageAndLogin() {
        if (viewController.isFinishing) {
            FileLogger.writeLog(2, "isFinishing")
            return
        }
        if (NADataStore.shared.departmentList.size > 0) {
            FileLogger.writeLog(2, "return AffilList size > 0")
            return
        }
        val companyUrl = NAProperties.shared.gwDomain
        val id = loginId.getText().toString()

        if (companyUrl.length == 0 || !CommonUtil.isUrl(companyUrl)) {
            viewController.showAlert(getStringOrEmpty(R.string.Information), getStringOrEmpty(R.string.error_connection_message), ActionRunnable(this, 4), false)
        } else if (TextUtils.isEmpty(id)) {
            FileLogger.writeLog(2, "return companyUrl, id == null ")
        } else {
            MainViewManager.getInstance().showProgress()
            GatewayApi.requestAffiliatesList(id, NAProperties.shared.gwDomain, domainCheckCallback)
        }
    }

    /**
     * Runs after the affiliate list arrives. It settles the department, restores the saved login
     * method when the stored record fits, sets focus, marks server info as loaded, then requests
     * mobile images and, on FIDO-capable devices, the registered authenticators before auto-login
     * is attempted.
     */
    private fun handleLoginSuccess() {
        // A stored deptId missing from the new list is cleared, and with more than one department
        // auto-login is turned off so the user chooses. With exactly one department, auto-login
        // stays on and applyDepartment picks that department.
        run {
            val department = NADataStore.shared.findDepartment(NAProperties.shared.deptId)
            if (department == null) {
                NAProperties.shared.deptId = ""
                if (NADataStore.shared.departmentList.size > 1) {
                    NAProperties.shared.autoLogin = false
                }
            }
        }
        // The saved record for this domain and ID supplies the preferred department; without one
        // the stored deptId is used.
        val loginInfo = NAProperties.shared.findLoginInfo(NAProperties.shared.gwDomain, loginId.getText().toString())
        applyDepartment(loginInfo?.deptId ?: NAProperties.shared.deptId)

        loginInfo?.let { info ->
            FileLogger.writeLog(31, "updateLoginInfo()")
            FileLogger.writeLog(31, "LoginInfo    cmpId = ${info.cmpId}, deptId = ${info.deptId}, userId = ${info.userId}")
            FileLogger.writeLog(31,
                "NAProperties cmpId = ${NAProperties.shared.cmpId}, deptId = ${NAProperties.shared.deptId}, userId = ${NAProperties.shared.userId}")
            FileLogger.writeLog(31, "NAProperties userId = ${NAProperties.shared.userId}, Input userId = ${loginId.getText()}")

            val userId = loginId.getText().toString()
            // The saved method is restored only when company, department and user all match what
            // applyDepartment just set and the typed ID; otherwise the current layout stays.
            if (info.cmpId != NAProperties.shared.cmpId || info.deptId != NAProperties.shared.deptId || info.userId != userId) return@let
            FileLogger.writeLog(31, "저장된 userInfo 정보로 설정")
            NAProperties.shared.updateLoginInfo(info)
            // The three aaID strings map to fingerprint, passcode and pattern layouts and set
            // fidoSelectInit to 1. Any other value falls back to ID/password, resets
            // fidoSelectInit to 0 unless it holds -1, and clears the stored method.
            when (info.gwLoginMethod) {
                "0000#0002" -> {
                    NAProperties.shared.fidoSelectInit = 1
                    NAProperties.shared.gwLoginMethod = "0000#0002"
                    setLoginMethodLayout(LoginMethodType.bio_fingerprint)
                }
                "0000#0004" -> {
                    NAProperties.shared.fidoSelectInit = 1
                    NAProperties.shared.gwLoginMethod = "0000#0004"
                    setLoginMethodLayout(LoginMethodType.bio_passcode)
                }
                "0000#0008" -> {
                    NAProperties.shared.fidoSelectInit = 1
                    NAProperties.shared.gwLoginMethod = "0000#0008"
                    setLoginMethodLayout(LoginMethodType.bio_pattern)
                }
                else -> {
                    if (NAProperties.shared.fidoSelectInit != -1) {
                        NAProperties.shared.fidoSelectInit = 0
                    }
                    NAProperties.shared.gwLoginMethod = ""
                    setLoginMethodLayout(LoginMethodType.idpw)
                }
            }
        }
        updateAutoLoginVisibility()
        NAProperties.shared.userId = loginId.getText().toString()
        if (NADataStore.shared.departmentList.size > 0) {
            setDepartmentVisible(true)
        } else {
            setDepartmentVisible(false)
        }
        if (loginId.getText().toString().length == 0) {
            loginId.editText?.requestFocus()
        } else {
            loginPw.editText?.requestFocus()
        }
        // From here on processAutoLogin is allowed past its server-info guard.
        serverInfoLoaded = true
        // The AppPass manager is initialised here, before isFidoAvaliable and
        // requestAuthenticators below use it.
        MainViewManager.parantVC.initAppPassManager()
        val companyUrl = NAProperties.shared.gwDomain
        val displayMetrics = DisplayMetrics()
        viewController.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
        // Maps the screen density to the image set requested from the server. For example, 480 dpi
        // gives "FHD", 640 gives "QHD", and an unlisted value such as 420 falls to "HD".
        val screenDensity = when (displayMetrics.densityDpi) {
            240 -> "SD"
            320, 400 -> "HD"
            480 -> "FHD"
            560, 640 -> "QHD"
            else -> "HD"
        }
        GatewayApi.requestMobileImageInfo(companyUrl, screenDensity, mobileImageCallback)
        // Without FIDO support, auto-login runs at once. Otherwise the registered authenticators
        // are fetched first so allowedAaIds is current, and StartAutoLoginAction(this) receives
        // the list.
        if (!MainViewManager.parantVC.appPassManager.isFidoAvaliable()) {
            processAutoLogin()
        } else {
            requestAuthenticators(StartAutoLoginAction(this))
        }
    }

    /**
     * Queries the authenticators registered for the stored user and device. On success it stores
     * them on the main controller, copies their aaIDs into allowedAaIds and passes that list on.
     * On failure it hides the progress bar and passes an empty list, leaving allowedAaIds
     * unchanged.
     */
    private fun requestAuthenticators(onResult: (ArrayList<String>) -> Unit) {
        FileLogger.writeLog(31, "UILogin requestGetAuthenticator()")
        val authenticatorInfo = AuthenticatorInfo()
        authenticatorInfo.userID = NAProperties.shared.userId
        authenticatorInfo.empId = NAProperties.shared.empId
        authenticatorInfo.reqType = "APP"
        authenticatorInfo.deviceID = DeviceUtil.getDeviceId(viewController)
        authenticatorInfo.lang = NAProperties.shared.currLanguage.code
        MainViewManager.parantVC.appPassManager.getRegisteredAuthenticators(
            authenticatorInfo,
            object : NAAppPassManager.NAAppPassAuthenticatorResult {
                override fun success(
                    userName: String,
                    registeredAuthenticators: List<RespAuthenticator>,
                    serverAAID: List<String>
                ) {
                    MainViewManager.parantVC.registeredAuthenticators = registeredAuthenticators
                    val resultList = ArrayList<String>()
                    for (authenticator in MainViewManager.parantVC.registeredAuthenticators) {
                        resultList.add(authenticator.aaID)
                    }
                    allowedAaIds = resultList
                    serverAaIds = serverAAID
                    onResult(allowedAaIds)
                }

                override fun fail(errorCode: String, responseInfo: ResponseInfo) {
                    MainViewManager.parantVC.progressBar.setVisibility(View.GONE)
                    onResult(ArrayList())
                }
            }
        )
    }

    /**
     * Starts biometric authentication for the stored login method, limited to the given aaIDs. On
     * success it shows the launcher and sends the server token with a SHA-256 of the authenticator
     * keyID to requestFidoLogin; on failure it returns to the form.
     */
    fun requestFidoAuthentication(allowedAaIds: ArrayList<String>) {
        FileLogger.writeLog(31, "UILogin requestAuth()")
        val authenticatorInfo = AuthenticatorInfo()
        authenticatorInfo.aaID = NAProperties.shared.gwLoginMethod
        authenticatorInfo.userID = NAProperties.shared.userId
        authenticatorInfo.deptId = NAProperties.shared.deptId
        authenticatorInfo.empId = NAProperties.shared.empId
        authenticatorInfo.reqType = "APP"
        authenticatorInfo.deviceID = DeviceUtil.getDeviceId(viewController)
        authenticatorInfo.createFacetID(viewController)
        authenticatorInfo.lang = NAProperties.shared.currLanguage.code
        authenticatorInfo.allowedAuthenticators = allowedAaIds
        authenticatorInfo.loginInfo = NAProperties.shared.toFidoLoginInfo()

        MainViewManager.parantVC.appPassManager.authentication(viewController, authenticatorInfo, object : NAAppPassManager.NAAppPassResult {
            override fun success(userName: String, responseInfo: ResponseInfo) {
                val deptId = NAProperties.shared.deptId
                val userId = NAProperties.shared.userId
                val gwDomain = NAProperties.shared.gwDomain
                val keyId = CommonUtils.sha256Hex(MainViewManager.parantVC.appPassManager.authenticatorInfo.keyID)
                setLoginMainViewType(LoginMainViewType.launcher)
                MainViewManager.getInstance().showProgress()
                val token = responseInfo.token
                GatewayApi.requestFidoLogin(userId, gwDomain, deptId, token, keyId, fidoLoginCallback)
            }

            override fun fail(errorCode: String, responseInfo: ResponseInfo) {
                setLoginMainViewType(LoginMainViewType.login)
            }
        })
    }

    /**
     * Finishes a password login. It stores the ID and the password form, then asks the main
     * controller whether FIDO registration is needed, and the callback decides the next step.
     * Progress is hidden right after the check starts, not when it answers.
     */
    fun onLoginSucceeded() {
        FileLogger.writeLog(31, "responseSuccessLogin")
        try {
            hideKeyboard()
            NAProperties.shared.userId = loginId.getText().toString()
            val loginPassword = loginPw.getText().toString()
            // Passwords under 30 characters are hashed only when they were typed; the login button
            // used the same under-30 rule, so the stored value matches what was sent. For example,
            // "abc" is stored as sha256Hex("abc"), while a restored 64-character stored value with
            // shouldHashPassword false is kept as is.
            if (loginPassword.length < 30 && shouldHashPassword) {
                FileLogger.writeLog(31, "SHA256 암호화!!!")
                NAProperties.shared.password = CommonUtils.sha256Hex(loginPassword)
            } else {
                FileLogger.writeLog(31, "이미 SHA256  암호....")
                NAProperties.shared.password = loginPassword
            }
            MainViewManager.parantVC.startFidoLoginRegisterCheck { result, map ->
                FileLogger.writeLog(31, "fidoLoginRegisterCheck response() it = $result")
                // The callback is cleared before the result is handled, so it answers only once.
                MainViewManager.parantVC.fidoCallback = null
                when (result) {
                    FidoCallbackResult.checkDoneAndGotoMain -> goToMain()
                    FidoCallbackResult.regSuccessAndLogin -> {
                        setLoginMainViewType(LoginMainViewType.launcher)
                        MainViewManager.getInstance().showProgress()
                        val deptId = NAProperties.shared.deptId
                        val userId = NAProperties.shared.userId
                        val gwDomain = NAProperties.shared.gwDomain
                        // A missing token or keyID becomes an empty string rather than null.
                        val token = map?.get("token") as String? ?: ""
                        val keyId = map?.get("keyID") as String? ?: ""
                        GatewayApi.requestFidoLogin(userId, gwDomain, deptId, token, keyId, fidoLoginCallback)
                    }
                    // A failed personal authentication changes nothing here; any result not listed
                    // falls to the else branch, which clears the password and shows the form.
                    FidoCallbackResult.persionalAuthFailed -> Unit
                    FidoCallbackResult.cancelPopupOkBtnAndGotoMain,
                    FidoCallbackResult.notRegPersonalEmailAndGotoMain -> goToMain()
                    else -> {
                        clearLoginFields()
                        setLoginMainViewType(LoginMainViewType.login)
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger.writeLog(31, ">>> $e")
        }
        MainViewManager.getInstance().hideProgress()
    }

    /**
     * Posts ParamRunnable(this, handler) on the activity handler with a 300 ms delay and hands it
     * the same handler.
     */
    fun startPermissionCheckInternal() {
        val handler = viewController.handler
        handler.postDelayed(ParamRunnable(this, handler), 300L)
    }

    /**
     * Continues the startup only when PermissionChecker.requestAllPermissions returns true;
     * otherwise nothing further happens in this method.
     */
    private fun requestPersonalInfoConsent() {
        if (PermissionChecker.requestAllPermissions(viewController, this)) {
            startPermissionCheckInternal()
        }
    }

    /**
     * Moves a logged-in user to the main tab. It unregisters push for a different previous user,
     * registers push, reschedules notifications, records the login, replaces this fragment with
     * MainTabFragment and saves the login info. If the switch throws, the activity finishes.
     */
    fun goToMain() {
        FileLogger.writeLog(31, "goToMain()")
        val prevDomain = NAProperties.shared.prevLoginDomain
        val prevEmpId = NAProperties.shared.prevLoginEmpId
        // Both previous values must be non-empty, so a first login unregisters nothing. A change
        // of domain or employee, such as E1 to E2, triggers the unregister for E1 once Firebase
        // returns the instance id.
        if (prevDomain.length > 0 && prevEmpId.length > 0) {
            if (prevDomain != ConstDefine.getDomain() || prevEmpId != NAProperties.shared.empId) {
                FileLogger.writeLog(31, "이전 사용자 정보 푸시 해제해야함!!")
                FileLogger.writeLog(31, "prevDomain = $prevDomain , cur = ${ConstDefine.getDomain()}")
                FileLogger.writeLog(31, "prevEmpId = $prevEmpId , cur = ${NAProperties.shared.empId}")
                FirebaseInstanceId.getInstance().instanceId
                    .addOnSuccessListener(LogoutListener(prevDomain, prevEmpId, 0))
            }
        }
        PushManager.getInstance().register()
        // Rescheduling runs in the callback, after the holiday fetch completes.
        PushScheduler.fetchHolidays { PushScheduler.reschedule(viewController.applicationContext) }
        NAProperties.shared.login = true
        NAProperties.shared.prevLoginDomain = ConstDefine.getDomain()
        NAProperties.shared.prevLoginEmpId = NAProperties.shared.empId
        // Biometric auto-login is remembered only when a login method is saved.
        NAProperties.shared.autoLoginFido = NAProperties.shared.gwLoginMethod.length > 0
        MainViewManager.getInstance().hideProgress()

        try {
            viewController.removeFragment(viewTag)

            FileLogger.debug("NAMainTabView newInstance()")
            val bundle = Bundle().apply {
                putString("viewTag", "NAMainTabView")
                putString("status", DispStatus.mainTab.name)
                putString("transition", NATransition.leftToRight.name)
                putBoolean("toBackStack", false)
            }
            val mainTabFragment = MainTabFragment().apply { arguments = bundle }
            viewController.showFragment(mainTabFragment)
            // Login info is saved only after MainTabFragment is shown; if anything before it
            // throws, the catch finishes the activity without saving.
            NAProperties.shared.saveLoginInfo()
        } catch (e: Exception) {
            FileLogger.writeLog(31, e.toString())
            viewController.finish()
        }
    }

    /**
     * Keeps the typed ID and clears only the password and the auto-login choice, on screen and in
     * storage.
     */
    fun clearLoginFields() {
        loginPw.setText("")
        autoLoginButton.setSelected(false)
        NAProperties.shared.password = ""
        NAProperties.shared.autoLogin = false
    }

    private fun openLoginSettings() {
        FileLogger.writeLog(31, "loginSettingsButtonClick()")
        MainViewManager.getInstance().hideProgress()
        hideKeyboard()
        val bundle = Bundle().apply {
            putString("viewTag", "NALoginSettingView")
            putString("status", DispStatus.loginSetting.name)
            putString("transition", NATransition.bottomToTop.name)
        }
        val loginSettingFragment = LoginSettingFragment().apply { arguments = bundle }
        viewController.showFragment(loginSettingFragment)
    }

    /**
     * Decides the automatic next step after server info is loaded. Guards come first: finishing
     * activity, a run already in progress, and missing server info. Next, a saved method that is
     * no longer registered is dropped. Then biometric auto-login, password auto-login or the plain
     * form is chosen.
     */
    fun processAutoLogin() {
        FileLogger.writeLog(31, "processAutoLogin >>>>")
        if (viewController.isFinishing) {
            FileLogger.writeLog(2, "isFinishing")
            return
        }

        // A second call, or the first one after logout, only hides progress and focuses an empty
        // field, so no request is sent twice.
        if (autoLoginInProgress) {
            FileLogger.writeLog(31, "자동 로그인 취소 isNowAutoLoginProcess == true")
            MainViewManager.getInstance().hideProgress()
            focusEmptyField()
            return
        }

        // The view is switched to the form only when the domain or ID is empty; otherwise the
        // launcher stays until handleLoginSuccess sets serverInfoLoaded and calls here again.
        if (!serverInfoLoaded) {
            // 언어리스트, 부서 리스트 요청 수신이 안된 경우 처리하지 않음
            autoLoginInProgress = false
            FileLogger.writeLog(31, ">>> 언어목록, 계열사겸직자목록을 모두 받은 경우가 아니면 처리하지 않는다")
            val companyUrl = NAProperties.shared.gwDomain
            val userId = loginId.getText().toString()
            if (TextUtils.isEmpty(companyUrl) || TextUtils.isEmpty(userId)) {
                FileLogger.writeLog(31, "return companyUrl or id == null ")
                setLoginMainViewType(LoginMainViewType.login)
            }
            return
        }

        FileLogger.writeLog(31, "gwLoginMethod = ${NAProperties.shared.gwLoginMethod}")
        FileLogger.writeLog(31, "_serverAAID = $serverAaIds")

        val gwLoginMethod = NAProperties.shared.gwLoginMethod
        // A saved method the device no longer has registered is wiped and saved. For example,
        // saved "0000#0004" with allowedAaIds ["0000#0002"] resets to ID/password and stops here.
        if (gwLoginMethod.length > 0 && !allowedAaIds.contains(gwLoginMethod)) {
            loginPw.setText("")
            autoLoginButton.setSelected(false)
            NAProperties.shared.password = ""
            NAProperties.shared.gwLoginMethod = ""
            NAProperties.shared.autoLogin = false
            NAProperties.shared.autoLoginFido = false
            if (NAProperties.shared.fidoSelectInit != -1) {
                NAProperties.shared.fidoSelectInit = 0
            }
            NAProperties.shared.saveLoginInfo()

            setLoginMethodLayout(LoginMethodType.idpw)
            setLoginMainViewType(LoginMainViewType.login)
            loginId.editText?.requestFocus()
            return
        }
        // Set before branching so any later call stops at the in-progress guard.
        autoLoginInProgress = true
        val userId = loginId.getText().toString()
        val password = loginPw.getText().toString()
        val companyUrl = NAProperties.shared.gwDomain
        val deptId = NAProperties.shared.deptId
        var autoLogin = NAProperties.shared.autoLogin
        // Password auto-login is refused when either field is empty, whatever the stored flag
        // says.
        if (userId.length == 0 || password.length == 0) {
            autoLogin = false
        }
        val fidoAuthEnable = NAProperties.shared.fidoAuthYN
        val fidoSelectInit = NAProperties.shared.fidoSelectInit
        val isFidoAvailable = MainViewManager.parantVC.appPassManager.isFidoAvaliable()
        val reqFidoAutoLogin = NAProperties.shared.autoLoginFido

        // pc 인증 push 처리
        val fcmPushData = NADataStore.shared.fcmPushData
        // Only a FIDO push is consumed and removed from NADataStore; any other push is copied here
        // but left in the store.
        if (fcmPushData != null) {
            fcmLoginPending = fcmPushData.customData.isFidoPush
            this.fcmPushData = fcmPushData
            if (fcmLoginPending) {
                NADataStore.shared.fcmPushData = null
            }
            FileLogger.writeLog(31, fcmPushData.toString())
        }

        // Biometric auto-login needs no logout status, device and server FIDO support, and either
        // a saved method selection (fidoSelectInit 1) with biometric auto-login or a pending FIDO
        // push. After a logout this branch is skipped even with a saved method.
        if (!isLogoutStatus && isFidoAvailable && fidoAuthEnable && ((reqFidoAutoLogin && fidoSelectInit == 1) || fcmLoginPending)) {
            FileLogger.writeLog(31, "생체인증 자동 로그인...")
            if (fcmLoginPending) {
                // fcmLoginPending is set only together with this.fcmPushData, so the non-null
                // assertion holds when this branch runs.
                MainViewManager.parantVC.startFidoPcAuthPushCheck(
                    this.fcmPushData!!,
                    { result, data ->
                        MainViewManager.parantVC.fidoCallback = null
                        FileLogger.writeLog(31, "fidoPCAuthPushCheck() result = $result")
                        when (result) {
                            FidoCallbackResult.pcAuthSuccess -> {
                                setLoginMainViewType(LoginMainViewType.launcher)
                                MainViewManager.getInstance().showProgress()
                                val pushDeptId = NAProperties.shared.deptId
                                val pushUserId = NAProperties.shared.userId
                                val gwDomain = NAProperties.shared.gwDomain
                                val token = data?.get("token") as String? ?: ""
                                val keyId = data?.get("keyID") as String? ?: ""
                                GatewayApi.requestFidoLogin(pushUserId, gwDomain, pushDeptId, token, keyId, fidoLoginCallback)
                            }
                            // Every result other than pcAuthSuccess clears the password and shows
                            // the form; the listed cases and the else branch do the same.
                            FidoCallbackResult.regRequriedCancelAndKeepLogin,
                            FidoCallbackResult.pcAuthFail,
                            FidoCallbackResult.error -> {
                                clearLoginFields()
                                setLoginMainViewType(LoginMainViewType.login)
                            }
                            else -> {
                                clearLoginFields()
                                setLoginMainViewType(LoginMainViewType.login)
                            }
                        }
                    }
                )
            } else {
                val tag = viewTag
                FileLogger.writeLog(31, "$tag requestFidoAutoLogin()")

                if (!serverInfoLoaded) {
                    FileLogger.writeLog(31, ">>> 겸직부서 요청이 필요함")
                } else if (!fcmLoginPending && !NAProperties.shared.fidoAuthYN) {
                    FileLogger.writeLog(31, ">>> 생체인증 사용안함")
                    setLoginMainViewType(LoginMainViewType.login)
                } else {
                    // Requests the registered authenticators again with the saved login info;
                    // AppPassResultHandler(this) receives the answer.
                    hideKeyboard()
                    val authenticatorInfo = AuthenticatorInfo()
                    authenticatorInfo.userID = NAProperties.shared.userId
                    authenticatorInfo.empId = NAProperties.shared.empId
                    authenticatorInfo.reqType = "APP"
                    authenticatorInfo.deviceID = DeviceUtil.getDeviceId(viewController)
                    authenticatorInfo.lang = NAProperties.shared.currLanguage.code
                    authenticatorInfo.loginInfo = NAProperties.shared.toFidoLoginInfo()
                    MainViewManager.parantVC.appPassManager.getRegisteredAuthenticators(
                        authenticatorInfo,
                        AppPassResultHandler(this)
                    )
                }
            }
        } else if (autoLogin) {
            FileLogger.writeLog(31, "자동 로그인...")
            autoLoginButton.setSelected(true)
            NAProperties.shared.autoLogin = true
            GatewayApi.requestLogin(userId, password, companyUrl, deptId, loginCallback)
        } else {
            FileLogger.writeLog(31, "패스워드 자동 로그인 해제")
            loginPw.setText("")
            NAProperties.shared.password = ""
            autoLoginButton.setSelected(false)
            NAProperties.shared.autoLogin = false
            setLoginMainViewType(LoginMainViewType.login)
            if (NAProperties.shared.gwLoginMethod.length == 0) {
                focusEmptyField()
            }
        }
    }

    /**
     * Runs the screen setup. It reads logout arguments, resets session state, restores images,
     * styles and fills the fields, wires click listeners, shows any logout message and then starts
     * the permission and consent flow.
     */
    override fun onActivityReady() {
        arguments?.let { bundle ->
            isLogoutStatus = bundle.getBoolean("isLogoutStatus", false)
            logoutResultCode = bundle.getInt("logoutResult", 0)
            jwtErrorMessage = bundle.getString("jwtErrorMessage", "")
        }

        // Session flags and tokens are reset so nothing from a previous session carries into this
        // login.
        NAProperties.shared.gwIpBlocking = false
        NAProperties.shared.secuCertUseYn = false
        NAProperties.shared.sessionExfired = false
        NAProperties.shared.login = false
        NAProperties.shared.secuCertURL = ""
        NAProperties.shared.JSESSOINID = ""
        NAProperties.shared.accessToken = "" // 토큰 초기화
        // Emptying the department list makes requestLanguageAndLogin fetch it again, since it
        // returns early while the list is non-empty.
        NADataStore.shared.departmentList.clear()

        // 언어 정보 처리
        val naDataStore = NADataStore.shared
        naDataStore.loadLanguageInfo()
        loadDefaultMobileImage()
        applyDefaultBackground()

        val unselectedColor = resources.getColor(R.color.skin_btn_unselect_color)

        val selectedColor = resources.getColor(R.color.skin_color_00)

        val paddingLeft = DisplayUtil.dpToPx(viewController, 8)
        val paddingRight = DisplayUtil.dpToPx(viewController, 22)
        val textSizes = DisplayUtil.getTextSizes(viewController)
        loginAffiliatesView.setPadding(paddingLeft, 0, paddingRight, 0)
        loginAffiliatesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes.getSecondarySize())
        loginId.setSingleLine(true)
        loginId.setHint(getStringOrEmpty(R.string.Login_ID))
        loginId.setEditTextPadding(paddingLeft, 0, paddingRight, 0)
        loginId.setText(NAProperties.shared.userId)
        loginId.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes.getSecondarySize())
        loginId.getEditText().setInputType(524289)
        loginPw.setSingleLine(true)
        loginPw.setPasswordMode()
        loginPw.setHint(getStringOrEmpty(R.string.Login_Password))
        loginPw.setEditTextPadding(paddingLeft, 0, paddingRight, 0)
        loginPw.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes.getSecondarySize())

        loginId.setClearListener(TextChangeListener(this, 0))
        loginPw.setClearListener(TextChangeListener(this, 1))
        loginBtn.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSizes.getPrimarySize())
        loginBtn.setSelectedColor(unselectedColor)
        loginBtn.setUnselectedColor(selectedColor)
        loginBtn.setSelected(false)
        autoLoginButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes.getSecondarySize())
        loginFidoSelectText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes.getSecondarySize())
        appVersionView.setText("Ver.1.0.1_13 (GW Ver.7.1.2)")

        // A restored password has already been processed, so shouldHashPassword false keeps
        // onLoginSucceeded from hashing it a second time.
        if (NAProperties.shared.autoLogin) {
            shouldHashPassword = false
            loginPw.setText(NAProperties.shared.password)
            autoLoginButton.setSelected(true)
        } else {
            shouldHashPassword = true
            loginPw.setText("")
            autoLoginButton.setSelected(false)
        }

        loginSettingButton.setOnClickListener(this)
        loginAffiliatesView.setOnClickListener(this)
        loginBtn.setOnClickListener(this)
        autoLoginButton.setOnClickListener(this)
        autoLoginTextView.setOnClickListener(this)
        loginFidoSelectRoot.setOnClickListener(this)
        loginFidoAuthImage.setOnClickListener(this)

        if (isLogoutStatus) {
            FileLogger.writeLog(31, "logoutStatus = $isLogoutStatus")
            // Holds processAutoLogin at its in-progress guard until runAutoLoginDelayed or
            // onResult clears the flag.
            autoLoginInProgress = true
            var message = ""
            // Code 0 clears the password silently, 1 and 2 only show a timeout message, and 6
            // clears the password and shows the JWT message. Other codes, including the default
            // -1, do nothing.
            when (logoutResultCode) {
                0 -> {
                    FileLogger.writeLog(2, "LogoutResult.APP_LOGOUT")
                    clearLoginFields()
                }
                1 -> {
                    FileLogger.writeLog(2, "GW_SESSION_TIMEOUT")
                    message = getStringOrEmpty(R.string.login_gw_session_timeout_logout_2)
                }
                2 -> {
                    FileLogger.writeLog(2, "APP_SESSION_TIMEOUT")
                    message = getStringOrEmpty(R.string.login_app_session_timeout_logout)
                }
                6 -> {
                    FileLogger.writeLog(2, "LogoutResult.GW_MOBILE_JWT_ERROR")
                    clearLoginFields()
                    message = jwtErrorMessage
                }
                else -> {}
            }
            // An empty message shows no alert, for example code 6 with an empty jwtErrorMessage.
            if (message.length > 0) {
                SessionManager.showAlert(viewController, getStringOrEmpty(R.string.Information), message)
            }
        }
        // With all permissions granted, consent is recorded and the flow continues. Otherwise, a
        // user who consented earlier gets the permission request again. A user who never consented
        // sees PermissionFragment, which answers through onConsentChanged.
        if (PermissionChecker.hasAllPermissions(viewController)) {
            NAProperties.shared.personalInfoConsent = true
            requestPersonalInfoConsent()
        } else {
            if (NAProperties.shared.personalInfoConsent) {
                requestPersonalInfoConsent()
            } else {
                val bundle = Bundle().apply {
                    putString("viewTag", "NAPermissionInfoView")
                    putString("status", DispStatus.permission.name)
                    putString("transition", NATransition.bottomToTop.name)
                }
                val permissionFragment = PermissionFragment().apply {
                    arguments = bundle
                    setConsentListener(this@LoginFragment)
                }
                viewController.showFragment(permissionFragment)
            }
        }
    }

    /**
     * Back on the login screen closes the whole activity.
     */
    override fun onBackPressed() {
        viewController.finish()
    }

    /**
     * Handles the login-method popup. An empty aaID resets the stored user, method and settings
     * completely and returns to ID/password. Any other aaID selects that method, keeps the user's
     * login info and restarts the affiliate request.
     */
    override fun onResult(authInfo: Map<String, *>) {
        FileLogger.writeLog(31, "selectLoginMethod() authInfo = $authInfo")
        val loginInfo = authInfo["loginInfo"] as FidoLoginInfo
        if (loginInfo.aaID == "") {
            if (NAProperties.shared.fidoSelectInit != -1) {
                NAProperties.shared.fidoSelectInit = 0
            }
            NAProperties.shared.gwLoginMethod = ""
            NAProperties.shared.autoLoginFido = false
            clearLoginFields()
            NAProperties.shared.saveLoginInfo()

            MainViewManager.getInstance().hideProgress()
            hideKeyboard()

            serverInfoLoaded = false
            autoLoginInProgress = false
            setDepartmentVisible(false)
            loginId.setText("")
            loginPw.setText("")
            autoLoginButton.isSelected = false
            NAProperties.shared.userId = ""
            NAProperties.shared.password = ""
            NAProperties.shared.empId = ""
            NAProperties.shared.cmpId = ""
            NAProperties.shared.deptId = ""
            NAProperties.shared.autoLogin = false
            NAProperties.shared.gwMobilePushDomain = ""
            NAProperties.shared.gwMobileDomain = ""
            NAProperties.shared.skinColorIndex = 0
            NAProperties.shared.startScreenIndex = 0
            NAProperties.shared.shortcutScreenIndex = 0
            NAProperties.shared.gwLoginMethod = ""
            NAProperties.shared.deptName = ""
            if (NAProperties.shared.fidoSelectInit != -1) {
                NAProperties.shared.fidoSelectInit = 0
            }

            NADataStore.shared.departmentList.clear()
            setLoginMethodLayout(LoginMethodType.idpw)
            loginId.requestFocus()
        } else {
            // The when only picks a layout for the three known ids; gwLoginMethod is set to
            // loginInfo.aaID afterwards in every case, so an unknown id is stored without changing
            // the layout.
            when (loginInfo.aaID) {
                "0000#0002" -> {
                    NAProperties.shared.gwLoginMethod = "0000#0002"
                    setLoginMethodLayout(LoginMethodType.bio_fingerprint)
                }
                "0000#0004" -> {
                    NAProperties.shared.gwLoginMethod = "0000#0004"
                    setLoginMethodLayout(LoginMethodType.bio_passcode)
                }
                "0000#0008" -> {
                    NAProperties.shared.gwLoginMethod = "0000#0008"
                    setLoginMethodLayout(LoginMethodType.bio_pattern)
                }
                else -> {}
            }
            NAProperties.shared.fidoSelectInit = 1
            // Clearing departments lets requestLanguageAndLogin fetch them again for the user in
            // loginInfo.
            NADataStore.shared.departmentList.clear()
            autoLoginInProgress = false
            isLogoutStatus = false
            NAProperties.shared.updateFidoLoginInfo(loginInfo)
            NAProperties.shared.gwLoginMethod = loginInfo.aaID
            NAProperties.shared.autoLoginFido = true
            NAProperties.shared.saveLoginInfo()
            loginId.setText(loginInfo.userId)
            requestLanguageAndLogin()
        }
    }

    /**
     * Code 0 follows a department choice. It reapplies the department, reinitialises AppPass when
     * a domain exists and falls back to ID/password when no authenticator is registered. Code 6
     * rebuilds the layout from the stored method, and code 8 forces ID/password. Other codes and
     * data are ignored.
     */
    override fun onResult(code: Int, data: Any?) {
        FileLogger.writeLog(31, "onSelect $code")
        when (code) {
            0 -> {
                applyDepartment(NAProperties.shared.deptId)
                if (!TextUtils.isEmpty(NAProperties.shared.gwDomain)) {
                    MainViewManager.parantVC.initAppPassManager()
                }
                requestAuthenticators { list ->
                    if (list.isEmpty()) {
                        setLoginMethodLayout(LoginMethodType.idpw)
                    }
                }
            }
            6 -> {
                val loginMethodType = when (NAProperties.shared.gwLoginMethod) {
                    "0000#0002" -> LoginMethodType.bio_fingerprint
                    "0000#0004" -> LoginMethodType.bio_passcode
                    "0000#0008" -> LoginMethodType.bio_pattern
                    else -> LoginMethodType.idpw
                }
                setLoginMethodLayout(loginMethodType)
            }
            8 -> {
                setLoginMethodLayout(LoginMethodType.idpw)
            }
        }
    }

    /**
     * Rotation and other configuration changes change the screen height, so the biometric group is
     * resized.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLoginLayoutSize()
    }

    /**
     * Binds every lateinit view field; onActivityReady and the other methods use them and would
     * throw if called before this runs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView: View = inflater.inflate(R.layout.content_login, container, false)

        // 컴포넌트 초기화
        loginAffiliatesView = rootView.findViewById(R.id.login_affiliates) as TextView
        loginId = rootView.findViewById(R.id.login_id) as CEditText
        loginPw = rootView.findViewById(R.id.login_pw) as CEditText
        loginBtn = rootView.findViewById(R.id.login_btn) as NAButton
        autoLoginButton = rootView.findViewById(R.id.login_autologin_checkbox) as Button
        autoLoginTextView = rootView.findViewById(R.id.login_autologin_text) as TextView
        loginSettingButton = rootView.findViewById(R.id.login_setting) as ImageView
        loginLauncherRoot = rootView.findViewById(R.id.login_launcher_root) as View
        launcherCenterLogo = rootView.findViewById(R.id.launcher_center_logo) as ImageView
        launcherCopyrightView = rootView.findViewById(R.id.launcher_copyright) as ImageView
        loginLogoView = rootView.findViewById(R.id.login_logo) as ImageView
        loginFidoSelectText = rootView.findViewById(R.id.login_fido_select_text) as TextView
        val fidoSelectArrow: ImageView = rootView.findViewById(R.id.login_fido_arrow)

        loginFormRoot = rootView.findViewById(R.id.LLLoginFormMain) as ConstraintLayout
        autoLoginRoot = rootView.findViewById(R.id.login_autologin_root) as LinearLayout
        loginFidoSelectRoot = rootView.findViewById(R.id.login_fido_select_root) as LinearLayout
        loginAuthGroup = rootView.findViewById(R.id.login_auth_group) as LinearLayout
        loginFidoAuthGroup = rootView.findViewById(R.id.login_fido_auth_group) as View
        loginFidoAuthImage = rootView.findViewById(R.id.login_fido_auth_image) as ImageView
        loginFidoAuthText = rootView.findViewById(R.id.login_fido_auth_text) as TextView
        appVersionView = rootView.findViewById(R.id.login_app_version) as TextView
        return rootView
    }

    /**
     * Handles only request code 9000. The first permission with a non-zero result (not granted)
     * ends the loop. If the system would show a rationale, the activity finishes; otherwise a
     * non-cancelable alert offers ActionRunnable 2 or 3. When every permission is granted, the
     * startup chain continues.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val tag = viewTag
        FileLogger.writeLog(31, "$tag onRequestPermissionsResult requestCode = $requestCode")
        if (requestCode == 9000) {
            for (i in permissions.indices) {
                if (grantResults[i] != 0) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(viewController, permissions[i])) {
                        viewController.finish()
                        return
                    }
                    val alertTitle = getStringOrEmpty(R.string.Information)
                    val alertMessage = getStringOrEmpty(R.string.permission_deny)
                    val okAction = ActionRunnable(this, 2)
                    val cancelAction = ActionRunnable(this, 3)
                    try {
                        val builder = ThemedAlertBuilder(viewController).setTitle(alertTitle)
                            .setMessage(alertMessage)
                            .setPositiveButton(R.string.Ok, RunnableDialogClickListener(okAction, 2))
                            .setCancelable(false)
                        builder.setNegativeButton(R.string.Cancel, RunnableDialogClickListener(cancelAction, 3))
                        builder.create().show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return
                }
            }
            startPermissionCheckInternal()
        }
    }

    /**
     * Refusing consent leaves the app through onBackPressed, which finishes the activity.
     */
    override fun onConsentChanged(consent: Boolean) {
        FileLogger.writeLog(31, "setResult : $consent")
        if (consent) {
            NAProperties.shared.personalInfoConsent = true
            requestPersonalInfoConsent()
        } else {
            onBackPressed()
        }
    }

    /**
     * Closing the popup needs no action here.
     */
    override fun onClosed() {}

    /**
     * The affiliate picker opens only for more than one department. The auto-login box and its
     * label share one toggle. The login button checks permissions, then domain, ID and password in
     * that order before sending. A tap on the login-method selector is ignored while the progress
     * bar is visible.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.login_affiliates -> {
                if (NADataStore.shared.departmentList.size > 1) {
                    AffiliateSelectDialog(context, this)
                }
            }
            R.id.login_autologin_checkbox, R.id.login_autologin_text -> {
                val z = !autoLoginButton.isSelected
                autoLoginButton.setSelected(z)
                NAProperties.shared.autoLogin = z
            }
            R.id.login_btn -> {
                FileLogger.writeLog(31, "loginButtonClick()")
                if (!PermissionChecker.requestAllPermissions(viewController, this)) return
                val companyUrl = NAProperties.shared.gwDomain
                if (companyUrl.length == 0 || !CommonUtil.isUrl(companyUrl)) {
                    viewController.showAlert(getStringOrEmpty(R.string.Information), getStringOrEmpty(R.string.Login_InputURL),
                        ActionRunnable(this, 5), false)
                    focusEmptyField()
                } else if (loginId.getText().toString().length == 0) {
                    viewController.showAlert(getStringOrEmpty(R.string.Information), getStringOrEmpty(R.string.Login_InputId))
                    focusEmptyField()
                } else if (loginPw.getText().toString().length == 0) {
                    viewController.showAlert(getStringOrEmpty(R.string.Information), getStringOrEmpty(R.string.Login_InputPw))
                    focusEmptyField()
                } else {
                    shouldHashPassword = true
                    MainViewManager.getInstance().showProgress()
                    var password = loginPw.getText().toString()
                    // Same under-30 rule as onLoginSucceeded: a typed "abc" is sent as its SHA-256
                    // hex, while a value of 30 or more characters is sent as typed.
                    password = if (password.length < 30) CommonUtils.sha256Hex(password) else password

                    GatewayApi.requestLogin(loginId.getText().toString(), password, NAProperties.shared.gwDomain, NAProperties.shared.deptId, loginCallback)
                }
            }
            R.id.login_fido_auth_image -> {
                FileLogger.writeLog(31, "생체인증 로그인 클릭!!")
                FileLogger.writeLog(31, "bioLoginButtonClick()")
                requestFidoAuthentication(allowedAaIds)
            }
            R.id.login_fido_select_root -> {
                if (MainViewManager.getInstance().mainController.progressBar.getVisibility() == View.VISIBLE) {
                    return
                }
                hideKeyboard()
                val bundle = BundleFactory.createBundle("viewTag", "NALoginMethodPopup").apply {
                    putString("status", DispStatus.login_popup.name)
                    putString("transition", NATransition.fadeIn.name)
                }
                val popup = LoginMethodPopup().apply { arguments = bundle }
                popup.setCallback(this)
                viewController.showFragment(popup)
            }
            R.id.login_setting -> openLoginSettings()
        }
    }

    // The names the listeners, tasks and the main controller call these members by
    val fidoAuthGroup: View
        get() = loginFidoAuthGroup
    val loginPwView: CEditText
        get() = loginPw

    /**
     * Public forwarders that let listeners, tasks and the main controller reach private steps
     * without changing their visibility.
     */
    fun startPermissionCheck() = startPermissionCheckInternal()

    fun startAutoLogin() = processAutoLogin()

    fun handleSecuCertError(responseInfo: ResponseInfo2) = handleSecuCertConfigError(responseInfo)

    fun applyMobileImageStatic(filePath: String, useCode: String) = applyMobileImage(filePath, useCode)

    fun onDelayedAction() = openLoginSettings()

    // The login button shows whether both fields are filled
    fun validateInputs() {
        // For example, ID "a" with an empty password leaves the button unselected.
        loginBtn.setSelected(loginId.getText().isNotEmpty() && loginPw.getText().isNotEmpty())
    }

    /**
     * Builds the arguments that onActivityReady reads back. Bundle.getString with a default
     * returns that default for a stored null, so a null jwtErrorMessage arrives as an empty
     * string.
     */
    companion object Factory {
        @JvmStatic
        fun newInstance(isLogoutStatus: Boolean = false, logoutResult: Int = -1, jwtErrorMessage: String? = null) =
            create(isLogoutStatus, logoutResult, jwtErrorMessage)

        @JvmStatic
        fun onFirstFieldFocusChanged(fragment: LoginFragment, editText: CEditText, hasFocus: Boolean) =
            fragment.onLoginIdFocusChanged(editText, hasFocus)

        @JvmStatic
        fun onSecondFieldFocusChanged(fragment: LoginFragment, editText: CEditText, hasFocus: Boolean) =
            fragment.onLoginPwFocusChanged(editText, hasFocus)

        @JvmStatic
        fun runAutoLoginDelayed(fragment: LoginFragment, handler: Handler) = fragment.runAutoLoginDelayed(handler)

        /**
         * Adds a "NALoginView" tag with login status and keeps the screen off the back stack.
         */
        fun create(isLogoutStatus: Boolean = false, logoutResult: Int = -1, jwtErrorMessage: String? = null): LoginFragment {
            val bundle = BundleFactory.createBundle("viewTag", "NALoginView").apply {
                putString("status", DispStatus.login.name)
                putBoolean("toBackStack", false)
                putBoolean("isLogoutStatus", isLogoutStatus)
                putInt("logoutResult", logoutResult)
                putString("jwtErrorMessage", jwtErrorMessage)
            }
            return LoginFragment().apply { arguments = bundle }
        }
    }
}
