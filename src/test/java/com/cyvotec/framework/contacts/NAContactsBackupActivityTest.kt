/*
 * Runs NAContactsBackupActivity end to end. ContactsProviderStub holds the phone's contacts, and
 * GwStandIn serves ContactsEndpoints as the groupware. setUp logs in as kim through GatewayApi;
 * start opens the screen in import or export mode, and answer clicks the confirm dialog and pumps
 * the main looper. Results are checked in the server's book "E1001", the phone's live Data rows
 * and the decrypted refer_contacts.dat.
 */
package com.cyvotec.framework.contacts

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.Groups
import android.provider.ContactsContract.RawContacts
import android.provider.ContactsContract
import android.widget.TextView
import app.api.GatewayApi
import app.util.CommonUtils
import app.util3.SessionCookies
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.honorscredit.groupware.R
import devicestubs.ContactsProviderStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import service.ServiceContext
import stubs.contacts.ContactsEndpoints
import stubs.gw.GwStandIn
import stubs.gw.GwState
import support.awaitGateway

/** The contacts backup screen as the page's Contacts plug-in starts it, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class NAContactsBackupActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val contacts = ContactsEndpoints()
    private lateinit var server: GwStandIn

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
        // Grants ServiceContext's permission list, so the screen's permission checks pass under
        // Robolectric.
        shadowOf(app).grantPermissions(ServiceContext.getInstance().permission)
        // Starts the server with the contacts endpoints installed and routeThisJvm applied; the
        // GatewayApi calls below then target its domain.
        server = GwStandIn().install(contacts).start().routeThisJvm()
        // log in as kim, as the login screen does
        NAProperties.sslSupport = false
        NAProperties.gwDomain = server.domain
        awaitGateway { GatewayApi.requestAffiliatesList("kim", NAProperties.gwDomain, it) }
        // The password is sent as the SHA-256 hex of the plain text, computed by
        // GwState.sha256Hex.
        awaitGateway { GatewayApi.requestLogin("kim", GwState.sha256Hex("pass1234"), NAProperties.gwDomain, "D100", it) }
    }

    @After
    fun tearDown() = server.stop()

    /** Opens the screen with the extras the page's Contacts plug-in gives it. */
    private fun start(mode: String): Activity {
        // mobileDomain is read once, so the cookie extra comes from the same domain that is
        // passed.
        val mobileDomain = ConstDefine.mobileDomain
        val intent = Intent(app, NAContactsBackupActivity::class.java)
            .putExtra("CONTACTS_REQUEST_MODE", mode)
            .putExtra("mobileDomain", mobileDomain)
            .putExtra("empId", NAProperties.empId)
            .putExtra("cookie", SessionCookies.getCookies(mobileDomain))
            .putExtra("contactsCode", 0)
        // Keeps the controller so that answer can destroy the screen later.
        return Robolectric.buildActivity(NAContactsBackupActivity::class.java, intent).setup().also { controller = it }.get()
    }

    /**
     * Set by start and dereferenced with !! in answer, so answer only works after start.
     */
    private var controller: ActivityController<NAContactsBackupActivity>? = null

    /** Answers the confirm dialog and runs the screen until done (by default: closed) or 30 s pass. */
    private fun answer(activity: Activity, button: Int, done: () -> Boolean = { activity.isFinishing }) {
        // The newest dialog is the confirm prompt; button is one of the AlertDialog.BUTTON_
        // constants.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        val end = System.currentTimeMillis() + 30000
        // Gives up silently after 30 s, so a stuck flow fails at the assertions rather than here.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Only a finishing screen is destroyed; a screen that failed stays open so its status text
        // can be checked.
        if (activity.isFinishing) controller!!.destroy()
    }

    /**
     * Returns the new group's row id parsed from the insert URI.
     */
    private fun addGroup(title: String): Long =
        ContentUris.parseId(app.contentResolver.insert(Groups.CONTENT_URI, ContentValues().apply { put(Groups.TITLE, title) })!!)

    /**
     * Adds a raw contact with a name row, a mobile phone row and, if groupId is given, a
     * membership row. Every value is stored as a string, and the returned raw id is later compared
     * with CONTACT_ID keys.
     */
    private fun addContact(name: String, mobile: String, groupId: Long? = null): Long {
        val raw = ContentUris.parseId(app.contentResolver.insert(RawContacts.CONTENT_URI, ContentValues())!!)
        fun row(mime: String, vararg values: Pair<String, Any>) = app.contentResolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, raw)
            put(Data.MIMETYPE, mime)
            values.forEach { (k, v) -> put(k, v.toString()) }
        })
        row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME to name)
        row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to mobile, Phone.TYPE to Phone.TYPE_MOBILE)
        if (groupId != null) row(GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID to groupId)
        return raw
    }

    /** data1 of the phone's rows of a mime type for live contacts (a deleted raw contact keeps its rows), by contact id. */
    private fun phoneRows(mime: String): Map<Long, String> {
        val live = HashSet<Long>()
        app.contentResolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts.CONTACT_ID), RawContacts.DELETED + "=0", null, null)!!.use {
            while (it.moveToNext()) live.add(it.getLong(0))
        }
        val rows = HashMap<Long, String>()
        app.contentResolver.query(Data.CONTENT_URI, arrayOf(Data.CONTACT_ID, Data.DATA1), Data.MIMETYPE + "=?", arrayOf(mime), null)!!.use {
            // Rows of deleted contacts are skipped, and for each contact the last row read wins.
            while (it.moveToNext()) if (it.getLong(0) in live) rows[it.getLong(0)] = it.getString(1)
        }
        return rows
    }

    private fun referContacts(): JSONObject =
        JSONObject(CommonUtils.decrypt(String(CommonUtils.loadBytes(null, "contacts", "refer_contacts.dat"))))

    @Test
    fun importSendsPhoneContactsAndKeepsServerIds() {
        val sales = addGroup("Sales")
        val park = addContact("Park", "010-1111-2222", sales)
        addContact("Choi", "010-3333-4444")

        val activity = start("REQ_CONTACTS_IMPORT")
        answer(activity, AlertDialog.BUTTON_POSITIVE)

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The server book holds a single group, Sales, whose mid is the phone's group row id.
        val book = contacts.book("E1001")
        val group = book.groups.values.single()
        assertEquals("Sales", group.getString("name"))
        assertEquals(sales.toInt(), group.getInt("mid"))
        val parkOnServer = book.contacts.values.single { it.getInt("mid") == park.toInt() }
        assertEquals("Park", parkOnServer.getJSONObject("name").getString("displayName"))
        // Park's join list points at the server id given to Sales.
        assertEquals(group.getInt("gid"), parkOnServer.getJSONArray("joinGroupIdList").getJSONObject(0).getInt("gid"))
        // refer_contacts.dat now maps each phone id to the server's id
        val refer = referContacts().getJSONArray("contactList")
        val gids = (0 until refer.length()).associate { refer.getJSONObject(it).getInt("mid") to refer.getJSONObject(it).getInt("gid") }
        // Every server contact's mid and gid pair must match the refer file, so both imported
        // contacts had their server ids recorded.
        assertEquals(book.contacts.values.associate { it.getInt("mid") to it.getInt("gid") }, gids)
    }

    @Test
    fun exportWritesServerChangesToPhoneAndSendsSyncState() {
        val sales = addGroup("Sales")
        val park = addContact("Park", "010-1111-2222", sales)
        val choi = addContact("Choi", "010-3333-4444")
        // Imports first, so the server holds Park and Choi with server ids and the refer file maps
        // them.
        answer(start("REQ_CONTACTS_IMPORT"), AlertDialog.BUTTON_POSITIVE)
        // the address book changes on the groupware: Park's number, Choi removed, Jung added to Sales
        val book = contacts.book("E1001")
        val parkOnServer = book.contacts.values.single { it.getInt("mid") == park.toInt() }
        parkOnServer.getJSONArray("phoneList").getJSONObject(0).put("number", "010-9999-0000")
        book.contacts.values.removeIf { it.getInt("mid") == choi.toInt() }
        // Jung copies Park's server JSON, which carries his group join and phone list, with mid
        // and gid set to -1 and a new name.
        val jung = JSONObject(parkOnServer.toString()).put("mid", -1).put("gid", -1)
            .put("name", JSONObject().put("displayName", "Jung").put("givenName", "").put("familyName", ""))
        jung.getJSONArray("phoneList").getJSONObject(0).put("number", "010-5555-6666")
        // store returns the server id given to Jung, used in the final check.
        val jungGid = book.store(book.contacts, jung)

        val activity = start("REQ_CONTACTS_EXPORT")
        answer(activity, AlertDialog.BUTTON_POSITIVE)

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val names = phoneRows(StructuredName.CONTENT_ITEM_TYPE)
        val jungId = names.entries.single { it.value == "Jung" }.key
        // Choi no longer appears among the live rows, Park keeps his id and Jung has a new one.
        assertEquals(mapOf(park to "Park", jungId to "Jung"), names)
        assertEquals(mapOf(park to "010-9999-0000", jungId to "010-5555-6666"), phoneRows(Phone.CONTENT_ITEM_TYPE))
        // Membership rows hold the Sales group row id as text; Jung joined it through the copied
        // join list.
        assertEquals(mapOf(park to sales.toString(), jungId to sales.toString()), phoneRows(GroupMembership.CONTENT_ITEM_TYPE))
        // the sync state went up: the server knows Jung's phone id
        assertEquals(jungId.toInt(), book.contacts[jungGid]!!.getInt("mid"))
    }

    @Test
    fun decliningClosesWithNothingSent() {
        addContact("Park", "010-1111-2222")
        val activity = start("REQ_CONTACTS_IMPORT")
        answer(activity, AlertDialog.BUTTON_NEGATIVE)

        assertTrue(activity.isFinishing)
        // Only request paths containing /contacts/ count, so the login requests from setUp do not
        // break this check.
        assertTrue(server.requestLog.none { it.contains("/contacts/") })
    }

    @Test
    fun serverErrorShowsItsMessage() {
        // Clearing the sessions makes the server reject the session from setUp, so the export
        // fails.
        server.state.sessions.clear()
        val activity = start("REQ_CONTACTS_EXPORT")
        val status = activity.findViewById<TextView>(R.id.txt_status_msg)
        // The screen stays open on failure, so the wait ends when the status text contains the
        // failure marker.
        answer(activity, AlertDialog.BUTTON_POSITIVE) { status.text.contains("실패") }

        // The status shows the failure text, then the server's message in brackets on the next
        // line.
        assertEquals("주소록 내보내기 실패!!\n[로그인 세션이 만료되었습니다.]", status.text.toString())
        assertFalse(activity.isFinishing)
    }
}
