/*
 * Extension functions on FidoFragment that show an error dialog, switch the screen to immersive
 * full screen, and run the FIDO register, authentication-check or deregistration flow. check()
 * calls passManager with result callbacks, and each failure callback goes to showErrorAlert. That
 * function turns the dialog's button presses into messages on viewModel.handler. startWork runs
 * before the delayed flow starts, and endWork runs inside the result callback before any UI step.
 */
package com.cyvotec.naonpasslib.fido.fragment

import android.os.Handler
import android.os.Message
import android.view.View
import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR
import com.cyvotec.naonpasslib.fido.datastore.FidoError
import com.cyvotec.naonpasslib.fido.http.ResponseInfo
import com.cyvotec.naonpasslib.fido.ui.NAPassDialog

/**
 * Builds the dialog text from the server message and code, so resultMsg "X" with resultCode "500"
 * becomes "X\n(result: 500)".
 */
fun FidoFragment.showErrorAlert(type: Int?, authenticator: FIDO_AUTHENTICATOR, responseInfo: ResponseInfo, handler: Handler) {
    showErrorAlert(type, authenticator, responseInfo.resultMsg + "\n(result: ${responseInfo.resultCode})", handler)
}

/**
 * Same layout as the ResponseInfo form, but the text comes from the error's string resource and
 * its codeText.
 */
fun FidoFragment.showErrorAlert(type: Int?, authenticator: FIDO_AUTHENTICATOR, error: FidoError, handler: Handler) {
    showErrorAlert(type, authenticator, getString(error.errorMessageId) + "\n(result: ${error.codeText})", handler)
}

// The error form in call form, with the fragment as first argument, as the fragments call it.
@JvmName("showErrorAlertOf")
fun showErrorAlert(fragment: FidoFragment, type: Int?, authenticator: FIDO_AUTHENTICATOR, error: FidoError, handler: Handler) =
    fragment.showErrorAlert(type, authenticator, error, handler)

/**
 * The Message carries the authenticator in obj and the type in arg1, with null stored as 0, so a
 * receiver of what 13 (retry) or 14 (select) can tell which flow and authenticator failed. Cancel
 * sends a bare what 10 with neither value.
 */
fun FidoFragment.showErrorAlert(type: Int?, authenticator: FIDO_AUTHENTICATOR, errorMessage: String, handler: Handler) {
    val msg = Message.obtain()
    msg.obj = authenticator
    msg.arg1 = type ?: 0

    // null and 0 use cancel1, 2 uses cancel3, and any other value, such as 1, uses cancel2.
    val cancelLabel = when (type ?: 0) {
        0 -> getString(R.string.fido_authenticator_cancel1)
        2 -> getString(R.string.fido_authenticator_cancel3)
        else -> getString(R.string.fido_authenticator_cancel2)
    }
    val dialogBuilder = NAPassDialog.Builder(context)
        .setTitle(R.string.fido_info)
        .setMessage(errorMessage)
        .setCancelable(false)
        .setlabel0(R.string.fido_authenticator_retry)
        .setlabel2(cancelLabel)
    // The select button exists only when type is not 2, and null counts as not 2. The same
    // condition guards its listener below, so a listener is attached only when the button exists.
    if (type == null || type != 2) dialogBuilder.setlabel1(R.string.fido_authenticator_select)

    val dialog = dialogBuilder.build()
    dialog.show()

    // Retry and select share the one msg object and each sets what just before sending.
    dialog.setButtonListener(0) {
        msg.what = 13
        handler.sendMessage(msg)

        dialog.dismiss()
    }

    dialog.setButtonListener(2) {
        handler.sendEmptyMessage(10)
        dialog.dismiss()
    }

    if (type == null || type != 2) {
        dialog.setButtonListener(1) {
            msg.what = 14
            handler.sendMessage(msg)
            dialog.dismiss()
        }
    }
}

