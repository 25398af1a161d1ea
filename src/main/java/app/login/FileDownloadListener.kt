/*
 * Receives download status events for the login screen's file list and passes finished files to
 * LoginFragment.applyMobileImageStatic; cancel codes are only logged.
 */
package app.login

import app.events.StatusListener
import app.util3.FileLogger
import com.cyvotec.gwoneui.filedownload.FileDownloadItem

class FileDownloadListener(private val loginView: LoginFragment) : StatusListener {
    override fun onStatus(notiType: Int, downloadIndex: Int, type: Int) {
        when (notiType) {
            3 -> {
                // downloadIndex is used directly as a position in loginView.downloadList, so an
                // out-of-range index throws here.
                val item: FileDownloadItem = loginView.downloadList[downloadIndex]
                val filePath = item.fileDownloadPath + "/" + item.fileName
                val fileId = item.fileId

                loginView.applyMobileImageStatic(filePath, fileId)
            }

            else -> {}
        }
    }

    override fun onCode(code: Int) {
        FileLogger.writeLog(31, "onDownloadCanceled = $code")

    }
}
