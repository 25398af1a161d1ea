/*
 * Runs GatewayApi requests under Robolectric against a GwStandIn server started for each test. The
 * server's state holds the users, sessions, company images and holidays that the tests set up or
 * inspect. Each request reports to a Result listener. The test waits with awaitMain until the
 * listener has an answer, then checks the stored NAProperties and NADataStore values and the
 * server's state.
 */
package app.api

import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.mobileImage.MobileImageInfoMaganger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.gw.GwStandIn
import stubs.gw.GwState
import support.awaitMain

@RunWith(RobolectricTestRunner::class)
class GatewayLoginTest {
    private lateinit var server: GwStandIn

    /**
     * Keeps whichever of the success or failure replies arrived; done turns true on the first of
     * them, so a failure also ends the wait.
     */
    private class Result : BaseResponseListener() {
        var success: ResponseInfo2? = null
        var failure: ResponseInfo2? = null
        override fun onSuccess(responseInfo: ResponseInfo2) { success = responseInfo }
        override fun onFailure(responseInfo: ResponseInfo2) { failure = responseInfo }
        val done get() = success != null || failure != null
    }

    @Before
    fun setUp() {
        // NAProperties.gwDomain points the requests at this server, with SSL turned off.
        server = GwStandIn().start().routeThisJvm()
        NAProperties.sslSupport = false
        NAProperties.gwDomain = server.domain
    }

    /**
     * The server is stopped after each test, so its users, sessions and request log start fresh in
     * the next one.
     */
    @After
    fun tearDown() = server.stop()

    /**
     * Fetches the department list for an id; the login tests run it before logging in.
     */
    private fun departments(id: String): Result {
        val result = Result()
        GatewayApi.requestAffiliatesList(id, NAProperties.gwDomain, result)
        awaitMain { result.done }
        return result
    }

    @Test
    fun departmentsOfAnIdCarryTheGatewayDomain() {
        val result = departments("kim")
        assertEquals("00", result.success!!.resultCode)
        assertEquals(listOf("D100", "D200"), NADataStore.departmentList.map { it.deptId })
        assertEquals(server.domain, NADataStore.departmentList[0].additionlDomain)
    }

    @Test
    fun passwordLoginStoresTheSessionAndMobileDomain() {
        departments("kim")
        val result = Result()
        // The password is sent as its SHA-256 hex, made by GwState.sha256Hex, together with the
        // chosen department.
        GatewayApi.requestLogin("kim", GwState.sha256Hex("pass1234"), NAProperties.gwDomain, "D200", result)
        awaitMain { result.done }
        assertEquals("00", result.success!!.resultCode)
        // single() also checks that exactly one session was opened.
        val session = server.state.sessions.values.single()
        assertEquals("D200", session.deptId)
        assertTrue(NAProperties.JSESSOINID.contains(session.id))
        assertEquals(server.mobileDomain, NAProperties.gwMobileDomain)
        assertEquals("E1001", NAProperties.empId)
    }

    @Test
    fun wrongPasswordFailsWithItsCode() {
        departments("kim")
        val result = Result()
        GatewayApi.requestLogin("kim", GwState.sha256Hex("wrong"), NAProperties.gwDomain, "D100", result)
        awaitMain { result.done }
        assertEquals("-14", result.failure!!.resultCode)
        assertTrue(server.state.sessions.isEmpty())
    }

    private fun login(id: String, password: String, deptId: String): Result {
        departments(id)
        val result = Result()
        GatewayApi.requestLogin(id, GwState.sha256Hex(password), NAProperties.gwDomain, deptId, result)
        awaitMain { result.done }
        return result
    }

    @Test
    fun languageListIsStoredForTheSettingsScreen() {
        val result = Result()
        // The second argument is the server address with an http scheme in front.
        GatewayApi.requestLanguageList(NAProperties.gwDomain, "http://" + server.domain, result)
        awaitMain { result.done }
        assertEquals(listOf("ko", "en"), NADataStore.languageList.map { it.code })
        assertTrue(NAProperties.languageListInfo.contains("English"))
    }

    @Test
    fun brandingOfTheChosenCompanyIsCached() {
        departments("lee")
        NAProperties.deptId = "D300"
        val result = Result()
        GatewayApi.requestMobileImageInfo(NAProperties.gwDomain, "HD", result)
        awaitMain { result.done }
        val logo = MobileImageInfoMaganger.getInstance().findImageInfo("LOGIN_LOGO")
        // The logo is matched by hash: the stored hash must equal GwState.headSha1Hex of the data
        // of the third image the server holds for company C02.
        assertEquals(GwState.headSha1Hex(server.state.images["C02"]!![2].data), logo.hash)
        assertEquals("#2E8B57", MobileImageInfoMaganger.getInstance().findColor("INTRO_BG_COLOR"))
    }

    @Test
    fun secondAuthenticationAndIpBlockingComeFromTheConfig() {
        // The per-user flag on the server turns on second authentication in the stored config,
        // while IP blocking stays off.
        server.state.users["kim"]!!.secuCertRequired = true
        val result = Result()
        GatewayApi.requestSecuCertConfig(NAProperties.gwDomain, "kim", "D100", result)
        awaitMain { result.done }
        assertTrue(NAProperties.isSecuCertUseYn)
        assertFalse(NAProperties.isGwIpBlocking)
        assertTrue(NAProperties.secuCertURL.startsWith("/ekp/moblview/secuCert"))
    }

    @Test
    fun expiredPasswordCanBeChangedLaterWithTheCertifyToken() {
        // An expired code of "03" makes login fail with that code and open no session, but leaves
        // a certify token in NADataStore.
        server.state.users["kim"]!!.expiredCode = "03"
        assertEquals("03", login("kim", "pass1234", "D100").failure!!.resultCode)
        assertTrue(server.state.sessions.isEmpty())
        val result = Result()
        // Calling onReceiveValue(true) on a SignLogonCallback with that token finishes the login,
        // and the server then holds one session for the same user.
        SignLogonCallback(result, NAProperties.gwDomain, NADataStore.certifyToken!!).onReceiveValue(true)
        awaitMain { result.done }
        assertEquals("00", result.success!!.resultCode)
        assertEquals("kim", server.state.sessions.values.single().user.id)
    }

    @Test
    fun logoutClearsTheLoginFlagAndCallsTheServer() {
        login("kim", "pass1234", "D100")
        NAProperties.login = true
        // The login flag is already false when requestLogout returns. Only the server call is
        // awaited, by its path in the request log.
        GatewayApi.requestLogout(NAProperties.gwDomain, null)
        assertFalse(NAProperties.login)
        awaitMain { server.requestLog.any { it.endsWith("IF_HAPP_003_mobileAppsLogout") } }
    }

    @Test
    fun holidayOfTheCompanyIsReported() {
        server.state.holidays["C01"] = mutableSetOf("20261225")
        val holiday = Result()
        GatewayApi.requestHolidayInfoList(NAProperties.gwDomain, "C01", "E1001", "20261225", holiday)
        val workday = Result()
        GatewayApi.requestHolidayInfoList(NAProperties.gwDomain, "C01", "E1001", "20261224", workday)
        // Both requests start before one combined wait. A date in the company's holiday set gives
        // code "0", and a working day gives "01".
        awaitMain { holiday.done && workday.done }
        assertEquals("0", holiday.success!!.resultCode)
        assertEquals("01", workday.success!!.resultCode)
    }
}
