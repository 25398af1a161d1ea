/*
 * Opens the CalDAV/CardDAV settings screen the way the app does: launcher, login, then the
 * excuteSettingPage event with davSync. The tests then use its fields and buttons against
 * DavTestServer. signIn fills host, user and password and waits until mainRoot is hidden, and the
 * resulting account is read back through SettingsStore and AccountManager. Robolectric runs no
 * sync manager, so runRequestedSync checks that the screen requested a sync, clears the request
 * and calls SyncAdapter.onPerformSync itself, in the order the screen asks. column reads one
 * provider column into a list of strings for the assertions.
 */
package com.cyvotec.gwoneui.setting

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.SyncResult
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.CalendarContract.Events
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.RawContacts
import android.view.View
import android.widget.EditText
import android.widget.ListView
import app.calendar.sync.DavTestServer
import app.calendar.sync.SyncAdapter
import app.settings.SyncSettingsFragment
import app.store.SettingsStore
import com.cyvotec.gwoneui.components.CEditText
import com.cyvotec.gwoneui.main.NAMainViewController
import com.honorscredit.groupware.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import stubs.gw.GwStandIn
import support.awaitMain
import support.launchApp
import support.logIn
import support.view

/** The DAV settings screen as the program opens it: launcher, login, then the settings page's excuteSettingPage event with davSync. */
@RunWith(RobolectricTestRunner::class)
class DavSettingsScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: GwStandIn
    private lateinit var screen: NACaldavCarddavSyncSettingView

    @Before
    fun setUp() {
        server = GwStandIn().start().routeThisJvm()
        System.setProperty("http.nonProxyHosts", "127.0.0.1") // the DAV server runs on this machine
        DavTestServer.reset()
        val main = launchApp(server)
        logIn()
        // The permissions are granted before the settings event, so the screen can already use
        // accounts, contacts, calendars and network state when it opens.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.ACCESS_NETWORK_STATE)
        // The property is cleared again in tearDown, so the check does not carry over to other
        // tests in the same JVM.
        System.setProperty("robolectric.validateReceiverExportFlags", "true") // as Android 14 checks registerReceiver
        // The settings page raises excuteSettingPage with davSync.
        main.onEvent("excuteSettingPage", mapOf("targetName" to "davSync"))
        // screen is assigned only after the fragment's view exists, because field and click both
        // call requireView on it.
        awaitMain { view<NACaldavCarddavSyncSettingView>("NACaldavCarddavSyncSettingView")?.view != null }
        screen = view("NACaldavCarddavSyncSettingView")!!
    }

    @After
    fun tearDown() {
        System.clearProperty("robolectric.validateReceiverExportFlags")
        server.stop()
    }

    /**
     * Each setting row is an included layout, so the include id finds the row and the shared inner
     * id item_setting_edittext finds its CEditText.
     */
    private fun field(include: Int) = screen.requireView().findViewById<View>(include).findViewById<CEditText>(R.id.item_setting_edittext)

    private fun click(id: Int) {
        screen.requireView().findViewById<View>(id).performClick()
        // After each click the test calls awaitMain with a condition that is already true, so
        // main-thread work posted by the click runs before any check.
        awaitMain { true }
    }

    private fun signIn(password: String) {
        field(R.id.edit_host_domain_include).setText(DavTestServer.HOST)
        field(R.id.edit_user_name_include).setText(DavTestServer.USER)
        field(R.id.edit_user_password_include).setText(password)
        click(R.id.btn_login)
        // signIn always waits for mainRoot to become GONE, after a right or a wrong password, so
        // the checks that follow see the finished login attempt.
        awaitMain { screen.mainRoot.visibility == View.GONE }
    }

    private fun account() = SettingsStore.getAccount(app)!!

    /** Plays the sync manager: runs the adapter of each sync the program requested, in order. */
    private fun runRequestedSync(authority: String) {
        val status = ShadowContentResolver.getStatus(account(), authority)
        // The assertion fails if the screen never requested this sync; the count is then reset to
        // 0, so a later check only sees new requests.
        assertTrue("$authority sync requested", status != null && status.syncRequests > 0)
        status.syncRequests = 0
        // The third SyncAdapter argument is 0 for CalendarContract.AUTHORITY and 1 for every other
        // authority, which here is the contacts one.
        SyncAdapter(app, true, if (authority == CalendarContract.AUTHORITY) 0 else 1)
            .onPerformSync(account(), Bundle(), authority, null, SyncResult())
        awaitMain { true }
    }

    @Test
    fun signInCreatesTheAccountWithSyncOn() {
        signIn(DavTestServer.PASSWORD)

        val account = account()
        assertEquals(DavTestServer.USER, account.name)
        assertEquals(DavTestServer.HOST, AccountManager.get(app).getUserData(account, "url"))
        // A successful sign-in turns on automatic sync for both contacts and calendar and switches
        // the screen to the account layout.
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY))
        assertTrue(ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY))
        assertEquals(View.VISIBLE, screen.requireView().findViewById<View>(R.id.ll_account_mode).visibility)
    }

    @Test
    fun wrongPasswordShowsLoginFailedAndLeavesNoAccount() {
        signIn("wrong")

        assertEquals("\uB85C\uADF8\uC778 \uC2E4\uD328", ShadowToast.getTextOfLatestToast())
        assertNull(SettingsStore.getAccount(app))
        assertEquals(View.VISIBLE, screen.requireView().findViewById<View>(R.id.ll_login_mode).visibility)
    }

    @Test
    fun signInWithoutAServerAddressAsksForIt() {
        click(R.id.btn_login)

        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.Login_InputURL), shadowOf(alert).message)
        assertNull(SettingsStore.getAccount(app))
    }

    @Test
    fun syncNowOnMobileDataWithWifiOnlyAsksForWifi() {
        signIn(DavTestServer.PASSWORD)
        // With WIFI_ONLY stored, sync now must show the request-Wi-Fi toast and leave the contacts
        // sync unrequested; a missing status counts as 0 requests.
        SettingsStore.setPeriodSyncTime(app, SettingsStore.WIFI_ONLY)

        click(R.id.btn_sync_now)

        assertEquals(app.getString(R.string.davserver_request_wifi_connection), ShadowToast.getTextOfLatestToast())
        assertEquals(0, ShadowContentResolver.getStatus(account(), ContactsContract.AUTHORITY)?.syncRequests ?: 0)
    }

    @Test
    fun syncNowOnAWifiTabletOffWifiAsksForWifi() {
        signIn(DavTestServer.PASSWORD)
        SettingsStore.setPeriodSyncTime(app, SettingsStore.WIFI_ONLY)
        // A Wi-Fi-only tablet has no mobile network.
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, null)

        click(R.id.btn_sync_now)

        assertEquals(app.getString(R.string.davserver_request_wifi_connection), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun syncNowSyncsContactsThenTheCalendarBothWays() {
        // The server card carries the phone number checked later, and the event carries the weekly
        // RRULE, one ATTENDEE and a -PT15M alarm, which the assertions expect back as FREQ=WEEKLY,
        // one attendee email and 15 reminder minutes.
        DavTestServer.putCard("kim", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:kim\r\nFN:Minsu Kim\r\nN:Kim;Minsu;;;\r\n" +
                "TEL;TYPE=CELL:010-1234-5678\r\nEND:VCARD\r\n")
        DavTestServer.putEvent("weekly", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:weekly\r\n" +
                "DTSTAMP:20250101T000000Z\r\nDTSTART:20250106T090000Z\r\nDTEND:20250106T100000Z\r\nRRULE:FREQ=WEEKLY\r\nSUMMARY:Standup\r\n" +
                "ATTENDEE;CN=Lee;ROLE=CHAIR;PARTSTAT=ACCEPTED:mailto:lee@example.com\r\n" +
                "BEGIN:VALARM\r\nACTION:DISPLAY\r\nDESCRIPTION:x\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n")
        signIn(DavTestServer.PASSWORD)
        // A contact added on the phone.
        val raw = app.contentResolver.insert(RawContacts.CONTENT_URI, ContentValues().apply {
            put(RawContacts.ACCOUNT_NAME, account().name); put(RawContacts.ACCOUNT_TYPE, account().type)
        })!!
        app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, raw.lastPathSegment!!.toLong())
            put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
            put(StructuredName.FAMILY_NAME, "Park"); put(StructuredName.GIVEN_NAME, "Jiyoung")
        })

        click(R.id.btn_sync_now)
        // The contacts sync has to run first, because the calendar request only appears after the
        // contacts sync ends, and runRequestedSync asserts that each request exists.
        runRequestedSync(ContactsContract.AUTHORITY)
        // The contacts sync's end broadcast makes the screen request the calendar sync.
        runRequestedSync(CalendarContract.AUTHORITY)

        assertTrue(column(ContactsContract.Data.CONTENT_URI, Phone.NUMBER).contains("010-1234-5678"))
        // The phone's contact went up once and is not downloaded again as a second contact.
        val uploaded = column(RawContacts.CONTENT_URI, RawContacts.SYNC1).minus("kim").single()
        assertTrue(DavTestServer.get("contacts/$uploaded.vcf").contains("N:Park;Jiyoung"))
        assertEquals(listOf("FREQ=WEEKLY"), column(Events.CONTENT_URI, Events.RRULE))
        assertEquals(listOf("15"), column(CalendarContract.Reminders.CONTENT_URI, CalendarContract.Reminders.MINUTES))
        assertEquals(listOf("lee@example.com"), column(CalendarContract.Attendees.CONTENT_URI, CalendarContract.Attendees.ATTENDEE_EMAIL))
        assertEquals(View.GONE, screen.mainRoot.visibility)
    }

    @Test
    fun refusedPasswordDuringSyncEndsInTheAuthErrorMessage() {
        signIn(DavTestServer.PASSWORD)
        // Changing the stored password makes the server refuse the contacts sync. The screen then
        // shows davserver_sync_error_content and never requests the calendar sync.
        AccountManager.get(app).setPassword(account(), "changed")

        click(R.id.btn_sync_now)
        runRequestedSync(ContactsContract.AUTHORITY)

        assertEquals(app.getString(R.string.davserver_sync_error_content), ShadowToast.getTextOfLatestToast())
        assertEquals(0, ShadowContentResolver.getStatus(account(), CalendarContract.AUTHORITY)?.syncRequests ?: 0)
    }

    @Test
    fun syncOptionsAreStoredAndHandedToTheAccount() {
        signIn(DavTestServer.PASSWORD)
        screen.navigationBar.rightButton.performClick()
        awaitMain { view<SyncSettingsFragment>("NASyncSettingView")?.view != null }
        val list = view<SyncSettingsFragment>("NASyncSettingView")!!.listView
        fun row(position: Int) = list.adapter.getView(position, null, list)
        fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

        // In the period dialogs, item 1 for contacts stores adr_wifi "1", and item 5 for the
        // calendar stores cal_wifi "0" with one periodic sync of 180 * 60 = 10800 seconds.
        row(1).performClick() // contacts period: Wi-Fi only
        dialog().listView.performItemClick(null, 1, 1)
        row(2).performClick() // calendar period: every 3 hours
        dialog().listView.performItemClick(null, 5, 5)
        // The past-days row opens a dialog with a text field, which findEdit locates; entering 7
        // and confirming stores beforeSyncDay "7" in the account.
        row(4).performClick() // past days
        awaitMain { true }
        findEdit(dialog()).setText("7")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitMain { true }

        val am = AccountManager.get(app)
        assertEquals("1", am.getUserData(account(), "adr_wifi"))
        assertEquals("0", am.getUserData(account(), "cal_wifi"))
        assertEquals("7", am.getUserData(account(), "beforeSyncDay"))
        assertEquals(listOf(180 * 60L), ContentResolver.getPeriodicSyncs(account(), CalendarContract.AUTHORITY).map { it.period })

        // The radio button in row 5 turns background sync off, which disables automatic contacts
        // sync and removes the periodic calendar sync.
        row(5).findViewById<View>(R.id.btn_radio).performClick() // background sync off
        assertTrue(!ContentResolver.getSyncAutomatically(account(), ContactsContract.AUTHORITY))
        assertTrue(ContentResolver.getPeriodicSyncs(account(), CalendarContract.AUTHORITY).isEmpty())
    }

    @Test
    fun removingTheAccountStopsSyncAndDropsItsData() {
        DavTestServer.putCard("kim", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:kim\r\nFN:Minsu Kim\r\nN:Kim;Minsu;;;\r\nEND:VCARD\r\n")
        signIn(DavTestServer.PASSWORD)
        click(R.id.btn_sync_now)
        runRequestedSync(ContactsContract.AUTHORITY)

        // Deleting after one contacts sync means a synced raw contact exists; removal must clear
        // the account and every SYNC1 value and bring back the login layout.
        click(R.id.btn_delete)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitMain { true }

        assertNull(SettingsStore.getAccount(app))
        assertEquals(emptyList<String>(), column(RawContacts.CONTENT_URI, RawContacts.SYNC1))
        assertEquals(View.VISIBLE, screen.requireView().findViewById<View>(R.id.ll_login_mode).visibility)
    }

    /**
     * Searches the dialog's view tree depth first and returns the first EditText found; the !!
     * fails the test if the dialog holds none.
     */
    private fun findEdit(dialog: AlertDialog): EditText {
        fun find(v: View): EditText? = v as? EditText ?: (v as? android.view.ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) }
        }
        return find(dialog.window!!.decorView)!!
    }

    /**
     * Queries only the given column and reads getString(0) row by row in cursor order, keeping
     * nulls; an empty table gives an empty list, and use closes the cursor.
     */
    private fun column(uri: android.net.Uri, column: String): List<String?> =
        app.contentResolver.query(uri, arrayOf(column), null, null, null)!!.use { c ->
            ArrayList<String?>().apply { while (c.moveToNext()) add(c.getString(0)) }
        }
}
