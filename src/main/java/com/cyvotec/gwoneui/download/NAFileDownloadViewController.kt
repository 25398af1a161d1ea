/*
 * Runs a batch download screen. It reads items from the launching intent, keeps only those whose
 * name resolves inside their download folder, and turns them into records. It then hands the
 * records to a download manager together with the session cookie and the user agent.
 * AppConfig.isScopedStorage() decides which listener gets the events. Both listeners read
 * downloadList, totalBytes and progressDialog from here, so these are filled before startDownload.
 * The scoped path ends in openDownloadedFile, which copies the file into MediaStore Downloads and
 * opens it. Closing the dialog sets the manager's static cancel flag and closes the screen.
 */
package com.cyvotec.gwoneui.download

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.components.NAViewController
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.filedownload.FileDownloadItem
import config.AppConfig
import download.FileDownloadManager
import download.FileRecord
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import app.util3.AppLauncher
import app.util3.FileLogger
import app.util3.SessionCookies
import app.login.DownloadScreen
import app.login.FileSendRecvStatusView
import app.util.CommonUtils

class NAFileDownloadViewController : NAViewController(), DownloadScreen {

    override val containerId = R.id.download_container

    /**
     * The listeners share this dialog. It is shown only after startDownload returns without
     * throwing.
     */
    internal val progressDialog = FileSendRecvStatusView.newInstance()
    internal val downloadList = ArrayList<FileRecord>()
    /**
     * This is overwritten for each accepted item, so it holds the last one's fileSize, not a sum:
     * sizes 100 and 200 leave 200.
     */
    internal var totalBytes = 0L

    override fun onInitialize() {
        setContentView(R.layout.content_download_main)

        progressDialog.setListener(this)
        progressDialog.setPendingTitle(getString(R.string.downloading))
        progressDialog.setDialogTitle(getString(R.string.downloading))

        // Without an "items" extra, onInitialize returns. No download starts, the dialog is never
        // shown and the screen stays open.
        val items = intent?.getParcelableArrayListExtra<FileDownloadItem>("items")
            ?: return

        for (item in items) {
            // A rejected item is logged and left out, so the count shown by the listeners covers
            // accepted records only.
            if (!isInsideFolder(item.fileDownloadPath, item.fileName)) {
                FileLogger.writeLog(31, "skip file outside download folder : ${item.fileName}")
                continue
            }
            val record = FileRecord()
            // The record's fileSize gets item.extension, while item.fileSize goes to totalBytes.
            record.fileSize = item.extension
            record.downloadPath = item.fileDownloadPath
            record.fileName = item.fileName
            // filePath carries the item's source URL.
            record.filePath = item.fileUrl
            totalBytes = item.fileSize
            downloadList.add(record)
        }

        if (AppConfig.isScopedStorage()) {
            FileLogger.writeLog(31, "executeDownloadForScopedStoragePrivate()")
            try {
                NAProperties.shared
                val cookie = SessionCookies.getCookies(ConstDefine.mobileDomain)
                val fdm = FileDownloadManager(this)
                fdm.setShowProgress(false)
                fdm.setCookie(cookie)
                fdm.setUserAgent(ConstDefine.webviewUserAgent)
                ConstDefine.downloadRoot
                fdm.setListener(ScopedDownloadListener(this))
                fdm.startDownload(downloadList)
            } catch (e: Exception) {
                FileLogger.writeLog(31, e.toString())
                // Any error while setting up closes the screen before the dialog is shown.
                finish()
                return
            }
        } else {
            FileLogger.writeLog(31, "executeDownload()")
            try {
                NAProperties.shared
                val cookie = SessionCookies.getCookies(ConstDefine.mobileDomain)
                val fdm = FileDownloadManager(this)
                fdm.setShowProgress(false)
                fdm.setCookie(cookie)
                fdm.setUserAgent(ConstDefine.webviewUserAgent)
                ConstDefine.downloadRoot
                fdm.setListener(LegacyDownloadListener(this))
                fdm.startDownload(downloadList)
            } catch (e: Exception) {
                FileLogger.writeLog(31, e.toString())
                finish()
                return
            }
        }

        showFragment(progressDialog)
    }

