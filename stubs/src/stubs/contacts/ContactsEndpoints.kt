// Contacts backup endpoints of the groupware stand-in (see stubs.gw.GwStandIn): each user's
// address book (groups and contacts keyed by the groupware id gid, each remembering the phone's id
// mid and uid) kept between calls. Calls need a live session (JSESSIONID) of the user named by
// empId. Replies are {"resultCode", "resultMsg", "data"}, data being
// {"groupList": [...], "contactList": [...]} in the app's contacts JSON.
package stubs.contacts

import org.json.JSONArray
import org.json.JSONObject
import stubs.gw.GwModule
import stubs.gw.GwReply
import stubs.gw.GwRequest
import stubs.gw.GwStandIn

class ContactsBook {
    val groups = LinkedHashMap<Int, JSONObject>()
    val contacts = LinkedHashMap<Int, JSONObject>()
    private var nextGid = 1

    /**
     * Merges the phone's groups and contacts into the book: one with a known gid replaces that
     * entry, others get a new gid. Memberships (the phone group's mid) get that group's gid.
     */
    fun importPhone(phone: JSONObject) {
        val gidOfGroupMid = HashMap<Int, Int>()
        phone.optJSONArray("groupList")?.objects()?.forEach { group ->
            gidOfGroupMid[group.getInt("mid")] = store(groups, group)
        }
        phone.optJSONArray("contactList")?.objects()?.forEach { contact ->
            val joined = JSONArray()
            contact.optJSONArray("joinGroupIdList")?.objects()?.forEach { pair ->
                val gid = gidOfGroupMid[pair.getInt("mid")]
                if (gid != null) joined.put(JSONObject().put("mid", pair.getInt("mid")).put("gid", gid))
            }
            store(contacts, contact.put("joinGroupIdList", joined))
        }
    }

    /** Adds an entry (a new gid) or replaces the one with its gid; returns the gid. */
    fun store(entries: MutableMap<Int, JSONObject>, entry: JSONObject): Int {
        var gid = entry.optInt("gid", -1)
        if (!entries.containsKey(gid)) gid = nextGid++
        entries[gid] = JSONObject(entry.put("gid", gid).toString())
        return gid
    }

    /** Records the phone's mid and uid of each group and contact the phone reports by gid. */
    fun updateIds(state: JSONObject) {
        for ((entries, key) in listOf(groups to "groupList", contacts to "contactList")) {
            state.optJSONArray(key)?.objects()?.forEach { item ->
                entries[item.optInt("gid", -1)]?.put("mid", item.getInt("mid"))?.put("uid", item.optString("uid", "N"))
            }
        }
    }

    fun toJson(): JSONObject =
        JSONObject().put("groupList", JSONArray(groups.values)).put("contactList", JSONArray(contacts.values))

    private fun JSONArray.objects() = (0 until length()).map { JSONObject(getJSONObject(it).toString()) }
}

class ContactsEndpoints : GwModule {
    /** Address books by empId. */
    val books = LinkedHashMap<String, ContactsBook>()

    fun book(empId: String) = synchronized(books) { books.getOrPut(empId) { ContactsBook() } }

    override fun install(server: GwStandIn) {
        server.handle(EXPORT) { request -> call(server, request) { it.toJson() } }
        server.handle(IMPORT) { request ->
            call(server, request) { it.importPhone(JSONObject(request.param("jsonString")!!)); it.toJson() }
        }
        server.handle(EXPORT_INFO) { request ->
            call(server, request) { it.updateIds(JSONObject(request.param("jsonString")!!)); null }
        }
    }

    private fun call(server: GwStandIn, request: GwRequest, work: (ContactsBook) -> JSONObject?): GwReply {
        val session = server.state.sessionOf(request)
            ?: return reply("-1", "로그인 세션이 만료되었습니다.")
        val empId = request.param("empId")
        if (empId != session.user.empId) return reply("-2", "사용자 정보가 일치하지 않습니다.")
        val book = book(empId)
        val data = try {
            synchronized(book) { work(book) }
        } catch (e: Exception) {
            return reply("-3", "주소록 데이터 오류: ${e.message}")
        }
        return reply("0", "", data)
    }

    private fun reply(code: String, message: String, data: JSONObject? = null): GwReply {
        val json = JSONObject().put("resultCode", code).put("resultMsg", message)
        if (data != null) json.put("data", data)
        return GwReply.json(json)
    }

    companion object {
        const val EXPORT = "/ekp/service/openapi/contacts/export"
        const val IMPORT = "/ekp/service/openapi/contacts/import"
        const val EXPORT_INFO = "/ekp/service/openapi/contacts/exportInfo"
    }
}
