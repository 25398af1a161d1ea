/*
 * Runs the file jobs that pages of a logged-in session start. Each test calls a web view
 * fragment's JsBridge and finds the activity the main screen asked to start for a result. It
 * builds that activity, answers the intents it starts, and hands its result back to the main
 * activity. Uploads are recorded in FileEndpoints on the GwStandIn server and downloads land under
 * ConstDefine.downloadRoot. The page's answer is read as the last javascript: URL its web view
 * loaded.
 */
package com.cyvotec.gwoneui.main

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.ListView
import androidx.test.platform.app.InstrumentationRegistry
import app.login.MainViewManager
import app.tab.MainTabFragment
import app.webview.JsBridge
import app.webview.NAWebKitFragment
import app.webview2.WebBrowserFragment
import com.cyvotec.framework.activity.imageloader.NAGridImageLoaderActivity
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.download.NAFileDownloadViewController
import com.cyvotec.gwoneui.upload.NAFileUploadViewController
import com.honorscredit.groupware.R
import devicestubs.DocumentsStandIn
import devicestubs.MediaStoreStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.gw.FileEndpoints
import stubs.gw.GwStandIn
import support.awaitApp
import support.resetFileProviderRoots
import support.launchApp
import support.logIn
import java.io.File

/**
 * The file jobs as a logged-in user's pages start them: the page's bridge call, the screen it
 * opens, the stand-in server, and the answer back in the page.
 */
