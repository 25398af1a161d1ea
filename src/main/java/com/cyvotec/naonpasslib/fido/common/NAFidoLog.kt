/*
 * When the global _globalLog flag is set, this debug logger appends each message with a timestamp
 * to a text file in the JVM temp directory. It also sends the message to logcat, at debug level
 * through log or info level through logT.
 */
package com.cyvotec.naonpasslib.fido.common

import android.util.Log
import com.cyvotec.naonpasslib.fido._globalLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object NAFidoLog {
    private const val TAG = "NAFidoLog"
    private const val LOGFILE_NAME = "mobile_log_android.txt"
    private val ROOT: String = System.getProperty("java.io.tmpdir") ?: ""

    fun log(str: String) {
        if (_globalLog) {
            writeLog(str)
            Log.d(TAG, str)
        }
    }

    fun logT(str: String) {
        if (_globalLog) {
            writeLog(str)
            Log.i(TAG, str)
        }
    }

    fun writeLog(str: String) {
        val date = Calendar.getInstance().time
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(date)
        val logMsg = String.format("%s, %s\n", time, str)
        val file = File(ROOT, LOGFILE_NAME)
        try {
            // Append mode keeps earlier lines. An IOException is only reported to logcat, so a
            // failed write never stops the caller.
            FileOutputStream(file, true).use { it.write(logMsg.toByteArray()) }
        } catch (e: IOException) {
            Log.i(TAG, e.toString())
        }
    }

}
