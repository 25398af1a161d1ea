/*
 * Drives the NAAppPassManager flows end to end against a local FidoServer and FidoDevice:
 * register, authenticate, deregister, PC approval and listing. Each test starts a flow with an
 * AuthenticatorInfo from info() and picks up the NAAppPassActivity that the manager started. It
 * then works that screen's PIN pad, pattern view, fingerprint dialog or NAPassDialog and pumps the
 * main looper until the listener records a result. setUp must run before any flow, because it
 * installs the device, starts the server, enrols user1, trusts the app facet and points the
 * manager at the server's port. The server's recorded calls, registrations and tokens are then
 * checked alongside the result string.
 */
package com.cyvotec.naonpasslib

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.cyvotec.naonpasslib.fido.AuthenticatorInfo
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.common.DeviceUtil
import com.cyvotec.naonpasslib.fido.datastore.FIDO_VERSION
import com.cyvotec.naonpasslib.fido.http.ResponseInfo
import org.junit.After
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.fido.FidoDevice
import stubs.fido.FidoServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FidoFlowTest {
    private lateinit var server: FidoServer
    private lateinit var host: Activity
    private lateinit var manager: NAAppPassManager
    /**
     * Null means the running flow has not reported yet; awaitResult polls this field, and
     * registerPin resets it between flows.
     */
    private var result: String? = null
    private var response: ResponseInfo? = null

    /**
     * Folds the outcome into one string, for example "success 0000" or "fail 1100", so each test
     * compares a single value; the ResponseInfo is kept for tests that need its token.
     */
    private val listener = object : NAAppPassManager.NAAppPassResult {
        override fun success(code: String, responseInfo: ResponseInfo) { result = "success $code"; response = responseInfo }
        override fun fail(code: String, responseInfo: ResponseInfo) { result = "fail $code"; response = responseInfo }
    }

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        FidoDevice.install(context)
        server = FidoServer().start()
        // The server knows user1 as employee E001, matching the userID and empId that info()
        // sends.
        server.users["user1"] = "E001"
        // Without this facet the server refuses the flow, as untrustedAppFacetIsRefusedWith1100
        // shows by replacing it.
        server.trustedFacetIds.add(FidoDevice.facetId)
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        manager = NAAppPassManager.getInstance(host)
        // The same "localhost" is the key later passed to getLoginInfoList to read the locally
        // stored logins.
        manager.comanyURL = "localhost"
        manager.port = server.port.toString()
        manager.version = FIDO_VERSION.DOMAIN
    }

    @After
    fun tearDown() {
        server.stop()
        // The manager is obtained through getInstance, so it is destroyed here to keep the next
        // test from getting one tied to this test's host activity.
        manager.destroy()
    }

    /**
     * The aaID selects which authenticator the flow uses in these tests: 0000#0004 opens the PIN
     * screen, 0000#0002 the fingerprint dialog and 0000#0008 the pattern view. It is left empty
     * for listing and for PC approval, where the choice comes from elsewhere.
     */
    private fun info(aaID: String) = AuthenticatorInfo().apply {
        this.aaID = aaID
        userID = "user1"
        empId = "E001"
        deptId = "D01"
        reqType = "APP"
        deviceID = DeviceUtil.getDeviceId(host)
        createFacetID(host)
        lang = "ko"
    }

    /** Runs the main looper (and its delayed messages) until the flow reports or time runs out. */
    private fun awaitResult() {
        // The 60-second wall-clock cap ends the wait without failing, so a flow that never reports
        // shows up in the next assertion on result. Each round moves the looper clock 100 ms so
        // postDelayed steps fire, and sleeps 10 ms so the HTTP threads can progress.
        val end = System.currentTimeMillis() + 60000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** The last call has reached the server; its answer still has to come back to the screen. */
    private fun answerArrives() {
        // There is no flag to watch for the reply's arrival, so the looper is simply run for three
        // seconds of real time.
        val end = System.currentTimeMillis() + 3000
        runUntil { System.currentTimeMillis() > end }
    }

    /**
     * This is the same loop as awaitResult but with any condition; it also gives up silently after
     * 60 seconds.
     */
    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun startedScreen(): NAAppPassActivity {
        // This takes the intent that the manager started from the host; Robolectric does not
        // launch it itself.
        val intent: Intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(NAAppPassActivity::class.java, intent).setup().get()
    }

    private fun typePin(screen: NAAppPassActivity, pin: String) {
        for (c in pin) {
            // Digits 1 to 9 map to num01 plus an offset, so '3' gives num01 + 2, which relies on
            // those ids being consecutive; '0' maps to num11.
            val id = if (c == '0') R.id.lockscreen_num11 else R.id.lockscreen_num01 + (c - '1')
            screen.findViewById<View>(id).performClick()
        }
        // The 1500 ms let the screen's delayed handling of a completed PIN run before the next
        // entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // Robolectric draws no frames, so a running view animation (the shake of a wrong PIN) is
        // stepped past its end here, which fires its end listener as a drawn frame would.
        screen.findViewById<View>(R.id.lockscreen_pass1)?.animation?.let {
            // Asking for a time a minute ahead puts the animation past its end whatever its
            // length.
            it.getTransformation(android.os.SystemClock.uptimeMillis() + 60_000, android.view.animation.Transformation())
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The text of the dialog on top and a tap on its button [index] (NAPassDialog 0..2). */
    private fun dialogMessage(): String {
        // The dialog is shown by a later looper step, so the helper waits for it before reading
        // its text.
        runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.napass_dialog_message).text.toString()
    }

    private fun tapDialogButton(index: Int) {
        // Index 0, 1 or 2 picks button0, button1 or button2; any other index throws.
        val ids = intArrayOf(R.id.napass_dialog_button0, R.id.napass_dialog_button1, R.id.napass_dialog_button2)
        ShadowDialog.getLatestDialog().findViewById<Button>(ids[index]).performClick()
    }

    private fun string(id: Int) = host.getString(id)

    /** The PIN registration as the app starts it; the next flow starts from a clean result. */
    private fun registerPin(pin: String = "123456") {
        manager.register(host, info("0000#0004"), listener)
        val screen = startedScreen()
        runUntil { screen.findViewById<View>(R.id.lockscreen_num01) != null }
        typePin(screen, pin)
        // The PIN is entered a second time to confirm it.
        typePin(screen, pin)
        awaitResult()
        assertEquals("success 0000", result)
        // Clearing the result makes the next flow's awaitResult wait for that flow's own report.
        result = null
    }

    @Test
    fun registersPin() {
        registerPin()

        // Both the server and the local login store must hold exactly the one PIN registration.
        assertEquals(listOf("0000#0004"), server.registrationsOf("user1").map { it.aaID })
        assertEquals(listOf("0000#0004"), manager.getLoginInfoList(host, "localhost").map { it.aaID })
    }

    @Test
    fun registersFingerprint() {
        manager.register(host, info("0000#0002"), listener)
        startedScreen()
        // The fingerprint dialog appears only after the server round trip, so the test waits for
        // its icon before simulating the finger.
        runUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.fingerprint_icon) != null }
        FidoDevice.fingerprint(host).authenticationSucceeds()
        awaitResult()

        assertEquals("success 0000", result)
        assertEquals(listOf("0000#0002"), server.registrationsOf("user1").map { it.aaID })
    }

    /** Drags a finger over the given dots (row * 3 + column) of the pattern view. */
    private fun drawPattern(screen: NAAppPassActivity, dots: List<Int>) {
        // A dot's centre is at ((dot % 3) + 0.5) thirds of the width and ((dot / 3) + 0.5) thirds
        // of the height. For example, dot 5 lands at x = 2.5·w/3 and y = 1.5·h/3.
        val view = screen.findViewById<View>(R.id.patter_lock_view)
        fun event(action: Int, dot: Int) = android.view.MotionEvent.obtain(0, 0, action,
            (dot % 3 + 0.5f) * view.width / 3, (dot / 3 + 0.5f) * view.height / 3, 0)
        view.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_DOWN, dots.first()))
        dots.drop(1).forEach { view.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_MOVE, it)) }
        view.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_UP, dots.last()))
        // The 1500 ms let the view's delayed handling of a finished drawing run before the next
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    }

    @Test
    fun registersPattern() {
        manager.register(host, info("0000#0008"), listener)
        val screen = startedScreen()
        // The test waits for layout, because with a width of 0 every dot computed in drawPattern
        // would land on the same point.
        runUntil { (screen.findViewById<View>(R.id.patter_lock_view)?.width ?: 0) > 0 }
        drawPattern(screen, listOf(0, 1, 2, 5))
        drawPattern(screen, listOf(0, 1, 2, 5))
        awaitResult()

        assertEquals("success 0000", result)
        assertEquals(listOf("0000#0008"), server.registrationsOf("user1").map { it.aaID })
    }

    @Test
    fun patternRegistrationRetriedAfterAServerRefusalTakesTwoNewDrawings() {
        manager.register(host, info("0000#0008"), listener)
        val screen = startedScreen()
        runUntil { (screen.findViewById<View>(R.id.patter_lock_view)?.width ?: 0) > 0 }
        val offered = server.acceptedAaids
        // Offering only the PIN authenticator makes the server refuse this pattern registration,
        // which brings up the error dialog.
        server.acceptedAaids = listOf("0000#0004")
        drawPattern(screen, listOf(0, 1, 2, 5))
        drawPattern(screen, listOf(0, 1, 2, 5))
        dialogMessage()
        // The original list is restored before the retry is tapped, so the second attempt is
        // accepted.
        server.acceptedAaids = offered
        tapDialogButton(0)
        // Five calls in total means the retry's request has reached the server.
        runUntil { server.calls.size == 5 }
        answerArrives()
        // New dots are used so that the result shows that two fresh drawings were taken, rather
        // than the first pair being reused.
        drawPattern(screen, listOf(6, 7, 8, 5))
        drawPattern(screen, listOf(6, 7, 8, 5))
        awaitResult()

        assertEquals("success 0000", result)
        assertEquals(listOf("0000#0008"), server.registrationsOf("user1").map { it.aaID })
    }

    @Test
    fun logsInWithPin() {
        registerPin()
        manager.authentication(host, info("0000#0004"), listener)
        val screen = startedScreen()
        // The count includes registerPin's calls; reaching five means the login's request has been
        // sent before the PIN is typed.
        runUntil { server.calls.size == 5 }
        answerArrives()
        typePin(screen, "123456")
        awaitResult()

        assertEquals("success 0000", result)
        // The token handed back to the app must be one that the server issued for user1.
        assertEquals("user1", server.loginTokens[response!!.token])
    }

    @Test
    fun deregistersPinAfterTheLocalCheck() {
        registerPin()
        manager.deRegister(host, info("0000#0004"), listener)
        val screen = startedScreen()
        runUntil { server.calls.size == 5 }
        answerArrives()
        typePin(screen, "123456")
        awaitResult()

        assertEquals("success 0000", result)
        assertTrue(server.registrationsOf("user1").isEmpty())
        assertTrue(manager.getLoginInfoList(host, "localhost").isEmpty())
    }

    @Test
    fun approvesPcLogin() {
        registerPin()
        // The server opens a pending PC login for user1 and returns its token and appID, which the
        // app must echo back.
        val (token, appID) = server.requestPcLogin("user1")
        manager.authenticationForPC(host, info("").apply {
            reqType = "PC"
            this.token = token
            this.appID = appID
            // Only the PIN authenticator is offered, so the selection list has it in its first
            // row.
            allowedAuthenticators = arrayListOf("0000#0004")
        }, listener)
        val screen = startedScreen()
        // A tag on the first row means the list has been filled, so it is safe to tap.
        runUntil { screen.findViewById<View>(R.id.fido_select_auth0)?.tag != null }
        screen.findViewById<View>(R.id.fido_select_auth0).performClick()
        runUntil { screen.findViewById<View>(R.id.lockscreen_num01) != null }
        // This extra half second lets the PIN screen settle before the digits are typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        typePin(screen, "123456")
        awaitResult()

        assertEquals("success 0000", result)
        assertEquals(listOf("user1"), server.approvedPcLogins)
    }

    @Test
    fun listsRegisteredAuthenticatorsAndPrunesTheOnesTheServerDropped() {
        registerPin()
        var listed: List<String>? = null
        val callback = object : NAAppPassManager.NAAppPassAuthenticatorResult {
            override fun success(code: String, authenticatorList: List<com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator>, fidoAAIDs: List<String>) {
                listed = authenticatorList.map { it.aaID }
            }
            override fun fail(code: String, responseInfo: ResponseInfo) { listed = listOf("fail $code") }
        }
        manager.getRegisteredAuthenticators(info(""), callback)
        runUntil { listed != null }
        assertEquals(listOf("0000#0004"), listed)

        // With the registration dropped on the server, the second listing must come back empty and
        // also prune the local login and its key.
        server.registrations.clear()
        listed = null
        manager.getRegisteredAuthenticators(info(""), callback)
        runUntil { listed != null }
        assertEquals(emptyList<String>(), listed)
        assertTrue(manager.getLoginInfoList(host, "localhost").isEmpty())
        // No key alias ending in the dropped aaID may remain.
        assertTrue(stubs.fido.AndroidKeyStoreStandIn.aliases().none { it.endsWith("0000#0004") })
    }

    @Test
    fun fiveWrongPinsEndTheLogin() {
        registerPin()
        manager.authentication(host, info("0000#0004"), listener)
        val screen = startedScreen()
        runUntil { server.calls.size == 5 }
        answerArrives()
        // Each wrong PIN goes through typePin, so the shake animation has ended before the next
        // attempt.
        repeat(5) { typePin(screen, "654321") }

        assertTrue(dialogMessage().startsWith(string(R.string.fido_err_pin_auth_count)))
        tapDialogButton(2)
        awaitResult()
        assertEquals("fail 9999", result)
        // The count is still five, so the wrong PINs caused no server call.
        assertEquals(5, server.calls.size)
    }

    @Test
    fun cancelledFingerprintShowsItsMessage() {
        manager.register(host, info("0000#0002"), listener)
        startedScreen()
        runUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.fingerprint_cancel) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.fingerprint_cancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The message is the cancel text followed by a new line and the result code, 1001, in
        // brackets.
        assertEquals(string(R.string.fido_err_user_cancelled) + "\n(result: 1001)", dialogMessage())
        assertTrue(server.registrationsOf("user1").isEmpty())
    }

    @Test
    fun rejectedUserIsRefusedWith1100() {
        server.rejectUserIds.add("user1")
        manager.register(host, info("0000#0004"), listener)
        startedScreen()
        runUntil { ShadowDialog.getLatestDialog() != null }

        assertTrue(dialogMessage().startsWith(string(R.string.fido_err_1100)))
        tapDialogButton(0)
        awaitResult()
        assertEquals("fail 1100", result)
        // The refusal comes on the first server call, so nothing more is sent.
        assertEquals(1, server.calls.size)
    }

    @Test
    fun untrustedAppFacetIsRefusedWith1100() {
        server.trustedFacetIds.clear()
        server.trustedFacetIds.add("android:apk-key-hash:another-app")
        manager.register(host, info("0000#0004"), listener)
        startedScreen()
        runUntil { ShadowDialog.getLatestDialog() != null }

        tapDialogButton(0)
        awaitResult()
        assertEquals("fail 1100", result)
        // Unlike a rejected user, an untrusted facet is refused only on the second call.
        assertEquals(2, server.calls.size)
    }

    @Test
    fun unreachableServerGives9998() {
        // With the server stopped, the first request cannot connect.
        server.stop()
        manager.register(host, info("0000#0004"), listener)
        startedScreen()
        runUntil { ShadowDialog.getLatestDialog() != null }

        assertTrue(dialogMessage().startsWith(string(R.string.fido_err_fp_9998)))
        tapDialogButton(0)
        awaitResult()
        assertEquals("fail 9998", result)
    }
}