@RunWith(RobolectricTestRunner::class)
class FilesFromPageTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: GwStandIn
    private lateinit var main: NAMainViewController
    private lateinit var home: NAWebKitFragment

    @Before
    fun setUp() {
        server = GwStandIn().install(FileEndpoints).start().routeThisJvm()
        // Uploads recorded by an earlier test are dropped, so files[0] is this test's first
        // upload.
        FileEndpoints.files.clear()
        resetFileProviderRoots()
        // Robolectric's MimeTypeMap knows no extensions until they are added here.
        listOf("txt" to "text/plain", "pdf" to "application/pdf")
            .forEach { (ext, type) -> shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(ext, type) }
        main = launchApp(server)
        logIn()
        // The home page is a child fragment of the main tab fragment, found by its tag.
        val tabs = MainViewManager.findView<MainTabFragment>("NAMainTabView")!!
        home = tabs.childFragmentManager.findFragmentByTag("NATabHomeWebView") as NAWebKitFragment
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The object the page sees as JSInterface; calling it here makes the same call a page script
     * would.
     */
    private fun bridge(page: NAWebKitFragment) = shadowOf(page.webView).getJavascriptInterface("JSInterface") as JsBridge

    /**
     * Answers reach the page as javascript: URLs, so the last one loaded is the latest answer; it
     * is empty when none was loaded.
     */
    private fun lastScript(page: NAWebKitFragment): String = shadowOf(page.webView).lastLoadedUrl ?: ""

    /** The screen the main activity was asked to start for a result, started with that intent. */
    private inline fun <reified T : Activity> startedForResult(): Pair<T, Intent> {
        // Waits for a start-for-result request, takes it, and clears every other started activity
        // so later checks see only new ones.
        awaitApp { shadowOf(main).peekNextStartedActivityForResult() != null }
        val request = shadowOf(main).nextStartedActivityForResult.intent
        shadowOf(main).clearNextStartedActivities()
        // Fails if the request targets any screen other than T.
        assertEquals(T::class.java.name, request.component!!.className)
        // Returns the built screen with its request, whose result the test later passes to
        // receiveResult.
        return Robolectric.buildActivity(T::class.java, request).setup().get() to request
    }

    private fun yes() {
        // Confirms the latest alert and drains the main looper so what the click posts runs before
        // the next step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Writes the text into the public Downloads folder, creating the folder first, and returns the
     * file.
     */
    private fun sharedFile(name: String, text: String) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }, name)
            .apply { writeText(text) }

    @Test
    fun pageUploadSendsThePickedPhotosAndTellsThePage() {
        // The module and folder ids go with the upload and are checked on the first recorded file.
        bridge(home).upLoadFile("board", "F100")
        val (screen, request) = startedForResult<NAFileUploadViewController>()
        val list = screen.findViewById<ListView>(R.id.upload_popup_listview)!!
        // Row 0 of the chooser starts the image picker, as the next lines check.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val picker = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(NAGridImageLoaderActivity::class.java.name, picker.component!!.className)
        val paths = arrayListOf(sharedFile("p1.txt", "photo one").path, sharedFile("p2.txt", "photo two").path)
        // The picker answers with the two paths under "filenames", which the upload screen then
        // sends.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().putStringArrayListExtra("filenames", paths))
        awaitApp(40) { screen.isFinishing }
        // The upload screen's own result is relayed to the main activity, which answers the page.
        shadowOf(main).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)

        val script = lastScript(home)
        assertTrue(script, script.startsWith("javascript:fnUploadComplete(["))
        // Takes the JSON array between the first "(" and the last ")" of the call.
        val replies = JSONArray(script.substringAfter("(").substringBeforeLast(")"))
        assertEquals(listOf("p1.txt", "p2.txt"), (0 until 2).map { replies.getJSONObject(it).getString("fileName") })
        // Both files reach the server in picking order.
        assertEquals(listOf("photo one", "photo two"), FileEndpoints.files.map { String(it.data) })
        assertEquals(listOf("board", "F100"), FileEndpoints.files[0].fields.let { listOf(it["moduleName"], it["folderId"]) })
    }

    /** The page's upload through a row of the upload screen's chooser, the app started there giving its answer. */
    private fun uploadThroughRow(row: Int, answer: (Intent) -> Intent) {
        // Each call is a separate upload to folder F300.
        bridge(home).upLoadFile("board", "F300")
        val (screen, request) = startedForResult<NAFileUploadViewController>()
        val list = screen.findViewById<ListView>(R.id.upload_popup_listview)!!
        // Clicks the row with its own view, and the position decides which app the screen starts.
        list.performItemClick(list.adapter.getView(row, null, list), row, 0)
        val started = shadowOf(screen).nextStartedActivityForResult.intent
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, answer(started))
        awaitApp(40) { screen.isFinishing }
        shadowOf(main).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    @Test
    fun pageUploadSendsAVideoFromTheAlbumAndARecordedOne() {
        // Registers MediaStoreStandIn under the media store authority, so content URIs the screen
        // resolves are answered by it.
        val media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).apply { mkdirs() }
        // add returns the content URI the album hands back below.
        val trip = media.add(File(movies, "trip.mp4").apply { writeText("trip video") })
        // the album hands back the picked video's address
        uploadThroughRow(2) { assertEquals(Intent.ACTION_PICK, it.action); Intent().setData(trip) }
        // the camera records into the media store and hands back the new video's address
        uploadThroughRow(3) {
            // Row 3 must start a video capture.
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, it.action)
            // The recorded video enters the media store only when the camera answers, as a real
            // capture would.
            Intent().setData(media.add(File(movies, "VID_1.mp4").apply { writeText("recorded video") }))
        }
        assertEquals(listOf("trip video", "recorded video"), FileEndpoints.files.map { String(it.data) })
        // Upload order follows the two rows used: the album video first, then the recorded one.
        assertEquals(listOf("trip.mp4", "VID_1.mp4"), FileEndpoints.files.map { it.name })
        // The page's last answer comes from the second upload, so it names VID_1.mp4.
        assertTrue(lastScript(home), lastScript(home).startsWith("javascript:fnUploadComplete([") && lastScript(home).contains("VID_1.mp4"))
    }

    @Test
    fun pageDownloadFetchesTheFileWithTheSessionAndOpensIt() {
        // store returns a path on the server, and the mobile domain makes it a full URL.
        val url = "http://${server.mobileDomain}" + FileEndpoints.store("report.pdf", "quarterly report".toByteArray())
        // Calls the web view's download listener as WebView would for an attachment link, with a
        // content length of 16.
        shadowOf(home.webView).downloadListener.onDownloadStart(url, "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 16)
        // The listener asks before downloading, and Yes starts the download screen.
        yes()
        val (screen, _) = startedForResult<NAFileDownloadViewController>()
        awaitApp(40) { screen.isFinishing }
        assertEquals("quarterly report", File(ConstDefine.downloadRoot, "report.pdf").readText())
        // The finished download screen starts the viewer for the PDF.
        val viewer = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
    }

    @Test
    fun pageScanGetsTheScannedAddress() {
        // The last argument, "11", is the callback id echoed in the answer below.
        bridge(home).excute("QRCode", "startScan", "[]", "11")
        awaitApp { shadowOf(main).peekNextStartedActivityForResult() != null }
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(NAQRCodeViewController::class.java.name, request.component!!.className)
        val scanned = "http://${server.mobileDomain}/ekp/qr/room-12"
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", scanned))
        // The scanned text comes back as a one-element JSON array for callback 11.
        assertEquals("javascript:NAHybridApp.invokeSuccessCallback(11, " + JSONArray().put(scanned) + ");", lastScript(home))
    }

    @Test
    fun pageInstallRequestDownloadsThePackageWithProgressForTheInstaller() {
        // 300,000 bytes in a repeating pattern 0 to 252, so a cut or reordered copy fails
        // contentEquals.
        val apk = ByteArray(300_000) { (it % 253).toByte() }
        val url = "http://${server.mobileDomain}" + FileEndpoints.store("groupware-7.2.apk", apk, FileEndpoints.APP)
        // The arguments are a JSON array of the package name and the package's URL; "12" is the
        // callback id.
        bridge(home).excute("StartApp", "startApp", JSONArray().put("com.honorscredit.messenger").put(url).toString(), "12")
        // Runs what the bridge posted, so the first confirm dialog exists before yes() reads it.
        shadowOf(Looper.getMainLooper()).idle()
        yes() // install the app?
        yes() // update now?
        // The progress dialog is captured now, while the download runs.
        val progress = ShadowDialog.getLatestDialog() as android.app.ProgressDialog
        awaitApp(30) { shadowOf(main).peekNextStartedActivity() != null }
        val installer = shadowOf(main).nextStartedActivity
        // The installer gets the package through the app's file provider, with the package-archive
        // MIME type.
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("com.honorscredit.groupware.provider", installer.data!!.authority)
        // Progress must be at 100 by the time the installer is started.
        assertEquals(100, progress.progress)
        // The package is written to download/download.apk under downloadRoot, not under the URL's
        // file name.
        assertTrue(apk.contentEquals(File(ConstDefine.downloadRoot, "download/download.apk").readBytes()))
    }

    @Test
    fun sharedFilesReachTheSharePageAndAreUploaded() {
        // the sharing app hands out the documents provider's addresses, with no file name in them
        val documents = Robolectric.setupContentProvider(DocumentsStandIn::class.java, DocumentsStandIn.AUTHORITY)
        // the plan is binary: bytes that are no valid UTF-8
        val plan = ByteArray(3008) { (it * 7).toByte() }
        // The second file is first written empty, then overwritten with the 3008 bytes.
        val uris = arrayListOf(documents.add(sharedFile("memo.txt", "shared memo")), documents.add(sharedFile("계획.hwp", "").apply { writeBytes(plan) }))
        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        // The share screen forwards to the main activity and finishes at once.
        val share = Robolectric.buildActivity(NAShareViewController::class.java, shareIntent).setup().get()
        val forwarded = shadowOf(share).nextStartedActivity
        assertTrue(share.isFinishing)
        // Delivered as the running main activity would receive it, which opens the browser view
        // holding the share page.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, forwarded)
        // Waits until the browser fragment has a web view; the last one is the share page.
        awaitApp { MainViewManager.findView<WebBrowserFragment>("NAWebBrowserView")?.webViewList?.isNotEmpty() == true }
        val page = MainViewManager.findView<WebBrowserFragment>("NAWebBrowserView")!!.webViewList.last()

        // Callback id 21, and its answer must list both shared names.
        bridge(page).excute("Share", "getSharedInfo", "[]", "21")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(lastScript(page), lastScript(page).startsWith("javascript:NAHybridApp.invokeSuccessCallback(21, "))
        assertTrue(lastScript(page).contains("memo.txt") && lastScript(page).contains("계획.hwp"))

        // Asks to upload both shared files by name, with their sizes given as strings.
        val request = JSONObject().put("moduleName", "board").put("folderId", "F200").put("selectFiles", JSONArray()
            .put(JSONObject().put("name", "memo.txt").put("ext", "txt").put("size", "11"))
            .put(JSONObject().put("name", "계획.hwp").put("ext", "hwp").put("size", "3008")))
        // The request JSON travels as a string inside the argument array.
        bridge(page).excute("Share", "reqFileUpload", JSONArray().put(request.toString()).toString(), "22")
        val (screen, upload) = startedForResult<NAFileUploadViewController>()
        awaitApp(40) { screen.isFinishing }
        shadowOf(main).receiveResult(upload, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)

        assertEquals("shared memo", String(FileEndpoints.files[0].data))
        // The binary file's bytes reach the server unchanged.
        assertTrue(plan.contentEquals(FileEndpoints.files[1].data))
        assertEquals("F200", FileEndpoints.files[1].fields["folderId"])
        val script = lastScript(page)
        assertTrue(script, script.startsWith("javascript:NAHybridApp.invokeSuccessCallback(22, "))
        // The callback's argument is a JSON array whose first element is a string that holds a
        // further array of upload results, so both layers are parsed.
        val result = JSONArray(JSONArray(script.substringAfter("22, ").substringBeforeLast(");")).getString(0))
        assertEquals(listOf("memo.txt", "계획.hwp"), (0 until 2).map { result.getJSONObject(it).getString("fileName") })
        // Sizes come back as numbers: 11 bytes for "shared memo" and 3008 for the plan.
        assertEquals(listOf(11, 3008), (0 until 2).map { result.getJSONObject(it).getInt("fileSize") })
    }
}
