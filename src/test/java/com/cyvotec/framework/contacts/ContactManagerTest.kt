/*
 * Checks how ContactManager joins three sources: the phone's contacts in ContactsProviderStub, the
 * refer store in refer_contacts.dat and the groupware store loaded from JSON text. Each test fills
 * the stores, runs mergeReferContacts or updateContacts, and reads the outcome from the decrypted
 * file, the phone's Data rows or syncState. In the entries, mid is the phone-side id, gid is the
 * server id, and -1 stands where no server id is set.
 */
package com.cyvotec.framework.contacts

import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import app.util.CommonUtils
import devicestubs.ContactsProviderStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import service.ServiceContext

/** ContactManager's rules for joining the phone's, the reference and the groupware contacts. */
@RunWith(RobolectricTestRunner::class)
class ContactManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = ContactManager.getInstance()

    @Before
    fun setUp() {
        // Registers the stub under the ContactsContract authority, so the manager's resolver calls
        // reach it.
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
        ServiceContext.getInstance().init(app)
    }

    /**
     * Builds one group or contact entry carrying its phone id, server id, uid and name.
     */
    private fun entry(mid: Int, gid: Int, uid: String, name: String) =
        JSONObject().put("mid", mid).put("gid", gid).put("uid", uid).put("name", name)

    /**
     * Wraps groups and contacts in the groupList and contactList keys that both stores read.
     */
    private fun store(groups: JSONArray, contacts: JSONArray) = JSONObject().put("groupList", groups).put("contactList", contacts)

    /** A phone contact named Park, with the manager's stores loaded as a sync starts; returns its id. */
    private fun phoneContactPark(raw: ContentValues): Int {
        // The inserted raw contact's lastPathSegment is its id. It is used both as RAW_CONTACT_ID
        // for the name row and as the returned contact id, which dataByContact keys by CONTACT_ID.
        val uri = app.contentResolver.insert(RawContacts.CONTENT_URI, raw)!!
        app.contentResolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, uri.lastPathSegment)
            put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
            put(StructuredName.DISPLAY_NAME, "Park")
        })
        // Loads the refer store and then clears the mobile contacts, after the Park rows exist and
        // before the groupware store is loaded.
        manager.loadReferContacts()
        manager.clearMobileContacts()
        return uri.lastPathSegment!!.toInt()
    }

    /** DATA1 of the phone's rows of one kind, by contact id. */
    private fun dataByContact(mimeType: String) = HashMap<Int, String>().also { rows ->
        app.contentResolver.query(Data.CONTENT_URI, arrayOf(Data.CONTACT_ID, Data.DATA1), Data.MIMETYPE + "=?",
            arrayOf(mimeType), null)!!.use { while (it.moveToNext()) rows[it.getInt(0)] = it.getString(1) }
    }

    @Test
    fun mergeReferContactsTakesGroupAndContactIdsOnlyForTheSameUid() {
        // The refer store holds groups and contacts with mid 1 and 2, uids g-a/u-a and g-b/u-b,
        // and no server id.
        manager.writeReferContacts(store(JSONArray().put(entry(1, -1, "g-a", "Sales")).put(entry(2, -1, "g-b", "Lab")),
            JSONArray().put(entry(1, -1, "u-a", "")).put(entry(2, -1, "u-b", ""))))
        manager.loadReferContacts()
        // On the server, mid 1 has the same uids and gid 11, while mid 2 has gid 12 but uid
        // "other".
        manager.loadGwContacts(store(JSONArray().put(entry(1, 11, "g-a", "Sales")).put(entry(2, 12, "other", "Lab")),
            JSONArray().put(entry(1, 11, "u-a", "")).put(entry(2, 12, "other", ""))).toString())

        manager.mergeReferContacts()

        val saved = JSONObject(CommonUtils.decrypt(String(CommonUtils.loadBytes(null, "contacts", "refer_contacts.dat"))))
        for (list in listOf("groupList", "contactList")) {
            val items = saved.getJSONArray(list)
            val gids = (0 until items.length()).associate { items.getJSONObject(it).getInt("mid") to items.getJSONObject(it).getInt("gid") }
            // Only mid 1 takes gid 11; mid 2 keeps -1 because its uid differs. Both groupList and
            // contactList must show this.
            assertEquals(list, mapOf(1 to 11, 2 to -1), gids)
        }
    }

    @Test
    fun serverContactOnAPhoneIdWithAnotherUidIsAddedNotWrittenOver() {
        // Park carries SOURCE_ID u-phone, and the server contact claims Park's phone id but with
        // uid u-server.
        val phoneId = phoneContactPark(ContentValues().apply { put(RawContacts.SOURCE_ID, "u-phone") })
        val serverContact = entry(phoneId, 7, "u-server", "").put("name", JSONObject().put("displayName", "Jung"))
        manager.loadGwContacts(store(JSONArray(), JSONArray().put(serverContact)).toString())

        manager.updateContacts()

        val names = dataByContact(StructuredName.CONTENT_ITEM_TYPE)
        val jungId = names.entries.single { it.value == "Jung" }.key
        // Park keeps phoneId and Jung is written under a new contact id, so both names exist on
        // the phone.
        assertEquals(mapOf(phoneId to "Park", jungId to "Jung"), names)
        // the new phone id goes up with the server's id in the sync state
        val state = manager.syncState.toJson().getJSONArray("contactList").getJSONObject(0)
        // syncState's first contactList entry pairs Jung's new phone id with the server id 7.
        assertEquals(jungId to 7, state.getInt("mid") to state.getInt("gid"))
    }

    @Test
    fun serverPhoneTheContactLacksIsAddedPastAMembershipOfAnUnknownGroup() {
        val phoneId = phoneContactPark(ContentValues())
        // The join refers to mid 99 while groupList is empty, so the group is unknown to the
        // store.
        val serverContact = entry(phoneId, 7, "N", "").put("name", JSONObject().put("displayName", "Park"))
            .put("phoneList", JSONArray().put(JSONObject().put("number", "010-1111-2222").put("type", Phone.TYPE_MOBILE)))
            .put("joinGroupIdList", JSONArray().put(JSONObject().put("mid", 99).put("gid", 42)))
        manager.loadGwContacts(store(JSONArray(), JSONArray().put(serverContact)).toString())

        manager.updateContacts()

        // Despite that membership, Park's contact still receives the server's mobile number.
        assertEquals(mapOf(phoneId to "010-1111-2222"), dataByContact(Phone.CONTENT_ITEM_TYPE))
    }
}
