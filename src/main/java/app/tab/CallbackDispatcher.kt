/*
 * A single adapter that acts as the toolbar completion handler, the Firebase instance-id success
 * listener, the upload progress callback and the dialog result callback. Each public constructor
 * fixes a kind code for its target. Every override switches on that code and casts target back to
 * the type that constructor took. For any other kind the call does nothing.
 */
package app.tab

import android.content.Intent
import android.webkit.JsPromptResult
import app.login.MainViewManager
import app.settings.AppManageSettingView
import app.upload.UploadProgressCallback
import app.webview.DialogHelper.ResultCallback
import app.webview.ToolbarEventDispatcher.CompletionHandler
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult
import com.cyvotec.gwoneui.upload.NAFileUploadViewController.FileUploadThread
import com.cyvotec.gwoneui.upload.NAFileUploadViewController.UriUploadThread

/**
 * One callback class for several callers; [kind] tells which [target] it was created for.
 */
class CallbackDispatcher private constructor(
    private val kind: Int,
    private val target: Any
) : CompletionHandler,
    OnSuccessListener<InstanceIdResult>,
    UploadProgressCallback,
    ResultCallback {

    constructor(tabFragment: MainTabFragment) : this(0, tabFragment)
    constructor(settingView: AppManageSettingView) : this(1, settingView)
    constructor(thread: FileUploadThread) : this(2, thread)
    constructor(thread: UriUploadThread) : this(3, thread)
    constructor(result: JsPromptResult) : this(4, result)

    /**
     * Only kind 0 (built from a MainTabFragment) reacts here: a false result opens the quit
     * dialog, and a true one does nothing.
     */
    override fun complete(done: Boolean) {
        when (kind) {
            0 -> {
                if (!done) {
                    MainViewManager.showQuitDialog()
                }
            }
        }
    }

    override fun onResult(confirmed: Boolean, text: String?) {
        when (kind) {
            // Kind 4 settles the pending JavaScript prompt: when confirmed it passes the entered
            // text to confirm, otherwise it cancels the prompt.
            4 -> {
                val result = target as JsPromptResult
                if (confirmed) result.confirm(text) else result.cancel()
            }
        }
    }

    override fun onSuccess(instanceIdResult: InstanceIdResult) {
        when (kind) {
            // Kind 1 shares the received push token as plain text through a system chooser started
            // from the settings view.
            1 -> {
                val settingView = target as AppManageSettingView
                val token = instanceIdResult.token
                val intent = Intent(Intent.ACTION_SEND)
                intent.setType("text/*")
                intent.putExtra(Intent.EXTRA_SUBJECT, "push token")
                intent.putExtra(Intent.EXTRA_TEXT, token)
                // These flags are added to the inner send intent, not to the chooser wrapper built
                // on the next line.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                settingView.startActivity(Intent.createChooser(intent, null))
            }
        }
    }

    /**
     * Kinds 2 and 3 pass the same progress and total pair to the file or URI upload thread they
     * wrap. Other kinds ignore the call.
     */
    override fun onUploadProgress(progress: Int, total: Int) {
        when (kind) {
            2 -> {
                val thread = target as FileUploadThread
                thread.publishProgressValues(progress, total)
            }
            3 -> {
                val thread = target as UriUploadThread
                thread.publishProgressValues(progress, total)
            }
        }
    }
}
