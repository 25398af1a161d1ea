/*
 * Checks that NewFileDownloadManager saves a body sent without a Content-Length in full. A JDK
 * HttpServer on a free local port streams a 20000-byte package chunked. The manager downloads it
 * into a temporary folder while a StatusListener collects status and error codes. The test polls
 * every 20 ms for up to 10 seconds, idling Robolectric's main looper each time, until status 3 or
 * any error code arrives. It then expects statuses 1, 2 and 3 in that order, no error codes, and a
 * file identical byte for byte to what was sent.
 */
package app.events

import android.os.Looper
import com.cyvotec.gwoneui.filedownload.FileDownloadItem
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

/** The app-update download: a package sent without a length still arrives whole. */
@RunWith(RobolectricTestRunner::class)
class NewFileDownloadManagerTest {
    /**
     * A folder created for the test and removed after it.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun packageWithoutContentLengthIsSavedAndReportedDone() {
        // A fixed byte pattern, so a truncated or reordered file fails the final comparison.
        val apk = ByteArray(20000) { (it % 251).toByte() }
        // Port 0 lets the system pick a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/app/") { ex ->
            ex.sendResponseHeaders(200, 0) // chunked: no Content-Length
            // Closing the body ends the chunked stream, the only end-of-data signal the client
            // gets.
            ex.responseBody.use { it.write(apk) }
        }
        server.start()
        try {
            val item = FileDownloadItem().apply {
                fileName = "download.apk"
                fileUrl = "http://127.0.0.1:${server.address.port}/app/download.apk"
                // A subfolder that does not yet exist, so the download must create it before
                // writing.
                fileDownloadPath = tmp.root.path + "/download"
            }
            val statuses = ArrayList<Int>()
            val codes = ArrayList<Int>()
            val manager = NewFileDownloadManager(RuntimeEnvironment.getApplication())
            manager.setListener(object : StatusListener {
                // Status 0 is not recorded, so the list holds only nonzero stages; arg1 and arg2
                // are ignored.
                override fun onStatus(code: Int, arg1: Int, arg2: Int) { if (code != 0) statuses.add(code) }
                override fun onCode(code: Int) { codes.add(code) }
            })
            manager.startDownload(item)
            val end = System.currentTimeMillis() + 10000
            // Stops at status 3, at the first error code, or at the 10-second deadline, whichever
            // comes first.
            while (!statuses.contains(3) && codes.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                // Runs whatever was posted to the main looper, which is paused under Robolectric,
                // before the conditions are checked again.
                shadowOf(Looper.getMainLooper()).idle()
            }
            // The exact list, so a repeated or missing nonzero status also fails.
            assertEquals(listOf(1, 2, 3), statuses)
            assertEquals(emptyList<Int>(), codes)
            assertEquals(apk.toList(), File(tmp.root, "download/download.apk").readBytes().toList())
        } finally {
            // Runs even when an assertion fails, so the server is always stopped.
            server.stop(0)
        }
    }
}
