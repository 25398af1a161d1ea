/*
 * Hosts the FIDO register, authenticate and deregister screens and drives them as a state machine
 * on a single Handler. onCreate reads the intent action, points both NAAppPassManager and
 * PagerViewModel at that handler, and starts the matching manager call. The handler receives
 * numbered states and switches fragments through the navigation controller. It often posts
 * follow-up states to viewModel.handler, which is this same handler, so one state chains into the
 * next. The flow ends only in state 10 or 11, which finish the activity and report fail or success
 * to the manager's listener.
 */
package com.cyvotec.naonpasslib

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.common.NAFidoLog.log
import com.cyvotec.naonpasslib.fido.common.NAFidoLog.logT
import com.cyvotec.naonpasslib.fido.datastore.FIDO_ACTION
import com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR
import com.cyvotec.naonpasslib.fido.datastore.FidoError
import com.cyvotec.naonpasslib.fido.fragment.FidoFragment
import com.cyvotec.naonpasslib.fido.ui.NAPassDialog
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel
import java.util.Locale

class NAAppPassActivity  : AppCompatActivity() {
    /**
     * Assigned in onCreate after setContentView, so showProgressView, closeProgressView and
     * progressVisible must not run before that.
     */
    lateinit var progressBar : ProgressBar

    /**
     * Obtained once, on first use, from NAAppPassManager.getInstance with this activity. Both the
     * handler and onCreate read its authenticatorInfo with !!, so that value must be set before
     * those paths run.
     */
    private val passManager : NAAppPassManager by lazy {
        NAAppPassManager.getInstance(this)
    }
    /**
     * Scoped to this activity's ViewModelStore; the handler writes type, authenticator,
     * confirmData and allowedAuthenticators into it.
     */
    internal val viewModel : PagerViewModel by lazy {
        ViewModelProvider(viewModelStore, defaultViewModelProviderFactory).get(PagerViewModel::class.java)
    }

    /**
     * Resolved lazily because R.id.nav_host_fragment exists only after setContentView in onCreate.
     */
    internal val navController: NavController by lazy {
        findNavController(R.id.nav_host_fragment)
    }

