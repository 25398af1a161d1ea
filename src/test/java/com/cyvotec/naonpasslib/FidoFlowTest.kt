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
import org.junit.Assert.assertEquals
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
    private var result: String? = null

    private val listener = object : NAAppPassManager.NAAppPassResult {
        override fun success(code: String, responseInfo: ResponseInfo) { result = "success $code" }
        override fun fail(code: String, responseInfo: ResponseInfo) { result = "fail $code" }
    }

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        FidoDevice.install(context)
        server = FidoServer().start()
        server.users["user1"] = "E001"
        server.trustedFacetIds.add(FidoDevice.facetId)
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        manager = NAAppPassManager.getInstance(host)
        manager.comanyURL = "localhost"
        manager.port = server.port.toString()
        manager.version = FIDO_VERSION.DOMAIN
    }

    @After
    fun tearDown() = server.stop()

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
        val end = System.currentTimeMillis() + 20000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun startedScreen(): NAAppPassActivity {
        val intent: Intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(NAAppPassActivity::class.java, intent).setup().get()
    }

    private fun typePin(screen: NAAppPassActivity, pin: String) {
        for (c in pin) {
            val id = if (c == '0') R.id.lockscreen_num11 else R.id.lockscreen_num01 + (c - '1')
            screen.findViewById<View>(id).performClick()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    }

    @Test
    fun registersPin() {
        manager.register(host, info("0000#0004"), listener)
        val screen = startedScreen()
        runUntil { screen.findViewById<View>(R.id.lockscreen_num01) != null }
        typePin(screen, "123456")
        typePin(screen, "123456")
        awaitResult()

        assertEquals("success 0000", result)
        assertEquals(listOf("0000#0004"), server.registrationsOf("user1").map { it.aaID })
        assertEquals(listOf("0000#0004"), manager.getLoginInfoList(host, "localhost").map { it.aaID })
    }
}
