/*
 * Sends the launcher the "startScan" and "install" events through onEvent, then acts as the
 * scanner and presses the dialog buttons to check what the app does with a scan result and a
 * failed update download. setUp starts GwStandIn with FileEndpoints, points both gateway domains
 * at it, grants camera and storage permissions and waits for the login view, so each test begins
 * from the same launched state. The scan and install helpers both end by idling the main looper,
 * so the dialogs and activities they cause can be checked right after they return.
 */
package com.cyvotec.gwoneui.main

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import app.login.MainViewManager
import app.navigation.BaseViewFragment
import com.cyvotec.gwoneui.datastore.NAProperties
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.gw.FileEndpoints
import stubs.gw.GwStandIn
import support.awaitMain
import support.resetFileProviderRoots

/**
 * QR scan and app update as the page's events reach the launcher with no page waiting (the plug-ins hand them to
 * NAMainViewController.onEvent), against the stand-in server; the run plays the scanner.
 */
@RunWith(RobolectricTestRunner::class)
class ScanAndUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: GwStandIn
    private lateinit var main: NAMainViewController

    @Before
    fun setUp() {
        server = GwStandIn().install(FileEndpoints).start().routeThisJvm()
        resetFileProviderRoots()
        NAProperties.sslSupport = false
        NAProperties.gwDomain = server.domain
        NAProperties.gwMobileDomain = server.mobileDomain
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        main = Robolectric.buildActivity(NAMainViewController::class.java, intent).setup().get()
        awaitMain { MainViewManager.findView<BaseViewFragment>("NALoginView") != null }
    }

    @After
    fun tearDown() = server.stop()

    /** The scanner screen the page's scan request opens, then its result as the scanner returns it. */
    private fun scan(text: String) {
        main.onEvent("startScan", null)
        // The scan request must target NAQRCodeViewController; it is then cleared, so later
        // nextStartedActivity checks see only what starts after the scan result, such as the
        // browser intent.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(NAQRCodeViewController::class.java.name, request.intent.component!!.className)
        shadowOf(main).clearNextStartedActivities()
        // The scanner is built from the launcher's own request intent, and its top-left button
        // must finish it; the scanned text then comes back to the launcher under the SCAN_RESULT
        // extra, as a scanner would return it.
        val scanner = Robolectric.buildActivity(NAQRCodeViewController::class.java, request.intent).setup().get()
        scanner.findViewById<android.view.View>(R.id.btn_top_left)!!.performClick()
        assertTrue(scanner.isFinishing)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun scannedAddressWithNoPageWaitingIsConfirmedAndOpenedInTheBrowser() {
        val url = "http://${server.mobileDomain}/ekp/qr/room-12"
        // Registering a browser activity with an http ACTION_VIEW filter lets the package manager
        // resolve the view intent, so the test can expect that intent as the next started
        // activity.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("browser", "browser.Main"))
        shadowOf(app.packageManager).addIntentFilterForActivity(
            ComponentName("browser", "browser.Main"),
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
        scan(url)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // For an address, the confirm dialog's message is exactly the scanned URL, and pressing
        // its positive button opens that URL with ACTION_VIEW.
        assertEquals(url, shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse(url), opened.data)
    }

    @Test
    fun scannedTextThatIsNoAddressIsRejected() {
        scan("ROOM-12")
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // Text that is no address is echoed with a newline and the qrcode_url_error string, for
        // example "ROOM-12\n" followed by that message, and no activity is started.
        assertEquals("ROOM-12\n" + app.getString(R.string.qrcode_url_error), message)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    private fun install(url: String) {
        // The APK address goes under the key "url"; the first dialog must show app_update_message,
        // and pressing its positive button starts the download.
        main.onEvent("install", mapOf("url" to url))
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.app_update_message), shadowOf(confirm).message.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun updateThatCannotBeDownloadedSaysSoAndStaysInTheApp() {
        // The test expects the download from this FileEndpoints.APP address to fail.
        install("http://${server.mobileDomain}${FileEndpoints.APP}404/groupware.apk")
        // The download result arrives later, so the test waits for any toast before checking that
        // it is appstore_download_fail, that no installer was started and that the launcher is not
        // finishing.
        awaitMain(30) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.appstore_download_fail), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
        assertFalse(main.isFinishing)
    }
}
