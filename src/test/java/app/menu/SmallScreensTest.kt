/*
 * Drives the app under Robolectric against a GwStandIn server that is started for each test and
 * stopped after it. Each small screen is reached the way a user or the platform would reach it: a
 * click on the login screen, a call into the home page's WebViewClient, or a message handed to the
 * messaging service. Each test launches the app and mostly logs in first. It then fires the
 * callback and waits with awaitApp. Only then does it assert on views, dialogs, started intents or
 * the server's sessions.
 */
package app.menu

import android.app.ActivityManager
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.os.Process
import app.push.PushScheduler
import com.cyvotec.gwoneui.push.NAFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.robolectric.Robolectric
import android.view.View
import android.widget.TextView
import app.navigation.BaseViewFragment
import app.webview.WebKitManager
import com.cyvotec.gwoneui.components.CEditText
import com.cyvotec.gwoneui.datastore.NAProperties
import com.honorscredit.groupware.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.gw.GwStandIn
import support.awaitApp
import support.launchApp
import support.logIn
import support.loginRoot
import support.typeId
import support.view

/** The small screens of the main view, each from the screen that opens it. */
@RunWith(RobolectricTestRunner::class)
class SmallScreensTest {
    /**
     * Built and started in setUp before each test body and stopped in tearDown, so the sessions in
     * its state belong to the current test only.
     */
    private lateinit var server: GwStandIn

    @Before
    fun setUp() {
        server = GwStandIn().start().routeThisJvm()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Reads the engine's webViewBridge on every call instead of caching it, so a test gets the
     * bridge that exists after logIn.
     */
    private fun homePage() = WebKitManager.getEngine().webViewBridge

    @Test
    fun affiliatePickedOnTheLoginScreenIsTheDepartmentTheLoginUses() {
        launchApp(server)
        typeId("kim")
        // Opens the affiliate chooser. The second entry (index 1) of the latest dialog is picked,
        // and that choice alone must set NAProperties.deptId to D200 before any password is typed.
        loginRoot().findViewById<View>(R.id.login_affiliates).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("D200", NAProperties.deptId)

        // The login then goes through with the chosen department. The check reads the department
        // from the server's only session, so single() throws if login left zero or several
        // sessions.
        loginRoot().findViewById<CEditText>(R.id.login_pw).editText.setText("pass1234")
        loginRoot().findViewById<View>(R.id.login_btn).performClick()
        // The main tab fragment getting a view marks the login as finished.
        awaitApp { view<BaseViewFragment>("NAMainTabView")?.view != null }
        assertEquals("D200", server.state.sessions.values.single().deptId)
    }

    @Test
    fun lostNetworkShowsTheNativeErrorPageWhichRetries() {
        val app = launchApp(server)
        logIn()
        val page = homePage()
        val client = shadowOf(page.webView).webViewClient
        // The deprecated four-argument onReceivedError is called on the client Robolectric
        // recorded, as the WebView would after a failed load. The failing URL falls back to an
        // empty string when the page has none.
        @Suppress("DEPRECATION")
        client.onReceivedError(page.webView, -2, "net::ERR_INTERNET_DISCONNECTED", page.webView.url ?: "")
        awaitApp { view<BaseViewFragment>("NANativeErrorPageView")?.view != null }
        val error = view<BaseViewFragment>("NANativeErrorPageView")!!.requireView()
        assertEquals(app.getString(R.string.network_error), error.findViewById<TextView>(R.id.error_page_title).text.toString())
        // The confirm button must be hidden, which leaves retry as the way off this page.
        assertEquals(View.GONE, error.findViewById<View>(R.id.error_page_confirm).visibility)

        // Back must not dismiss the error page. awaitApp with a condition that is already true
        // gives one idle pass, after which the fragment must still be visible.
        app.onBackPressed()
        awaitApp { true }
        assertTrue(view<BaseViewFragment>("NANativeErrorPageView")?.isVisible == true)

        // Retry must remove the error fragment altogether, so the wait ends once view returns null
        // for it.
        error.findViewById<View>(R.id.error_page_retry).performClick()
        awaitApp { view<BaseViewFragment>("NANativeErrorPageView") == null }
    }

    @Test
    fun telephoneLinkOffersCallAndMessage() {
        val app = launchApp(server)
        logIn()
        val page = homePage()
        // The override must return true, so the app handles the tel: link itself. The dialog it
        // shows is titled with the number that follows the scheme.
        assertTrue(shadowOf(page.webView).webViewClient.shouldOverrideUrlLoading(page.webView, "tel:010-1234-5678"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("010-1234-5678", shadowOf(dialog).title.toString())
        // Item 0 is the call choice and must start ACTION_CALL with the same tel: URI.
        shadowOf(dialog).clickOnItem(0)
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:010-1234-5678", call.dataString)

        // The link is sent again to get a fresh dialog. Its item 1 must start ACTION_SENDTO with
        // the number under the sms: scheme.
        shadowOf(page.webView).webViewClient.shouldOverrideUrlLoading(page.webView, "tel:010-1234-5678")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val sms = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("sms:010-1234-5678", sms.dataString)
    }

    @Test
    fun telephoneLinkWithoutNumberOnlyTellsSo() {
        val app = launchApp(server)
        logIn()
        val page = homePage()
        // With nothing after tel:, picking item 0 starts no activity, so nextStartedActivity is
        // null. The no-number toast is the only result.
        shadowOf(page.webView).webViewClient.shouldOverrideUrlLoading(page.webView, "tel:")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(app.getString(R.string.user_info_toast_no_number), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pushArrivingInTheAppShowsItsDialogWhoseLinkOpensTheBrowser() {
        val app = launchApp(server)
        logIn()
        // holidayDate is set to today's date as PushScheduler formats it, before the push is
        // delivered.
        NAProperties.holidayDate = PushScheduler.getTodayDate()
        // The ActivityManager shadow is told that this process runs in the foreground, and with it
        // the test expects the push as a dialog inside the app.
        val process = ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), arrayOf(app.packageName))
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
        // The phone is on vibrate (no ringtone under Robolectric).
        app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_VIBRATE
        // customData travels as one JSON string. It holds the sender, the push type, a mail URL on
        // the server's mobile domain, silentmsg_yn set to N, and a nested notification whose title
        // the dialog must show.
        val custom = JSONObject().put("push_mode", "1").put("sender_empid", "E2002").put("push_type", "EML").put("sender_name", "Lee").put("sender_position", "Manager")
            .put("url", "http://${server.mobileDomain}/ekp/mail/view?id=7").put("silentmsg_yn", "N")
            .put("notification", JSONObject().put("title", "New mail").put("body", "Hello").put("badge", 1))
        // The service is built and created through Robolectric, and onMessageReceived is called
        // directly with data message m1, as Firebase would deliver it.
        Robolectric.buildService(NAFirebaseMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("gw@fcm.googleapis.com").setMessageId("m1").addData("customData", custom.toString()).build())
        // The dialog can appear after onMessageReceived returns, so the wait polls until the
        // latest alert dialog carries the notification's title.
        awaitApp { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "New mail" } == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's message is the mail title string, formatted with the sender's name and
        // position joined by a space.
        assertEquals(app.getString(R.string.msg_noti_email_title).format("Lee Manager"), shadowOf(dialog).message.toString())
        // Pressing the positive button must open the in-app browser fragment.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitApp { view<BaseViewFragment>("NAWebBrowserView")?.view != null }
    }
}
