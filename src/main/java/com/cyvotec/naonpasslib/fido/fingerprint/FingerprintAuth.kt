/*
 * Runs one fingerprint check that unlocks an AndroidKeyStore AES key and reports through a
 * FingerprintAuthDelegate. initialize must run first, because execute uses the stored activity as
 * the dialog's context and ends with an error without it. execute builds a cipher on the
 * clientId's key and shows a non-cancelable dialog whose icon and status text FingerprintUiHelper
 * updates. It then starts listening, and the helper's callback or the cancel button dismisses the
 * dialog and calls the delegate.
 */
package com.cyvotec.naonpasslib.fido.fingerprint

import android.app.Dialog
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.datastore.FidoError
import org.json.JSONObject
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Fingerprint check with a keystore cipher: an AES key per clientId in AndroidKeyStore, a dialog
 * that FingerprintUiHelper drives, and on a recognised finger the clientId encrypted with the
 * authenticated cipher ("withFingerprint", Base64) handed to the delegate.
 */
class FingerprintAuth {

    enum class CommandAction { ENCRYPT }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val CIPHER_TRANSFORMATION = "AES/CBC/PKCS7Padding"

        /** Package whose resources FingerprintUiHelper looks up by name. */
        @JvmField
        var packageName: String = ""
    }

    var mAction: CommandAction = CommandAction.ENCRYPT

    private var activity: FragmentActivity? = null
    private var dialog: Dialog? = null

    fun initialize(activity: FragmentActivity?) {
        this.activity = activity
        // A null activity clears the stored activity but leaves the previous packageName in place.
        activity?.let { packageName = it.packageName }
    }

    /**
     * Returns the stored key for this alias or creates one. The key is AES for CBC with PKCS7 and
     * requires user authentication, so a cipher built on it works only after the fingerprint check
     * passes.
     */
    private fun getKey(clientId: String): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        // AndroidKeyStore must be loaded before use; it takes no stream or password, hence null.
        keyStore.load(null)
        (keyStore.getKey(clientId, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(clientId, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build()
        )
        return keyGenerator.generateKey()
    }

    fun execute(action: CommandAction, params: JSONObject, delegate: FingerprintAuthDelegate) {
        NAFidoLog.logT("FingerprintAuth execute($action)")
        mAction = action
        // Without an activity the call ends at once with OX9999's code and no message.
        val context: Context = activity ?: return delegate.error(FidoError.OX9999.codeText.toInt(), null)
        // getString throws JSONException when clientId is missing, and this line is outside the
        // try below, so the exception reaches the caller.
        val clientId = params.getString("clientId")

        val cipher: Cipher
        try {
            cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, getKey(clientId))
        } catch (e: Exception) {
            NAFidoLog.log(">>> cipher init failed $e")
            delegate.error(FidoError.OX9999.codeText.toInt(), e.toString())
            return
        }

        val fingerprintManager = context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
        val dlg = Dialog(context)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dlg.setContentView(R.layout.fingerprint_dialog)
        dlg.setCancelable(false)
        dialog = dlg

        // The cancel handler below stops this helper before dismissing the dialog.
        lateinit var helper: FingerprintUiHelper
        helper = FingerprintUiHelper.FingerprintUiHelperBuilder(context, fingerprintManager).build(
            dlg.findViewById<ImageView>(R.id.fingerprint_icon),
            dlg.findViewById<TextView>(R.id.fingerprint_status),
            object : FingerprintUiHelper.Callback {
                override fun onAuthenticated(result: FingerprintManager.AuthenticationResult) {
                    dlg.dismiss()
                    try {
                        // The CryptoObject holds the cipher initialised above, now unlocked by the
                        // fingerprint; the clientId's UTF-8 bytes are encrypted and sent as Base64
                        // without line breaks.
                        val encrypted = result.cryptoObject.cipher.doFinal(clientId.toByteArray(Charsets.UTF_8))
                        delegate.success(JSONObject().apply {
                            put("withFingerprint", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                        })
                    } catch (e: Exception) {
                        delegate.error(FidoError.OX9999.codeText.toInt(), e.toString())
                    }
                }

                override fun onError(code: Int, errString: CharSequence?) {
                    dlg.dismiss()
                    delegate.error(code, errString?.toString())
                }
            })

        dlg.findViewById<Button>(R.id.fingerprint_cancel).setOnClickListener {
            helper.stopListening()
            dlg.dismiss()
            delegate.error(FidoError.USER_CANCEL.codeText.toInt(), context.getString(R.string.fido_err_user_cancelled))
        }
        dlg.findViewById<TextView>(R.id.fingerprint_status).setText(R.string.fingerprint_hint)
        dlg.show()
        // Listening starts only after the dialog is showing and the cancel handler is in place.
        helper.startListening(FingerprintManager.CryptoObject(cipher))
    }
}
