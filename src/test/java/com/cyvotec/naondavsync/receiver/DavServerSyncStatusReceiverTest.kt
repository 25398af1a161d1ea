/*
 * Sends the CalDAV sync start and end broadcasts through the Robolectric application and checks
 * that the syncing flag in SyncPreferences follows them. The main looper is idled after each send
 * so that the manifest receiver has run before the flag is read.
 */
package com.cyvotec.naondavsync.receiver

import android.content.Intent
import android.os.Looper
import app.caldav.SyncPreferences
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The manifest receiver mirrors the syncs' start and end broadcasts into the sync preferences. */
@RunWith(RobolectricTestRunner::class)
class DavServerSyncStatusReceiverTest {
    @Test
    fun startAndEndBroadcastsSetAndClearTheSyncingFlag() {
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent("com.cyvotec.naongw.broadcast.CALDAV_START_SYNC"))
        // Without this idle the receiver would not have run yet, and the assertion would read the
        // flag as it was before the broadcast.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(SyncPreferences.getInstance(app).isCaldavSyncing())

        app.sendBroadcast(Intent("com.cyvotec.naongw.broadcast.CALDAV_END_SYNC"))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SyncPreferences.getInstance(app).isCaldavSyncing())
    }
}
