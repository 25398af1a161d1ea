/*
 * Stateless helpers that close a resource after a block, format epoch millis as a date string,
 * take the text after a URL's first dot, match a URL pattern, and turn a byte count into a bytes,
 * KB or MB label.
 */
package app.util3

import java.io.Closeable

object CommonUtil {
    /**
     * With no pending cause, a failure from close() propagates to the caller; with one, that
     * failure is attached to cause as suppressed so the original error is not lost. A null
     * resource does nothing.
     */
    fun closeFinally(thisObj: Closeable?, cause: Throwable?) {
        if (thisObj != null) {
            if (cause == null) {
                thisObj.close()
            } else {
                try {
                    thisObj.close()
                } catch (closeException: Throwable) {
                    cause.addSuppressed(closeException)
                }
            }
        }
    }

    @JvmStatic
    fun formatDate(millis: Long, format: String): String {
        val date = java.util.Date(millis)
        val simpleDateFormat: java.text.SimpleDateFormat = java.text.SimpleDateFormat(format)
        return simpleDateFormat.format(date)
    }

    fun getFileExtension(url: String?): String{
        if(null == url || url.length == 0){
            return ""
        }
        // The search starts at index 0 and stops at the first dot, so "a.tar.gz" yields "tar.gz"
        // and "file" yields "".
        val dotIndex = url.indexOf(".", 0, false)
        if(dotIndex == -1){
            return ""
        }else{
            return url.substring(dotIndex+1)
        }
    }

    fun isUrl(url: String): Boolean {
        return java.util.regex.Pattern.compile("^((http|https)://)?([(w|W)]{3}+\\.)?+(.)+\\.+[A-Za-z]{2,}+(\\\\.)?+(/(.)*)?\$").matcher(url).matches()
    }

    fun formatFileSize(sizeInBytes: Long): String {

        var formattedSize = ""
        if (sizeInBytes <= 0) {
            return ""
        }
        try {
            // The thresholds are binary: 1536 bytes gives "1.5 KB", 1048576 gives "1.0 MB", and
            // 1023 falls through to "1023 bytes".
            if (sizeInBytes >= (1024 * 1024)) {
                var asDouble = sizeInBytes.toDouble() / (1024 * 1024).toDouble()
                formattedSize = String.format("%.1f MB", asDouble)
                return formattedSize
            }
            else if (sizeInBytes >= 1024) { //KB
                var asDouble = sizeInBytes.toDouble() / 1024.toDouble()
                formattedSize = String.format("%.1f KB", asDouble)
                return formattedSize
            }
        } catch (e: Exception) {
            FileLogger.writeLog(31, e.toString())
        }
        formattedSize = String.format("%d bytes", sizeInBytes)
        return formattedSize
    }

}
