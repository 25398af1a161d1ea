/*
 * Shows a download's progress in the controller's dialog and, when the download finishes, opens
 * the first record straight from its file path. The download manager calls onStateChanged with an
 * event code. Each item-start event stores name, size and count text in three fields, and later
 * progress events redraw the dialog from those fields. So nothing but the percent shows until a
 * start event has arrived. The finish event builds a view intent, asks the media scanner to index
 * the file, launches a viewer or a market search, and then closes the controller.
 */
package com.cyvotec.gwoneui.download

import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import android.widget.Toast
import com.honorscredit.groupware.R
import download.DownloadListener2
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import app.util3.AppLauncher
import app.util3.CommonUtil
import app.util3.FileLogger
import app.util.CommonUtils

@Suppress("DEPRECATION")
class LegacyDownloadListener internal constructor(private val controller: NAFileDownloadViewController) : DownloadListener2 {
    /**
     * These three fields hold the text from the latest item-start event so that each progress
     * event can repaint the whole dialog. Before the first start event they stay empty.
     */
    private var mName = ""
    private var mSize = ""
    private var mCount = ""

    override fun onStateChanged(event: Int, index: Int, progress: Int) {
        // An item's start names the record at index; the end (index is the list size) opens the
        // first record, so the list must not be empty.
        val item = controller.downloadList[0]
        // A negative progress is shown as zero, so -1 gives "(0%)".
        val pct = if (progress < 0) 0 else progress

        // 0: progress update, 1: item started, 3: download finished, 4: an item failed
        when (event) {
            0 -> {
                controller.progressDialog.setFileName(mName)
                controller.progressDialog.setCountText(mCount)
                controller.progressDialog.setSizeAndPercent(mSize, "($pct%)")
                controller.progressDialog.setProgress(pct)
            }
            1 -> {
                mName = controller.downloadList[index].fileName
                // The size text is controller.totalBytes, a single value shared by all items, not
                // the size of the record at index.
                mSize = CommonUtil.formatFileSize(controller.totalBytes)
                // The count is one-based: index 0 of 3 records shows "1/3".
                mCount = (index + 1).toString() + "/" + controller.downloadList.size
                controller.progressDialog.setFileName(mName)
                controller.progressDialog.setSizeAndPercent(mSize, "(0%)")
                controller.progressDialog.setProgress(0)
                controller.progressDialog.setCountText(mCount)
            }
            4 -> Toast.makeText(controller, controller.getString(R.string.download_failed, controller.downloadList[index].fileName), Toast.LENGTH_LONG).show()
            3 -> {
                controller.progressDialog.setSizeAndPercent(mSize, "(100%)")
                controller.progressDialog.setProgress(100)

                try {
                    FileLogger.writeLog(31, "saveFileAndExecute()")
                    // The path is built from the first record only, so with several items only
                    // that record is opened.
                    val outputFile = File(item.downloadPath + "/" + item.fileName)
                    val intent = Intent(Intent.ACTION_VIEW)
                    // From Android N on, the app's FileProvider supplies a content URI, which the
                    // read-grant flag added below lets the viewer open. Older versions pass a
                    // plain file URI.
                    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileProvider.getUriForFile(
                            controller, "com.honorscredit.groupware.provider", outputFile
                        )
                    } else {
                        Uri.fromFile(outputFile)
                    }
                    var mimetype: String? = null
                    try {
                        mimetype = CommonUtils.getMimeType(URLEncoder.encode(uri.toString(), "UTF-8"))
                    } catch (e: UnsupportedEncodingException) {
                        FileLogger.writeLog(31, e.toString())
                    }
                    FileLogger.writeLog(31, "outputFile : $outputFile")
                    FileLogger.writeLog(31, "uri : $uri")
                    FileLogger.writeLog(31, "mimeType : $mimetype")
                    // Only a failed encoding leaves no mime type (an unknown one is
                    // application/octet-stream); then it returns without finishing.
                    if (mimetype == null) return

                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(uri, mimetype)

                    // With a null callback the scan's result is ignored, and the code goes on
                    // without waiting for it.
                    MediaScannerConnection.scanFile(
                        controller.applicationContext,
                        arrayOf(outputFile.absolutePath),
                        null,
                        null
                    )

                    // Checked before starting, so a missing viewer falls back to a market search
                    // by the text after the last dot.
                    if (intent.resolveActivity(controller.packageManager) != null) {
                        controller.startActivity(intent)
                    } else {
                        val name = item.fileName
                        val pos = name.lastIndexOf('.')
                        if (pos > -1 && pos < item.fileName.length) {
                            AppLauncher.openMarketSearch(controller, name.substring(pos + 1))
                        }
                    }
                    // This runs after the viewer or the market search, and also when the name has
                    // no dot. An exception thrown earlier skips it and leaves the screen open.
                    controller.finish()

                } catch (e: Exception) {
                    // Any failure while opening is only logged, and the dialog stays at 100%.
                    FileLogger.writeLog(31, e.toString())
                }
            }
        }
    }

    /**
     * The download manager calls this only when the download is cancelled; the screen closes.
     */
    override fun onItemDone(position: Int) {
        controller.finish()
    }
}
