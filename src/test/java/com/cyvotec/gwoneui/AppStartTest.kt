/*
 * Checks what the application's start-up leaves behind. Robolectric creates the application before
 * each test, so the first test sees the defaults written on a fresh install. The second runs
 * onCreate again over changed settings, and the third reads the raw default SharedPreferences.
 */
package com.cyvotec.gwoneui

import android.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import startup.AppInitializer

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Cast to NaonGWApplication, so the test environment must be configured with that class as the
     * application.
     */
    private val app = RuntimeEnvironment.getApplication() as NaonGWApplication

    @Test
    fun firstStartWritesTheDefaultsAndFolders() {
        // A fresh Robolectric application counts as a first run, which is what makes the defaults
        // below get written.
        assertTrue(NAProperties.isFirstAppExe)
        assertEquals("gw.groupware.example", NAProperties.gwDomain)
        assertTrue(NAProperties.sslSupport)
        assertEquals("ko", NAProperties.currLanguage.code)
        assertEquals(app.filesDir.toString() + "/NaonGW", ConstDefine.downloadRoot)
        assertEquals(app.filesDir.toString() + "/MobileImage", ConstDefine.mobileImagePath)
        assertEquals(app.resources.getColor(com.honorscredit.groupware.R.color.skin_color_00, null), AppInitializer.getInstance().getSkinColor(0))
    }

    @Test
    fun laterStartsKeepTheChosenServer() {
        NAProperties.gwDomain = "gw.other.example"
        NAProperties.sslSupport = false
        // A second onCreate plays a later launch; the server settings written just above must
        // survive it.
        app.onCreate()
        assertEquals("gw.other.example", NAProperties.gwDomain)
        assertFalse(NAProperties.sslSupport)
    }

    @Test
    fun userIdIsStoredEncrypted() {
        NAProperties.userId = "kim"
        assertEquals("kim", NAProperties.userId)
        // Every stored preference value is turned into text, and none may equal the plain id,
        // though the getter above returns it.
        val stored = PreferenceManager.getDefaultSharedPreferences(app).all.values.map { it.toString() }
        assertFalse(stored.contains("kim"))
    }
}
