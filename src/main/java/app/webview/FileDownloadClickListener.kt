/*
 * Handles the confirm click of a download dialog. It checks storage permission, works out a file
 * name from the Content-Disposition header or the URL, and hands one FileDownloadItem to
 * NAFileDownloadViewController through an activity started for a result. Without permission
 * nothing is started, and any exception is logged and swallowed.
 */
package app.webview

import android.content.DialogInterface
import android.content.Intent
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.download.NAFileDownloadViewController
import com.cyvotec.gwoneui.filedownload.FileDownloadItem
import app.util3.FileLogger
import app.util3.PermissionChecker
import app.util3.SessionCookies

class FileDownloadClickListener(
	private val webKitView: NAWebKitFragment,
	private val contentDisposition: String?,
	private val url: String,
	private val mimeType: String?,
	private val contentLength: Long
) : DialogInterface.OnClickListener {

	override fun onClick(dialog: DialogInterface?, which: Int) {
		try {
			if (PermissionChecker.checkStoragePermission(webKitView.hostContext)) {
				// For 'attachment; filename="a%20b.txt"' the split gives two tokens, so the quoted
				// second one becomes a%20b.txt, then a b.txt after decoding; with no header the
				// last URL segment is used.
				val tokens = contentDisposition?.let { Regex("filename=").split(it, 0) }
					?.toTypedArray()
					?: emptyArray<String>()
				FileLogger.writeLog(31, "contentDisposition : $contentDisposition")
				NAProperties.shared
				SessionCookies.getCookies(NAProperties.gwMobileDomain)
				val defaultFileName = url.substring(url.lastIndexOf('/') + 1)
				val fileName = when {
					tokens.size > 1 -> tokens[1].replace("\"", "")
					else -> defaultFileName
				}
				val decodedName = try {
					if (fileName.contains("%")) {
						java.net.URLDecoder.decode(fileName, "UTF-8") ?: fileName
					} else fileName
				} catch (e: Exception) {
					FileLogger.writeLog(31, e.toString())
					fileName
				}
				FileLogger.writeLog(31, "strFileName : $decodedName")
				FileLogger.writeLog(31, "mimetype : $mimeType")
				for (i in 0 until tokens.size) {
					FileLogger.writeLog(31, "fileinfo[$i] : ${tokens[i]}")
				}
				val items = ArrayList<FileDownloadItem>()
				val item = FileDownloadItem()
				// URLs that carry isMobileAppDownload=Y get mobile=Y appended with an ampersand,
				// which assumes they already have a query string.
				val downloadUrl = if (url.contains("isMobileAppDownload=Y")) "$url&mobile=Y" else url
				item.fileUrl = downloadUrl
				item.fileName = fileBaseName(decodedName).ifEmpty { fileBaseName(defaultFileName) }
				item.fileDownloadPath = ConstDefine.downloadRoot
				item.fileSize = contentLength
				items.add(item)
				val intent = Intent(webKitView.hostContext, NAFileDownloadViewController::class.java)
				intent.putParcelableArrayListExtra("items", items)
				webKitView.startActivityForResult(intent, 60001)
			}
		} catch (e: Exception) {
			FileLogger.writeLog(31, e.toString())
		}
	}

	/**
	 * Drops any leading path through the last slash or backslash and rejects . and .., so
	 * "../x/y.pdf" gives y.pdf and ".." gives an empty name, which makes the caller fall back to
	 * the URL's name.
	 */
	private fun fileBaseName(name: String): String {
		val base = name.substring(maxOf(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
		return if (base == "." || base == "..") "" else base
	}
}