    override fun finish() {
        super.finish()
        // Passing zero for both animations turns off the closing transition. Because this sits in
        // finish, it covers every close path here.
        overridePendingTransition(0, 0)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onClose() {
        // The flag is static on FileDownloadManager, so it is set on the class rather than on one
        // manager instance.
        FileDownloadManager.cancelled = true
        finish()
    }

    /**
     * Both paths are made canonical, which resolves ".." and links, and then the code walks up
     * from the file's parent. It returns true only if it reaches the folder. For example, folder
     * "/d" with name "a/b.txt" gives "/d/a", then "/d", so true. Name "../x" gives parent "/",
     * which never equals "/d", so false. Any exception counts as outside.
     */
    private fun isInsideFolder(folder: String?, name: String?): Boolean {
        return try {
            val base = File("$folder/").canonicalFile
            var parent: File? = File("$folder/$name").canonicalFile.parentFile
            while (parent != null) {
                if (parent == base) return true
                parent = parent.parentFile
            }
            false
        } catch (e: Exception) {
            FileLogger.writeLog(31, e.toString())
            false
        }
    }

    /**
     * Copies the file into MediaStore Downloads and returns its URI.
     */
    private fun saveToMediaStore(file: File, filename: String, mime: String): Uri? {
        FileLogger.writeLog(31, "saveFile filename : $filename, mime : $mime")

        // On Android Q and later, IS_PENDING=1 keeps the entry hidden from other apps until the
        // copy is done.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }

        val resolver = contentResolver
        // If insert returns null, the !! below throws inside the try. The error is logged and null
        // is returned.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)

        try {
            // Use ParcelFileDescriptor to write to the MediaStore URI
            resolver.openFileDescriptor(uri!!, "w", null)?.use { pfd ->
                FileOutputStream(pfd.fileDescriptor).use { fos ->
                    // Copy the downloaded file through the descriptor
                    java.io.FileInputStream(file).use { fis ->
                        val buffer = ByteArray(4096)
                        // The loop copies in 4096-byte chunks until read returns -1, and writes
                        // only the bytes each read actually returned.
                        while (true) {
                            val read = fis.read(buffer)
                            if (read == -1) break
                            fos.write(buffer, 0, read)
                        }
                    }
                }
                // The pending flag is cleared only when the descriptor opened and the copy
                // finished. A failed copy leaves the entry pending but still returns its URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                }
            }
        } catch (e: Exception) {
            FileLogger.writeLog(31, e.toString())
        }

        return uri
    }

    /**
     * ScopedDownloadListener calls this with the first record when the finish event arrives.
     */
    fun openDownloadedFile(item: FileRecord) {
        try {
            FileLogger.writeLog(31, "saveFileAndExecuteForScopedStoragePrivate()")
            val outputFile = File(item.downloadPath + "/" + item.fileName)
            val intent = Intent(Intent.ACTION_VIEW)
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(this, "com.honorscredit.groupware.provider", outputFile)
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
            // Only a failed encoding leaves no type (an unknown one is application/octet-stream);
            // then it returns early without copying, opening or finishing.
            if (mimetype == null) return

            // The returned MediaStore URI is not used. The intent below still points at the
            // FileProvider URI of the downloaded file.
            saveToMediaStore(outputFile, item.fileName, mimetype)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uri, mimetype)
            try {
                // No resolveActivity check comes first here, so a missing viewer shows up as an
                // exception from this launch.
                startActivity(intent)
            } catch (e: Exception) {
                FileLogger.writeLog(31, e.toString())
                // No app can open the file: search the market by its extension
                val name = item.fileName
                // The last dot is used, so "report.final.pdf" searches for "pdf". A name
                // without a dot searches nothing.
                val pos = name.lastIndexOf('.')
                if (pos > -1 && pos < item.fileName.length) {
                    AppLauncher.openMarketSearch(this, name.substring(pos + 1))
                }
            }
            // This runs after the viewer launch or the market search. An exception caught by the
            // outer block skips it and leaves the screen open.
            finish()
        } catch (e: Exception) {
            FileLogger.writeLog(31, e.toString())
        }
    }

}
