/*
 * Checks that a launcher start of NAMainViewController shows the permission page, adds the login
 * view and registers the built activity as NAMainViewController.current. setUp points NAProperties
 * at a freshly started GwStandIn with SSL off, and tearDown stops that server after each test.
 */
package com.cyvotec.gwoneui.main

import android.content.Intent
import app.login.MainViewManager
import app.navigation.BaseViewFragment
import com.cyvotec.gwoneui.datastore.NAProperties
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.gw.GwStandIn
import support.awaitMain

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private lateinit var server: GwStandIn

    @Before
    fun setUp() {
        server = GwStandIn().start().routeThisJvm()
        // Both properties are set before the activity is built, so the launcher reads the local
        // server's plain-HTTP settings from its first start.
        NAProperties.sslSupport = false
        NAProperties.gwDomain = server.domain
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun launcherShowsTheLoginScreenWithThePermissionPage() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(NAMainViewController::class.java, intent).setup()
        // The test waits for the permission page before the other two checks, so they do not run
        // before the launcher has added its views.
        awaitMain { MainViewManager.findView<BaseViewFragment>("NAPermissionInfoView") != null }
        assertSame(controller.get(), NAMainViewController.current)
        assertNotNull(MainViewManager.findView<BaseViewFragment>("NALoginView"))
    }
}
