/*
 * Shows the app's text log file on screen and lets the user share a timestamped copy of it or
 * delete it. onActivityReady derives the log file from the stored prefix, shows its path and loads
 * its text through readLogFile, while onClick builds the same path again for the share and delete
 * buttons. Sharing copies the log with copyFile to a new file in the same folder and sends that
 * copy through a chooser. Deleting asks for confirmation first and then calls
 * refreshLogAfterDelete, which removes the file and reloads the view. onCreateView has to run
 * before onActivityReady, because it binds the lateinit views that both use.
 */
package app.settings

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import app.menu.NewAlertDialogBuilder
import app.navigation.BaseViewFragment
import app.navigation.TabSelectListener
import app.navigation.TabTitleSpec
import app.util3.FileLogger
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.Calendar

/** The app management screen opens the log file screen under this name. */
typealias LogShareSettingView = LogShareFragment

class LogShareFragment : BaseViewFragment(), TabSelectListener, View.OnClickListener {
    lateinit var navgationBar: NANavigationBar
    lateinit var logView: TextView
    lateinit var logPathView: TextView
    lateinit var shareLogFile: Button
    lateinit var deleteLogFile: Button

    override fun onActivityReady() {
        initBaseView()

        navgationBar.setTitle(getLocalizedString(R.string.devmode_share_file_title))

        navgationBar.leftIconProvider = TabTitleSpec(iconRes = R.drawable.icon_back)
        navgationBar.rightIconProvider = TabTitleSpec()
        navgationBar.navigationListener = this
        navgationBar.invalidate()

        val prefixName = NAProperties.shared.logfilePrefixName
        // An empty prefix gives mobile_log_android.txt, and a prefix such as abc gives
        // abc_mobile_log_android.txt. onClick repeats this rule for both buttons, so all three
        // places have to stay in step.
        val fileName = if (prefixName == "") {
            "mobile_log_android.txt"
        } else {
            "${prefixName}_mobile_log_android.txt"
        }

        val file = File(if (NAProperties.shared.logPathIndex == 0) { ConstDefine.downloadRoot } else { ConstDefine.downloadRoot }, fileName)
        logPathView.text = "File path : ${file.absolutePath}"
        // The text is loaded only if the file exists; otherwise logView keeps its layout text, and
        // only the path line changes.
        if (file.exists()) {
            logView.text = readLogFile(file)
        }

        shareLogFile.setOnClickListener(this)
        deleteLogFile.setOnClickListener(this)
    }

    override fun onTabSelected(index: Int) {
        parantVC.onBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.content_setting_log_share, container, false)
        navgationBar = view.findViewById(R.id.setting_navigation_bar)

