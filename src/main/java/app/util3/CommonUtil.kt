package app.util3

import segment.SegmentData
import java.io.Closeable

object CommonUtil {
    /**
     * Closes as Kotlin's use does. With no cause, a close failure propagates. With a cause, the
     * close failure is attached as suppressed, so the cause stays primary. A null closeable is
     * ignored.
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
        // A new formatter per call keeps callers from sharing a SimpleDateFormat, which is not
        // thread-safe. The default locale and time zone apply.
        val simpleDateFormat: java.text.SimpleDateFormat = java.text.SimpleDateFormat(format)
        return simpleDateFormat.format(date)
    }

    fun getFileExtension(url: String?): String{
        if(null == url || url.length == 0){
            return ""
        }
        // Takes everything after the first dot, so "a.tar.gz" gives "tar.gz". No dot, null or
        // empty input gives "".
        val dotIndex = url.indexOf(".", 0, false)
        if(dotIndex == -1){
            return ""
        }else{
            return url.substring(dotIndex+1)
        }
    }

    fun isUrl(url: String): Boolean {
        return java.util.regex.Pattern.compile("^((http|https)://)?([(w|W)]{3}+\\.)?+(.)+\\.+[A-Za-z]{2,3}+(\\\\.)?+(/(.)*)?\$").matcher(url).matches()
    }

    fun findSegmentIndex(segmentData: SegmentData, position: Int): Int {
        val segmentLocations: IntArray = segmentData.segmentLocations()
        // segmentLocations must be sorted ascending. The search looks for position + 1 and covers
        // only the first segments().size entries. With no segments it returns 0.
        val locationToFind: Int = position + 1
        var left: Int = 0
        var right: Int = segmentData.segments().size - 1
        var segmentIndex: Int = 0
        while (left <= right) {
            segmentIndex = (left + right).ushr(1)
            val segmentLocation: Int = segmentLocations[segmentIndex]
            if (segmentLocation < locationToFind) {
                left = segmentIndex + 1
                continue
            }
            if (segmentLocation > locationToFind) {
                right = segmentIndex - 1
                continue
            }
            break
        }
        // When the value is not found, left ends as the insertion point. inv(-left - 1) equals
        // left, so that index is returned rather than a negative code. For locations [1, 5, 9] and
        // position 5, it looks for 6 and returns 2.
        return if (left <= right) segmentIndex else (-left - 1).inv()
    }

    fun <T, R> runSuspending(scoped: kotlinx.coroutines.internal.o_2<T>, receiver: R, block: (R, kotlin.coroutines.Continuation<T>) -> Any?): Any? {
        var suspendResult: Any? = null

        scoped.R()
        // A throw from block is wrapped in e5.l_2 so it passes through scoped.D like any result.
        // If D hands that wrapper back, its a is rethrown. Both a suspension and h_2.b return
        // COROUTINE_SUSPENDED.
        val result: Any? = try {
            block(receiver, scoped)
        } catch (exception: Throwable) {
            e5.l_2(exception)
        }
        suspendResult = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

        if (result !== suspendResult) {
            val holder: Any? = scoped.D(result)
            if (holder !== kotlinx.coroutines.h_2.b) {

                if (holder is e5.l_2) throw (holder as e5.l_2).a
                suspendResult = kotlinx.coroutines.h_2.g(holder)
            }
        }
        return suspendResult
    }

    /**
     * 1536 gives "1.5 KB" and 1048576 gives "1.0 MB". Values under 1024 give "%d bytes", and zero
     * or negative values give "". The default locale picks the decimal separator.
     */
    fun formatFileSize(sizeInBytes: Long): String {

        var formattedSize = ""
        if (sizeInBytes <= 0) {
            return ""
        }
        try {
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