fun FidoFragment.forceFullScreen() {
    // ORs the four immersive flags into the current visibility, so flags already set are kept. If
    // the activity, window or decor view is missing, the chain yields null and nothing is written.
    val flags: Int? = activity?.window?.decorView?.systemUiVisibility?.or(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        ?.or(View.SYSTEM_UI_FLAG_FULLSCREEN)
        ?.or(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        ?.or(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    flags?.let { activity?.window?.decorView?.systemUiVisibility = it }
}

/**
 * startWork runs at once and the flow runs 500 ms later on viewModel.handler. For type 0, 1 or 2,
 * every success and failure callback calls endWork. Any other type runs no branch, so endWork is
 * never called.
 */
fun FidoFragment.check(startWork: (() -> Unit), endWork: (() -> Unit), type: Int, authenticator: FIDO_AUTHENTICATOR) {
    NAFidoLog.log("check()")
    startWork.invoke()
    viewModel.handler.postDelayed({
        when (type) {
            0 -> {  // 등록
                // The authenticator code and data are stored in authenticatorInfo before the
                // request. The certificate under the user key is then deleted and recreated, so a
                // fresh one is registered.
                passManager.authenticatorInfo.aaID = FIDO_AUTHENTICATOR.code(authenticator)
                passManager.authenticatorInfo.confirmData = authenticator.data

                val userAAID = passManager.getUserAAIDKey()
                passManager.deleteCertificate(userAAID)
                passManager.createCertificate(userAAID)

                passManager.registerResponse(FIDO_AUTHENTICATOR.code(authenticator), object : NAAppPassManager.NAAppPassResult {
                    override fun success(resultCode: String, `object`: ResponseInfo) {
                        NAFidoLog.log("registerResponse() success")
                        // The local save result is only logged, and the success path continues
                        // either way.
                        val local: Boolean = passManager.saveLocalData()
                        NAFidoLog.log(">>> 로컬 저장 결과 = $local")
                        endWork.invoke()
                        // autoClose is cleared and the type is recorded before message 16 is sent.
                        viewModel.type.value = type
                        viewModel.autoClose = false
                        viewModel.handler.sendEmptyMessage(16)
                    }
                    override fun fail(resultCode: String, `object`: ResponseInfo) {
                        endWork.invoke()
                        showErrorAlert(type, authenticator, `object`, viewModel.handler)
                    }
                })
            }
            1 -> {  // 등록 확인
                passManager.authenticationResponse(FIDO_AUTHENTICATOR.code(authenticator), object : NAAppPassManager.NAAppPassResult {
                    override fun success(resultCode: String, `object`: ResponseInfo) {
                        NAFidoLog.log("authenticationResponse() success")
                        endWork.invoke()
                        viewModel.type.value = type
                        viewModel.autoClose = false
                        viewModel.handler.sendEmptyMessage(16)
                    }
                    override fun fail(resultCode: String, `object`: ResponseInfo) {
                        endWork.invoke()
                        showErrorAlert(type, authenticator, `object`, viewModel.handler)
                    }
                })
            }
            2 -> {  // 등록 해제
                // Deregistration starts only after authentication succeeds. Only after deRegister
                // succeeds are the certificate and SEED data deleted, and message 12 goes to
                // passManager.handler instead of viewModel.handler. A failure at either step shows
                // the dialog with type 2, so it has no select button.
                passManager.authenticationResponse(FIDO_AUTHENTICATOR.code(authenticator), object : NAAppPassManager.NAAppPassResult {
                    override fun success(resultCode: String, `object`: ResponseInfo) {
                        passManager.deRegister(object : NAAppPassManager.NAAppPassResult {
                            override fun success(resultCode: String, `object`: ResponseInfo) {
                                endWork.invoke()
                                passManager.deleteCertificate(passManager.getUserAAIDKey())
                                passManager.saveMethod.deleteSEEDData(passManager.context, passManager.comanyURL, passManager.authenticatorInfo)
                                passManager.handler.sendEmptyMessage(12)
                            }
                            override fun fail(resultCode: String, `object`: ResponseInfo) {
                                endWork.invoke()
                                showErrorAlert(type, authenticator, `object`, viewModel.handler)
                            }
                        })
                    }
                    override fun fail(resultCode: String, `object`: ResponseInfo) {
                        endWork.invoke()
                        showErrorAlert(type, authenticator, `object`, viewModel.handler)
                    }
                })
            }
        }
    }, 500)
}