    // viewModel.type : 0 = 등록, 1 = 인증, 2 = 등록해지
    internal val handler = Handler { message ->
        logT("HANDLER MSG = $message")
        // Dispatches on message.what. viewModel.type ends up 0 for register, 1 for authentication
        // (including the PC variant) and 2 for deregister, and any unlisted what value is ignored.
        when (message.what) {
            0 -> {
                log(">>> FIDO_STATE.LOADING")
                navController.navigate(R.id.loadingFragment, null)
            }
            1 -> {
                log(">>> FIDO_STATE.SELECT")
                val action = passManager.authenticatorInfo!!.request
                if (action == FIDO_ACTION.register.action) {
                    viewModel.type.value = 0
                } else if (action == FIDO_ACTION.authentication.action ||
                    action == FIDO_ACTION.authenticationForPC.action) {
                    viewModel.type.value = 1
                } else {
                    viewModel.type.value = 2
                }

                log(">>> viewModel.type = " + viewModel.type.value)

                // When an aaID is stored, selection is skipped: state 1 posts itself again as 8
                // for authentication or deregistration, or as 3, 4 or 5 for registration, with the
                // parsed authenticator in obj. For example, a register request whose aaID parses
                // to PATTERN sends what 5, which opens patternFragment. An aaID that parses to
                // none of the three sends nothing.
                if (passManager.authenticatorInfo!!.aaID.isNotEmpty()) {
                    val aaID = passManager.authenticatorInfo!!.aaID
                    val msg = Message.obtain()
                    val authenticator = FIDO_AUTHENTICATOR.parse(aaID)
                    // 등록된 인증 장치가 있으면 해당 장치 화면으로 이동한다.
                    if (viewModel.type.value != 0) {  // 인증 / 등록해지
                        msg.what = 8
                        when(authenticator) {
                            FIDO_AUTHENTICATOR.FINGERPRINT -> {
                                msg.obj = FIDO_AUTHENTICATOR.FINGERPRINT
                                viewModel.handler.sendMessage(msg)
                            }
                            FIDO_AUTHENTICATOR.PATTERN -> {
                                msg.obj =FIDO_AUTHENTICATOR.PATTERN
                                viewModel.handler.sendMessage(msg)
                            }
                            FIDO_AUTHENTICATOR.PASSCODE -> {
                                msg.obj = FIDO_AUTHENTICATOR.PASSCODE
                                viewModel.handler.sendMessage(msg)
                            }
                            else -> {}
                        }
                    } else {  // 등록
                        when(authenticator) {
                            FIDO_AUTHENTICATOR.FINGERPRINT -> {
                                msg.what =  3
                                msg.obj = FIDO_AUTHENTICATOR.FINGERPRINT
                                viewModel.handler.sendMessage(msg)
                            }
                            FIDO_AUTHENTICATOR.PATTERN -> {
                                msg.what =  5
                                msg.obj =FIDO_AUTHENTICATOR.PATTERN
                                viewModel.handler.sendMessage(msg)
                            }
                            FIDO_AUTHENTICATOR.PASSCODE -> {
                                msg.what =  4
                                msg.obj =FIDO_AUTHENTICATOR.PASSCODE
                                viewModel.handler.sendMessage(msg)
                            }
                            else -> {}
                        }
                    }
                } else {
                    // Without an aaID the user must pick an authenticator. A register request
                    // copies the manager's allowed list and opens selectFragment after a 1000 ms
                    // delay on viewModel.handler; other requests take the list from
                    // authenticatorInfo and refresh the fragment already shown.
                    if (action == FIDO_ACTION.register.action) {  // register 인 경우
                        viewModel.allowedAuthenticators.value = passManager.allowedAuthenticators?.let { it.toList() }
                        viewModel.handler.postDelayed({ navController.navigate(R.id.selectFragment, null) }, 1000)
                    } else {
                        viewModel.allowedAuthenticators.value = passManager.authenticatorInfo!!.allowedAuthenticators
                        getCurrentFragment()?.update()
                    }
                    closeProgressView()
                }
            }
            14 -> {
                // arg1 0 : 재등록
                // arg1 1 : 인증
                log(">>> FIDO_STATE.SELECT_AUTHENTICATOR")
                // State 14 restarts with a newly chosen authenticator and clears the stored aaID
                // before calling the manager. PC requests fetch facet IDs instead, and an arg1
                // other than 0 or 1 starts nothing.
                showProgressView()
                navController.navigate(R.id.selectFragment, null)

                passManager.authenticatorInfo!!.aaID = ""

                if (passManager.authenticatorInfo!!.reqType == "PC") {  // 원격제어
                    passManager.reqFacetIDLists()
                } else {
                    when (message.arg1) {
                        1 -> {
                            passManager.authentication()
                        }
                        0 -> {
                            passManager.register()
                        }
                    }
                }
            }
            10 -> {  // activity를 종료시키고 listener의 fail을 호출한다.
                log(">>> FIDO_STATE.CANCEL")
                // finish() runs first. The listener then gets the response's own error code, or
                // OX9999's code when none is set.
                finish()
                val responseInfo = passManager.mResponseInfo
                log(">>> $responseInfo")
                if (responseInfo.fidoError != null) {
                    log(">>> fail ${responseInfo.fidoError}")
                    passManager.listener.fail(responseInfo.fidoError!!.codeText, responseInfo)
                } else {
                    log(">>> fail ${FidoError.OX9999}")
                    passManager.listener.fail(FidoError.OX9999.codeText, responseInfo)
                }

            }
            11 -> { // activity를 종료시키고 listener의 success를 호출한다.
                log(">>> FIDO_STATE.SUCCESS")
                // Success always reports OX0000's code together with the manager's response info.
                finish()
                passManager.listener.success(FidoError.OX0000.codeText, passManager.mResponseInfo)
            }

            17 -> {
                log(">>> FIDO_STATE.ALERT")
                // The alert cannot be cancelled, and its button sends state 10, so this state
                // always ends in the fail path.
                val msg = passManager.mResponseInfo.toErrorMsg(this)
                showErrorAlert(msg, viewModel.handler)
            }
            16 -> {
                log(">>> FIDO_STATE.MOVE_COMPLETE")
                // A registration shows completeFragment with viewModel.autoClose set; other
                // requests go straight to state 11 and finish.
                if ( passManager.authenticatorInfo!!.request == FIDO_ACTION.register.action) {  // register 인 경우
                    viewModel.autoClose = true
                    navController.navigate(R.id.completeFragment, null)
                } else {
                    viewModel.handler.sendEmptyMessage(11)
                }
            }
            12 -> {
                log(">>> FIDO_STATE.DEREG_COMPLETE")
                // Completing a deregistration reuses state 11 and reports success like any other
                // request.
                viewModel.handler.sendEmptyMessage(11)
            }
            8 -> {
                log(">>> FIDO_STATE.AUTH")
                closeProgressView()
                var aaID = ""
                // Messages posted by state 1 carry the authenticator in obj, and its code becomes
                // the aaID; without one, the stored aaID is used. Either way, that aaID is passed
                // to loadLocalData before a screen is chosen.
                if (message.obj is FIDO_AUTHENTICATOR) {
                    val authenticator = message.obj as FIDO_AUTHENTICATOR
                    aaID = authenticator.code
                } else {
                    aaID = passManager.authenticatorInfo!!.aaID
                }
                log(">>> aaID = $aaID")
                passManager.loadLocalData(aaID)
                // Deregistration is also driven through authentication(), so only the request
                // field tells type 2 apart from type 1 here.
                if ( passManager.authenticatorInfo!!.request == FIDO_ACTION.deregister.action) {  // deregister 인 경우
                    viewModel.type.value = 2
                } else {
                    viewModel.type.value = 1
                }

                viewModel.confirmData.value = passManager.authenticatorInfo!!.confirmData
                viewModel.authenticator.value = FIDO_AUTHENTICATOR.parse(aaID)

                val fragment = getCurrentFragment()
                var name = ""
                if (fragment != null && fragment.name != null) {
                    name = fragment.name!!
                }
                // If the first child fragment is already one of the three authenticator screens,
                // it is updated in place. Otherwise the screen for the parsed aaID is opened with
                // "update" set to true.
                if (name == "FingerprintFragment"|| name == "PinFragment"|| name == "PatternFragment") { // 이미 인증 화면인 경우 화면을 갱신한다.
                    fragment!!.update()
                } else {
                    val bundle = Bundle()
                    bundle.putBoolean("update", true)
                    when(FIDO_AUTHENTICATOR.parse(aaID)) {
                        FIDO_AUTHENTICATOR.FINGERPRINT -> navController.navigate(R.id.fingerprintFragment, bundle)
                        FIDO_AUTHENTICATOR.PATTERN -> navController.navigate(R.id.patternFragment, bundle)
                        FIDO_AUTHENTICATOR.PASSCODE -> navController.navigate(R.id.pinFragment, bundle)
                        else -> {}
                    }
                }
            }
            3, 4, 5 -> {    // 인증 장치 등록
                log(">>> FIDO_STATE.REG_FP ...")
                closeProgressView()
                // Only obj picks the screen here; the what values 3, 4 and 5 just group the case.
                // A non-authenticator obj leaves viewModel.authenticator unchanged and opens no
                // screen.
                if (message.obj is FIDO_AUTHENTICATOR) {
                    val authenticator = message.obj as FIDO_AUTHENTICATOR
                    viewModel.authenticator.value = authenticator
                }

                viewModel.type.value = 0
                val fragment = getCurrentFragment()
                var name = ""
                if (fragment != null && fragment.name != null) {
                    name = fragment.name!!
                }
                if (name == "FingerprintFragment" || name == "PinFragment" || name == "PatternFragment") {    // 이미 인증 화면인 경우 화면을 갱신한다.
                    fragment!!.update()
                } else {
                    val bundle = Bundle()
                    bundle.putBoolean("update", true)
                    if (message.obj == FIDO_AUTHENTICATOR.FINGERPRINT) {
                        navController.navigate(R.id.fingerprintFragment, bundle)
                    } else if (message.obj == FIDO_AUTHENTICATOR.PASSCODE) {
                        navController.navigate(R.id.pinFragment, bundle)
                    } else if (message.obj == FIDO_AUTHENTICATOR.PATTERN) {
                        navController.navigate(R.id.patternFragment, bundle)
                    }
                }
            }
            13 -> {
                log(">>> FIDO_STATE.RETRY")
                showProgressView()
                // State 13 requires obj to be a FIDO_AUTHENTICATOR. Its code replaces the stored
                // aaID before the request is sent again.
                val authenticator = message.obj as FIDO_AUTHENTICATOR
                passManager.authenticatorInfo!!.aaID = authenticator.code

                log(">>> passManager.authenticatorInfo.aaID = " + passManager.authenticatorInfo!!.aaID)
                log(">>> viewModel.type = " + viewModel.type.value)

                if (passManager.authenticatorInfo!!.reqType == "PC") {  // 원격제어
                    passManager.reqFacetIDLists()
                } else {
                    // arg1 0 re-registers, 1 and 2 both re-authenticate, and any other value sends
                    // nothing.
                    when (message.arg1) {
                        0 -> {  // 재 등록인 경우
                            passManager.register()
                        }
                        2 -> { // 재 인증
                            passManager.authentication()
                        }
                        1 -> { // 재 인증
                            passManager.authentication()
                        }
                    }
                }
            }
        }
        // Returning true tells Handler that the message was consumed, so handleMessage is not
        // called for it.
        true
    }

