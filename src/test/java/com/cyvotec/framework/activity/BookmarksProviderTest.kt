/*
 * Exercises BookmarksProvider only through the application's ContentResolver. It inserts two rows,
 * queries them back sorted by name descending, deletes one by the URI its insert returned, and
 * then counts what is left.
 */
package com.cyvotec.framework.activity

import android.content.ContentValues
import org.robolectric.RuntimeEnvironment
import com.cyvotec.framework.activity.fileexplorer.filebrowser.BookmarksProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookmarksProviderTest {
    @Test
    fun storesListsAndRemovesBookmarksThroughTheResolver() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val first = resolver.insert(BookmarksProvider.CONTENT_URI, ContentValues().apply { put("name", "Docs"); put("path", "/sdcard/Docs") })!!
        resolver.insert(BookmarksProvider.CONTENT_URI, ContentValues().apply { put("name", "Music"); put("path", "/sdcard/Music") })
        // With "name desc", Music sorts before Docs, so the first row's column 0 (name in the
        // projection) is Music.
        resolver.query(BookmarksProvider.CONTENT_URI, arrayOf("name", "path"), null, null, "name desc")!!.use {
            assertEquals(2, it.count)
            it.moveToFirst()
            assertEquals("Music", it.getString(0))
        }
        // The URI returned by the first insert addresses only the Docs row, so delete reports one
        // row and one bookmark remains.
        assertEquals(1, resolver.delete(first, null, null))
        resolver.query(BookmarksProvider.CONTENT_URI, null, null, null, null)!!.use {
            assertEquals(1, it.count)
        }
    }
}
