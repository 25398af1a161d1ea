/*
 * Drives NAFileUploadViewController from its chooser list to a finished or failed upload, with
 * GwStandIn serving FileEndpoints. setUp logs in at the server through GatewayApi.requestLogin,
 * starts the launcher once and sets the module name and folder id the screen reads from
 * NAProperties. choose taps a chooser row and returns the picker intent the screen started. pick
 * hands a result back to that intent, moves the main looper past the screen's delay and waits for
 * the screen to finish. Each test then checks FileEndpoints.files, the request log, toasts, and
 * the result code with its upload_result extra.
 */
package com.cyvotec.gwoneui.upload

import support.resetFileProviderRoots
import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import app.api.GatewayApi
import app.util3.SharedDataCollector
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.main.NAMainViewController
import com.honorscredit.groupware.R
import devicestubs.DocumentsStandIn
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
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
import java.io.File
import java.util.concurrent.CountDownLatch

/** The upload screen as the page's upload request opens it, after a login at the stand-in. */
@RunWith(RobolectricTestRunner::class)
class UploadScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: GwStandIn

    @Before
    fun setUp() {
        server = GwStandIn().install(FileEndpoints).start().routeThisJvm()
        // Clearing files keeps uploads from earlier tests out of the single() and isEmpty()
        // checks.
        FileEndpoints.files.clear()
        resetFileProviderRoots()
        NAProperties.sslSupport = false
        NAProperties.gwDomain = server.domain
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Mapping txt to text/plain gives the c.txt, d.txt and e.txt files a MIME type in this
        // test environment.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
        // The password is sent as the SHA-256 hex of "pass1234". The uploads depend on the session
        // this creates, which the rejection test removes on purpose.
        awaitGateway { GatewayApi.requestLogin("kim", GwState.sha256Hex("pass1234"), NAProperties.gwDomain, "D100", it) }
        // the program runs the launcher before any upload screen
        Robolectric.buildActivity(NAMainViewController::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        NAProperties.uploadFileModuleName = "board"
        NAProperties.uploadFolderID = "F7"
    }

    @After
    fun tearDown() = server.stop()

    private fun file(name: String, text: String) = File(app.getExternalFilesDir(null), name).apply { writeText(text) }

    /** Opens the screen and taps a row of its chooser; returns the screen and the picker it asked for. */
    private fun choose(row: Int): Pair<NAFileUploadViewController, Intent> {
        // With the "board" module, the tests use row 0 as the in-app file picker (maxSelectCount,
        // "filenames" result), row 1 as the camera and row 4 as the system document picker.
        val screen = Robolectric.buildActivity(NAFileUploadViewController::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.upload_popup_listview)!!
        list.performItemClick(list.adapter.getView(row, null, list), row, 0)
        return screen to shadowOf(screen).nextStartedActivityForResult.intent
    }

    private fun pick(screen: Activity, picker: Intent, result: Intent?) {
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, result)
        // the screen starts the upload 100 ms later, on the main looper's clock
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        awaitMain(40) { screen.isFinishing }
    }

    @Test
    fun systemPickerFilesAreSentAndTheirRepliesReturnedAsObjects() {
        val (screen, picker) = choose(4)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // the picker hands out the documents provider's addresses, with no file name in them
        val documents = Robolectric.setupContentProvider(DocumentsStandIn::class.java, DocumentsStandIn.AUTHORITY)
        // The two files are offered through DocumentsStandIn, so their names come from the
        // provider and not from the URIs. Passing them in ClipData is how several picked documents
        // are returned.
        val a = documents.add(file("a.png", "alpha"))
        val clip = ClipData.newRawUri("files", a).apply { addItem(ClipData.Item(documents.add(file("b.hwp", "beta")))) }
        pick(screen, picker, Intent().apply { clipData = clip })

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val replies = JSONArray(shadowOf(screen).resultIntent.getStringExtra("upload_result"))
        // Replies and stored files both keep the pick order. The second file carries the folder id
        // "F7" from setUp, and at the end the counter reads "2/2" with the progress bar at 100.
        assertEquals(listOf("a.png", "b.hwp"), (0 until 2).map { replies.getJSONObject(it).getString("fileName") })
        assertEquals(listOf("alpha", "beta"), FileEndpoints.files.map { String(it.data) })
        assertEquals("F7", FileEndpoints.files[1].fields["folderId"])
        assertEquals("2/2", screen.findViewById<TextView>(R.id.upload_download_popup_count)!!.text.toString())
        assertEquals(100, screen.findViewById<ProgressBar>(R.id.upload_download_popup_progressbar)!!.progress)
    }

    @Test
    fun pickedDocumentThatCannotBeOpenedEndsTheUploadAsFailed() {
        val (screen, picker) = choose(4)
        val documents = Robolectric.setupContentProvider(DocumentsStandIn::class.java, DocumentsStandIn.AUTHORITY)
        val gone = file("gone.pdf", "deleted after the pick")
        val uri = documents.add(gone)
        gone.delete() // still listed with its size; opening it throws
        pick(screen, picker, Intent().setData(uri))

        // A document that cannot be read ends with the upload_failed toast and RESULT_CANCELED,
        // and nothing reaches the server.
        assertEquals(app.getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertTrue(FileEndpoints.files.isEmpty())
    }

    @Test
    fun photoTakenWithTheCameraIsSent() {
        val (screen, camera) = choose(1)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // the camera writes the photo into the file the address names (under the download folder) and returns no data
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(ConstDefine.downloadRoot, photo.lastPathSegment!!).writeText("jpeg")
        pick(screen, camera, null)

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val stored = FileEndpoints.files.single()
        // The stored name ends in .jpg, and its bytes are the ones written into the file that
        // EXTRA_OUTPUT names.
        assertTrue(stored.name.endsWith(".jpg"))
        assertEquals("jpeg", String(stored.data))
    }

    @Test
    fun photoIsSentWhenTheScreenWasRecreatedWhileTheCameraWasOpen() {
        val controller = Robolectric.buildActivity(NAFileUploadViewController::class.java).setup()
        val list = controller.get().findViewById<ListView>(R.id.upload_popup_listview)!!
        list.performItemClick(list.adapter.getView(1, null, list), 1, 0)
        val camera = shadowOf(controller.get()).nextStartedActivityForResult.intent
        File(ConstDefine.downloadRoot, camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!).writeText("jpeg")
        // The screen is recreated between the camera start and its result. The photo must still be
        // sent, and the result is read from the recreated instance, controller.get().
        pick(controller.recreate().get(), camera, null)

        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        assertEquals("jpeg", String(FileEndpoints.files.single().data))
    }

    @Test
    fun shareWithNothingCollectedEndsAsFailed() {
        // With SharedDataCollector emptied, a share start has nothing to upload, so the screen
        // finishes during setup with upload_failed.
        SharedDataCollector.clear()
        val screen = Robolectric.buildActivity(NAFileUploadViewController::class.java, Intent(app, NAFileUploadViewController::class.java).putExtra("share", true)).setup().get()

        assertTrue(screen.isFinishing)
        assertEquals(app.getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rejectedFileShowsTheServersMessageAndStopsTheBatch() {
        // Clearing the server's sessions makes the first upload fail with the server's "Not logged
        // in" message. A count of exactly 1 UPLOAD request shows that the second file is never
        // sent.
        server.state.sessions.clear()
        val (screen, picker) = choose(0)
        // The board module allows 10 picks in the in-app picker, while the addr module below
        // allows 1.
        assertEquals(10, picker.getIntExtra("maxSelectCount", 0))
        val paths = arrayListOf(file("c.txt", "gamma").path, file("d.txt", "delta").path)
        pick(screen, picker, Intent().putStringArrayListExtra("filenames", paths))

        assertEquals("Not logged in", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertTrue(FileEndpoints.files.isEmpty())
        assertEquals(1, server.requestLog.count { it.endsWith(FileEndpoints.UPLOAD) })
    }

    @Test
    fun cancelDuringTheUploadClosesWithoutResult() {
        val release = CountDownLatch(1)
        // The UPLOAD handler blocks on the latch, so the upload is still in progress when cancel
        // is pressed. countDown afterwards lets the server thread return.
        server.handle(FileEndpoints.UPLOAD) { release.await(); GwReply.html("<response><result>00</result></response>") }
        val (screen, picker) = choose(0)
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().putStringArrayListExtra("filenames", arrayListOf(file("e.txt", "eps").path)))
        // pick is not used here because it waits for the screen to finish; idling 200 ms only
        // moves past the start delay, so the upload has begun before the cancel.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        screen.findViewById<android.view.View>(R.id.upload_download_popup_cancel)!!.performClick()
        release.countDown()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertNull(shadowOf(screen).resultIntent)
    }

    @Test
    fun addressBookModuleOffersPhotosOnlyAndOnePicture() {
        NAProperties.uploadFileModuleName = "addr"
        val (screen, picker) = choose(0)
        // For the addr module the chooser has only two rows, and row 0's picker allows a single
        // picture.
        assertEquals(2, screen.findViewById<ListView>(R.id.upload_popup_listview)!!.adapter.count)
        assertEquals(1, picker.getIntExtra("maxSelectCount", 0))
    }
}