    /**
     * Looks at the child fragments of the primary navigation fragment and returns the first one as
     * a FidoFragment. It returns null when there is no primary fragment or when the first child is
     * another type.
     */
    fun getCurrentFragment(): FidoFragment? {
        var fragment: FidoFragment? = null
        log("current fragments = " + supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.fragments)
        val fragments = supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.fragments
        if (fragments != null) {
            fragment = fragments[0] as? FidoFragment
        }
        return fragment
    }

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        // The language is applied before super.onCreate and setContentView, so the layout and
        // strings are inflated with the chosen locale.
        updateConfiguration(passManager.lang)
        super.onCreate(savedInstanceState)
        logT("--------------------NAAppPassActivity onCreate()--------------------")
        setContentView(R.layout.activity_apppass)
        // Both handler references are set before the manager calls below, so states sent through
        // the manager or the view model reach this handler.
        passManager.handler = handler
        viewModel.handler = handler

        progressBar = findViewById(R.id.main_progressBar)

        // A missing action becomes "", which matches no branch, so nothing starts and the activity
        // stays open.
        action = if (intent.action != null) { intent.action!! } else { "" }
        log(">>> action = $action")
        // Registration opens no screen here and leaves the progress bar unchanged before calling
        // register().
        if (action == FIDO_ACTION.register.action) {  // fido 등록 요청
            passManager.register()
        } else if (action == FIDO_ACTION.authentication.action) {  // fido 인증 요청
            // Authentication goes straight to the screen for a stored aaID: each of the three aaID
            // strings routes to the fingerprint, pin or pattern screen, and any other value opens
            // selectFragment.
            showProgressView()

            // 등록된 인증 장치가 있으면 해당 장치 화면으로, 없으면 선택 화면으로 이동한다.
            when(passManager.authenticatorInfo!!.aaID) {
                "0000#0002" -> navController.navigate(R.id.fingerprintFragment, null)
                "0000#0004" -> navController.navigate(R.id.pinFragment, null)
                "0000#0008" -> navController.navigate(R.id.patternFragment, null)
                else -> navController.navigate(R.id.selectFragment, null)
            }
            passManager.authentication()
        } else if (action == FIDO_ACTION.deregister.action) {  // fido 등록해지 요청
            showProgressView()
            // Deregistration uses the same mapping but has no fallback, so an unmatched aaID
            // leaves the current destination unchanged; it then also calls authentication().
            when (passManager.authenticatorInfo!!.aaID) {
                "0000#0002" ->navController.navigate(R.id.fingerprintFragment, null)
                "0000#0004" ->navController.navigate(R.id.pinFragment, null)
                "0000#0008" ->navController.navigate(R.id.patternFragment, null)
            }
            passManager.authentication()
        } else if (action == FIDO_ACTION.authenticationForPC.action) { // 원격제어
            showProgressView()
            navController.navigate(R.id.selectFragment, null)
            // 현재 단말의 인증 장치목록에서 allowAuthenticator 목록과  가용가능인 장치목록을 비교하여 지원 가능한 리스트만 넘겨준다.
            passManager.getAvailableLocalAuthenticators()
            // Keeps only authenticators present in both lists. For example, locally available [A,
            // B] and requested [B, C] leave [B].
            passManager.allowedAuthenticators.retainAll(passManager.authenticatorInfo!!.allowedAuthenticators) // localauthenticator and input authenticator
            passManager.reqFacetIDLists()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        logT("NAAppPassActivity onDestroy()")
    }

