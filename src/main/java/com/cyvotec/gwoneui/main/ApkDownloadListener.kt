/*
 * Drives the controller's shared progress dialog from download status callbacks and, when status 3
 * arrives, hands the file of the controller's first download item to the system package installer
 * and then finishes the activity. The controller owns both the dialog and the item list. This
 * listener updates, dismisses and clears the dialog, so the item must already be queued when
 * completion is reported. A failure code dismisses the dialog, shows a toast and sends the login
 * screen back to its permission check.
 */
package com.cyvotec.gwoneui.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.core.content.FileProvider

import app.events.StatusListener
import app.login.LoginFragment
import app.login.MainViewManager

import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.filedownload.FileDownloadItem

import java.io.File

import app.util3.FileLogger

class ApkDownloadListener internal constructor(
    private val controller: NAMainViewController,
    private val activity: Activity
) : StatusListener {
    /**
     * Accumulator for downloads that report no percentage. It grows by 0.1 per callback and is
     * floored to whole percent, so the bar moves about one step per ten callbacks.
     */
    private var progress = 0.1

    override fun onStatus(status: Int, count: Int, percent: Int) {
        try {
            when (status) {
                // download finished: hand the APK to the package installer
                3 -> {
                    controller.progressDialog?.progress = 100
                    controller.progressDialog?.dismiss()
                    controller.progressDialog = null
                    // Only the first queued item is installed. Exceptions in this block, such as
                    // an empty list, are only logged.
                    val item = controller.downloadItems[0]
                    val file = File(item.fileDownloadPath + "/" + item.fileName)
                    val intent =
                        Intent(Intent.ACTION_VIEW)
                    val uri: Uri?
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(activity, "com.honorscredit.groupware.provider", file)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } else {
                        uri = Uri.fromFile(file)
                    }
                    intent.setDataAndType(uri, "application/vnd.android.package-archive")
                    activity.startActivity(intent)
                    activity.finish()
                }
                0 -> {
                    // without a known percentage the bar creeps forward slowly
                    if (percent <= 0) {
                        progress += 0.1
                        val progress = Math.floor(progress).toInt()
                        controller.progressDialog?.progress = Math.min(progress, 100)
                    } else {
                        controller.progressDialog?.progress = percent
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger.writeLog(31, e.toString())
        }

    }

    override fun onCode(code: Int) {
        try {
            controller.progressDialog?.dismiss()
            controller.progressDialog = null
            Toast.makeText(controller, R.string.appstore_download_fail, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            FileLogger.writeLog(31, e.toString())
        }

        // This runs outside the try, so the permission check restarts even if dismissing the
        // dialog or showing the toast failed.
        val view =
            MainViewManager.findView("NALoginView") as LoginFragment?
        view?.startPermissionCheck()
    }
}
