package app.api

import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties
import org.junit.After
import org.junit.Assert.assertEquals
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

    private class Result : BaseResponseListener() {
        var success: ResponseInfo2? = null
        var failure: ResponseInfo2? = null
        override fun onTimeout(responseInfo: ResponseInfo2) { success = responseInfo }
        override fun onFailure(responseInfo: ResponseInfo2) { failure = responseInfo }
        val done get() = success != null || failure != null
    }

    @Before
    fun setUp() {
        server = GwStandIn().start().routeThisJvm()
        NAProperties.sslSupport = false
        NAProperties.gwDomain = server.domain
    }

    @After
    fun tearDown() = server.stop()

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
        GatewayApi.requestLogin("kim", GwState.sha256Hex("pass1234"), NAProperties.gwDomain, "D200", result)
        awaitMain { result.done }
        assertEquals("00", result.success!!.resultCode)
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
}
