/*
 * Runs FileDownloadManager against an in-process JDK HttpServer that answers each /f/<name> path
 * with the name repeated 100 times and records each request's Cookie header. Each test logs every
 * non-zero state as "state:index" and pumps the main looper until the final event arrives. It then
 * compares the event sequence, the files in the folder and the cookies received.
 */
package download

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket

/** The download engine's rules: each item to its folder, a failed item reported and the rest go on. */
@RunWith(RobolectricTestRunner::class)
class FileDownloadManagerTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: HttpServer
    private val cookies = ArrayList<String?>()

    @Before
    fun start() {
        // Port 0 lets the system pick a free port; server.address.port reads it back.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/f/") { ex ->
            cookies.add(ex.requestHeaders.getFirst("Cookie"))
            // For example, "b.txt" becomes a 500-character body.
            val body = ex.requestURI.path.removePrefix("/f/").repeat(100).toByteArray()
            // 0 = chunked: no Content-Length, as some servers send
            ex.sendResponseHeaders(200, if (ex.requestURI.path.endsWith("chunked")) 0 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun record(folder: File, name: String, url: String) = FileRecord().apply {
        fileName = name; downloadPath = folder.path; filePath = url; fileSize = name.substringAfterLast('.')
    }

    @Test
    fun failedItemIsReportedAndTheNextOneStillDownloads() {
        // The socket is closed at once, so nothing listens on this port and the first item's
        // connection fails.
        val deadPort = ServerSocket(0).use { it.localPort }
        val folder = tmp.newFolder("dl")
        val base = "http://127.0.0.1:${server.address.port}/f/"
        val items = arrayListOf(
            record(folder, "gone.txt", "http://127.0.0.1:$deadPort/f/gone.txt"),
            record(folder, "b.txt", base + "b.txt"),
            record(folder, "c.chunked", base + "c.chunked"),
        )
        val events = ArrayList<String>()
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val manager = FileDownloadManager(activity)
        manager.setShowProgress(false)
        manager.setCookie("JSESSIONID=s1")
        manager.setListener(object : DownloadListener2 {
            override fun onStateChanged(state: Int, index: Int, progress: Int) {
                // State 0 events are left out, so the list holds only the events that are
                // compared.
                if (state != 0) events.add("$state:$index")
            }
            override fun onItemDone(index: Int) {}
        })
        manager.startDownload(items)
        val end = System.currentTimeMillis() + 10000
        // The final event carries index 3, which equals the number of items.
        while (!events.contains("3:3") && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The failed item 0 gives 1 then 4; each good item gives 1 then 2, including the chunked
        // one; 3:3 closes the batch.
        assertEquals(listOf("1:0", "4:0", "1:1", "2:1", "1:2", "2:2", "3:3"), events)
        assertEquals("b.txt".repeat(100), File(folder, "b.txt").readText())
        assertEquals("c.chunked".repeat(100), File(folder, "c.chunked").readText())
        // There are only two cookies because the dead-port item never reached the server.
        assertEquals(listOf("JSESSIONID=s1", "JSESSIONID=s1"), cookies)
    }

    @Test
    fun errorPageIsReportedAsFailedNotSavedAsTheFile() {
        // The declared length of 9 matches "not found".
        server.createContext("/missing/") { ex -> ex.sendResponseHeaders(404, 9); ex.responseBody.use { it.write("not found".toByteArray()) } }
        val folder = tmp.newFolder("dl")
        val events = ArrayList<String>()
        val manager = FileDownloadManager(Robolectric.buildActivity(android.app.Activity::class.java).setup().get())
        manager.setShowProgress(false)
        manager.setCookie("JSESSIONID=s1")
        manager.setListener(object : DownloadListener2 {
            override fun onStateChanged(state: Int, index: Int, progress: Int) { if (state != 0) events.add("$state:$index") }
            override fun onItemDone(index: Int) {}
        })
        manager.startDownload(arrayListOf(record(folder, "report.pdf", "http://127.0.0.1:${server.address.port}/missing/report.pdf")))
        val end = System.currentTimeMillis() + 10000
        while (!events.contains("3:1") && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The 404 is reported as 4:0 like a failed connection, and the single-item batch ends with
        // 3:1.
        assertEquals(listOf("1:0", "4:0", "3:1"), events)
        // The error page must not be written to disk under the file's name.
        assertFalse(File(folder, "report.pdf").exists())
    }
}