        logView = view.findViewById(R.id.tv_share_log_data)
        logPathView = view.findViewById(R.id.tv_share_log_file_path)
        shareLogFile = view.findViewById(R.id.bt_share_log_file)
        deleteLogFile = view.findViewById(R.id.bt_share_log_file_delete)
        return view
    }

    @Throws(IOException::class)
    fun copyFile(src: File?, destFile: File) {
        var dstParent = destFile.parentFile
        if (dstParent != null) {
            if (!dstParent.exists()) {
                dstParent.mkdirs()
            }
        }
        if (!destFile.exists()) {
            destFile.createNewFile()
        }
        var inChannel: FileChannel? = null
        var outChannel: FileChannel? = null
        try {
            inChannel = FileInputStream(src).getChannel()
            // FileOutputStream opens the target from its start, so an existing destination is
            // overwritten rather than appended to.
            outChannel = FileOutputStream(destFile).getChannel()
            outChannel.transferFrom(inChannel, 0, inChannel.size())
        } finally {
            inChannel?.close()
            outChannel?.close()
        }
    }

    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                R.id.bt_share_log_file -> {
                    try {
                        val prefixName = NAProperties.shared.logfilePrefixName
                        val fileName = if (prefixName != "") {
                            "${prefixName}_mobile_log_android.txt"
                        } else {
                            "mobile_log_android.txt"
                        }

                        val file = File(if (NAProperties.shared.logPathIndex == 0) { ConstDefine.downloadRoot } else { ConstDefine.downloadRoot }, fileName)
                        if (file.exists()) {
                            val format = SimpleDateFormat("yyyyMMdd_HH_mm")
                            val shareIntent: Intent = Intent(Intent.ACTION_SEND)
                            // The share name drops the extension and adds the time, so
                            // abc_mobile_log_android.txt becomes
                            // abc_mobile_log_android_<yyyyMMdd_HH_mm>.txt. lastIndexOf always
                            // finds the dot because every log name ends in .txt.
                            val subject = file.name.substring(0, file.name.lastIndexOf("."))
                            val subString = subject + "_" + format.format(Calendar.getInstance().time) + ".txt"

                            var shareFile = File(if (NAProperties.shared.logPathIndex == 0) { ConstDefine.downloadRoot } else { ConstDefine.downloadRoot }, subString)
                            var content = "FROM ${Build.BRAND} ${Build.MODEL}\n     Android( ${Build.VERSION.RELEASE} )"

                            // From Android N on, a FileProvider content URI is used. Its authority
                            // string must match a provider declared by the app, or getUriForFile
                            // throws and the catch below shows the error toast.
                            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                FileProvider.getUriForFile(parantVC, "com.honorscredit.groupware.provider", shareFile)
                            } else {
                                Uri.fromFile(shareFile)
                            }

                            // The URI points at the copy's path, and the copy is written here; the
                            // chooser opens only if the copy exists afterwards.
                            copyFile(file, shareFile)
                            if (shareFile.exists()) {
                                with(shareIntent) {
                                    type = "text/*"
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    putExtra(Intent.EXTRA_SUBJECT, subString)
                                    putExtra(Intent.EXTRA_TEXT, content)
                                    // The read grant lets the app the user picks open the content
                                    // URI.
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                                }
                                startActivity(Intent.createChooser(shareIntent, shareFile.name))
                            }
                        } else {
                            // A missing log file shows a toast, and nothing is shared.
                            Toast.makeText(parantVC, "로그파일이 존재하지 않습니다!", Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        FileLogger.writeLog(31, e.toString())
                        Toast.makeText(parantVC, "로그파일을 공유할 수 없습니다.", Toast.LENGTH_LONG).show()
                    }
                }
                R.id.bt_share_log_file_delete -> {
                    val prefixName = NAProperties.shared.logfilePrefixName
                    val fileName = if (prefixName != "") {
                        "${prefixName}_mobile_log_android.txt"
                    } else {
                        "mobile_log_android.txt"
                    }

                    val file = File(if (NAProperties.shared.logPathIndex == 0) { ConstDefine.downloadRoot } else { ConstDefine.downloadRoot }, fileName)
                    // deletes the log file and reloads the shown log
                    val runnable = Runnable { refreshLogAfterDelete(file, this) }
                    val builder = NewAlertDialogBuilder(parantVC)
                    builder.setMessage("로그파일을 삭제하시겠습니까?")
                    builder.setPositiveButton(R.string.Yes) { _, _ -> runnable.run() }
                    builder.setNegativeButton(R.string.No, null)
                    builder.create().show()
                }
            }
        }
    }

    /**
     * Reads the file line by line and ends every line with a newline, so a two-line file comes
     * back with a trailing newline. A missing file gives an empty string. On a read error the
     * exception is logged and the lines read so far are returned.
     */
    private fun readLogFile(file: File): String {
        val logBuffer = StringBuffer()
        if (file.exists()) {
            try{
                val fileReader: FileReader? = FileReader(file)
                val bufReader = BufferedReader(fileReader)

                while (true) {
                    val line = bufReader.readLine()?: break
                    logBuffer.append(line).append("\n")
                }

                bufReader.close()
                if(fileReader != null){
                    fileReader.close()
                }
            }catch(e: Exception) {
                FileLogger.writeLog(31, e.toString())
            }
        }
        return logBuffer.toString()
    }

    companion object {
        const val DEFAULT_FLAG = 0

        @JvmStatic
        fun refreshLogAfterDelete(file: File, fragment: LogShareFragment) = with(fragment) {
            if (file.exists()) {
                if(!file.delete()) {
                    Toast.makeText(parantVC, "파일 삭제가 취소되었습니다.", Toast.LENGTH_LONG).show()
                }
                logView.text = readLogFile(file)
            }
        }
    }
}
