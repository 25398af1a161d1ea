/*
 * Runs the file download activity against a GwStandIn gateway after a login call, handing it
 * FileDownloadItem lists through the "items" extra. Each test opens the screen and lets the items
 * be fetched in turn. It then checks the files under ConstDefine.downloadRoot, the toast, the
 * popup's count and name texts, and the viewer intent started at the end. Slow items block on a
 * CountDownLatch inside the server's handler, so the test decides when they finish.
 */
package com.cyvotec.gwoneui.download

import android.content.Intent
import android.os.Looper
import android.webkit.MimeTypeMap
import androidx.core.widget.doAfterTextChanged
import app.api.GatewayApi
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.filedownload.FileDownloadItem
import com.honorscredit.groupware.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.gw.FileEndpoints
import stubs.gw.GwReply
import stubs.gw.GwStandIn
import stubs.gw.GwState
import support.awaitGateway
import support.awaitMain
import support.resetFileProviderRoots
import java.io.File
import java.util.concurrent.CountDownLatch

/** The download screen with the items the page's download hands it, after a login at the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DownloadScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: GwStandIn

    @Before
    fun setUp() {
        // FileEndpoints is installed and the server routed for this JVM before the login below,
        // which goes to the same server.
        server = GwStandIn().install(FileEndpoints).start().routeThisJvm()
        resetFileProviderRoots()
        // Plain HTTP to the server's domain, matching the http URLs the items use.
        NAProperties.sslSupport = false
        NAProperties.gwDomain = server.domain
        // Robolectric's MimeTypeMap starts empty, so the types the viewer intent must carry are
        // registered by hand.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
        // Runs before every test, so each download starts after a login; the password is sent as
        // GwState.sha256Hex of the plain text.
        awaitGateway { GatewayApi.requestLogin("kim", GwState.sha256Hex("pass1234"), NAProperties.gwDomain, "D100", it) }
    }

    /**
     * Each test starts its own server, so each one is stopped here.
     */
    @After
    fun tearDown() = server.stop()

    private fun item(name: String, url: String) = FileDownloadItem().apply {
        // Every item targets downloadRoot, the folder the assertions read the files from.
        fileName = name; fileUrl = url; fileDownloadPath = ConstDefine.downloadRoot; fileSize = 0
    }

    /**
     * Puts the bytes into FileEndpoints and points the item at the path store returns, on the
     * mobile domain.
     */
    private fun stored(name: String, text: String) =
        item(name, "http://${server.mobileDomain}" + FileEndpoints.store(name, text.toByteArray()))

    /**
     * setup() carries the activity through resume, so downloading may already be under way when
     * this returns.
     */
    private fun open(vararg items: FileDownloadItem) = Robolectric.buildActivity(
        NAFileDownloadViewController::class.java,
        Intent(app, NAFileDownloadViewController::class.java).putParcelableArrayListExtra("items", arrayListOf(*items)),
    ).setup().get()

    @Test
    fun failedFileShowsItsErrorAndTheOthersArriveAndTheFirstOpens() {
        // a file server that is down, reached directly
        val deadPort = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty("http.nonProxyHosts", "127.0.0.1")
        // the first file is held until the popup is watched, so the later turns can't pass unseen
        val release = CountDownLatch(1)
        // Every /slow/ request waits on the latch in the server's thread until the test counts it
        // down.
        server.handlePrefix("/slow/") { release.await(); GwReply.bytes("minutes of the board".toByteArray(), "application/pdf") }
        val screen = open(
            item("minutes.pdf", "http://${server.mobileDomain}/slow/minutes.pdf"),
            item("../outside.txt", "http://${server.mobileDomain}/ekp/service/file/download/1/outside.txt"),
            item("offline.txt", "http://127.0.0.1:$deadPort/offline.txt"),
            stored("agenda.txt", "1. budget"),
        )
        // the popup's count and name as each file's turn comes ("../outside.txt" is dropped; the
        // first file's may pass before the popup has its views)
        val name = screen.findViewById<android.widget.TextView>(R.id.upload_download_popup_file)!!
        val count = screen.findViewById<android.widget.TextView>(R.id.upload_download_popup_count)!!
        // Seeds the list with whatever the popup shows before the watcher is attached.
        val shown = mutableListOf("${count.text} ${name.text}")
        // Adds a line on each change of the count, skipping one that equals the last, so "2/3
        // offline.txt" is recorded once even if the text is set again.
        count.doAfterTextChanged { if (shown.last() != "$it ${name.text}") shown.add("$it ${name.text}") }
        // Only now can the first download finish; the later items follow it.
        release.countDown()
        // Waits until the screen finishes itself after the last item.
        awaitMain(40) { screen.isFinishing }
        // Three items are counted, not four: with "../outside.txt" dropped, offline.txt is 2/3 and
        // agenda.txt is 3/3.
        assertEquals(listOf("2/3 offline.txt", "3/3 agenda.txt"), shown.takeLast(2))
        // Exactly one toast, naming the refused file; the failure does not stop the item after it.
        assertEquals(app.getString(R.string.download_failed, "offline.txt"), ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("minutes of the board", File(ConstDefine.downloadRoot, "minutes.pdf").readText())
        assertEquals("1. budget", File(ConstDefine.downloadRoot, "agenda.txt").readText())
        // The dropped name would resolve to the parent of downloadRoot, and no file may appear
        // there.
        assertFalse(File(File(ConstDefine.downloadRoot).parentFile, "outside.txt").exists())
        // The viewer is opened for the first item, the PDF, not for the last one fetched.
        val viewer = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
        assertTrue(viewer.data.toString().endsWith("/minutes.pdf"))
    }

    @Test
    fun screenWithNoFileLeftToFetchCloses() {
        // With its only item dropped there is nothing to fetch, so the screen finishes during
        // setup itself.
        assertTrue(open(item("../outside.txt", "http://${server.mobileDomain}/ekp/service/file/download/1/outside.txt")).isFinishing)
    }

    @Test
    fun cancelStopsTheDownloadsAndClosesTheScreen() {
        val release = CountDownLatch(1)
        // The big file stays in flight until released, so the cancel below lands mid-download.
        server.handlePrefix("/slow/") { release.await(); GwReply.bytes(ByteArray(50_000), "application/octet-stream") }
        val screen = open(item("big.bin", "http://${server.mobileDomain}/slow/big.bin"), stored("after.txt", "later"))
        // Cancel must finish the screen at once, while the request is still blocked on the server.
        screen.findViewById<android.view.View>(R.id.upload_download_popup_cancel)!!.performClick()
        assertTrue(screen.isFinishing)
        release.countDown()
        // Gives the released transfer time on its own thread before the main looper is drained, so
        // anything it posts after cancel would run.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        // The queued second item must never be fetched, and no viewer may be started after cancel.
        assertFalse(File(ConstDefine.downloadRoot, "after.txt").exists())
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
