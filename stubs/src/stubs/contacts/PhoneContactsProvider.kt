// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
// lacks: raw contacts, data rows and groups in an SQLite database. Each raw contact is its own
// contact (contact_id = raw contact _id). Deleting a raw contact or group marks it deleted, as the
// device does for callers that are not sync adapters, and drops the raw contact's data rows.
package stubs.contacts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.ContactsContract

class PhoneContactsProvider : ContentProvider() {
    private lateinit var helper: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        helper = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER," +
                        " account_name TEXT, account_type TEXT, sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0)"
                )
                val dataColumns = (1..15).joinToString("") { ", data$it TEXT" }
                db.execSQL(
                    "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER," +
                        " contact_id INTEGER, mimetype TEXT$dataColumns)"
                )
                db.execSQL(
                    "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT," +
                        " account_type TEXT, sourceid TEXT, group_visible INTEGER, deleted INTEGER NOT NULL DEFAULT 0)"
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        return true
    }

    private fun table(uri: Uri): String {
        val match = MATCHER.match(uri)
        require(match >= 0) { "Unknown uri $uri" }
        return TABLES[match % TABLES.size]
    }

    /** The selection, narrowed to the row id for a uri ending in one. */
    private fun where(uri: Uri, selection: String?): String? {
        if (MATCHER.match(uri) < TABLES.size) return selection
        val byId = "_id=" + ContentUris.parseId(uri)
        return if (selection == null) byId else "($selection) AND $byId"
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor = helper.readableDatabase.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = table(uri)
        val db = helper.writableDatabase
        val row = ContentValues(values)
        if (table == "data") row.put("contact_id", contactIdOf(db, row.getAsLong("raw_contact_id")))
        val id = db.insert(table, "_id", row)
        if (table == "raw_contacts") db.update(table, ContentValues().apply { put("contact_id", id) }, "_id=$id", null)
        return ContentUris.withAppendedId(uri, id)
    }

    private fun contactIdOf(db: SQLiteDatabase, rawContactId: Long): Long =
        db.query("raw_contacts", arrayOf("contact_id"), "_id=$rawContactId", null, null, null, null).use {
            require(it.moveToFirst()) { "No raw contact $rawContactId" }
            it.getLong(0)
        }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        helper.writableDatabase.update(table(uri), values, where(uri, selection), selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val table = table(uri)
        val db = helper.writableDatabase
        if (table == "data") return db.delete(table, where(uri, selection), selectionArgs)
        if (table == "raw_contacts") {
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE ${where(uri, selection)})", selectionArgs)
        }
        return db.update(table, ContentValues().apply { put("deleted", 1) }, where(uri, selection), selectionArgs)
    }

    override fun getType(uri: Uri): String? = null

    companion object {
        private val TABLES = arrayOf("raw_contacts", "data", "groups")
        private val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            TABLES.forEachIndexed { i, table ->
                addURI(ContactsContract.AUTHORITY, table, i)
                addURI(ContactsContract.AUTHORITY, "$table/#", i + TABLES.size)
            }
        }
    }
}
