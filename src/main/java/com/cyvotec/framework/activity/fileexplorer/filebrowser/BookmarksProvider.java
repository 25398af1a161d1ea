/*
 * Keeps a SQLite table of bookmarks, each with a name, a path and a checked flag, and exposes it
 * through a content provider under one authority. URIs match either the whole table (code 1) or a
 * single row by numeric id (code 2). Delete, update and query add an id clause for code 2.
 * onCreate opens the writable database that the other methods share. Each write that does not
 * throw notifies observers, so cursors registered by query can refresh.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class BookmarksProvider extends ContentProvider implements BaseColumns {

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Schema: an autoincrement _id, required name and path text, and an integer checked column
	 * that defaults to 0.
	 */
	private static final String CREATE_TABLE_SQL = String.format("CREATE TABLE %s (%s integer primary key autoincrement, %s text not null, %s text not null, %s integer default 0);", "bookmarks", _ID, "name", "path", "checked");
	
	private SQLiteDatabase database;
	public static final Uri CONTENT_URI = Uri.parse("content://com.cyvotec.framework.bookmarks");
	
	static {
		// A URI with no path matches code 1 (all bookmarks). A single numeric segment such as /5
		// matches code 2 and is read back as path segment 0.
		URI_MATCHER.addURI("com.cyvotec.framework.bookmarks", null, 1);
		URI_MATCHER.addURI("com.cyvotec.framework.bookmarks", "#", 2);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rowsDeleted = 0;

		switch (URI_MATCHER.match(uri)) {
			case 1: {
				rowsDeleted = database.delete("bookmarks", selection, selectionArgs);
				break;
			}

			case 2: {
				String id = uri.getPathSegments().get(0);
				// Example: for .../5 with selection name=? this gives _id = 5 AND (name=?), so the
				// caller's filter narrows the single-row delete.
				String where = BaseColumns._ID + " = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
				rowsDeleted = database.delete("bookmarks", where, selectionArgs);
				break;
			}

			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified even when no row was removed.
		getContext().getContentResolver().notifyChange(uri, null);			
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
			case 1: return "vnd.android.cursor.dir/vnd.mirrorlabs.bookmark";

			case 2: return "vnd.android.cursor.item/vnd.mirrorlabs.bookmark";

			default: throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insert does not check the URI's match code, so any URI adds a row to the bookmarks
		// table.
		long rowId = database.insert("bookmarks", "", values);
	
		// SQLiteDatabase.insert returns -1 on failure, so only a positive id produces the new
		// row's URI. Any other result throws SQLException.
		if (rowId > 0) {
			Uri result = ContentUris.withAppendedId(CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(result, null);			
			return result;
		}
	
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		DatabaseHelper helper = new DatabaseHelper(getContext());
		database = helper.getWritableDatabase();
		// Returning false tells the platform that the provider failed to start.
		return database != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrderStr) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("bookmarks");

		// Unlike delete and update, an unmatched URI here falls through and queries the whole
		// table instead of throwing.
		switch (URI_MATCHER.match(uri)) {
			case 1:
				break;
			case 2:
				queryBuilder.appendWhere(_ID + " = " + uri.getPathSegments().get(0));
				break;
		}

		// A null or empty sort order falls back to _ID, which gives insertion order because ids
		// autoincrement.
		String orderBy = (sortOrderStr == null) || sortOrderStr.equals("") ? _ID : sortOrderStr;
		Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, orderBy);
		// Registering the URI lets this cursor hear the notifyChange calls made by the write
		// methods.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rowsUpdated = 0;

		switch (URI_MATCHER.match(uri)) {
			case 1:
				rowsUpdated = database.update("bookmarks", values, selection, selectionArgs);
				break;

			case 2:
				// As in delete, the id clause is ANDed with any caller selection, so only that row
				// can change.
				rowsUpdated = database.update("bookmarks", values, _ID + " = " + uri.getPathSegments().get(0) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
				break;

			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);			
		return rowsUpdated;
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			// Sets the database name and schema version 2. Raising the version makes the platform
			// call onUpgrade.
			super(context, "com.cyvotec.framework", null, 2);
		}
	
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_SQL);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops and recreates the table, so existing bookmarks are lost.
			db.execSQL("DROP TABLE IF EXISTS bookmarks");
			onCreate(db);
		}
	}
}
