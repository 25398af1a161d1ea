package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts) in the tests: raw
 * contacts, data rows and groups in an SQLite database. Each raw contact is its own contact
 * (contact_id = raw contact _id). Deleting a raw contact or group marks it deleted, as the device
 * does for callers that are not sync adapters, and drops the raw contact's data rows.
 */
public class ContactsProviderStub extends ContentProvider {
	private static final String[] TABLES = {"raw_contacts", "data", "groups"};
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < TABLES.length; i++) {
			MATCHER.addURI(ContactsContract.AUTHORITY, TABLES[i], i);
			MATCHER.addURI(ContactsContract.AUTHORITY, TABLES[i] + "/#", i + TABLES.length);
		}
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " account_name TEXT, account_type TEXT, sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
				StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT");
				for (int i = 1; i <= 15; i++) data.append(", data").append(i).append(" TEXT");
				db.execSQL(data.append(")").toString());
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT,"
						+ " account_type TEXT, sourceid TEXT, group_visible INTEGER, deleted INTEGER NOT NULL DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static int match(Uri uri) {
		int match = MATCHER.match(uri);
		if (match < 0) throw new IllegalArgumentException("Unknown uri " + uri);
		return match;
	}

	/** The selection, narrowed to the row id for a uri ending in one. */
	private static String where(Uri uri, String selection) {
		if (match(uri) < TABLES.length) return selection;
		String byId = "_id=" + ContentUris.parseId(uri);
		return selection == null ? byId : "(" + selection + ") AND " + byId;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(TABLES[match(uri) % TABLES.length], projection,
				where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = TABLES[match(uri) % TABLES.length];
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues row = new ContentValues(values);
		if (table.equals("data")) {
			row.put("contact_id", contactIdOf(db, row.getAsLong("raw_contact_id")));
		}
		long id = db.insert(table, null, row);
		if (table.equals("raw_contacts")) {
			ContentValues contact = new ContentValues();
			contact.put("contact_id", id);
			db.update(table, contact, "_id=" + id, null);
		}
		return ContentUris.withAppendedId(uri, id);
	}

	private static long contactIdOf(SQLiteDatabase db, long rawContactId) {
		try (Cursor cursor = db.query("raw_contacts", new String[] {"contact_id"}, "_id=" + rawContactId,
				null, null, null, null)) {
			if (!cursor.moveToFirst()) throw new IllegalArgumentException("No raw contact " + rawContactId);
			return cursor.getLong(0);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(TABLES[match(uri) % TABLES.length], values,
				where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = TABLES[match(uri) % TABLES.length];
		SQLiteDatabase db = helper.getWritableDatabase();
		if (table.equals("data")) return db.delete(table, where(uri, selection), selectionArgs);
		if (table.equals("raw_contacts")) {
			db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + where(uri, selection) + ")",
					selectionArgs);
		}
		ContentValues deleted = new ContentValues();
		deleted.put("deleted", 1);
		return db.update(table, deleted, where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
