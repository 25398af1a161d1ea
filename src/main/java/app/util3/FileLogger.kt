/*
 * Appends timestamped lines to a log file when logging is switched on in NAProperties and the
 * message level passes its bitmask filter. writeLog reads the mode and mask on each call and
 * builds the line. It then resolves the directory and file name and opens the file in append mode.
 * debug is a shortcut at the widest level.
 */
package app.util3

import android.util.Log
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object FileLogger {

    /**
     * 0x1f is the OR of the five single bits 0x01 to 0x10.
     */
    private val levels: IntArray = intArrayOf(
        0x1f,
        0x01,
        0x02,
        0x04,
        0x08,
        0x10
    )

    fun getLevels() : IntArray {
        return levels
    }

    fun getLogFileName(): String {
        val prefixName = NAProperties.shared.logfilePrefixName
        // An empty prefix gives the bare name; prefix "x" gives "x_mobile_log_android.txt".
        return if (prefixName == "") {
            "mobile_log_android.txt"
        } else {
            "${prefixName}_mobile_log_android.txt"
        }
    }

    fun getLogDirectory(): String {
        val root = ConstDefine.downloadRoot
        return if (NAProperties.shared.logPathIndex == 0) {
            ConstDefine.downloadRoot
        } else {
            root
        }
    }

    @JvmStatic
    fun writeLog(level: Int, log: String?) {
        if (log == null) {
            return
        }
        val logWriteKind = NAProperties.shared.logWriteKind
        val logWriteMode = NAProperties.shared.logWriteMode

        if (logWriteMode) {
            // The level must share a bit with the mask and must not exceed it. With mask 0x06,
            // level 0x04 passes (4&6=4, 4<=6) but 0x08 fails (8&6=0). debug's 0x1f passes only
            // when the mask is at least 0x1f.
            if ((level and logWriteKind) > 0 && level <= logWriteKind) {
                val date: Date = Calendar.getInstance().time
                val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA)
                val strNewDate: String = dateFormat.format(date)
                val strBuff = String.format("%s, %s\n", strNewDate, log)

                val path = getLogDirectory()
                val logfileName = getLogFileName()
                val byteData: ByteArray = strBuff.toByteArray()
                val filePath = path + "/" + logfileName
                val file = File(filePath)
                // An IOException, such as one from a missing directory, is only logged; the line
                // still goes to logcat afterwards.
                try {
                    FileOutputStream(file, true).use { os -> // true: append mode
                        os.write(byteData)
                    }
                } catch(exception:IOException) {
                    Log.i("***********", exception.message)
                }
                Log.d("NaLog", log)
            }
        }
    }

    fun debug(message: String) {
        writeLog(0x1f, "#debug\t${message}")
    }
}
