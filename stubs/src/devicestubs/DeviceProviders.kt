// Stand-ins for the phone's own calendar and contacts providers (com.android.calendar,
// com.android.contacts), which Robolectric does not have. Small SQLite stores with the provider
// behaviour the DAV sync and the contacts backup rely on: rows of the account named in the URI, the
// sync-adapter flag (caller_is_syncadapter) that keeps writes clean and makes deletes real, and for
// any other caller dirty marking and deletes that only flag the row as deleted, as the real providers do.
package devicestubs

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

abstract class TableProvider(private val schema: Map<String, List<String>>) : ContentProvider() {
    protected lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        for ((table, columns) in schema) {
            db.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    columns.joinToString(", ") { "$it " + if (it in INTEGER_COLUMNS) "INTEGER DEFAULT 0" else if (it.endsWith("_id") ||
                            it in NUMBERS) "INTEGER" else "TEXT" } + ")")
        }
        AccountManager.get(context).addOnAccountsUpdatedListener({ dropRemovedAccounts(it) }, null, false)
        return true
    }

    /** As the phone's providers do, the rows of an account that left the phone go with it. */
    private fun dropRemovedAccounts(accounts: Array<Account>) {
        val kept = accounts.joinToString(",") { DatabaseQuote.q(it.name + "/" + it.type) }
        for ((table, columns) in schema) {
            if ("account_name" in columns) deleteRows(table, "account_name || '/' || account_type NOT IN ($kept)", null)
        }
    }

    /** The table a URI names, and the row id in its path if any. */
    protected abstract fun tableOf(uri: Uri): String

    /** The table whose rows get dirty when a row of this table changes, with the column naming them. */
    protected open fun parentOf(table: String): Pair<String, String>? = null

    /** The selection that keeps a query or write to the account of the URI. */
    protected abstract fun accountFilter(table: String, name: String, type: String): String?

    protected fun isSyncAdapter(uri: Uri) = uri.getQueryParameter("caller_is_syncadapter") == "true"

    private fun rowId(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    private fun where(uri: Uri, table: String, selection: String?): String {
        val parts = ArrayList<String>()
        if (!selection.isNullOrEmpty()) parts.add("($selection)")
        rowId(uri)?.let { parts.add("_id=$it") }
        val name = uri.getQueryParameter("account_name")
        val type = uri.getQueryParameter("account_type")
        if (name != null && type != null) {
            accountFilter(table, DatabaseQuote.q(name), DatabaseQuote.q(type))?.let { parts.add(it) }
        }
        return if (parts.isEmpty()) "1" else parts.joinToString(" AND ")
    }

    private fun ensureColumns(table: String, names: Collection<String>) {
        val existing = HashSet<String>()
        db.rawQuery("PRAGMA table_info($table)", null).use { while (it.moveToNext()) existing.add(it.getString(1)) }
        for (name in names) if (name !in existing && name.matches(Regex("[A-Za-z_][A-Za-z0-9_]*"))) db.execSQL("ALTER TABLE $table ADD COLUMN $name")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? {
        val table = tableOf(uri)
        projection?.let { ensureColumns(table, it.toList()) }
        return db.query(table, projection, where(uri, table, selection), args, null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = tableOf(uri)
        val row = ContentValues(values ?: ContentValues())
        if (!isSyncAdapter(uri) && table in DIRTY_TABLES) row.put("dirty", 1)
        ensureColumns(table, row.keySet())
        val id = db.insertOrThrow(table, null, row)
        if (!isSyncAdapter(uri)) markParentDirty(table, "_id=$id", null)
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val table = tableOf(uri)
        val row = ContentValues(values ?: ContentValues())
        if (!isSyncAdapter(uri) && table in DIRTY_TABLES && !row.containsKey("dirty")) row.put("dirty", 1)
        ensureColumns(table, row.keySet())
        val w = where(uri, table, selection)
        if (!isSyncAdapter(uri)) markParentDirty(table, w, args)
        return db.update(table, row, w, args)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val table = tableOf(uri)
        val w = where(uri, table, selection)
        if (!isSyncAdapter(uri)) {
            markParentDirty(table, w, args)
            if (table in DIRTY_TABLES) {
                return db.update(table, ContentValues().apply { put("deleted", 1); put("dirty", 1) }, w, args)
            }
        }
        return deleteRows(table, w, args)
    }

    private fun deleteRows(table: String, w: String, args: Array<out String>?): Int {
        val ids = ArrayList<Long>()
        db.query(table, arrayOf("_id"), w, args, null, null, null).use { while (it.moveToNext()) ids.add(it.getLong(0)) }
        for ((child, column) in children(table)) {
            for (id in ids) deleteRows(child, "$column=?", arrayOf(id.toString()))
        }
        return db.delete(table, w, args)
    }

    /** Tables whose rows go with a deleted row of this table, and the column pointing at it. */
    protected open fun children(table: String): List<Pair<String, String>> = emptyList()

    private fun markParentDirty(table: String, w: String, args: Array<out String>?) {
        val (parent, column) = parentOf(table) ?: return
        db.execSQL("UPDATE $parent SET dirty=1 WHERE _id IN (SELECT $column FROM $table WHERE $w)", args ?: emptyArray())
    }

    override fun getType(uri: Uri): String? = null

    companion object {
        val DIRTY_TABLES = setOf("raw_contacts", "groups", "events")
        val INTEGER_COLUMNS = setOf("dirty", "deleted")
        val NUMBERS = setOf("dtstart", "dtend", "allDay", "originalInstanceTime", "originalAllDay", "hasAlarm", "eventStatus",
                "minutes", "method", "attendeeStatus", "attendeeType", "attendeeRelationship", "visible", "sync_events",
                "calendar_color", "calendar_access_level", "group_visible", "should_sync", "is_primary")
    }
}

object DatabaseQuote {
    fun q(s: String) = "'" + s.replace("'", "''") + "'"
}

/** com.android.contacts: raw_contacts, data, groups (the authority's batch goes to these). */
class ContactsProviderStub : TableProvider(mapOf(
    "raw_contacts" to listOf("account_name", "account_type", "sourceid", "sync1", "sync2", "sync3", "sync4", "dirty", "deleted", "contact_id"),
    "data" to listOf("raw_contact_id", "contact_id", "mimetype", "is_primary") + (1..15).map { "data$it" } + (1..4).map { "data_sync$it" },
    "groups" to listOf("account_name", "account_type", "title", "sourceid", "sync1", "sync2", "sync3", "sync4",
            "group_visible", "should_sync", "dirty", "deleted"))) {

    override fun tableOf(uri: Uri) = when (uri.pathSegments.firstOrNull()) {
        "raw_contacts" -> "raw_contacts"
        "groups" -> "groups"
        else -> "data"
    }

    /** Each raw contact is its own contact (contact_id = its _id); data rows carry their raw contact's.
     *  A raw contact or group whose values name no account takes the one the URI names, as on the phone. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        if (tableOf(uri) != "data") for (key in listOf("account_name", "account_type")) if (!row.containsKey(key)) uri.getQueryParameter(key)?.let { row.put(key, it) }
        val inserted = super.insert(uri, row)
        val id = arrayOf<Any>(ContentUris.parseId(inserted))
        when (tableOf(uri)) {
            "raw_contacts" -> db.execSQL("UPDATE raw_contacts SET contact_id=_id WHERE _id=?", id)
            "data" -> db.execSQL("UPDATE data SET contact_id=(SELECT contact_id FROM raw_contacts WHERE _id=data.raw_contact_id) WHERE _id=?", id)
        }
        return inserted
    }

    override fun parentOf(table: String) = if (table == "data") "raw_contacts" to "raw_contact_id" else null

    override fun children(table: String) = if (table == "raw_contacts") listOf("data" to "raw_contact_id") else emptyList()

    override fun accountFilter(table: String, name: String, type: String) = when (table) {
        "data" -> "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE account_name=$name AND account_type=$type)"
        else -> "account_name=$name AND account_type=$type"
    }
}

/** com.android.calendar: calendars, events, reminders, attendees and the instances of single events. */
class CalendarProviderStub : TableProvider(mapOf(
    "calendars" to listOf("account_name", "account_type", "name", "calendar_displayName", "calendar_color",
            "calendar_access_level", "ownerAccount", "visible", "sync_events", "calendar_timezone") + (1..10).map { "cal_sync$it" },
    "events" to listOf("calendar_id", "title", "eventLocation", "description", "dtstart", "dtend", "duration", "allDay",
            "rrule", "rdate", "exdate", "eventTimezone", "eventEndTimezone", "eventStatus", "hasAlarm", "dirty", "deleted",
            "_sync_id", "original_id", "original_sync_id", "originalInstanceTime", "originalAllDay") + (1..10).map { "sync_data$it" },
    "reminders" to listOf("event_id", "minutes", "method"),
    "attendees" to listOf("event_id", "attendeeEmail", "attendeeName", "attendeeStatus", "attendeeType", "attendeeRelationship"))) {

    override fun tableOf(uri: Uri) = when (uri.pathSegments.firstOrNull()) {
        "calendars" -> "calendars"
        "reminders" -> "reminders"
        "attendees" -> "attendees"
        "instances" -> "instances"
        else -> "events"
    }

    override fun parentOf(table: String) = if (table == "reminders" || table == "attendees") "events" to "event_id" else null

    override fun children(table: String) = when (table) {
        "calendars" -> listOf("events" to "calendar_id")
        "events" -> listOf("reminders" to "event_id", "attendees" to "event_id")
        else -> emptyList()
    }

    override fun accountFilter(table: String, name: String, type: String) = when (table) {
        "calendars" -> "account_name=$name AND account_type=$type"
        "events" -> "calendar_id IN (SELECT _id FROM calendars WHERE account_name=$name AND account_type=$type)"
        else -> null
    }

    /** instances/when/begin/end: the single (non-recurring) events that overlap begin..end. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? {
        if (tableOf(uri) != "instances") return super.query(uri, projection, selection, args, sort)
        val segments = uri.pathSegments
        val begin = segments[segments.size - 2]
        val end = segments[segments.size - 1]
        val view = "(SELECT *, _id AS event_id, dtstart AS begin, dtend AS \"end\" FROM events WHERE deleted=0 AND rrule IS NULL" +
                " AND dtstart <= $end AND (dtend IS NULL OR dtend >= $begin))"
        return db.query(view, projection, selection, args, null, null, sort)
    }
}
