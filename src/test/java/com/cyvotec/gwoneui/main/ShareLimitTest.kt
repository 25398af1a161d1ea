/*
 * Builds NAShareViewController from an ACTION_SEND_MULTIPLE intent that carries eleven content
 * URIs and checks the alert it shows. Pressing the alert's positive button and idling the main
 * looper must finish the screen without starting any activity, so none of the files is passed on.
 */
package com.cyvotec.gwoneui.main

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.honorscredit.groupware.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Another app's share of more than ten files is refused at the share screen. */
@RunWith(RobolectricTestRunner::class)
class ShareLimitTest {
    @Test
    fun elevenFilesAreRefusedAndNothingIsForwarded() {
        // The range 1..11 gives eleven distinct addresses, one more than the ten the limit allows.
        val uris = ArrayList((1..11).map { Uri.parse("content://media/external/file/$it") })
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        val share = Robolectric.buildActivity(NAShareViewController::class.java, intent).setup().get()
        // The alert is already present right after setup, so the count check happens while the
        // screen is created, before anything could be forwarded.
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.file_share_count_limit), shadowOf(alert).message.toString())
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(share.isFinishing)
        assertNull(shadowOf(share).nextStartedActivity)
    }
}
