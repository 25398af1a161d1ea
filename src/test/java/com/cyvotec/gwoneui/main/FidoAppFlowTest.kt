/*
 * Runs the app's AppPass (FIDO) flows end to end under Robolectric. FidoDevice is installed on the
 * application, a FidoServer holds users, registrations and approved logins, and a GwStandIn
 * gateway with FidoGatewayModule links the app to it. Replies arrive on background threads while
 * the main looper is paused, so the tests poll with runUntil. Helpers supply what each flow needs
 * in order: the next AppPass activity, the PIN pad, dialog buttons and a PC login push carrying
 * the server's token and accepted AAIDs.
 */
package com.cyvotec.gwoneui.main

import android.app.Activity
import android.app.NotificationManager
import android.os.Looper
import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import android.widget.Button
import android.widget.ImageView
import app.push.Pushes
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.push.NAFcmPushData
import com.cyvotec.naonpasslib.NAAppPassActivity
import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.fido.NAAppPassManager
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
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.shadows.ShadowDialog
import stubs.fido.FidoDevice
import stubs.fido.FidoGatewayModule
import stubs.fido.FidoServer
import stubs.gw.GwStandIn
import support.loginRoot
import support.typeId
import support.view
import app.login.MainViewManager
import app.navigation.BaseViewFragment
import app.settings.FidoLoginState
import app.webview.JsBridge
import org.robolectric.shadows.ShadowAlertDialog
import support.loginFormShown
import support.webViewIn
import app.settings.SettingItem
import com.cyvotec.gwoneui.components.CEditText
import com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR
import support.launchApp
import support.logIn
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

