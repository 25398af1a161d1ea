/*
 * Hosts the app's fragment screens, opening on the login fragment, and serves as the web engine's
 * event delegate, so page scripts can ask for native actions such as shared-file upload, QR
 * scanning, settings screens, APK updates and browser navigation. It also runs the biometric
 * (FIDO) flows: a login-time registration check, registration from settings, and approval of PC
 * sign-in requests that arrive as push messages. Each flow records a FidoStatus and stores a
 * completion in fidoCompletion; dialog buttons, server callbacks and web events later call it with
 * a FidoCallbackResult. Child-activity results and permission results come back here and are
 * passed to the web callback contexts that are waiting for them. Static helpers in the companion
 * let other classes reach the current instance and its download state.
 */
package com.cyvotec.gwoneui.main

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.zxing.integration.android.IntentIntegrator
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.components.ActionClickListener
import com.cyvotec.gwoneui.components.NAViewController
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.FidoCallbackResult
import com.cyvotec.gwoneui.datastore.FidoStatus
import com.cyvotec.gwoneui.datastore.LoginMainViewType
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.filedownload.FileDownloadItem
import com.cyvotec.gwoneui.push.NAFcmPushData
import com.cyvotec.gwoneui.setting.NACaldavCarddavSyncSettingView
import com.cyvotec.gwoneui.upload.NAFileUploadViewController
import com.cyvotec.naonpasslib.NAAppPassActivity
import com.cyvotec.naonpasslib.fido.AuthenticatorInfo
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.common.DeviceUtil
import com.cyvotec.naonpasslib.fido.datastore.FIDO_VERSION
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator
import com.cyvotec.naonpasslib.fido.http.ResponseInfo
import com.cyvotec.naonpasslib.fido.ui.NAPassDialog
import app.api.SignLogonCallback
import app.webview2.ActionRunnable
import app.webview2.ParamRunnable
import app.webview2.WebBrowserFragment
import app.util.CommonUtils
import app.menu.ClickAction
import app.menu.PushNotificationDialog
import app.menu.ThemedAlertBuilder
import app.events.NewFileDownloadManager
import app.login.DialogDismissListener
import app.login.EmptyRunnable
import app.login.LoginFragment
import app.login.LoginSettingFragment
import app.login.MainActionRunnable
import app.login.MainDialogClickListener
import app.login.MainUrlRunnable
import app.login.MainViewManager
import app.login.MainViewTask
import app.login.MdmCertView
import app.login.ShareUrlRunnable
import app.navigation.BaseViewFragment
import app.settings.AppManageSettingView
import app.settings.DoNotDisturbFragment
import app.settings.FidoSettingFragment
import app.settings.LoginInfoSettingFragment
import app.settings.PushSettingFragment
import app.tab.MainTabFragment
import app.util3.AppLauncher
import app.util3.DeviceSettings
import app.util3.FileLogger
import app.util3.PermissionChecker
import app.util3.SessionManager
import app.util3.SharedDataCollector
import app.webview.EventDelegate
import app.webview.WebKitManager
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONObject

class NAMainViewController : NAViewController(), EventDelegate {

