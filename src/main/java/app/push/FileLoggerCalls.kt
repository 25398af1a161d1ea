package app.push

import app.util3.FileLogger

// The push code logs through FileLogger.write / FileLogger.log: both are FileLogger.writeLog.
internal fun FileLogger.write(level: Int, log: String?) = writeLog(level, log)

internal fun FileLogger.log(level: Int, log: String?) = writeLog(level, log)
