/*
 * Receives share intents from other apps and passes them on to the main controller. When more than
 * ten files arrive, it shows a limit alert instead. Otherwise it copies the action, type, text and
 * stream extras into a new-task intent for NAMainViewController and then closes itself. Both the
 * first creation and onNewIntent run the same handling, so a repeated share takes the same path.
 */
package com.cyvotec.gwoneui.main

import android.content.Intent
import android.os.Parcelable
import app.menu.ThemedAlertBuilder
import app.webview2.ActionRunnable
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.components.NAViewController
import com.cyvotec.gwoneui.datastore.NADataStore
import app.util3.FileLogger

class NAShareViewController : NAViewController() {

    companion object {
        /**
         * A value of 0 for both animations in overridePendingTransition means no animation.
         */
        const val DEFAULT_FLAG = 0
    }

    override fun onInitialize() {
        FileLogger.writeLog(31, "NAShareView createView()")
        handleShareIntent()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(DEFAULT_FLAG, DEFAULT_FLAG)
    }

    fun handleShareIntent() {
        // Clears any stored push payload before the share is handed to the main controller.
        NADataStore.shared.fcmPushData = null

        val action = intent.action
        val type = intent.type
        // The file list is read only for SEND_MULTIPLE, so a single-file SEND never hits the
        // limit.
        val fileList = if (Intent.ACTION_SEND_MULTIPLE == action) intent?.getParcelableArrayListExtra<Parcelable>("android.intent.extra.STREAM") else null

        // 11 files shows the alert, and exactly 10 files are forwarded.
        if (fileList != null && 10 < fileList.size) {
            val title = getString(R.string.Information)
            val message = getString(R.string.file_share_count_limit)
            // The OK button runs this action. The alert branch does not call finish itself.
            val runnable = ActionRunnable(this)
            try {
                ThemedAlertBuilder(this, com.cyvotec.naonpasslib.R.style.Theme_AppCompat_Light_Dialog).apply {
                    setTitle(title)
                    setMessage(message)
                    setPositiveButton(R.string.Ok) { _, _ -> runnable.run() }
                    setCancelable(false)
                }.create().show()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } else {
            val intent = Intent(this, NAMainViewController::class.java).apply {
                setAction(action)
                setType(type)

                if (Intent.ACTION_SEND == action) {
                    // For a plain SEND, both the text and the single stream URI are copied, so
                    // either may be null.
                    putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(Intent.EXTRA_TEXT))

                    val uri = getIntent().getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
                    putExtra(Intent.EXTRA_STREAM, uri)

                } else if (Intent.ACTION_SEND_MULTIPLE == action) {
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, getIntent().getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM))
                }

                // NEW_TASK is set so the main screen opens in its own task rather than the sharing
                // app's task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            startActivity(intent)
            // The activity closes right after forwarding, with no animation.
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        FileLogger.writeLog(31, "NAShareView onNewIntent()")
        handleShareIntent()
    }
}
