/*
 * Drives the skin colour picker activity under Robolectric. Each test starts it with an index in
 * the intent extra and clicks its views. It then reads back the row frame colours and the result
 * the activity set before finishing.
 */
package com.cyvotec.framework.view

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.content.ContextCompat
import com.honorscredit.groupware.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The skin colour popup: the row it is opened with is framed, Save returns the row picked. */
@RunWith(RobolectricTestRunner::class)
class CPopupSkinSettingTest {

    /**
     * Runs the popup through create, start and resume with the index under "skincolorindex", so
     * the starting row is already framed when the test reads it.
     */
    private fun open(index: Int): CPopupSkinSetting =
        Robolectric.buildActivity(CPopupSkinSetting::class.java, Intent().putExtra("skincolorindex", index)).setup().get()

    /**
     * Reads a row's background as a ColorDrawable; the cast fails the test if that background is
     * not a plain colour.
     */
    private fun frame(popup: Activity, id: Int) = (popup.findViewById<View>(id).background as ColorDrawable).color

    @Test
    fun saveReturnsTheColourPicked() {
        val popup = open(2)
        val framed = ContextCompat.getColor(popup, R.color.popup_skin_select_color)
        assertEquals(framed, frame(popup, R.id.ll_skin_color_select_02))

        popup.findViewById<View>(R.id.ll_skin_color_select_05).performClick()
        assertEquals(framed, frame(popup, R.id.ll_skin_color_select_05))
        // Picking row 5 must clear row 2's frame to colour 0, fully transparent, so only one row
        // is framed at a time.
        assertEquals(0, frame(popup, R.id.ll_skin_color_select_02))

        popup.findViewById<View>(R.id.btn_save).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(popup).resultCode)
        // The picked index comes back under "selectedIndex"; the default -1 would show here if the
        // extra were absent.
        assertEquals(5, shadowOf(popup).resultIntent.getIntExtra("selectedIndex", -1))
        assertTrue(popup.isFinishing)
    }

    @Test
    fun closeReturnsNoChoice() {
        val popup = open(0)
        // Close leaves RESULT_CANCELED, which is also the Activity default when no result is set.
        popup.findViewById<View>(R.id.btn_close).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).resultCode)
        assertTrue(popup.isFinishing)
    }
}
