package com.cyvotec.naonpasslib

import android.content.res.Configuration
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import android.app.Activity
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.ui.NAPassDialog
import java.util.Locale

/**
 * The dialog cannot be cancelled, so button 0 is the only way out. It sends message 10 to the
 * handler before dismissing.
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

    // Any other code falls back to Korean. "cn" and "zh" both map to Locale.CHINA.
    val changeLang = when(lang) {
        "cn" -> Locale.CHINA
        "en" -> Locale.ENGLISH
        "jp", "ja" ->  Locale.JAPAN
        "vi" ->  Locale("vi")
        "zh" ->  Locale.CHINA
        else ->  Locale.KOREA
    }

    Locale.setDefault(changeLang)
    val config = Configuration()
    config.locale = changeLang
    resources.updateConfiguration(config, resources.displayMetrics);

    NAFidoLog.log("updateConfiguration $changeLang")

}
