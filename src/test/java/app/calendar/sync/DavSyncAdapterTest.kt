package app.calendar.sync

import android.accounts.Account
import android.app.Application
import android.content.ContentValues
import android.content.SyncResult
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.RawContacts
import org.robolectric.RuntimeEnvironment
import app.caldav.SyncPreferences
import app.store.SettingsStore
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

/** The DAV sync jobs as the sync manager runs them: SyncAdapter.onPerformSync with type 1 (contacts) then 0 (calendar). */
@RunWith(RobolectricTestRunner::class)
@Config(application = NaonGWApplication::class)
class DavSyncAdapterTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun server() = DavTestServer.reset()

    private fun sync(account: Account, type: Int) {
        val authority = if (type == 0) CalendarContract.AUTHORITY else ContactsContract.AUTHORITY
        SyncAdapter(app, true, type).onPerformSync(account, Bundle(), authority, null, SyncResult())
    }

    private fun query(uri: android.net.Uri, column: String, selection: String? = null): List<String?> =
        app.contentResolver.query(uri, arrayOf(column), selection, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    @Test
    fun syncNowBringsContactsAndCalendarBothWays() {
        DavTestServer.putCard("kim", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:kim-1\r\nFN:Minsu Kim\r\nN:Kim;Minsu;;;\r\n" +
                "TEL;TYPE=CELL:010-1234-5678\r\nEND:VCARD\r\n")
        DavTestServer.putEvent("weekly", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:weekly-1\r\n" +
                "DTSTAMP:20250101T000000Z\r\nDTSTART:20250106T090000Z\r\nDTEND:20250106T100000Z\r\nRRULE:FREQ=WEEKLY\r\nSUMMARY:Standup\r\n" +
                "ATTENDEE;CN=Lee;ROLE=CHAIR;PARTSTAT=ACCEPTED:mailto:lee@example.com\r\n" +
                "BEGIN:VALARM\r\nACTION:DISPLAY\r\nDESCRIPTION:x\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n")
        val account = DavTestServer.addAccount(app)
        // A contact added on the phone.
        val raw = app.contentResolver.insert(RawContacts.CONTENT_URI, ContentValues().apply {
            put(RawContacts.ACCOUNT_NAME, account.name); put(RawContacts.ACCOUNT_TYPE, account.type)
        })!!
        app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, raw.lastPathSegment!!.toLong())
            put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
            put(StructuredName.FAMILY_NAME, "Park"); put(StructuredName.GIVEN_NAME, "Jiyoung")
        })

        sync(account, 1)
        sync(account, 0)

        assertTrue(query(ContactsContract.Data.CONTENT_URI, Phone.NUMBER, "mimetype='${Phone.CONTENT_ITEM_TYPE}'").contains("010-1234-5678"))
        val uploaded = query(RawContacts.CONTENT_URI, RawContacts.SYNC1, "_id=${raw.lastPathSegment}").single()!!
        assertTrue(DavTestServer.get("contacts/$uploaded.vcf").contains("N:Park;Jiyoung"))
        assertEquals(listOf("Standup"), query(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE))
        assertEquals(listOf("FREQ=WEEKLY"), query(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.RRULE))
        assertEquals(listOf("15"), query(CalendarContract.Reminders.CONTENT_URI, CalendarContract.Reminders.MINUTES))
        assertEquals(listOf("lee@example.com"), query(CalendarContract.Attendees.CONTENT_URI, CalendarContract.Attendees.ATTENDEE_EMAIL))
        assertFalse(SyncPreferences.getInstance(app).isCarddavSyncing())
    }

    @Test
    fun refusedPasswordEndsInAuthErrorBroadcastAndNotification() {
        val account = DavTestServer.addAccount(app, password = "wrong")

        sync(account, 1)

        val actions = shadowOf(app).broadcastIntents.map { it.action }
        assertTrue(actions.contains("com.cyvotec.naongw.broadcast.SYNC_AUTH_ERROR"))
        assertFalse(actions.contains("com.cyvotec.naongw.broadcast.CARDDAV_END_SYNC"))
    }

    @Test
    fun pastDaysAndWifiOnlyOptionsReachTheNextSync() {
        val day = 86400000L
        val fmt = java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'").apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        for ((name, ago) in listOf("recent" to 2, "old" to 20)) {
            val start = System.currentTimeMillis() - ago * day
            DavTestServer.putEvent(name, "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:$name\r\n" +
                    "DTSTAMP:20250101T000000Z\r\nDTSTART:${fmt.format(start)}\r\nDTEND:${fmt.format(start + 3600000)}\r\nSUMMARY:$name\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n")
        }
        val account = DavTestServer.addAccount(app)
        SettingsStore.saveSyncPosition(app, 7)
        SettingsStore.setNormalSyncTime(app, SettingsStore.WIFI_ONLY)

        sync(account, 0)
        // Wi-Fi only, and the phone is on mobile data: nothing synced.
        assertEquals(emptyList<String>(), query(CalendarContract.Calendars.CONTENT_URI, CalendarContract.Calendars.CAL_SYNC1))

        SettingsStore.setNormalSyncTime(app, 60)
        sync(account, 0)
        assertEquals(listOf("recent"), query(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE))
    }
}
