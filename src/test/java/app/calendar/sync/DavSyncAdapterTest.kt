/*
 * Runs SyncAdapter.onPerformSync directly, with no activity on screen, against the DAV server that
 * DavTestServer empties before each test. Each test sets up server data, an account and sync
 * settings, then runs one sync. It then checks the outcome: broadcasts, a posted notification,
 * rows in the stubbed providers, or the SyncResult flags. The private sync helper picks the
 * provider authority from the type and throws away the SyncResult, so tests that call it judge
 * only side effects. query reads a single column back from the stubbed providers.
 */
package app.calendar.sync

import android.accounts.Account
import android.app.Application
import android.content.SyncResult
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.ContactsContract
import org.robolectric.RuntimeEnvironment
import app.push.PushNotificationHelper
import app.store.SettingsStore
import com.honorscredit.groupware.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.cyvotec.gwoneui.NaonGWApplication
import org.robolectric.Shadows.shadowOf

/** The DAV sync jobs as the sync manager runs them on its own (periodic syncs): SyncAdapter.onPerformSync with type 1 (contacts) or 0 (calendar). */
@RunWith(RobolectricTestRunner::class)
@Config(application = NaonGWApplication::class)
class DavSyncAdapterTest {
    /**
     * Robolectric's application for this test, used as the context for the adapter, the content
     * resolver and all the shadows.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun server() = DavTestServer.reset()

    /**
     * Type 0 maps to the calendar authority and every other value to the contacts authority, which
     * mirrors the adapter's own type argument.
     */
    private fun sync(account: Account, type: Int) {
        val authority = if (type == 0) CalendarContract.AUTHORITY else ContactsContract.AUTHORITY
        SyncAdapter(app, true, type).onPerformSync(account, Bundle(), authority, null, SyncResult())
    }

    /**
     * Returns column 0 of every row in cursor order; use closes the cursor, and a null cursor
     * fails the test through !!.
     */
    private fun query(uri: android.net.Uri, column: String, selection: String? = null): List<String?> =
        app.contentResolver.query(uri, arrayOf(column), selection, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    @Test
    fun refusedPasswordEndsInAuthErrorBroadcastAndNotification() {
        // The stored account password differs from the server's, so every request of the sync is
        // refused.
        val account = DavTestServer.addAccount(app, password = "wrong")
        // The app is in the background, as when the system runs a periodic sync.
        val helper = PushNotificationHelper.getInstance(app).applicationContext
        // Gives the ActivityManager a single process entry for this package at IMPORTANCE_SERVICE,
        // the state of an app with no visible activity. The shadow is taken from the notification
        // helper's own application context.
        shadowOf(helper.getSystemService(android.app.ActivityManager::class.java)).setProcesses(listOf(
            android.app.ActivityManager.RunningAppProcessInfo(app.packageName, android.os.Process.myPid(), arrayOf(app.packageName))
                .apply { importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE }))

        // Type 1 is the contacts sync.
        sync(account, 1)

        // Every intent broadcast from the application during the test, reduced to its action.
        val actions = shadowOf(app).broadcastIntents.map { it.action }
        assertTrue(actions.contains("com.cyvotec.naongw.broadcast.SYNC_AUTH_ERROR"))
        // The end-of-sync broadcast must be absent, so a refused sync is not reported as finished.
        assertFalse(actions.contains("com.cyvotec.naongw.broadcast.CARDDAV_END_SYNC"))
        // single() fails unless exactly one notification was posted.
        val notification = shadowOf(helper.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.davserver_sync_error_content), shadowOf(notification).contentText)
    }

    @Test
    fun pastDaysAndWifiOnlyOptionsReachTheNextSync() {
        // One day in milliseconds.
        val day = 86400000L
        // Formats instants in the iCalendar UTC form, e.g. 20250101T000000Z, pinned to UTC so the
        // result does not depend on the test machine's zone.
        val fmt = java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'").apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        // Two one-hour events, starting 2 and 20 days ago. The past-days range chosen below must
        // take the first and drop the second.
        for ((name, ago) in listOf("recent" to 2, "old" to 20)) {
            val start = System.currentTimeMillis() - ago * day
            DavTestServer.putEvent(name, "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:$name\r\n" +
                    "DTSTAMP:20250101T000000Z\r\nDTSTART:${fmt.format(start)}\r\nDTEND:${fmt.format(start + 3600000)}\r\nSUMMARY:$name\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n")
        }
        val account = DavTestServer.addAccount(app)
        // As the last assertion shows, position 7 selects a range that includes an event 2 days
        // old but not one 20 days old.
        SettingsStore.saveSyncPosition(app, 7)
        SettingsStore.setNormalSyncTime(app, SettingsStore.WIFI_ONLY)

        // Under WIFI_ONLY the sync creates not even a calendar row, so it stops before it contacts
        // the server.
        sync(account, 0)
        // Wi-Fi only, and the phone is on mobile data: nothing synced.
        assertEquals(emptyList<String>(), query(CalendarContract.Calendars.CONTENT_URI, CalendarContract.Calendars.CAL_SYNC1))

        // Any setting other than WIFI_ONLY lets the next sync reach the server.
        SettingsStore.setNormalSyncTime(app, 60)
        sync(account, 0)
        // Only the recent event arrives, so the past-days setting chosen before the blocked sync
        // still applies.
        assertEquals(listOf("recent"), query(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE))
    }

    @Test
    fun unreachableServerLeavesAnErrorForTheSyncManagerToRetry() {
        val account = DavTestServer.addAccount(app)
        // Points the account at port 1 on this machine, where nothing listens, so every connection
        // is refused.
        android.accounts.AccountManager.get(app).setUserData(account, "url", "127.0.0.1:1")
        // Checks both the calendar (0) and the contacts (1) adapter against the same unreachable
        // address.
        for (type in 0..1) {
            val result = SyncResult()
            SyncAdapter(app, true, type).onPerformSync(account, Bundle(), if (type == 0) CalendarContract.AUTHORITY else ContactsContract.AUTHORITY, null, result)
            // A soft error tells the sync manager the run failed for a reason worth retrying; the
            // message names the type that failed.
            assertTrue("type $type", result.hasSoftError())
        }
    }
}
