/*
 * Drives the fingerprint screen of the FIDO flow: it checks whether the device can use
 * fingerprints, then runs a fingerprint ENCRYPT command, sends the user to security settings, or
 * reports an error. The entry point is update(). It runs from onActivityCreated when the "update"
 * argument is true, and from onResume after the user comes back from settings. update() sets the
 * title from the view model's type and then calls checkFingerprint(). The startSettingFP flag
 * links the settings button to onResume, and binding must be inflated in onCreateView before any
 * of this runs.
 */
package com.cyvotec.naonpasslib.fido.fragment

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LifecycleOwner
import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.databinding.ContentRegFpBinding
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR
import com.cyvotec.naonpasslib.fido.datastore.FidoError
import com.cyvotec.naonpasslib.fido.fingerprint.FPManager
import com.cyvotec.naonpasslib.fido.fingerprint.FingerprintAuth
import com.cyvotec.naonpasslib.fido.fingerprint.FingerprintAuthDelegate
import com.cyvotec.naonpasslib.fido.ui.NAPassDialog
import org.json.JSONException
import org.json.JSONObject

internal class FingerprintFragment: FidoFragment("FingerprintFragment") {

    /**
     * Assigned in onCreateView; update, showProgress and hideProgress all write to it, so calling
     * them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ContentRegFpBinding

    private val fingerprintAuth = FingerprintAuth()

    /**
     * Set only when the user is sent to the system security settings, so the next onResume re-runs
     * the fingerprint check once.
     */
    private var startSettingFP = false

    private fun checkFingerprint() {
        NAFidoLog.logT("FingerprintFragment checkFingerprint()")

        // The authenticator is initialized with the host activity on every check, before execute
        // is called below.
        fingerprintAuth.initialize(activity)

        val availableType = FPManager.checkFingerprintAvailable(context)
        // 2: fingerprint enrolled, 1: no fingerprint enrolled, anything else: not supported
        when (availableType) {
            2 -> {
                NAFidoLog.log(">>> TYPE_ENROLL")
                try {
                    val jParam = JSONObject().apply {
                        put("clientId", "fido")
                    }
                    // The result comes back asynchronously through the delegate rather than as a
                    // return value.
                    fingerprintAuth.execute(FingerprintAuth.CommandAction.ENCRYPT, jParam, object: FingerprintAuthDelegate {
                        override fun success(jsuccess: JSONObject) {
                            NAFidoLog.log(">>> success()")
                            NAFidoLog.log(">>> jsuccess = $jsuccess")
                            // Moves on to check only while the pending action is still ENCRYPT; a
                            // null type is passed as 0.
                            if (fingerprintAuth.mAction == FingerprintAuth.CommandAction.ENCRYPT) {
                                check(this@FingerprintFragment::showProgress, this@FingerprintFragment::hideProgress, viewModel.type.value ?: 0, FIDO_AUTHENTICATOR.FINGERPRINT)
                            }
                        }

                        override fun error(errorCode: Int, error: String?) {
                            NAFidoLog.log(">>> errorCode = $errorCode, error = $error")

                            // The numeric error code is turned into its string form because
                            // FidoError.parse takes a string.
                            val fidoError = FidoError.parse(errorCode.toString())

                            showErrorAlert(this@FingerprintFragment, viewModel.type.value, FIDO_AUTHENTICATOR.FINGERPRINT, fidoError, viewModel.handler)
                        }

                    })

                } catch (exception: JSONException) {
                    NAFidoLog.log(">>> $exception")

                    // A failure while building the JSON parameters is reported as the generic
                    // OX9999 error.
                    showErrorAlert(this, viewModel.type.value, FIDO_AUTHENTICATOR.FINGERPRINT, FidoError.OX9999, viewModel.handler)
                }
            }
            1 -> {
                NAFidoLog.log(">>> FP_NOT_ENROLL")
                // The dialog cannot be cancelled, so the user must choose either settings (button
                // 0) or cancel (button 1).
                val permitDlg = NAPassDialog.Builder(context)
                    .setTitle(R.string.fido_info)
                    .setMessage(R.string.fido_error_not_enroll_fp)
                    .setCancelable(false)
                    .setlabel0(R.string.fingerprint_dialog_ok)
                    .setlabel1(R.string.fingerprint_dialog_cancel)
                    .build()
                permitDlg.show()

                permitDlg.setButtonListener(0, object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        val intent = Intent(Settings.ACTION_SECURITY_SETTINGS).apply {
                            // The settings screen is started in a new task.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        startActivity(intent)
                        // Set after launching settings so that onResume, on return, calls update()
                        // and checks for a newly enrolled fingerprint.
                        startSettingFP = true
                        permitDlg.dismiss()
                    }
                })

                permitDlg.setButtonListener(1, object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        showErrorAlert(this@FingerprintFragment, viewModel.type.value, FIDO_AUTHENTICATOR.FINGERPRINT, FidoError.FP_NOT_ENROLL, viewModel.handler)
                        permitDlg.dismiss()
                    }

                })
            }
            else -> {
                NAFidoLog.log(">>> TYPE_NOT_SUPPORTED")

                // Any value other than 1 or 2 ends up here as not supported.
                showErrorAlert(this, viewModel.type.value, FIDO_AUTHENTICATOR.FINGERPRINT, FidoError.FP_NOT_SUPPORTED, viewModel.handler)
            }
        }
    }

    fun hideProgress() {
        binding.fpProgress.visibility = View.GONE
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (viewModel.authenticator.value == FIDO_AUTHENTICATOR.FINGERPRINT) {
            // Only type 0 picks the fp1 title; any other value, including null, picks fp2.
            if (viewModel.type.value == 0) {
                binding.regFpBackgroundTitle.text = getText(R.string.fido_authenticator_fp1)
            } else {
                binding.regFpBackgroundTitle.text = getText(R.string.fido_authenticator_fp2)
            }
        }

        // arguments is null-checked first, so requireArguments cannot throw here; without the
        // flag, nothing starts the check at creation.
        if (arguments != null && requireArguments().getBoolean("update")) {
            update()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        NAFidoLog.logT("FingerprintFragment onCreateView()")
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.content_reg_fp, container, false)
        val view: ViewGroup = binding.root as ViewGroup

        binding.viewmodel = viewModel
        binding.fragment = this
        // The context is cast to LifecycleOwner, so the fragment must be hosted by a context that
        // implements it, or this throws ClassCastException.
        binding.lifecycleOwner = context as LifecycleOwner

        return view
    }

    override fun onResume() {
        super.onResume()
        NAFidoLog.log("FingerprintFragment onResume()")
        if (startSettingFP) {
            update()
        }
        // Cleared on every resume so that ordinary resumes do not repeat the check.
        startSettingFP = false
    }

    fun showProgress() {
        binding.fpProgress.visibility = View.VISIBLE
    }

    override fun update() {
        NAFidoLog.logT("FingerprintFragment update()")

        // Both the title change and checkFingerprint() run only when the selected authenticator is
        // FINGERPRINT.
        if (viewModel.authenticator.value == FIDO_AUTHENTICATOR.FINGERPRINT) {
            if (viewModel.type.value == 0) {
                binding.regFpBackgroundTitle.text = getText(R.string.fido_authenticator_fp1)
            } else {
                binding.regFpBackgroundTitle.text = getText(R.string.fido_authenticator_fp2)
            }
            checkFingerprint()
        }
    }
}