/** The AppPass (FIDO) jobs as the app calls them: login prompt, settings, login, PC approval from a push. */
@RunWith(RobolectricTestRunner::class)
class FidoAppFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var fido: FidoServer
    private lateinit var server: GwStandIn

    @Before
    fun setUp() {
        // The device goes in first, as its facetId is trusted on the server below.
        FidoDevice.install(app)
        fido = FidoServer().start()
        // Maps the test user to the employee id that the push body also carries.
        fido.users["kim"] = "E1001"
        fido.trustedFacetIds.add(FidoDevice.facetId)
        // The gateway module is handed the FIDO server, so both must be up before the app starts.
        server = GwStandIn().install(FidoGatewayModule(fido)).start().routeThisJvm()
        // Reset so each test begins with only the push state it sets itself.
        Pushes.reset()
    }

    @After
    fun tearDown() {
        server.stop()
        fido.stop()
        // The AppPass manager is fetched per application, so it is torn down after each test.
        NAAppPassManager.getInstance(app).destroy()
    }

    /**
     * Starts the app against this gateway and logs in with the shared helper, returning the
     * activity that later intents go to.
     */
    private fun loggedIn(): NAMainViewController = launchApp(server).also { logIn() }

    /** The notification's tap, as the system hands its intent to the running (singleTask) activity. */
    private fun tap(activity: NAMainViewController, notification: android.app.Notification) =
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, shadowOf(notification.contentIntent).savedIntent)

    /**
     * Polls for up to 30 seconds, advancing the paused main looper 100 ms at a time and sleeping
     * 10 ms so background threads can post their results.
     */
    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** The last call has reached the server; its answer still has to come back to the screen. */
    private fun answerArrives() {
        // Has no condition of its own: runUntil keeps the looper running until 3 seconds have
        // passed, well inside its 30-second limit.
        val end = System.currentTimeMillis() + 3000
        runUntil { System.currentTimeMillis() > end }
    }

    /** The AppPass screen the app started last, brought up as the system would. */
    private fun appPassScreen(from: Activity): NAAppPassActivity {
        var intent: android.content.Intent? = null
        // Pops started intents off the shadow queue until one targets NAAppPassActivity; intents
        // for other screens are dropped on the way.
        runUntil { intent = shadowOf(from).nextStartedActivity?.takeIf { it.component?.className == NAAppPassActivity::class.java.name }; intent != null }
        // Robolectric does not launch started activities, so that intent is built into a running
        // one here.
        return Robolectric.buildActivity(NAAppPassActivity::class.java, intent).setup().get()
    }

    /** Types each digit on the key whose image shows it; that key adds the same digit. */
    private fun typePin(screen: NAAppPassActivity, pin: String) {
        // Waits for the pad's first key to show, then gives the layout another 500 ms.
        runUntil { screen.findViewById<View>(R.id.lockscreen_num01)?.isShown == true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The twelve keys take consecutive ids from lockscreen_num01, and each digit is matched by
        // the key's image resource, not its position.
        val keys = (0..11).map { screen.findViewById<ImageView>(R.id.lockscreen_num01 + it) }
        fun shown(key: ImageView) = key.resources.getResourceEntryName(shadowOf(key.drawable).createdFromResId)
        for (c in pin) {
            // single fails the test unless exactly one key shows the digit, e.g. one key named
            // "fido_pin_key_1".
            val key = keys.single { shown(it) == "fido_pin_key_$c" }
            // The key's tag must hold the same digit its image shows.
            assertEquals("$c", key.tag)
            key.performClick()
        }
        // Gives the screen 1.5 seconds to act on the full PIN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    }

    /** Picks the PIN on the registration screen and types it twice. */
    private fun registerPin(register: NAAppPassActivity, pin: String) {
        // Authenticator choices are found by tag, and the PASSCODE one opens the PIN pad.
        runUntil { register.window.decorView.findViewWithTag<View>(FIDO_AUTHENTICATOR.PASSCODE) != null }
        register.window.decorView.findViewWithTag<View>(FIDO_AUTHENTICATOR.PASSCODE).performClick()
        // Typed twice: the first entry and then its confirmation.
        typePin(register, pin)
        typePin(register, pin)
    }

    private fun tapDialogButton(index: Int) {
        // The flows below tap index 1 of these three buttons as Yes.
        val ids = intArrayOf(R.id.napass_dialog_button0, R.id.napass_dialog_button1, R.id.napass_dialog_button2)
        // Always reads the latest dialog, so a dialog that is still open from an earlier step is
        // never tapped.
        runUntil { ShadowDialog.getLatestDialog()?.findViewById<Button>(ids[index])?.isShown == true }
        ShadowDialog.getLatestDialog().findViewById<Button>(ids[index]).performClick()
    }

    private fun pcLoginPush(): JSONObject {
        // The FIDO server opens a pending PC login and issues its token and appID, both of which
        // go into the push body.
        val (token, appID) = fido.requestPcLogin("kim")
        // All values are strings, and the policy accepts the server's own AAIDs and disallows
        // none.
        val body = JSONObject().put("result", "0").put("resultMsg", "").put("loginIdType", "ID").put("empId", "E1001")
            .put("appID", appID).put("cmpId", "C01").put("deptId", "D100").put("userId", "kim").put("token", token)
            .put("policy", JSONObject().put("accepted", JSONArray().put(JSONObject().put("aaIDs", JSONArray(fido.acceptedAaids))))
                .put("disallowed", JSONArray()))
        // The body travels as a JSON string under fido_auth_body in an FAU message.
        return Pushes.message("FAU", "").put("fido_auth_body", body.toString())
    }

    @Test
    fun pcLoginPushRegistersAPinWhenNoneIsAndApprovesTheLogin() {
        val controller = loggedIn()
        // With the app in the background the push is posted as a notification, which the test
        // waits for under id 4000.
        Pushes.inBackground(true)
        Pushes.receive("fau-1", pcLoginPush())
        val manager = app.getSystemService(NotificationManager::class.java)
        runUntil { shadowOf(manager).getNotification(4000) != null }
        // The notification's group must be the package's KEY_BIO group.
        assertEquals("com.honorscredit.groupware.KEY_BIO", shadowOf(manager).getNotification(4000).group)

        // The app is in the foreground again before the tap, as it would be once the user has
        // tapped.
        Pushes.inBackground(false)
        tap(controller, shadowOf(manager).getNotification(4000))
        // No authenticator yet: "register one now?" Yes.
        tapDialogButton(1)
        // Registration runs in its own AppPass screen, and a second screen is started after it for
        // the approval.
        registerPin(appPassScreen(controller), "135790")
        val approve = appPassScreen(controller)
        // The first authenticator row gets its tag only once the choices are loaded.
        runUntil { approve.findViewById<View>(R.id.fido_select_auth0)?.tag != null }
        approve.findViewById<View>(R.id.fido_select_auth0).performClick()
        typePin(approve, "135790")
        // The approval reaches the FIDO server asynchronously, so the test polls its list.
        runUntil { fido.approvedPcLogins.isNotEmpty() }

        assertEquals(listOf("kim"), fido.approvedPcLogins)
        // The user ends with exactly one registration, under the aaID this PIN flow yields.
        assertEquals(listOf("0000#0004"), fido.registrationsOf("kim").map { it.aaID })
    }

    @Test
    fun pcLoginPushKeepsItsPolicyWhenTheSystemHandsItOn() {
        // No login here: only the notification and its intent extra are examined.
        Pushes.inBackground(true)
        val push = pcLoginPush()
        Pushes.receive("fau-2", push)
        val manager = app.getSystemService(NotificationManager::class.java)
        runUntil { shadowOf(manager).getNotification(4000) != null }
        // Reads the NAFcmPushData parcelled into the notification's pending intent.
        val sent = shadowOf(shadowOf(manager).getNotification(4000).contentIntent).savedIntent.getParcelableExtra<NAFcmPushData>("pushData")!!
        val accepted = JSONObject(push.getString("fido_auth_body")).getJSONObject("policy").getJSONArray("accepted")
        // The policy read through copy() must render the accepted list exactly as it was sent.
        assertEquals(accepted.toString(), sent.copy().customData.fidoAuthBody.policy["accepted"].toString())
    }

    @Test
    fun loginPromptRegistersAPinAndLogsInWithIt() {
        // Turning fidoAuthYN on for every one of the user's departments makes the password login
        // offer a FIDO registration.
        server.state.users["kim"]!!.depts.forEach { it.fidoAuthYN = true }
        val controller = launchApp(server)
        typeId("kim")
        loginRoot().findViewById<CEditText>(com.honorscredit.groupware.R.id.login_pw).editText.setText("pass1234")
        loginRoot().findViewById<View>(com.honorscredit.groupware.R.id.login_btn).performClick()
        // "Register biometrics now?" Yes.
        tapDialogButton(1)
        registerPin(appPassScreen(controller), "246801")
        // The new PIN signs the login at once, once the server's challenge is in.
        val login = appPassScreen(controller)
        // Waits until the FIDO server's last call is the facet list, then lets its reply reach the
        // screen before the PIN is typed.
        runUntil { fido.calls.last().endsWith("facetList") }
        answerArrives()
        typePin(login, "246801")
        // The login is done once the main tab fragment has a view.
        runUntil { view<BaseViewFragment>("NAMainTabView")?.view != null }

        // The saved login method is the aaID of the PIN just registered.
        assertEquals("0000#0004", NAProperties.gwLoginMethod)
        assertEquals(1, fido.loginTokens.size)
        // The gateway's login endpoint must be hit at least twice in this flow.
        assertTrue(server.requestLog.count { it.endsWith("IF_HAPP_000_mobileAppsLogin") } >= 2)

        // Logged out, the login method popup lists the PIN login under its company.
        val main = view<BaseViewFragment>("NAMainTabView")!!.requireView()
        // Waits for the tab's web view, then logs out through its bridge's webLogout and confirms
        // the alert.
        runUntil { webViewIn(main) != null }
        (shadowOf(webViewIn(main)).getJavascriptInterface("JSInterface") as JsBridge).webLogout()
        runUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil { loginFormShown() }
        loginRoot().findViewById<View>(com.honorscredit.groupware.R.id.login_fido_select_root).performClick()
        runUntil { view<BaseViewFragment>("NALoginMethodPopup")?.view != null }
        // Rows are FidoLoginState items, each compared as its resultCode and userId.
        val rows = view<BaseViewFragment>("NALoginMethodPopup")!!.requireView().findViewById<ListView>(com.honorscredit.groupware.R.id.login_popup_listview).adapter
        fun shown() = (0 until rows.count).map { (rows.getItem(it) as FidoLoginState).let { row -> row.resultCode to row.userId } }
        // The list fills in asynchronously, so the test waits for all six rows.
        runUntil { shown().size == 6 }
        // Only the first three rows are checked, in order: the ID/password label, then the
        // company, then the user.
        assertEquals(listOf(11 to app.getString(com.honorscredit.groupware.R.string.fido_authenticator_id_pw), 10 to "Honors Credit", 11 to "kim"), shown().take(3))
    }

    @Test
    fun settingsRegisterAFingerprintAndDeregisterIt() {
        val controller = loggedIn()
        // Opens the auth settings page through the controller's event, as a page would.
        controller.onEvent("excuteSettingPage", mapOf("targetName" to "auth"))
        // Returns the settings list and the position of the row with this tag, or -1 while either
        // is not there yet.
        fun row(tag: Int): Pair<android.widget.ListView?, Int> {
            val list = view<BaseViewFragment>("NAAuthSettingView")?.view?.findViewById<android.widget.ListView>(com.honorscredit.groupware.R.id.setting_listview)
                ?: return null to -1
            val position = (0 until list.adapter.count).firstOrNull { (list.adapter.getItem(it) as SettingItem).tag == tag } ?: -1
            return list to position
        }
        fun tapRow(tag: Int, label: Int) {
            // Waits until the row's value reads as the expected label, then clicks it and confirms
            // with the second dialog button.
            runUntil { row(tag).let { (list, at) -> at >= 0 && (list!!.adapter.getItem(at) as SettingItem).value == app.getString(label) } }
            val (list, position) = row(tag)
            list!!.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
            tapDialogButton(1)
        }
        tapRow(com.honorscredit.groupware.R.id.auth_setting_bio, com.honorscredit.groupware.R.string.fido_authenticator_setting_reg)
        val register = appPassScreen(controller)
        runUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.fingerprint_icon) != null }
        // With the fingerprint dialog showing, FidoDevice's fingerprint now reports a successful
        // scan.
        FidoDevice.fingerprint(app).authenticationSucceeds()
        runUntil { register.isFinishing }
        // Registering through settings yields a different aaID from the PIN flow.
        assertEquals(listOf("0000#0002"), fido.registrationsOf("kim").map { it.aaID })
        // The AppPass screen closed: the settings screen comes back to the front and reloads its rows.
        ReflectionHelpers.callInstanceMethod<Any>(Activity::class.java, controller, "performPause")
        // Together with the pause above, this resume (its argument types must match a boolean and
        // a reason string) brings the controller back to the front as if the AppPass screen had
        // closed, so the settings rows reload.
        ReflectionHelpers.callInstanceMethod<Any>(Activity::class.java, controller, "performResume",
            ClassParameter.from(Boolean::class.javaPrimitiveType, false), ClassParameter.from(String::class.java, "resume"))

        // The row now offers to deregister; the fingerprint is checked on the phone first.
        tapRow(com.honorscredit.groupware.R.id.auth_setting_bio, com.honorscredit.groupware.R.string.fido_authenticator_setting_dereg)
        // The screen itself is not kept; the fingerprint dialog is reached through ShadowDialog.
        appPassScreen(controller)
        runUntil { fido.calls.last().endsWith("facetList") }
        answerArrives()
        // Waits until the showing dialog has the fingerprint icon, so the earlier registration
        // dialog is not mistaken for it.
        runUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(R.id.fingerprint_icon) != null } == true }
        // Lets the dialog settle before the scan result arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        FidoDevice.fingerprint(app).authenticationSucceeds()
        // Deregistration is done once the server holds no registration for the user.
        runUntil { fido.registrationsOf("kim").isEmpty() }
    }
}
