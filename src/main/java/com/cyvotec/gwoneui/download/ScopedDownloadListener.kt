package com.cyvotec.gwoneui.download

import android.widget.Toast
import com.honorscredit.groupware.R
import download.DownloadListener2
import app.util3.CommonUtil

/**
 * Progress callbacks for scoped storage. The finished file is handed to the controller, which
 * saves and opens it.
 */
@Suppress("DEPRECATION")
class ScopedDownloadListener internal constructor(private val controller: NAFileDownloadViewController) : DownloadListener2 {
    private var mName = ""
    private var mSize = ""
    private var mCount = ""

    override fun onStateChanged(event: Int, index: Int, progress: Int) {
        // An item's start names the record at index; the end (index is the list size) opens the
        // first record, so the list must not be empty.
        val item = controller.downloadList[0]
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
                mSize = CommonUtil.formatFileSize(controller.totalBytes)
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
                // This saves the file to MediaStore and launches a viewer. It finishes the screen
                // unless the mime type lookup fails.
                controller.openDownloadedFile(item)
            }
        }
    }

    override fun onItemDone(position: Int) {
        controller.finish()
    }
}