    companion object {
        /**
         * Assigned in onInitialize, so the most recently initialized instance wins. Because it is
         * lateinit, reading it before any instance has run onInitialize throws
         * UninitializedPropertyAccessException rather than returning null.
         */
        lateinit var current: NAMainViewController
        // The name the push helper uses for current
        val activity: NAMainViewController
            get() = current

        // 다이얼로그 버튼에서 실행되는 동작
        @JvmStatic
        fun onRegRequiredCancelClicked(c: NAMainViewController) {
            // Each dialog-button helper takes the controller explicitly and forwards a fixed
            // result to whichever completion the running FIDO flow stored. If no flow has stored
            // one, the ?. call does nothing and the button only closes its dialog.
            c.fidoCompletion?.invoke(FidoCallbackResult.regRequriedCancelAndKeepLogin, null)
        }

        @JvmStatic
        fun onCancelPopupCancelClicked(c: NAMainViewController) {
            // The cancel button and the no-action path below both report
            // cancelPopupCancelBtnAndGotoMain, so the waiting flow cannot tell them apart.
            c.fidoCompletion?.invoke(FidoCallbackResult.cancelPopupCancelBtnAndGotoMain, null)
        }

        @JvmStatic
        fun onCancelPopupNoAction(c: NAMainViewController) {
            c.fidoCompletion?.invoke(FidoCallbackResult.cancelPopupCancelBtnAndGotoMain, null)
        }

        @JvmStatic
        fun onCancelPopupOkClicked(c: NAMainViewController) {
            // Setting fidoSelectInit to 0 before reporting matters: fidoLoginRegisterCheck shows
            // its registration prompt only while fidoSelectInit is -1, so after this the prompt no
            // longer appears on later logins.
            NAProperties.shared.fidoSelectInit = 0
            c.fidoCompletion?.invoke(FidoCallbackResult.cancelPopupOkBtnAndGotoMain, null)
        }

        @JvmStatic
        fun onCancelPopupOkConfirmed(c: NAMainViewController) {
            // Same reset as onCancelPopupOkClicked, so the registration prompt also stays away
            // after this confirmation path.
            NAProperties.shared.fidoSelectInit = 0
            c.fidoCompletion?.invoke(FidoCallbackResult.cancelPopupOkBtnAndGotoMain, null)
        }

        @JvmStatic
        fun onEmailRegLaterClicked(c: NAMainViewController) {
            // Choosing to register the personal e-mail later still lets the flow continue to the
            // main screen, as does cancelling that choice below.
            c.fidoCompletion?.invoke(FidoCallbackResult.notRegPersonalEmailAndGotoMain, null)
        }

        @JvmStatic
        fun onEmailRegLaterCancelled(c: NAMainViewController) {
            c.fidoCompletion?.invoke(FidoCallbackResult.notRegPersonalEmailAndGotoMain, null)
        }

        @JvmStatic
        fun onApkDownloadConfirmed(activity: Activity, c: NAMainViewController, url: String, dialog: DialogInterface, which: Int) {
            // Builds a single download item for the update package and starts it, with
            // ApkDownloadListener receiving progress. downloadItems is cleared first, so the list
            // holds only this item when getDownloadItems is read during the download. The progress
            // dialog shown here is the one prepared by downloadApk; if downloadApk never ran, the
            // field is null and nothing is shown.
            val downloadManager = NewFileDownloadManager(activity)
            downloadManager.setListener(ApkDownloadListener(c, activity))
            c.downloadItems.clear()
            val downloadItem = FileDownloadItem()
            downloadItem.fileId = ""
            downloadItem.fileName = "download.apk"
            downloadItem.fileUrl = url
            downloadItem.extension = "apk"
            downloadItem.fileDownloadPath = ConstDefine.downloadRoot + "/download"
            c.downloadItems.add(downloadItem)

            // The target path is downloadRoot + "/download" + "/" + "download.apk". Any file
            // already at that path is removed, so an earlier package is not left in place of the
            // new one.
            val install_apk = downloadItem.fileDownloadPath + "/" + downloadItem.fileName
            if (CommonUtils.fileExists(install_apk)) {
                CommonUtils.deleteFile(install_apk)
            }

            c.progressDialog?.show()
            downloadManager.startDownload(downloadItem)
        }

        @JvmStatic
        fun getDownloadItems(c: NAMainViewController): ArrayList<FileDownloadItem> {
            // Exposed with @JvmStatic so listeners can read the controller's download state as a
            // static call.
            return c.downloadItems
        }

        @JvmStatic
        fun getProgressDialog(c: NAMainViewController): ProgressDialog? {
            return c.progressDialog
        }

        @JvmStatic
        fun clearProgressDialog(c: NAMainViewController, dialog: ProgressDialog) {
            // Only the field is cleared; the dialog passed in is not used here.
            c.progressDialog = null
        }

        @JvmStatic
        fun onProgressDialogDismissed(c: NAMainViewController, dialog: DialogInterface, which: Int) {
            // Once the progress dialog is dismissed, the login fragment restarts its permission
            // check, but only if a view tagged "NALoginView" is registered with MainViewManager.
            c.progressDialog = null
            (MainViewManager.findView("NALoginView") as LoginFragment?)?.startPermissionCheck()
        }

        @JvmStatic
        fun handleAuthPushData(fcmPushData: NAFcmPushData, c: NAMainViewController) {
            // Handles a push on the UI thread. FIDO pushes clear the push stored in NADataStore
            // and switch the browser fragment to its loading state. If the main tab view exists,
            // approval starts at once with FidoResultHandler as the completion. Otherwise this
            // activity is relaunched with the push in the "pushData" extra, and onInitialize picks
            // it up there.
            if (fcmPushData.customData.isFidoPush) {
                NADataStore.shared.fcmPushData = null
                val bf = MainViewManager.findView("NAWebBrowserView") as WebBrowserFragment?
                bf?.toggleLoading(true)

                val mainTabFrag = MainViewManager.findView("NAMainTabView") as MainTabFragment?
                if (mainTabFrag != null) {
                    FileLogger.writeLog(31, "메인 화면에서 생체인증 알림 처리")
                    c.startFidoPcAuthPushCheck(fcmPushData, FidoResultHandler)
                } else {
                    FileLogger.writeLog(31, "로그인 화면에서 생체인증 알림 처리")
                    MainViewManager.getInstance().postMainTask()
                    // CLEAR_TASK with NEW_TASK replaces the whole task with a fresh instance of
                    // this activity, and overridePendingTransition(0, 0) suppresses the switch
                    // animation.
                    val intent = Intent(MainViewManager.parantVC, NAMainViewController::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("pushData", fcmPushData)
                    c.startActivity(intent)
                    c.overridePendingTransition(0, 0)
                }
            } else {
                val mainTabFrag = MainViewManager.findView("NAMainTabView") as MainTabFragment?
                if (mainTabFrag != null) {
                    // For ordinary pushes on the main screen, a tapped notification that carries a
                    // URL opens it 300 ms later through ShareUrlRunnable. A push that was not
                    // tapped is shown in an in-app PushNotificationDialog instead.
                    if (fcmPushData.isNotiClicked) {
                        val linkUrl = fcmPushData.customData.url
                        if (linkUrl.isNotEmpty()) {
                            c.handler.postDelayed(ShareUrlRunnable(linkUrl, 1), 300)
                        }
                    } else {
                        PushNotificationDialog(c, null, fcmPushData)
                    }
                } else {
                    // Without the main tab, the push goes through the same relaunch path as the
                    // FIDO case.
                    MainViewManager.getInstance().postMainTask()
                    val intent = Intent(MainViewManager.parantVC, NAMainViewController::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("pushData", fcmPushData)
                    c.startActivity(intent)
                    c.overridePendingTransition(0, 0)
                }
            }
        }
    }

    /**
     * Filled with exactly one item by onApkDownloadConfirmed and read back through
     * getDownloadItems.
     */
    var downloadItems = java.util.ArrayList<FileDownloadItem>()
    /**
     * Built by downloadApk, shown when the download starts, and set back to null by
     * clearProgressDialog or onProgressDialogDismissed.
     */
    var progressDialog: ProgressDialog? = null

    /**
     * A single slot shared by every FIDO flow. fidoLoginRegisterCheck, fidoSettingRegisterCheck
     * and startFidoPcAuthPushCheck each overwrite it, so results always go to the flow that
     * started most recently.
     */
    var fidoCompletion: ((FidoCallbackResult, Map<String, String>?) -> Unit)? = null
    /**
     * Chooses the branch taken on registration failure, registration success and the
     * "userAuthResult" event. It can be set only by the three flow entry methods.
     */
    var fidoStatus: FidoStatus = FidoStatus.none
        private set
    /**
     * Set by fidoSettingRegisterCheck and cleared by the login and PC checks. The "userAuthResult"
     * event passes it to processFidoRegister once personal authentication succeeds.
     */
    private var selectedAAID: String = ""
    // PC 인증 요청 처리 중 여부
    var fidoPending = false
    /**
     * Stored by startFidoPcAuthPushCheck so that a registration finished mid-request can resume
     * the PC approval with the same push.
     */
    var pendingPushData: NAFcmPushData? = null
        private set
    /**
     * Created on first access. It is configured only by setupAppPassManager, which onInitialize
     * calls only when a domain is set; initAppPassManager lets callers configure it later.
     */
    val appPassManager: NAAppPassManager by lazy { NAAppPassManager.getInstance(this) }
    /**
     * The lookup needs the layout, which onInitialize sets first, so this must not be read before
     * setContentView.
     */
    val progressBar: ProgressBar by lazy { findViewById(R.id.main_progressBar) }
    /**
     * Replaced by the server lookup in requestFidoAuthFromPc and by a one-element list after a
     * successful registration.
     */
    var registeredAuthenticators: List<RespAuthenticator> = ArrayList()

    // The names the login screen and the push helper call these members by
    var fidoCallback: ((FidoCallbackResult, Map<String, String>?) -> Unit)?
        get() = fidoCompletion
        set(value) { fidoCompletion = value }

    /**
     * These delegating members keep the names that the login screen and push helper call.
     */
    fun initAppPassManager() = setupAppPassManager()

    fun startFidoLoginRegisterCheck(completion: (FidoCallbackResult, Map<String, String>?) -> Unit) =
        fidoLoginRegisterCheck(completion)

    fun onPushMessageReceived(fcmPushData: NAFcmPushData) = pushMsgReceived(fcmPushData)
    /**
     * The AAIDs of the authenticators found by the latest PC-approval lookup.
     */
    var aaIds: ArrayList<String> = ArrayList()

    /**
     * The order of steps matters. The layout is set before anything touches progressBar, and
     * current and parantVC are set before later steps or helpers look for the controller.
     * WebKitManager gets this instance as its delegate so onEvent receives page actions. Web
     * content debugging follows dev mode.
     */
    override fun onInitialize() {
        setContentView(R.layout.main_activity)
        current = this
        MainViewManager.parantVC = this
        WebKitManager.init(this)
        WebKitManager.setDelegate(this)
        SharedDataCollector.contentResolver = contentResolver

        WebView.setWebContentsDebuggingEnabled(NAProperties.shared.isDevMode)

        // The FIDO client is configured here only when a domain is already known.
        if (NAProperties.shared.gwDomain.isNotEmpty()) {
            setupAppPassManager()
        }

        // File.mkdir creates only the last directory in the path, so each of these three
        // directories is made only if its parent already exists.
        val downloadPath = File(ConstDefine.downloadRoot)
        if (!downloadPath.exists()) {
            downloadPath.mkdir()
        }

        val filePath = File(ConstDefine.mobileImagePath)
        if (!filePath.exists()) {
            filePath.mkdir()
        }

        val cacheDirectory = File(ConstDefine.imageCacheDirectory)
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdir()
        }

        // In dev mode the log file is deleted once it reaches 5 * 1024 * 1024 = 5,242,880 bytes.
        // With prefix "dev" the file is dev_mobile_log_android.txt; with no prefix it is
        // mobile_log_android.txt.
        if (NAProperties.shared.isDevMode) {
            try {
                // 로그파일 삭제 (로그파일 크기가 5M 이상)
                var logPath = ConstDefine.downloadRoot
                if (NAProperties.shared.logPathIndex == 0) {
                    logPath = ConstDefine.downloadRoot
                } else {
                    logPath = ConstDefine.downloadRoot
                }

                var logFilePathName = NAProperties.shared.logfilePrefixName
                if (logFilePathName == "") {
                    logFilePathName = "mobile_log_android.txt"
                } else {
                    logFilePathName = logFilePathName + "_mobile_log_android.txt"
                }

                val file = File(logPath, logFilePathName)
                if (file.exists()) {
                    if (file.length() >= 5 * 1024 * 1024) {
                        FileLogger.writeLog(31, "로그 파일 삭제....")
                        file.delete()
                    }
                }
            } catch (ex: Exception) {

            }
        }

        // Notification Click Message Handle
        NADataStore.shared.fcmPushData = intent?.extras?.getParcelable<NAFcmPushData>("pushData")?.also {
            // This block runs only when the launch intent carries a push parcel. Marking it
            // isNotiClicked makes handleAuthPushData open its URL instead of showing the in-app
            // dialog.
            FileLogger.writeLog(31, "pushData GET!!!")
            it.isNotiClicked = true
        }

        // Shared content from the launch intent is collected before the login fragment is shown;
        // the login screen is always the first fragment.
        SharedDataCollector.getInstance().handleIntent(intent, this)
        showFragment(LoginFragment.newInstance())
    }

    /**
     * Copies connection and language settings into the FIDO client. The port is set only when SSL
     * is on; for example, with sslSupport true and sslPort "8443" the port is "8443", and with SSL
     * off it is left empty. The app code is fixed.
     */
    fun setupAppPassManager() {
        appPassManager.comanyURL = NAProperties.shared.gwDomain
        appPassManager.isSsl = NAProperties.shared.sslSupport
        appPassManager.log = NAProperties.shared.isDevMode
        if (NAProperties.shared.sslSupport) {
            appPassManager.port = NAProperties.shared.sslPort
        } else {
            appPassManager.port = ""
        }
        appPassManager.appCode = "GWMOBL"
        appPassManager.lang = NAProperties.shared.currLanguage.code
        appPassManager.version = FIDO_VERSION.DOMAIN
    }

    /**
     * Shows the personal-authentication screen tagged "NABioPersonanlAuthView", sliding in from
     * the bottom and kept off the back stack. Its outcome comes back as the "userAuthResult"
     * event, which removes this tag and continues the registration.
     */
    fun showBioPersonalAuthView() {
        MainViewManager.parantVC.progressBar.visibility = View.GONE
        val args = Bundle()
        args.putString("viewTag", "NABioPersonanlAuthView")
        args.putString("status", DispStatus.bio_personal_auth.name)
        args.putString("transition", NATransition.bottomToTop.name)
        args.putBoolean("toBackStack", false)

        val frag = MdmCertView()
        frag.arguments = args
        showFragment(frag)
    }

    /**
     * Builds an APP-type request for the given user on this device and asks the server which
     * authenticators are registered. The answer arrives asynchronously through callback.
     */
    fun requestRegisteredAuthenticators(
        userId: String,
        empId: String,
        callback: NAAppPassManager.NAAppPassAuthenticatorResult
    ) {
        val authInfo = AuthenticatorInfo()
        authInfo.userID = userId
        authInfo.empId = empId
        authInfo.reqType = "APP"
        authInfo.deviceID = DeviceUtil.getDeviceId(getApplicationContext())
        authInfo.lang = NAProperties.shared.currLanguage.code
        appPassManager.getRegisteredAuthenticators(authInfo, callback)
    }

    /**
     * Decides whether login may go straight to the main screen. If FIDO is off or the device can't
     * use it, checkDoneAndGotoMain is reported at once. If registration is required, the server is
     * asked: no authenticators leads to a Yes/No prompt, some authenticators lead to
     * checkDoneAndGotoMain, and a failure reports error. Otherwise the prompt appears only while
     * fidoSelectInit is -1. For example, FIDO on and available, not required, fidoSelectInit 0
     * gives checkDoneAndGotoMain.
     */
    fun fidoLoginRegisterCheck(completion: (FidoCallbackResult, Map<String, String>?) -> Unit) {
        FileLogger.writeLog(31, "fidoLoginRegisterCheck()")
        // selectedAAID is cleared so the login flow does not carry over an AAID chosen earlier in
        // settings.
        selectedAAID = ""
        fidoStatus = FidoStatus.login
        fidoCompletion = completion

        val fidoAuthYN = NAProperties.shared.fidoAuthYN
        val fidoAvaliable = appPassManager.isFidoAvaliable()
        val bioCertRegRequiredYN = NAProperties.shared.bioCertRegRequiredYN

        if (fidoAuthYN && fidoAvaliable) {
            if (bioCertRegRequiredYN) {
                FileLogger.writeLog(31, "생체인증 등록 필수인 경우 프로세스")
                val callback = object : NAAppPassManager.NAAppPassAuthenticatorResult {
                    override fun fail(resultCode: String, responseInfo: ResponseInfo) {
                        fidoCompletion?.invoke(FidoCallbackResult.error, null)
                    }

                    override fun success(
                        resultCode: String,
                        authenticator: List<RespAuthenticator>,
                        serverAAID: List<String>
                    ) {
                        if (authenticator.isEmpty()) {
                            FileLogger.writeLog(31, "gotoFidoRegRequiredProcess()")
                            showOkCancelDialog(
                                getString(R.string.fido_reg_require_message),
                                R.string.Yes,
                                R.string.No,
                                MainActionRunnable(this@NAMainViewController, 0),
                                MainActionRunnable(this@NAMainViewController, 1)
                            )
                        } else {
                            fidoCompletion?.invoke(FidoCallbackResult.checkDoneAndGotoMain, null)
                        }
                    }
                }
                requestRegisteredAuthenticators(NAProperties.shared.userId, NAProperties.shared.empId, callback)
            } else {
                FileLogger.writeLog(31, "생체인증 등록 필수가 아닌 경우 프로세스")
                if (NAProperties.shared.fidoSelectInit == -1) {
                    FileLogger.writeLog(31, "gotoFidoRegProcess()")
                    showOkCancelDialog(
                        getString(R.string.fido_init_alert),
                        R.string.Yes,
                        R.string.No,
                        MainActionRunnable(this, 2),
                        MainActionRunnable(this, 3)
                    )
                } else {
                    fidoCompletion?.invoke(FidoCallbackResult.checkDoneAndGotoMain, null)
                }
            }
            // Every branch above either reports a result or waits on a dialog or server callback.
            // The return keeps the check-done result below from also firing.
            return
        }
        fidoCompletion?.invoke(FidoCallbackResult.checkDoneAndGotoMain, null)
    }

    /**
     * Registration started from settings for a chosen AAID. When personal verification is
     * required, a user without a verified e-mail gets an alert, and this path does not call
     * fidoCompletion itself. A verified user gets the personal-authentication screen, whose
     * "userAuthResult" event goes on to processFidoRegister. Without that requirement,
     * registration starts directly.
     */
    fun fidoSettingRegisterCheck(
        selectedAAID: String,
        completion: (FidoCallbackResult, Map<String, String>?) -> Unit
    ) {
        FileLogger.writeLog(31, "fidoSettingRegisterCheck() selectedAAID = $selectedAAID")
        this.selectedAAID = selectedAAID
        fidoStatus = FidoStatus.settings
        fidoCompletion = completion

        if (NAProperties.shared.meCertRequiredYN) {
            if (!NAProperties.shared.userAuthYN) {
                val message = when (fidoStatus) {
                    FidoStatus.login -> if (NAProperties.shared.bioCertRegRequiredYN) {
                        getString(R.string.fido_error_email_reg)
                    } else {
                        getString(R.string.fido_error_email_reg) + "\n" + getString(R.string.fido_error_email_reg2)
                    }
                    FidoStatus.settings -> getString(R.string.fido_error_email_reg)
                    else -> ""
                }
                showEmailAlert(message, EmptyRunnable.instance)
            } else {
                showBioPersonalAuthView()
            }
        } else {
            processFidoRegister(selectedAAID)
        }
    }

    /**
     * resolveActivity checks that some app can open the URL before starting it; if none can, a
     * toast is shown instead. NEW_TASK opens the page outside this task.
     */
    fun openExternalUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(this, R.string.webpage_error, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Registers an authenticator for the current user with the server, using a facet ID and the
     * stored login info. On success in settings status, the flow ends with regSuccess. Otherwise
     * the new authenticator becomes the only registered and allowed one. Then either a pending PC
     * approval is resumed, or the new authenticator is used right away through
     * RegisterAuthenticationCallback.
     */
    fun processFidoRegister(selectedAAID: String) {
        FileLogger.writeLog(31, "processFidoRegister")
        val authenticatorInfo = AuthenticatorInfo()
        authenticatorInfo.aaID = selectedAAID
        authenticatorInfo.userID = NAProperties.shared.userId
        authenticatorInfo.deptId = NAProperties.shared.deptId
        authenticatorInfo.empId = NAProperties.shared.empId
        authenticatorInfo.reqType = "APP"
        authenticatorInfo.deviceID = DeviceUtil.getDeviceId(this)
        authenticatorInfo.createFacetID(this)
        authenticatorInfo.lang = NAProperties.shared.currLanguage.code
        authenticatorInfo.loginInfo = NAProperties.shared.toFidoLoginInfo()

        appPassManager.register(this, authenticatorInfo, object : NAAppPassManager.NAAppPassResult {
            override fun fail(resultCode: String, responseInfo: ResponseInfo) {
                // fidoPending is cleared on failure so a later successful registration does not
                // resume a PC request the user has abandoned. In login status with registration
                // optional, the user gets the retry/cancel alert; in every other case error is
                // reported.
                fidoPending = false
                if (fidoStatus == FidoStatus.login) {
                    if (NAProperties.shared.bioCertRegRequiredYN) {
                        fidoCompletion?.invoke(FidoCallbackResult.error, null)
                    } else {
                        showFidoInitCancelAlert(
                            MainActionRunnable(this@NAMainViewController, 10),
                            MainActionRunnable(this@NAMainViewController, 11)
                        )
                    }
                } else {
                    fidoCompletion?.invoke(FidoCallbackResult.error, null)
                }
            }

            override fun success(resultCode: String, responseInfo: ResponseInfo) {
                if (fidoStatus == FidoStatus.settings) {
                    fidoCompletion?.invoke(FidoCallbackResult.regSuccess, null)
                    return
                }

                // The follow-up authentication is limited to the AAID just registered.
                val allowedList = ArrayList<String>()
                allowedList.add(authenticatorInfo.aaID)
                authenticatorInfo.allowedAuthenticators = allowedList

                val authenticators = ArrayList<RespAuthenticator>()
                authenticators.add(RespAuthenticator(authenticatorInfo.keyID, authenticatorInfo.aaID))
                registeredAuthenticators = authenticators

                // fidoPending is set only by startFidoPcAuthPushCheck. This branch covers a PC
                // request that found no authenticator and led the user through registration; the
                // request is now retried with the stored push.
                if (fidoPending) {
                    FileLogger.writeLog(31, "PC인증>인증장치없음>본인인증>생체인증등록 완료하고 PC인증 요청")
                    requestFidoAuthFromPc(pendingPushData!!)
                    return
                }

                appPassManager.authentication(
                    this@NAMainViewController,
                    authenticatorInfo,
                    RegisterAuthenticationCallback(this@NAMainViewController, authenticatorInfo)
                )
            }
        })
    }

    /**
     * When the activity is finishing, the event is only logged. When it is destroyed without
     * finishing, the user is logged out, the share "handled" flag and stored push are reset, and
     * finishAffinity closes the task's activities. It uses the parent activity when this one is
     * embedded. super.onDestroy runs last in both cases.
     */
    override fun onDestroy() {
        FileLogger.writeLog(31, "onDestroy")

        if (isFinishing) {
            FileLogger.writeLog(31, "ExitApp  isFinishing......")
        } else {
            // 로그인 해제
            NAProperties.shared.isLogin = false
            SharedDataCollector.getInstance().handled = false

            // 푸시 데이터 초기화
            NADataStore.shared.fcmPushData = null
            try {
                if (parent != null) {
                    parent.finishAffinity()
                } else {
                    finishAffinity()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        super.onDestroy()
    }

    /**
     * With no fragments, the default back behaviour runs. Otherwise the last visible fragment in
     * the fragment manager's list decides. On the main tab, its web view goes back, with
     * popBackStack as the fallback when the left side gives null, for example when no main tab is
     * registered. On the browser status, the main tab web view goes back if the browser fragment
     * is hidden, otherwise the browser's history does. Any other status pops.
     */
    override fun onBackPressed() {
        FileLogger.debug("onBackPressed")

        val fragments = supportFragmentManager.fragments
        FileLogger.debug("fragments.size = " + fragments.size)
        if (fragments.size == 0) {
            super.onBackPressed()
            return
        }

        val mainTabFragment = MainViewManager.findView("NAMainTabView") as MainTabFragment?
        val webFragment = MainViewManager.findView("NAWebBrowserView") as WebBrowserFragment?

        val visibleFragments: MutableList<Fragment> = ArrayList()
        for (fragment in fragments) {
            if (fragment.isVisible) {
                visibleFragments.add(fragment)
            }
        }

        // last() needs at least one visible fragment; with none it throws NoSuchElementException.
        val lastFragment = visibleFragments.last() as BaseViewFragment?
        val dispStatus = lastFragment!!.status
        when (dispStatus) {
            DispStatus.mainTab -> mainTabFragment?.goBackInWebView() ?: lastFragment.popBackStack()
            DispStatus.webBrowser -> if (!webFragment!!.isVisible) mainTabFragment?.goBackInWebView() else webFragment.showBackHistory()
            else -> {
                FileLogger.writeLog(31, lastFragment.viewTag + " onBackPressed() 호출!!")
                lastFragment.popBackStack()
            }
        }
    }

    /**
     * Only request code 9100 is handled; its result answers the web callback waiting on location
     * access. All permissions granted with GPS status 1 gives result "0". Granted with any other
     * GPS status gives "1". Any denial gives "2". For example, grants [GRANTED, DENIED] give "2".
     * An empty permissions array, as from a cancelled request, leaves the loop unrun and counts as
     * granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        FileLogger.writeLog(31, "NAMainViewController onRequestPermissionsResult requestCode = $requestCode")

        if (requestCode == 9100) {
            FileLogger.writeLog(31, "위치 권한 요청")

            var readyPerMission = true
            for (i in permissions.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    readyPerMission = false
                    break
                }
            }

            val callbackContext = WebKitManager.getCallbackContext()
            val resultObject = JSONObject()
            var result = "0"
            var resultMsg = "success"
            var error = false

            try {
                // location
                if (readyPerMission) {
                    if (DeviceSettings.getGpsStatus(this) == 1) {
                        result = "0"
                        resultMsg = "success"
                        error = false
                    } else {
                        result = "1"
                        resultMsg = getString(R.string.gw_location_error_location)
                        error = true
                    }
                } else {
                    result = "2"
                    resultMsg = getString(R.string.gw_location_error_location_permission)
                    error = true
                }

                resultObject.put("result", result)
                resultObject.put("resultMsg", resultMsg)

                if (error) {
                    callbackContext.error(resultObject.toString())
                } else {
                    callbackContext.success(resultObject.toString())
                }
            } catch (ex: Exception) {
                // A JSON or string-resource failure still answers the callback, with an empty
                // error string.
                callbackContext.error("")
            }

            // The stored callback context is cleared after every 9100 result so a later request
            // cannot answer it twice.
            WebKitManager.clearCallbackContext(null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        FileLogger.writeLog(31, "NAMainViewController onActivityResult requestCode = $requestCode data = $data")

        when (requestCode) {
            // The "upload_result" string is forwarded to the web upload bridge only when the
            // returned intent carries it.
            60000 -> {
                FileLogger.writeLog(31, "NAMainViewController FILE_UPLOAD_VIEW")
                val value = data?.extras?.getString("upload_result")
                if (value != null) {
                    WebKitManager.getEngine().jsBridge.getUploadBridge().sendResult(value)
                }
            }
            // Result of the upload screen started by "reqFileUpload". If a Share callback is
            // waiting, it gets the upload result (empty when missing) while shared items remain,
            // otherwise an error, and is then cleared. The shared-data collector is cleared
            // whether or not a callback was waiting.
            60002 -> {
                val callback = WebKitManager.getEngine().callbackRegistry.find("Share")
                if (callback != null && callback.hasCallback()) {
                    FileLogger.writeLog(31, "파일 공유 업로드 완료 전달")
                    if (SharedDataCollector.getInstance().getItems().isNotEmpty()) {
                        callback.callbackContext.success(data?.extras?.getString("upload_result") ?: "")
                    } else {
                        callback.callbackContext.error()
                    }
                    callback.clear()
                }
                SharedDataCollector.getInstance().clear()
            }
            // Result of the scanner started with request code 2020, used only when the result is
            // RESULT_OK. URL() throws for text that is not an absolute URL, such as "hello" or an
            // empty result. That case shows the text with an error notice and stops before any web
            // callback is answered.
            2020 -> {
                if (resultCode == Activity.RESULT_OK) {
                    var decodeString = data?.getStringExtra("SCAN_RESULT") ?: ""
                    try {
                        URL(decodeString)
                    } catch (ex: MalformedURLException) {
                        showAlert(
                            getString(R.string.information_load_webpage),
                            decodeString + "\n" + getString(R.string.qrcode_url_error)
                        )
                        return
                    }

                    // A waiting QRCode callback receives the scanned URL. If the entry exists but
                    // nothing is waiting, the user is offered to open the URL through
                    // MainUrlRunnable. With no QRCode entry at all, the scan is dropped.
                    val callback = WebKitManager.getEngine().callbackRegistry.find("QRCode")
                    if (callback != null) {
                        if (callback.hasCallback()) {
                            if (decodeString.isNotEmpty()) {
                                callback.callbackContext.success(decodeString)
                            } else {
                                callback.callbackContext.error()
                            }
                        } else if (decodeString.isNotEmpty()) {
                            showAlert(getString(R.string.information_load_webpage), decodeString, MainUrlRunnable(this, decodeString))
                        }
                        callback.clear()
                    }
                }
            }
            // Completes a WebView file chooser. A non-OK result hands back an empty array. With no
            // data, or data without a URI, the captured-photo URI is returned, or Uri.EMPTY if
            // none was stored. clipData returns every selected item; for example, three picks give
            // three URIs. A single pick goes through FileChooserParams.parseResult.
            2 -> {
                val engine = WebKitManager.getEngine()

                if (engine.filePathCallback == null) {
                    return
                }

                var results: Array<Uri> = emptyArray()

                if (resultCode == Activity.RESULT_OK) {
                    // If there is not data, then we may have taken a photo
                    if (data == null) {
                        results = arrayOf(engine.mCapturedImageURI ?: Uri.EMPTY)
                    } else {
                        val clipDataResult = data.clipData
                        if (clipDataResult != null) {
                            val selectedFileUrls = ArrayList<Uri>()
                            val count = clipDataResult.itemCount
                            if (count > 0) {
                                var index = 0
                                // The do-while runs only after the count > 0 check, so getItemAt
                                // is never called on an empty clip.
                                do {
                                    val uri: Uri = clipDataResult.getItemAt(index).uri
                                    selectedFileUrls.add(uri)
                                    index++
                                } while (index < count)
                            }
                            results = selectedFileUrls.toTypedArray()
                        } else {
                            if (data.data == null) {
                                results = arrayOf(engine.mCapturedImageURI ?: Uri.EMPTY)
                            } else {
                                results = WebChromeClient.FileChooserParams.parseResult(resultCode, data) ?: arrayOf(Uri.EMPTY)
                            }
                        }
                    }
                }

                // The callback is nulled after delivery so a later result cannot reuse it.
                engine.filePathCallback?.onReceiveValue(results)
                engine.filePathCallback = null
            }
        }
    }

    /**
     * The back key gets the same dispatch as onBackPressed and returns true, which tells the
     * framework the key is consumed. Other keys go to the default handling, and its return value
     * is passed on.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        var handled = true
        FileLogger.debug("onKeyDown")

        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                FileLogger.debug("KEYCODE_BACK")
                val fragments = supportFragmentManager.fragments
                FileLogger.debug("fragments.size = " + fragments.size)
                if (fragments.size == 0) {
                    handled = super.onKeyDown(keyCode, event)
                } else {
                    val mainTabFragment = MainViewManager.findView("NAMainTabView") as MainTabFragment?
                    val webFragment = MainViewManager.findView("NAWebBrowserView") as WebBrowserFragment?

                    val visibleFragments: MutableList<Fragment> = ArrayList()
                    for (fragment in fragments) {
                        if (fragment.isVisible) {
                            visibleFragments.add(fragment)
                        }
                    }

                    // This is a plain cast: a last visible fragment that is not a BaseViewFragment
                    // throws ClassCastException, and as in onBackPressed at least one fragment
                    // must be visible.
                    val lastFragment = visibleFragments.last() as BaseViewFragment
                    val dispStatus = lastFragment.status
                    when (dispStatus) {
                        DispStatus.mainTab -> mainTabFragment?.goBackInWebView() ?: lastFragment.popBackStack()
                        DispStatus.webBrowser -> if (!webFragment!!.isVisible) mainTabFragment?.goBackInWebView() else webFragment.showBackHistory()
                        else -> {
                            FileLogger.writeLog(31, lastFragment.viewTag + " onBackPressed() 호출!!")
                            lastFragment.popBackStack()
                        }
                    }
                }
            }
            else -> {
                handled = super.onKeyDown(keyCode, event)
            }
        }

        return handled
    }

    /**
     * A launcher MAIN intent that reaches an instance which is not the task root finishes that
     * instance and skips all further handling. Otherwise a push parcel in the intent is marked as
     * tapped and dispatched. Shared content is then collected and, if the collector marks it
     * handled, the share screen opens.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent != null && !isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action != null && intent.action.equals(Intent.ACTION_MAIN)) {
            // 런처 아이콘 클릭 시 이중 생성 방지
            FileLogger.writeLog(2, "런처 아이콘 클릭 시 이중 생성 방지")
            finish()
            return
        }

        // Notification Click Message Handle
        val fcmPushData = intent?.extras?.getParcelable<NAFcmPushData>("pushData")
        if (fcmPushData != null) {
            fcmPushData.isNotiClicked = true
            pushMsgReceived(fcmPushData)
        }

        SharedDataCollector.getInstance().handleIntent(intent, this)
        if (SharedDataCollector.getInstance().handled) {
            handleShareMessage()
        }
    }

    /**
     * Called by WebKitManager for page actions, with action-specific keys in info. The logged copy
     * of info leaves out "accessToken". Values of unexpected types turn into empty strings or
     * defaults through the as? casts.
     */
    override fun onEvent(action: String, info: Map<String, Any>?) {
        FileLogger.writeLog(31, "receiveAction()")
        FileLogger.writeLog(31, "action = $action, info = ${info?.filterKeys { it != "accessToken" }}")

        when (action) {
            "getSharedInfo" -> {
                // Answers only when a Share callback entry exists and is waiting. It gets the
                // collector's sharedInfo as a string, or an error when nothing was shared, and is
                // then cleared.
                val callback = WebKitManager.getEngine().callbackRegistry.find("Share")
                if (callback == null || !callback.hasCallback()) {
                    return
                }
                if (SharedDataCollector.getInstance().getItems().isNotEmpty()) {
                    callback.callbackContext.success(SharedDataCollector.getInstance().sharedInfo.toString())
                } else {
                    callback.callbackContext.error()
                }
                callback.clear()
            }
            "reqFileUpload" -> {
                // The handled flag is reset first. A missing Share entry ends the action silently.
                // A selection that filters down to nothing answers the callback with an error if
                // it is waiting. Otherwise the module name and folder ID are stored in
                // NAProperties for the upload screen, which starts in share mode under 60002, the
                // code onActivityResult handles.
                SharedDataCollector.getInstance().handled = false

                val engine = WebKitManager.getEngine()
                val callback = engine.callbackRegistry.find("Share") ?: return

                val selectedFiles = SharedDataCollector.getInstance().filterSelectedFiles(info?.get("selectFiles") as? List<*>)
                if (selectedFiles.isEmpty()) {
                    if (callback.hasCallback()) {
                        callback.callbackContext.error()
                    }
                    return
                }

                val moduleName = callback.params?.get("moduleName") as? String ?: ""
                val folderId = callback.params?.get("folderId") as? String ?: ""

                NAProperties.shared.uploadFileModuleName = moduleName
                NAProperties.shared.uploadFolderID = folderId

                val intent = Intent(this, NAFileUploadViewController::class.java)
                intent.putExtra("share", true)
                startActivityForResult(intent, 60002)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
            "shareScreenError" -> {
                // Shown only while a Share entry exists. The error message is displayed, and the
                // error code is handed to MainUrlRunnable for the button action.
                if (WebKitManager.getEngine().callbackRegistry.find("Share") == null) {
                    return
                }
                val errorCode = info?.get("errorCode") as? String ?: ""
                val errorMsg = info?.get("errorMsg") as? String ?: ""
                showAlert(getString(R.string.Information), errorMsg, MainUrlRunnable(errorCode, this))
            }
            "install" -> {
                FileLogger.writeLog(31, "installAPK = $info")
                // A missing or non-string url is passed on as an empty string; downloadApk then
                // asks the user before anything is downloaded.
                downloadApk(this, info?.get("url") as? String ?: "")
            }
            "authResult" -> {
                // Result of the second authentication view, which is removed first. Code "0"
                // stores a non-empty access token as a cookie on both the groupware and mobile
                // domains, then tells the login fragment that login succeeded. Any other code
                // clears the login fields. Codes other than "-1" also show an alert, using the
                // server message or a default text when it is empty.
                FileLogger.writeLog(31, "m2ndAuthResult()")
                removeFragment("NAM2ndAuthView")

                val resultCode = info?.get("resultCode") as? String ?: ""
                val resultMsg = info?.get("resultMsg") as? String ?: ""
                val accessToken = info?.get("accessToken") as? String ?: ""

                if (resultCode == "0") {
                    // 2차 인증 성공
                    if (!accessToken.isNullOrEmpty()) {
                        CookieManager.getInstance().setCookie(NAProperties.shared.gwDomain, "accessToken=$accessToken")
                        CookieManager.getInstance().setCookie(NAProperties.shared.gwMobileDomain, "accessToken=$accessToken")
                    }

                    val loginFragment = MainViewManager.findView("NALoginView") as LoginFragment?
                    if (loginFragment != null) {
                        loginFragment.onLoginSucceeded()
                    }
                } else {
                    val loginFragment = MainViewManager.findView("NALoginView") as LoginFragment?
                    if (loginFragment != null) {
                        loginFragment.clearLoginFields()
                    }

                    if (resultCode != "-1") {
                        showAlert(getString(R.string.Information), if (resultMsg.isEmpty()) { getString(R.string.error_default_server_message) } else { resultMsg }, MainViewTask.instance, false)
                    }
                }
            }
            "userAuthResult" -> {
                // Result of the personal-authentication screen, which is removed first. Code "0"
                // continues registration with the stored selectedAAID. On failure in login status,
                // required registration reports regRequriedCancelAndKeepLogin and optional
                // registration shows the retry/cancel alert. Failure in any other status reports
                // persionalAuthFailed.
                FileLogger.writeLog(31, "fidoUserAuthResult() info = $info")

                removeFragment("NABioPersonanlAuthView")

                // 본인인증 결과 코드 (0 : 성공)
                val code = info?.get("code") as? String ?: ""

                if (code == "0") {
                    processFidoRegister(selectedAAID)
                } else if (fidoStatus == FidoStatus.login) {
                    if (NAProperties.shared.bioCertRegRequiredYN) {
                        fidoCompletion?.invoke(FidoCallbackResult.regRequriedCancelAndKeepLogin, null)
                    } else {
                        showFidoInitCancelAlert(MainActionRunnable(this, 4), MainActionRunnable(this, 5))
                    }
                } else {
                    fidoCompletion?.invoke(FidoCallbackResult.persionalAuthFailed, null)
                }
            }
            "passwordNextChange" -> {
                // Skipping the password change switches the login view to the launcher type, then
                // signs on again. SignLogonCallback is the completion of removeSessionCookies, so
                // it runs only after the session cookies are gone. It gets the FIDO login callback
                // when fidoSelectInit is 1 and the password login callback otherwise. Either is
                // null if no login fragment is registered.
                FileLogger.writeLog(31, "passwordNextChange()")
                val loginFragment = MainViewManager.findView("NALoginView") as LoginFragment?
                if (loginFragment != null) {
                    loginFragment.setLoginMainViewType(LoginMainViewType.launcher)
                }

                val fidoSelectInit = NAProperties.shared.fidoSelectInit
                FileLogger.writeLog(31, "fidoSelectInit = $fidoSelectInit")
                if (fidoSelectInit == 1) {
                    val gwDomain = NAProperties.shared.gwDomain
                    val certifyToken = NADataStore.certifyToken ?: ""
                    val fcallback = loginFragment?.fidoLoginCallback
                    CookieManager.getInstance().removeSessionCookies(SignLogonCallback(fcallback, gwDomain, certifyToken))
                } else {
                    val gwDomain = NAProperties.shared.gwDomain
                    val certifyToken = NADataStore.certifyToken ?: ""
                    val callback = loginFragment?.loginCallback
                    CookieManager.getInstance().removeSessionCookies(SignLogonCallback(callback, gwDomain, certifyToken))
                }
            }
            "reqChangeDepartment" -> {
                // 부서 변경
                val deptId = info?.get("deptId") as? String ?: ""
                // An empty or unknown department ID changes nothing. A match copies five fields
                // into NAProperties, saves them, and logs out with false passed to
                // SessionManager.logout.
                if (deptId.isNotEmpty()) {
                    val department = NADataStore.shared.findDepartment(deptId) ?: return
                    NAProperties.shared.deptId = department.deptId
                    NAProperties.shared.cmpId = department.cmpId
                    NAProperties.shared.deptName = department.deptName
                    NAProperties.shared.empId = department.empId
                    NAProperties.shared.cmpName = department.cmpName

                    NAProperties.shared.saveLoginInfo()
                    SessionManager.logout(false)
                }
            }
            "excutePortalLinkClick" -> {
                // An empty URL is ignored. With no target, the link opens in the in-app browser
                // with defaults; "_blank" opens an external browser. Any other target opens
                // in-app, as a POST with the data body when type is "POST", otherwise with only
                // the headers. Here headers may be null, unlike "open", which defaults them to an
                // empty map.
                val url = info?.get("url") as? String ?: ""
                if (url.isEmpty()) {
                    return
                }

                val target = info?.get("target") as? String ?: ""
                val type = info?.get("type") as? String ?: ""
                val data = info?.get("data") as? String ?: ""
                val headers = info?.get("headers") as? HashMap<String, String>

                if (target.isEmpty()) {
                    MainViewManager.openWebBrowserWithDefaults(url)
                } else if (target.equals("_blank")) {
                    // 외부 브라우저 오픈
                    openExternalUrl(url)
                } else {
                    // open webView
                    if (type == "POST") {
                        MainViewManager.openWebBrowser(url, data, headers)
                    } else {
                        MainViewManager.openWebBrowserWithDefaults(url, headers = headers)
                    }
                }
            }
            "excuteSettingPage" -> {
                // A missing or non-string targetName ends the action, and an unknown name does
                // nothing. Each known name shows its settings fragment with its own view tag and
                // display status, sliding in left to right. "auth" first requires FIDO to be
                // available and shows a toast otherwise.
                val target = info?.get("targetName") as? String ?: return

                when (target) {
                    "loginInfo" -> {
                        val bundle = Bundle()
                        bundle.putString("viewTag", "NALoginInfoSettingView")
                        bundle.putString("status", DispStatus.mainTab_Settings_LoginInfo.name)
                        bundle.putString("transition", NATransition.leftToRight.name)
                        val fragment = LoginInfoSettingFragment()
                        fragment.arguments = bundle
                        showFragment(fragment)
                    }
                    "appMgr" -> {
                        showFragment(AppManageSettingView.newInstance())
                    }
                    "auth" -> {
                        if (!appPassManager.isFidoAvaliable()) {
                            Toast.makeText(this, R.string.fido_not_avaliable_message, Toast.LENGTH_LONG).show()
                            return
                        }
                        val bundle = Bundle()
                        bundle.putString("viewTag", "NAAuthSettingView")
                        bundle.putString("status", DispStatus.mainTab_Settings_Fido.name)
                        bundle.putString("transition", NATransition.leftToRight.name)
                        val fragment = FidoSettingFragment()
                        fragment.arguments = bundle
                        showFragment(fragment)
                    }
                    "push" -> {
                        val bundle = Bundle()
                        bundle.putString("viewTag", "NAPushSettingView")
                        bundle.putString("status", DispStatus.mainTab_Settings_Push.name)
                        bundle.putString("transition", NATransition.leftToRight.name)
                        val fragment = PushSettingFragment()
                        fragment.arguments = bundle
                        showFragment(fragment)
                    }
                    "doNotDisturbMode" -> {
                        val bundle = Bundle()
                        bundle.putString("viewTag", "NADoNotDisturbModeView")
                        bundle.putString("status", DispStatus.mainTab_Settings_not_disturb.name)
                        bundle.putString("transition", NATransition.leftToRight.name)
                        val fragment = DoNotDisturbFragment()
                        fragment.arguments = bundle
                        showFragment(fragment)
                    }
                    "appConfig" -> {
                        showFragment(LoginSettingFragment.newInstance(NATransition.leftToRight))
                    }
                    "davSync" -> {
                        val bundle = Bundle()
                        bundle.putString("viewTag", "NACaldavCarddavSyncSettingView")
                        bundle.putString("status", DispStatus.mainTab_Settings_CaldaveCarddavSync.name)
                        bundle.putString("transition", NATransition.leftToRight.name)
                        val fragment = NACaldavCarddavSyncSettingView()
                        fragment.arguments = bundle
                        showFragment(fragment)
                    }
                }
            }
            "startScan", "excuteScanner" -> {
                // Without camera permission, no scan starts. The scanner looks only for QR codes,
                // with no beep and no saved image, unlocked orientation and this app's capture
                // screen. It reports under request code 2020, which onActivityResult checks.
                if (!PermissionChecker.checkCameraPermission(this)) {
                    return
                }
                IntentIntegrator(this)
                    .setBarcodeImageEnabled(false)
                    .setBeepEnabled(false)
                    .setDesiredBarcodeFormats("QR_CODE")
                    .setCaptureActivity(NAQRCodeViewController::class.java)
                    .setOrientationLocked(false)
                    .setRequestCode(2020)
                    .initiateScan()
            }
            "gwHomeReload" -> {
                // Reloading home means selecting the first tab, and only when the main tab view is
                // registered.
                val mainTabFragment = MainViewManager.findView("NAMainTabView") as MainTabFragment?
                mainTabFragment?.selectTabAt(0)
            }
            "open" -> {
                // Works like "excutePortalLinkClick" except that an empty target also opens
                // in-app, and missing headers become an empty map.
                val url = info?.get("url") as? String ?: ""
                if (url.isEmpty()) {
                    return
                }

                val target = info?.get("target") as? String ?: ""
                val type = info?.get("type") as? String ?: ""
                val data = info?.get("data") as? String ?: ""
                val headers = info?.get("headers") as? HashMap<String, String> ?: HashMap()

                if (target.equals("_blank")) {
                    // 외부 브라우저 오픈
                    openExternalUrl(url)
                } else {
                    if (type.equals("POST")) {
                        MainViewManager.openWebBrowser(url, data, headers)
                    } else {
                        MainViewManager.openWebBrowserWithDefaults(url, headers = headers)
                    }
                }
            }
            "setEnableToolbarButtons" -> {
                FileLogger.writeLog(31, "setEnableToolbarButtons()")
                // Applied 200 ms later through ActionRunnable, using the raw info map.
                handler.postDelayed(ActionRunnable(info), 200)
            }
            "setFullScreen" -> {
                // The flag defaults to false. It goes to the browser fragment when one is
                // registered, otherwise to the main tab, and is dropped when neither exists.
                val isFullScreen = info?.get("isFullScreen") as? Boolean ?: false

                val bf = MainViewManager.findView("NAWebBrowserView") as WebBrowserFragment?
                if (bf != null) {
                    bf.onNetworkChanged(isFullScreen)
                } else {
                    val mainTabFragment = MainViewManager.findView("NAMainTabView") as MainTabFragment? ?: return
                    mainTabFragment.onNetworkChanged(isFullScreen)
                }
            }
        }
    }

    /**
     * Starts approval of a PC sign-in request from a push. fidoPending and pendingPushData are set
     * before the request so that, if the user must register first, processFidoRegister can resume
     * this same request after registration succeeds.
     */
    fun startFidoPcAuthPushCheck(
        fcmPushData: NAFcmPushData,
        completion: (FidoCallbackResult, Map<String, String>?) -> Unit
    ) {
        FileLogger.writeLog(31, "NAMainViewController fidoPCAuthPushCheck()")
        selectedAAID = ""
        fidoStatus = FidoStatus.pcAuth
        fidoPending = true
        fidoCompletion = completion
        pendingPushData = fcmPushData
        requestFidoAuthFromPc(fcmPushData)
    }

    /**
     * The request proceeds only when FIDO is available and the FIDO prompt activity is not already
     * on top; otherwise error is reported at the end. A push for another company that the user
     * also belongs to shows a notice naming that company and reports error. A company with no
     * matching department falls through to the normal lookup.
     */
    fun requestFidoAuthFromPc(fcmPushData: NAFcmPushData) {
        FileLogger.writeLog(31, "NAMainViewController reqFidoAutenticationFromPC()")

        val fidoAuthBody = fcmPushData.customData.fidoAuthBody

        if (appPassManager.isFidoAvaliable()) {
            val activityName = NAAppPassActivity::class.java.name
            if (!AppLauncher.isTopActivity(this, activityName)) {
                val cmpId = fidoAuthBody.cmpId
                if (cmpId != NAProperties.shared.cmpId) {
                    val findDepartment = NADataStore.shared.findDepartmentWithCmpId(cmpId)
                    if (findDepartment != null) {
                        val cmpName = findDepartment.cmpName
                        FileLogger.writeLog(31, "UILogin showFidoPcAuthAlert()")
                        val pcAuthDialog = NAPassDialog.Builder(this).let {
                            it.title = getString(R.string.Information)
                            it.message = getString(R.string.fido_pc_auth_alert).format(cmpName)
                            it.cancelable = false
                            it.setlabel0(R.string.Ok)
                            it.screen = NAPassDialog.Screen.HORIZONTAL
                            it.build()
                        }
                        pcAuthDialog.show()
                        // The error result is reported right after the dialog is shown, without
                        // waiting for the OK tap.
                        pcAuthDialog.setButtonListener(0, ActionClickListener(pcAuthDialog))
                        fidoCompletion?.invoke(FidoCallbackResult.error, null)
                        return
                    }
                }

                // The request is PC-type and carries the user's login info, unlike the APP-type
                // requests used at login.
                val authenticatorInfo = AuthenticatorInfo().let { info ->
                    info.userID = NAProperties.shared.userId
                    info.empId = NAProperties.shared.empId
                    info.deptId = NAProperties.shared.deptId
                    info.reqType = "PC"
                    info.deviceID = DeviceUtil.getDeviceId(getApplicationContext())
                    info.lang = NAProperties.shared.currLanguage.code
                    info.loginInfo = NAProperties.shared.toFidoLoginInfo()
                    info
                }

                appPassManager.getRegisteredAuthenticators(
                    authenticatorInfo,
                    object : NAAppPassManager.NAAppPassAuthenticatorResult {
                        override fun fail(
                            resultCode: String,
                            responseInfo: ResponseInfo
                        ) {
                            FileLogger.writeLog(31, ">>> requestFidoPcLogin fail()")
                            FileLogger.writeLog(31, ">>> resultCode = $resultCode, responseInfo = $responseInfo")
                            fidoCompletion?.invoke(FidoCallbackResult.error, null)
                        }

                        override fun success(
                            resultCode: String,
                            authenticators: List<RespAuthenticator>,
                            serverAAID: List<String>
                        ) {
                            // The server's authenticators replace the stored list, and their AAIDs
                            // become both aaIds and the allowed list for this approval.
                            registeredAuthenticators = authenticators
                            val aaIds: ArrayList<String> = ArrayList()
                            for (auth in registeredAuthenticators) {
                                aaIds.add(auth.aaID)
                            }
                            this@NAMainViewController.aaIds = aaIds

                            if (this@NAMainViewController.aaIds.size > 0 && aaIds.size > 0) {
                                FileLogger.writeLog(31, "NAMainViewController authenticationForPC()")

                                var token: String? = ""
                                var appId: String? = ""
                                try {
                                    token = fidoAuthBody.token
                                    appId = fidoAuthBody.appId
                                    FileLogger.writeLog(31, ">>> authenticators = $registeredAuthenticators")
                                } catch (ex: Exception) {
                                    FileLogger.writeLog(31, ">>> $ex")
                                }

                                // The token and app ID from the push body tie this approval to the
                                // waiting PC request. PcAuthenticationCallback receives the
                                // outcome.
                                authenticatorInfo.createFacetID(getApplicationContext())
                                authenticatorInfo.token = token!!
                                authenticatorInfo.appID = appId!!
                                authenticatorInfo.allowedAuthenticators = aaIds

                                appPassManager.authenticationForPC(
                                    this@NAMainViewController,
                                    authenticatorInfo,
                                    PcAuthenticationCallback(this@NAMainViewController)
                                )
                            } else {
                                // 등록된 인증기가 없는 경우 생체인증 등록 여부 확인
                                val builder = NAPassDialog.Builder(this@NAMainViewController)
                                builder.setTitle(getString(R.string.Information))
                                builder.setMessage(R.string.fido_not_reg)
                                builder.setCancelable(false)
                                builder.setlabel0(R.string.No)
                                builder.setlabel1(R.string.Yes)
                                builder.setScreen(NAPassDialog.Screen.HORIZONTAL)
                                val dialog = builder.build()
                                dialog.show()
                                dialog.setButtonListener(
                                    0,
                                    DialogDismissListener(
                                        dialog,
                                        MainActionRunnable(this@NAMainViewController, 15),
                                        0
                                    )
                                )
                                dialog.setButtonListener(
                                    1,
                                    DialogDismissListener(
                                        dialog,
                                        MainActionRunnable(this@NAMainViewController, 14),
                                        1
                                    )
                                )
                            }
                        }
                    }
                )
                // The server lookup runs asynchronously, so this return keeps the error below from
                // being reported while it is still pending.
                return
            }
        }

        // Reached when FIDO is unavailable or the FIDO prompt activity is already on top.
        fidoCompletion?.invoke(FidoCallbackResult.error, null)
    }

    /**
     * Asks whether to download the update and does nothing if the activity is finishing. The
     * horizontal 0–100 progress dialog is only built here; onApkDownloadConfirmed shows it once
     * the download starts. Yes goes through ClickAction with the URL, and No goes through
     * MainDialogClickListener.
     */
    fun downloadApk(activity: Activity, url: String) {
        if (activity.isFinishing) {
            return
        }

        progressDialog = ProgressDialog(activity).apply {
            setMessage("downloading...")
            isIndeterminate = false
            max = 100
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progress = 0
        }

        ThemedAlertBuilder(activity).let {
            it.setCancelable(false)
            it.setIcon(R.drawable.pop_confirm)
            it.setTitle(activity.getString(R.string.Information))
            it.setMessage(activity.getString(R.string.app_update_message))
            it.setPositiveButton(
                activity.getString(R.string.Yes),
                ClickAction(activity, this@NAMainViewController, url)
            )
            it.setNegativeButton(
                activity.getString(R.string.No),
                MainDialogClickListener(this@NAMainViewController, 0)
            )
            it.create()
        }.show()
    }

    /**
     * May be called from any thread; handling runs on the UI thread through ParamRunnable, which
     * receives this controller and the push.
     */
    fun pushMsgReceived(fcmPushData: NAFcmPushData) {
        FileLogger.writeLog(31, "pushMsgReceived()")
        FileLogger.writeLog(31, "fcmPushData = \n$fcmPushData")

        runOnUiThread(ParamRunnable(fcmPushData, this))
    }

    /**
     * Shared content is dropped unless the user is logged in. The handled flag is reset before the
     * URL check. An empty shareUrl also stops here. Otherwise the share page, mobileDomain
     * followed directly by shareUrl with no separator added, opens 300 ms later.
     */
    fun handleShareMessage() {
        FileLogger.writeLog(31, "shareMsgReceived()")

        if (!NAProperties.shared.isLogin) {
            FileLogger.writeLog(31, "로그인 상태가 아니므로 파일 공유를 취소한다.")
            return
        }

        SharedDataCollector.getInstance().handled = false

        if (NAProperties.shared.shareUrl.isEmpty()) {
            FileLogger.writeLog(31, "공유 url이 없으므로 파일 공유를 취소한다.")
            return
        }

        val shareUrl = ConstDefine.mobileDomain + NAProperties.shared.shareUrl
        handler.postDelayed(ShareUrlRunnable(shareUrl, 0), 300)
    }

    /**
     * trimIndent drops the blank first and last lines and the common indentation. For messages "A"
     * and "B" the alert text is "A\nB".
     */
    fun showEmailRegAlert(runnable: Runnable) {
        showEmailAlert(
            ("\n            " + getString(R.string.fido_error_email_reg) +
                    "\n            " + getString(R.string.fido_error_email_reg2) +
                    "\n            ").trimIndent(),
            runnable
        )
    }

    /**
     * Non-cancelable, single-button alert; the OK button dismisses the dialog and runs okAction.
     */
    fun showEmailAlert(message: String, okAction: Runnable) {
        FileLogger.writeLog(31, "showEmailAlert")
        val dialog = NAPassDialog.Builder(this).let {
            it.title = getString(R.string.Information)
            it.message = message
            it.cancelable = false
            it.setlabel0(R.string.Ok)
            it.screen = NAPassDialog.Screen.HORIZONTAL
            it.build()
        }
        dialog.show()
        dialog.setButtonListener(0, DialogDismissListener(dialog, okAction, 4))
    }

    /**
     * Button 0 is labelled No and button 1 Yes; each dismisses the dialog and runs its action, and
     * either action may be null.
     */
    fun showNoYesDialog(message: String, yesAction: Runnable?, noAction: Runnable?) {
        val dialog = NAPassDialog.Builder(this).let {
            it.title = getString(R.string.Information)
            it.message = message
            it.cancelable = false
            it.setlabel0(R.string.No)
            it.setlabel1(R.string.Yes)
            it.screen = NAPassDialog.Screen.HORIZONTAL
            it.build()
        }
        dialog.show()
        dialog.setButtonListener(0, DialogDismissListener(dialog, noAction, 5))
        dialog.setButtonListener(1, DialogDismissListener(dialog, yesAction, 6))
    }

    /**
     * trimIndent turns the indented text into three paragraphs separated by blank lines, for
     * example "A\n\nB\n\nC". cancelPopupAction is wired to the OK button and retryAction to the
     * Cancel button.
     */
    fun showFidoInitCancelAlert(cancelPopupAction: Runnable, retryAction: Runnable) {
        val message = ("\n" +
                "                 " + getString(R.string.fido_init_cancel_alert1) + "\n" +
                "                 \n" +
                "                 " + getString(R.string.fido_init_cancel_alert2) + "\n" +
                "                 \n" +
                "                 " + getString(R.string.fido_init_cancel_alert3) + "\n" +
                "                 ").trimIndent()

        showOkCancelDialog(message, R.string.Ok, R.string.Cancel, cancelPopupAction, retryAction)
    }

    /**
     * Button 0 carries the cancel label and cancelAction; button 1 carries the OK label and
     * okAction. Passing 0 for okTextId leaves the second label unset while its listener is still
     * attached.
     */
    fun showOkCancelDialog(message: String, okTextId: Int, cancelTextId: Int, okAction: Runnable, cancelAction: Runnable) {
        val dialog = NAPassDialog.Builder(this).let {
            it.title = getString(R.string.Information)
            it.message = message
            it.cancelable = false

            it.setlabel0(cancelTextId)
            if (okTextId != 0) {
                it.setlabel1(okTextId)
            }

            it.screen = NAPassDialog.Screen.HORIZONTAL
            it.build()
        }
        dialog.show()
        dialog.setButtonListener(0, DialogDismissListener(dialog, cancelAction, 2))
        dialog.setButtonListener(1, DialogDismissListener(dialog, okAction, 3))
    }

}
