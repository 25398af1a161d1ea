/*
 * Builds a contact JSON by hand and reads it into Contact. It writes that out with toJson and
 * reads the output into a second Contact, then checks that the two models match and that sample
 * fields survived. After reading, addresses are indexed by their type and group joins by their
 * mid, as the lookups below show.
 */
package com.cyvotec.framework.contacts

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The contacts JSON the app exchanges with the groupware, read into the model and written back. */
@RunWith(RobolectricTestRunner::class)
class ContactJsonTest {
    @Test
    fun contactJsonRoundTrip() {
        val json = JSONObject()
            .put("mid", 5).put("gid", 42).put("accountName", "kim@honors.example").put("accountType", "com.honors")
            .put("name", JSONObject().put("givenName", "Minsu").put("familyName", "Kim").put("displayName", "Kim Minsu"))
            .put("organization", JSONObject().put("company", "Honors").put("department", "Sales").put("title", "Manager"))
            .put("joinGroupIdList", JSONArray().put(JSONObject().put("mid", 3).put("gid", 9)))
            .put("phoneList", JSONArray().put(JSONObject().put("number", "010-1234-5678").put("type", 2))
                .put(JSONObject().put("number", "02-555-0100").put("type", 3)))
            .put("emailList", JSONArray().put(JSONObject().put("emailName", "kim@honors.example").put("type", 2)))
            .put("addressList", JSONArray().put(JSONObject().put("address", "Seoul").put("postCode", "04524").put("type", 2)))
        // Both Contacts get setKeyMode(1) before readFromJson, so the original and the copy are
        // read with the same setting.
        val contact = Contact().apply { setKeyMode(1); readFromJson(json) }

        val written = contact.toJson()
        val again = Contact().apply { setKeyMode(1); readFromJson(written) }

        assertTrue(again.isSameAs(contact))
        // no uid in the input: written as "N"
        assertEquals("N", written.getString("uid"))
        assertEquals(42, again.groupId)
        // Index 2 is the address entry's type, and detail holds the postCode value.
        assertEquals("04524", again.addresses[2]!!.detail)
        assertEquals("Manager", again.organization.displayName)
        // groups is indexed by the joined entry's mid 3, and groupId carries that entry's gid 9.
        assertEquals(9, again.groups[3]!!.groupId)
    }
}