    /**
     * With no super call, the back key neither pops a screen nor finishes the activity; the flow
     * can end only through states 10 and 11.
     */
    override fun onBackPressed() {
        // 뒤로가기 버튼으로 activity가 종료되지 않도록 한다.
    }

    fun showProgressView() {
        progressBar.visibility = View.VISIBLE
    }

    fun closeProgressView() {
        progressBar.visibility = View.GONE
    }

    /**
     * Returns progressBar's raw View visibility constant, for example View.GONE after
     * closeProgressView.
     */
    val progressVisible : Int
        get() = progressBar.visibility

    /**
     * Set once in onCreate from the intent; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var action : String
}

/**
 * Shows a non-cancelable, one-button dialog. Pressing the button sends message 10 to the given
 * handler and then dismisses the dialog.
 */
fun AppCompatActivity.showErrorAlert(errorMessage: String, handler : Handler) {
    val dialog = NAPassDialog.Builder(this)
        .setTitle(R.string.fido_info)
        .setMessage(errorMessage)
        .setCancelable(false)
        .setlabel0(R.string.fingerprint_dialog_ok)
        .build()
    dialog.show()
    dialog.setButtonListener(0, View.OnClickListener {
        handler.sendEmptyMessage(10)
        dialog.dismiss()
    })
}

fun Activity.updateConfiguration(lang: String) {

    // "cn" and "zh" both map to Locale.CHINA, and "jp" and "ja" both map to Locale.JAPAN. Any
    // other code, including an empty one, falls back to Locale.KOREA.
    val changeLang = when(lang) {
        "cn" -> Locale.CHINA
        "en" -> Locale.ENGLISH
        "jp", "ja" ->  Locale.JAPAN
        "vi" ->  Locale("vi")
        "zh" ->  Locale.CHINA
        else ->  Locale.KOREA
    }

    // Sets both the JVM default locale and this activity's resources configuration, so string
    // lookups and locale-dependent formatting use the same language.
    Locale.setDefault(changeLang)
    val config = Configuration()
    config.locale = changeLang
    resources.updateConfiguration(config, resources.displayMetrics);

    NAFidoLog.log("updateConfiguration $changeLang")

}
