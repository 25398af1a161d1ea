/*
 * Calls PushManager directly without launching the app, against a GwStandIn server with
 * PushEndpoints installed. Each test then checks what the push server holds and what NAProperties
 * records. setUp points both domains at the server with SSL off and sets the employee id. The
 * class Config installs FirebaseTokenStandIn as a shadow over the instrumented Firebase iid
 * package, so every test knows the token in advance. Results arrive asynchronously, so each test
 * waits with awaitMain before asserting.
 */
package app.push

import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.firebase.FirebaseTokenStandIn
import stubs.gw.GwStandIn
import stubs.gw.PushDevice
import stubs.gw.PushEndpoints
import support.awaitMain

/** the device's push token is registered with the groupware push server, and unregistered. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FirebaseTokenStandIn::class], instrumentedPackages = ["com.google.firebase.iid"])
class PushRegistrationTest {
    private val push = PushEndpoints()
    private lateinit var server: GwStandIn

    @Before
    fun setUp() {
        server = GwStandIn().install(push).start().routeThisJvm()
        // SSL is off and both domains are the server's, so the registration requests reach this
        // server.
        NAProperties.sslSupport = false
        NAProperties.gwDomain = server.domain
        NAProperties.gwMobileDomain = server.mobileDomain
        // The employee registered by every test unless the test changes it first.
        NAProperties.empId = "E1001"
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The device stored under the given employee and the shadowed token, or null when there is
     * none.
     */
    private fun device(empId: String = "E1001") = push.device(empId, FirebaseTokenStandIn.token)

    @Test
    fun registerSendsThisDevicesTokenToThePushServer() {
        PushManager.getInstance().register()
        awaitMain { device() != null }
        // A first registration is stored with status U and notice kind 7, and both the
        // registration and push flags are set.
        assertEquals("U", device()!!.deviceStatus)
        assertEquals(7, device()!!.noticeKind)
        assertTrue(NAProperties.isRegisteredFcmToken)
        assertTrue(NAProperties.pushEnable)
    }

    @Test
    fun noticeKindIsCappedByTheModulesTheServerOffers() {
        // With 3 offered for this employee, the notice kind becomes 3 instead of 7, both on the
        // server and in NAProperties.
        push.moduleKinds["E1001"] = 3
        PushManager.getInstance().register()
        awaitMain { device() != null }
        assertEquals(3, device()!!.noticeKind)
        assertEquals(3, NAProperties.noticeKind)
    }

    @Test
    fun pushStoppedOnTheServerKeepsTheDeviceStopped() {
        // A device already stopped on the server with status S must stay S after register, and
        // both flags must end false.
        push.devices["E1001/" + FirebaseTokenStandIn.token] =
            PushDevice("E1001", FirebaseTokenStandIn.token).apply { deviceStatus = "S" }
        PushManager.getInstance().register()
        // The device's state does not change here, so the wait is for the login request itself to
        // appear in the log.
        awaitMain { server.requestLog.any { it.endsWith("IF_MPUSH_login") } }
        assertEquals("S", device()!!.deviceStatus)
        assertFalse(NAProperties.pushEnable)
        assertFalse(NAProperties.isRegisteredFcmToken)
    }

    @Test
    fun unknownEmployeeRegistersNothing() {
        // For an unknown employee, no IF_MPUSH_login request may be sent, and pushEnable must end
        // false.
        NAProperties.empId = "E9999"
        PushManager.getInstance().register()
        // The failed answer stores push as stopped.
        awaitMain { !NAProperties.pushEnable }
        assertTrue(server.requestLog.none { it.endsWith("IF_MPUSH_login") })
        assertFalse(NAProperties.pushEnable)
    }

    @Test
    fun previousUsersDeviceIsUnregistered() {
        val token = FirebaseTokenStandIn.token
        push.devices["E2002/$token"] = PushDevice("E2002", token)
        // As the login does when another user signed in on this device before.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(LogoutListener(ConstDefine.getDomain(), "E2002", 0))
        awaitMain { push.device("E2002", token) == null }
        assertNull(push.device("E2002", token))
        assertTrue(server.requestLog.any { it == "GET ${server.domain}/ekp/service/openapi/IF_MPUSH_logout" })
    }
}
