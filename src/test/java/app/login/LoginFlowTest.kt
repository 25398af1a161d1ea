package app.login

import app.navigation.BaseViewFragment
import com.cyvotec.gwoneui.datastore.NAProperties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.gw.GwStandIn
import support.launchApp
import support.logIn
import support.view

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    private lateinit var server: GwStandIn

    @Before
    fun setUp() {
        server = GwStandIn().start().routeThisJvm()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun passwordLoginOpensTheMainTabs() {
        launchApp(server)
        logIn()
        assertNotNull(view<BaseViewFragment>("NAMainTabView"))
        assertTrue(NAProperties.login)
        assertEquals("E1001", NAProperties.empId)
        assertEquals(1, server.state.sessions.size)
    }
}
